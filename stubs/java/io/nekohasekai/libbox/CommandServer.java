/*
 * Stand-in for libbox's CommandServer (the sing-box core, which no registry serves). It does the
 * part of the core's start that the app drives: it parses the config, writes the core log to
 * log.output, binds the Clash API controller when the config has one, and opens the TUN through
 * the platform with the tun inbound's addresses, routes, DNS and per-app lists; with
 * route.auto_detect_interface it follows the platform's default interface and logs each change.
 * It forwards no
 * traffic: there is no proxy engine behind the TUN.
 */
package io.nekohasekai.libbox;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub never calls back into handler, so a stop or reload never comes from the core here. The
 * real core calls serviceStop and serviceReload when it receives those commands.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean running;
    private String logOutput;
    private boolean logTimestamp;
    private ServerSocket clashApi;
    private InterfaceUpdateListener monitor;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        if (Libbox.setup == null) throw new Exception("libbox: setup not called");
        started = true;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        if (running) closeService();
        JSONObject config = new JSONObject(configContent);
        JSONObject log = config.optJSONObject("log");
        logOutput = log == null ? null : log.optString("output", null);
        logTimestamp = log != null && log.optBoolean("timestamp");
        log("INFO", "sing-box stand-in started");
        JSONObject experimental = config.optJSONObject("experimental");
        JSONObject clash = experimental == null ? null : experimental.optJSONObject("clash_api");
        String controller = clash == null ? "" : clash.optString("external_controller");
        if (!controller.isEmpty()) {
            int colon = controller.lastIndexOf(':');
            ServerSocket socket = new ServerSocket();
            try {
                socket.bind(new InetSocketAddress(controller.substring(0, colon), Integer.parseInt(controller.substring(colon + 1))));
            } catch (IOException e) {
                socket.close();
                // Every IOException from bind is reported here with the address-in-use text. The
                // real core reports the actual listen error.
                throw new Exception("start clash api: listen tcp " + controller + ": bind: address already in use", e);
            }
            clashApi = socket;
            log("INFO", "clash api: listening on " + controller);
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            List<String> include = TunOptions.strings(inbound.opt("include_package"));
            List<String> exclude = TunOptions.strings(inbound.opt("exclude_package"));
            if (options != null && options.includePackage != null) include = drain(options.includePackage);
            if (options != null && options.excludePackage != null) exclude = drain(options.excludePackage);
            int fd = platform.openTun(new TunOptions(inbound, dnsServers(config), include, exclude));
            if (fd < 0) throw new Exception("configure tun interface: invalid file descriptor " + fd);
            platform.registerMyInterface(inbound.optString("interface_name", "tun0"));
            log("INFO", "inbound/tun[" + inbound.optString("tag", "tun-in") + "]: started at fd " + fd);
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface")) {
            monitor = (name, index, expensive, constrained) -> log("INFO",
                name.isEmpty() ? "default interface lost" : "updated default interface " + name + ", index " + index);
            platform.startDefaultInterfaceMonitor(monitor);
        }
        running = true;
    }

    private static List<String> drain(StringIterator iterator) {
        List<String> out = new ArrayList<>();
        while (iterator.hasNext()) out.add(iterator.next());
        return out;
    }

    private static List<String> dnsServers(JSONObject config) {
        List<String> out = new ArrayList<>();
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            String address = server == null ? "" : server.optString("server", server.optString("address"));
            if (address.matches("[0-9.]+|[0-9a-fA-F:]+:[0-9a-fA-F:]*")) out.add(address);
        }
        return out;
    }

    private void log(String level, String message) {
        if (logOutput == null || logOutput.isEmpty()) return;
        String stamp = logTimestamp ? new SimpleDateFormat("Z yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " : "";
        try (FileWriter out = new FileWriter(logOutput, true)) {
            out.write(stamp + level + " " + message + "\n");
        } catch (IOException ignored) {
        }
    }

    public synchronized void closeService() throws Exception {
        if (clashApi != null) clashApi.close();
        clashApi = null;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        if (running) log("INFO", "sing-box stand-in closed");
        running = false;
    }

    public void close() throws Exception {
        closeService();
        started = false;
    }

    public void pause() {
        log("DEBUG", "pause");
    }

    public void wake() {
        log("DEBUG", "wake");
    }
}
