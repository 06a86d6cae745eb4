/*
 * Runs sing-box in-process through libbox behind the TunnelCore interface. start hands work to one
 * lifecycle thread, which tears down any previous CommandServer, runs the one-time Libbox.setup,
 * adds log settings to the config and starts the service with per-app include or exclude options.
 * On an apparent bind failure it retries once without the Clash API block. While running, libbox
 * calls PlatformBridge to protect sockets, open the TUN through the host, find connection owners,
 * list interfaces and watch the default network, and calls Handler to ask for a service stop.
 * Start and stop share a lock and the stopping flag, and stats reads kernel byte counters for the
 * TUN name the core registers.
 */
package com.renletec.s_client.core

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.system.OsConstants
import android.util.Log
import com.renletec.s_client.SClientVpnService
import com.renletec.s_client.TunRequest
import com.renletec.s_client.TunnelCore
import com.renletec.s_client.TunnelCoreHost
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import org.json.JSONObject
import java.io.File
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * sing-box를 라이브러리(libbox)로 직접 조종하는 [TunnelCore] 구현.
 */
class LibboxCore : TunnelCore {
    /**
     * Lives in the companion, so the lifecycle thread and the setup flag are shared by every
     * LibboxCore instance in the process, not kept per object.
     */
    companion object {
        /**
         * stop compares the current thread's name with this value to detect that it is already
         * running on the lifecycle thread.
         */
        private const val LIFECYCLE_THREAD = "libbox-lifecycle"
        private const val TAG = "LibboxCore"
        /**
         * Upper bound for start's blocking wait; once it passes, start returns false with a
         * timeout message in failure.
         */
        private const val START_TIMEOUT_SECONDS = 60L

        /** 시작·정지를 한 줄로 세우는 전용 데몬 스레드. */
        private val lifecycle = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, LIFECYCLE_THREAD).apply { isDaemon = true }
        }

        /** Libbox.setup은 프로세스당 한 번만 수행한다. */
        @Volatile
        private var setupDone = false
    }

    /**
     * Assigned at the start of each startInternal and not cleared by stopInternal, so the bridge
     * and Handler can still reach the host's context after a stop; requireHost throws only before
     * the first start.
     */
    @Volatile
    private var host: TunnelCoreHost? = null

    /**
     * Set only after cmd.start() succeeds and detached by stopInternal before closing, so pause,
     * wake and the retry path see either a running server or null.
     */
    @Volatile
    private var server: CommandServer? = null

    /**
     * Written by the bridge's monitor callbacks and by stopInternal; a new monitor replaces the
     * reference each time startDefaultInterfaceMonitor runs.
     */
    private var monitor: DefaultInterfaceMonitor? = null

    /**
     * Filled by registerMyInterface once the core names its TUN, and reset to null on every start
     * and stop, which makes stats return zeros until the next registration.
     */
    @Volatile
    private var tunInterface: String? = null

    /** stop 중이면 코어의 serviceStop 요청을 무시한다. */
    @Volatile
    private var stopping = false

    /**
     * Cleared at the beginning of startInternal and set by any failed start path; lastError
     * returns whatever the latest attempt left here.
     */
    @Volatile
    private var failure: String? = null

    /** 로그 미러 라이프사이클 — start/stop마다 bump되어 구 미러 스레드를 종료시킨다. */
    @Volatile
    private var mirrorToken: Long = 0L

    /** 재시작/종료 구간의 시작·정지를 서로 배제한다. */
    private val lock = Any()

    /**
     * Blocks the caller while startInternal runs on the lifecycle thread, waiting at most
     * START_TIMEOUT_SECONDS, and turns every outcome into a Boolean plus a message in failure. An
     * ExecutionException is unwrapped to its cause first, so the stored text comes from the real
     * error rather than the wrapper.
     */
    override fun start(
        configJson: String,
        includePackages: List<String>,
        excludePackages: List<String>,
        host: TunnelCoreHost
    ): Boolean {
        // Wrapping in a FutureTask lets the caller wait with a timeout and cancel the work, while
        // all library calls still go through the one lifecycle thread in order.
        val task = FutureTask { startInternal(configJson, includePackages, excludePackages, host) }
        return try {
            lifecycle.execute(task)
            task.get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // Cancels the queued or running task and restores the interrupt flag so callers
            // further up can still see the interruption.
            task.cancel(true)
            Thread.currentThread().interrupt()
            failure = "VPN 코어 시작이 중단되었습니다."
            false
        } catch (e: ExecutionException) {
            val cause = e.cause ?: e
            failure = describe(cause)
            Log.e(TAG, "start failed: $failure")
            false
        } catch (e: TimeoutException) {
            // Cancelled as on an interrupt, so a start still queued never runs after this failure
            // and a running one is interrupted.
            task.cancel(true)
            failure = "VPN 코어가 제한 시간 안에 시작되지 않았습니다."
            Log.e(TAG, failure!!)
            false
        } catch (e: Throwable) {
            failure = describe(e)
            Log.e(TAG, "start failed: $failure")
            false
        }
    }

    /** 동기 라이브러리 호출은 전용 스레드에서 수행하고, 짧게만 완료를 기다린다. */
    override fun stop() {
        // The latch lets the caller wait for release to finish without getting its result;
        // countDown sits in finally so an exception inside stopInternal still ends the wait.
        val done = CountDownLatch(1)
        val release = Runnable {
            try {
                synchronized(lock) {
                    // Set before teardown so that a serviceStop callback raised by the core while
                    // it shuts down is ignored by Handler instead of stopping the VPN service
                    // again.
                    stopping = true
                    stopInternal()
                }
            } finally {
                done.countDown()
            }
        }

        // The single lifecycle thread cannot wait on a task queued behind itself, so a stop issued
        // from that thread runs inline.
        if (Thread.currentThread().name == LIFECYCLE_THREAD) {
            release.run()
            return
        }

        try {
            lifecycle.execute(release)
            // Waits only 600 ms; if teardown takes longer, stop returns while release keeps
            // running on the lifecycle thread.
            done.await(600L, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            Log.w(TAG, "stop enqueue", e)
            // If the executor rejects the task or the wait throws, teardown runs on the calling
            // thread so the server is still released.
            release.run()
        }
    }

    /**
     * Runs only on the lifecycle thread and under lock, so it cannot overlap a stop. It first
     * tears down any earlier run, then resets per-run state, so a second start replaces the
     * previous service instead of stacking a second server.
     */
    private fun startInternal(
        configJson: String,
        includePackages: List<String>,
        excludePackages: List<String>,
        host: TunnelCoreHost
    ): Boolean {
        synchronized(lock) {
            stopInternal()
            this.host = host
            failure = null
            tunInterface = null
            // Clearing the flag re-enables core-initiated stops for the new run after a previous
            // stop had set it.
            stopping = false

            // 코어 로그 설정을 주입한 설정으로 시작한다.
            val prepared = withCoreLog(configJson, host.context())
            return try {
                // setup must finish before any CommandServer exists; it returns at once after the
                // first successful call in the process.
                setup(host.context())
                val cmd = CommandServer(Handler(), PlatformBridge())
                // The field is assigned only after start() returns, so a server that failed to
                // start is never left in the field.
                cmd.start()
                server = cmd
                val overrideOptions = OverrideOptions().apply {
                    // 자동 리다이렉트는 쓰지 않는다.
                    autoRedirect = false
                    // Include wins: when both lists are non-empty only includePackage is sent and
                    // the exclude list is dropped. With include ["a"] and exclude ["b"], only "a"
                    // reaches libbox.
                    if (includePackages.isNotEmpty()) {
                        includePackage = StringList(includePackages)
                    } else if (excludePackages.isNotEmpty()) {
                        excludePackage = StringList(excludePackages)
                    }
                }
                cmd.startOrReloadService(prepared, overrideOptions)
                // The log mirror starts only after the service has come up, and it bumps
                // mirrorToken, which ends any mirror thread still running from an earlier run.
                startLogMirror(host.context())
                true
            } catch (firstError: Throwable) {
                // Clash API 포트 점유로 보이면 해당 블록만 떼고 한 번 재시도.
                val stripped = stripClashApi(prepared)
                // Both conditions are needed: the config must have changed and the error chain
                // must look like a port or bind failure. Any other first error goes straight to
                // the failure branch below.
                if (stripped != null && looksLikeBindFailure(firstError)) {
                    Log.w(TAG, "clash api bind failed, retrying without it: ${describe(firstError)}")
                    try {
                        // The half-started service is closed before the server is replaced; errors
                        // are ignored because the service may already be partly down.
                        server?.closeService()
                    } catch (e: Throwable) {
                        // 이미 반쯤 내려간 상태
                    }
                    try {
                        // The old server is closed but the field still points to it until the new
                        // server starts; if close or start throws, the second catch's stopInternal
                        // still releases it.
                        server?.close()
                        val cmd = CommandServer(Handler(), PlatformBridge())
                        cmd.start()
                        server = cmd
                        val overrideOptions = OverrideOptions().apply {
                            autoRedirect = false
                            if (includePackages.isNotEmpty()) {
                                includePackage = StringList(includePackages)
                            } else if (excludePackages.isNotEmpty()) {
                                excludePackage = StringList(excludePackages)
                            }
                        }
                        cmd.startOrReloadService(stripped, overrideOptions)
                        startLogMirror(host.context())
                        true
                    } catch (second: Throwable) {
                        failure = describe(second)
                        Log.e(TAG, "start failed: $failure")
                        // stopInternal after a failed retry releases whatever server the retry
                        // left behind, so a failed start leaves no running core.
                        stopInternal()
                        false
                    }
                } else {
                    failure = describe(firstError)
                    Log.e(TAG, "start failed: $failure")
                    stopInternal()
                    false
                }
            }
        }
    }

    /**
     * pause and wake do nothing when no server is running, and library errors are only logged so
     * callers never see an exception.
     */
    override fun pause() {
        try {
            server?.pause()
        } catch (e: Throwable) {
            Log.w(TAG, "pause", e)
        }
    }

    override fun wake() {
        try {
            server?.wake()
        } catch (e: Throwable) {
            Log.w(TAG, "wake", e)
        }
    }

    /** TUN 인터페이스의 커널 카운터 (수신, 송신 바이트). */
    override fun stats(): LongArray {
        // Without a registered TUN name there is nothing to read, so both counters are zero.
        val name = tunInterface ?: return longArrayOf(0L, 0L)
        return longArrayOf(readCounter(name, "rx_bytes"), readCounter(name, "tx_bytes"))
    }

    override fun lastError(): String? = failure

    /**
     * Guarded by setupDone so Libbox.setup runs once per process; if setup throws, the flag stays
     * false and the next start tries again.
     */
    private fun setup(context: Context) {
        if (setupDone) return
        val base = context.filesDir
        // mkdirs makes sure the libbox working directory exists under filesDir before the path is
        // handed to libbox.
        val working = File(base, "libbox").apply { mkdirs() }
        val cache = context.cacheDir
        val version = versionName(context)

        val options = SetupOptions().apply {
            basePath = base.absolutePath
            workingPath = working.absolutePath
            tempPath = cache.absolutePath
            fixAndroidStack = true
            debug = false
            logMaxLines = 1000L
            crashReportSource = "SClient"
            appVersion = version
            appMarketingVersion = version
            platformMetadata = platformMetadata()
        }

        Libbox.setup(options)
        // Set only after Libbox.setup returns without throwing.
        setupDone = true
        Log.i(TAG, "libbox ${Libbox.version()} (go ${Libbox.goVersion()})")
    }

    /**
     * Order matters: the log mirror and monitor stop first, then the server reference is cleared
     * before closing, so other readers stop using it. closeService and close are wrapped
     * separately so a failure in the first still lets the second run.
     */
    private fun stopInternal() {
        stopLogMirror()
        monitor?.stop()
        monitor = null
        val cmd = server
        server = null
        if (cmd != null) {
            try {
                cmd.closeService()
            } catch (e: Throwable) {
                Log.w(TAG, "closeService", e)
            }
            try {
                cmd.close()
            } catch (e: Throwable) {
                Log.w(TAG, "close", e)
            }
        }
        tunInterface = null
    }

    /**
     * Falls back to "0" when the package is missing or has no versionName, so setup always gets a
     * non-null version string.
     */
    private fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
    } catch (e: PackageManager.NameNotFoundException) {
        "0"
    }

    /**
     * Builds the JSON by string templating; double quotes are removed from the build strings so a
     * value cannot end its JSON string early. For example, a model written with quotes appears in
     * the output without them.
     */
    private fun platformMetadata(): String {
        val os = Build.VERSION.RELEASE.replace("\"", "")
        val vendor = Build.MANUFACTURER.replace("\"", "")
        val model = Build.MODEL.replace("\"", "")
        return """{"os":"Android $os","sdk":${Build.VERSION.SDK_INT},"manufacturer":"$vendor","model":"$model"}"""
    }

    /**
     * Walks the error and at most three causes (depth 0 to 3), matching case-insensitively on
     * "address already in use", "bind" or "clash api". Any message containing "bind" counts, so an
     * error like "failed to bind listener" qualifies, while a match first found at the fifth level
     * does not.
     */
    private fun looksLikeBindFailure(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < 4) {
            val message = current.message?.lowercase() ?: ""
            if (message.contains("address already in use") || message.contains("bind") || message.contains("clash api")) {
                return true
            }
            current = current.cause
            depth++
        }
        return false
    }

    /** 설정 JSON에서 Clash API 블록을 제거. 변경분이 없으면 null. */
    private fun stripClashApi(configJson: String): String? = try {
        // Any parse error returns null, which the caller reads as "nothing stripped" and so makes
        // no retry.
        val root = JSONObject(configJson)
        val experimental = root.optJSONObject("experimental")
        if (experimental == null || !experimental.has("clash_api")) {
            null
        } else {
            experimental.remove("clash_api")
            root.toString()
        }
    } catch (e: Throwable) {
        null
    }

    /** 코어 로그가 앱의 로그 파일로 나가도록 설정에 주입한다. */
    private fun withCoreLog(configJson: String, context: Context): String = try {
        // Fills in log settings without overriding explicit ones: level becomes debug only when
        // blank. Output is replaced by the app's log file when blank or stderr, stdout or "null",
        // and timestamp is always forced on. For example,
        // {"log":{"level":"warn","output":"stdout"}} keeps warn and gets a file output. On parse
        // failure the untouched config is returned.
        val root = JSONObject(configJson)
        // optJSONObject returns null for a missing or non-object log entry, and then a fresh
        // object is attached to the root.
        val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
        // 기본은 debug. 설정의 명시값은 유지.
        if (log.optString("level").trim().isEmpty()) log.put("level", "debug")
        if (log.optString("output").trim().let { it.isEmpty() || it == "stderr" || it == "stdout" || it == "null" }) {
            log.put("output", SingBoxLog.prepare(context))
        }
        log.put("timestamp", true)
        Log.i(TAG, "sing-box 로그 level=${log.optString("level")} output=${log.optString("output")}")
        root.toString()
    } catch (e: Throwable) {
        Log.w(TAG, "코어 로그 설정을 넣지 못했습니다", e)
        configJson
    }

    // 토큰이 바뀔 때까지 코어 로그를 logcat으로 미러링한다.
    private fun startLogMirror(context: Context) {
        // Each run captures its own token; the mirror thread keeps going only while mirrorToken
        // still equals that value, so the next start or stop ends it.
        mirrorToken += 1
        val token = mirrorToken
        Thread(
            {
                SingBoxLog.mirror(context) { mirrorToken != token }
            },
            "singbox-logcat"
        ).apply { isDaemon = true }.start()
    }

    private fun stopLogMirror() {
        // Bumping the token without starting a thread makes the running mirror's stop check return
        // true.
        mirrorToken += 1
    }

    /**
     * Prefers the error's trimmed message, then its direct cause's message, and last the class
     * simple name. A blank message trims to empty and falls through, so the result is never null
     * or empty.
     */
    private fun describe(error: Throwable): String {
        val raw = error.message?.trim()
        if (!raw.isNullOrEmpty()) return raw
        error.cause?.message?.let {
            if (it.isNotEmpty()) return it
        }
        return error.javaClass.simpleName
    }

    /**
     * Reads the Linux sysfs statistics file for the interface; a missing file, a read error or
     * non-numeric text all give 0.
     */
    private fun readCounter(interfaceName: String, counter: String): Long = try {
        File("/sys/class/net/$interfaceName/statistics/$counter").readText().trim().toLongOrNull() ?: 0L
    } catch (e: Throwable) {
        0L
    }

    // ───────────────────────── 플랫폼 브리지 ─────────────────────────

    private fun connectivity(context: Context): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Turns libbox route prefixes into "address/length" strings, skipping null entries and entries
     * without an address. An exception during iteration stops the loop but keeps the prefixes
     * gathered so far.
     */
    private fun collectPrefixes(iterator: RoutePrefixIterator?): List<String> {
        if (iterator == null) return emptyList()
        val out = mutableListOf<String>()
        try {
            while (iterator.hasNext()) {
                val prefix = iterator.next() ?: continue
                val address = prefix.address() ?: continue
                out += "$address/${prefix.prefix()}"
            }
        } catch (e: Throwable) {
            Log.w(TAG, "collectPrefixes", e)
        }
        return out
    }

    /**
     * Same pattern as collectPrefixes: null values are skipped and an iteration error returns the
     * partial list.
     */
    private fun collectStrings(iterator: StringIterator?): List<String> {
        if (iterator == null) return emptyList()
        val out = mutableListOf<String>()
        try {
            while (iterator.hasNext()) {
                val value = iterator.next() ?: continue
                out += value
            }
        } catch (e: Throwable) {
            Log.w(TAG, "collectStrings", e)
        }
        return out
    }

    /**
     * Inner class so every callback reads the current outer fields (host, monitor, tunInterface)
     * instead of values captured at construction.
     */
    private inner class PlatformBridge : PlatformInterface {

        private fun requireHost(): TunnelCoreHost =
            host ?: throw IllegalStateException("sing-box host is gone")

        // ── 현재 사용 중 ──

        override fun autoDetectInterfaceControl(fd: Int) {
            // 업링크 소켓이 TUN으로 되먹히지 않도록 보호. 거부 시 예외가 올라간다.
            if (!requireHost().protect(fd)) {
                throw IllegalStateException("protect($fd) failed")
            }
        }

        /**
         * Collects the TUN's addresses, routes, excluded routes, DNS servers and per-app package
         * lists from libbox and passes them to the host, returning the descriptor the host's
         * openTun returns.
         */
        override fun openTun(options: TunOptions): Int {
            // TUN 인터페이스에 붙일 주소.
            val addresses = collectPrefixes(options.getInet4Address()) + collectPrefixes(options.getInet6Address())

            // 라우팅 대상과 제외 대상. API 33 미만은 제외 목록 없이 라우트 범위만 쓴다.
            val routes: List<String>
            val excludes: List<String>
            // On API 33 and later the explicit route and route-exclude lists are used; older
            // versions use only the route ranges, so exclusions are not passed on there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                routes = collectPrefixes(options.getInet4RouteAddress()) + collectPrefixes(options.getInet6RouteAddress())
                excludes = collectPrefixes(options.getInet4RouteExcludeAddress()) +
                    collectPrefixes(options.getInet6RouteExcludeAddress())
            } else {
                routes = collectPrefixes(options.getInet4RouteRange()) + collectPrefixes(options.getInet6RouteRange())
                excludes = emptyList()
            }

            // DNS 모드가 disabled면 DNS 서버를 넘기지 않는다.
            val dnsServers = if (options.getDNSMode()?.value == "disabled") {
                emptyList()
            } else {
                collectStrings(options.getDNSServerAddress())
            }

            return requireHost().openTun(
                TunRequest(
                    options.getMTU(),
                    addresses,
                    routes,
                    excludes,
                    dnsServers,
                    collectStrings(options.getIncludePackage()),
                    collectStrings(options.getExcludePackage()),
                )
            )
        }

        /**
         * Finds the UID owning a socket and then fills the owner with that UID's package names.
         * Failure to find the UID throws, while a failed package lookup only leaves userName empty
         * and the package list empty.
         */
        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int
        ): ConnectionOwner {
            val context = requireHost().context()
            // API 29+: ConnectivityManager로 소유 UID 조회. 그 아래는 libbox에 위임한다.
            val owner = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val manager = connectivity(context) ?: throw IllegalStateException("no ConnectivityManager")
                val uid = manager.getConnectionOwnerUid(
                    ipProtocol,
                    InetSocketAddress(sourceAddress, sourcePort),
                    InetSocketAddress(destinationAddress, destinationPort),
                )
                // getConnectionOwnerUid reports an unknown owner as -1, which is turned into an
                // exception so libbox sees a failed lookup rather than UID -1.
                if (uid == -1) throw IllegalStateException("connection owner not found")
                ConnectionOwner().apply { userId = uid }
            } else {
                Libbox.findConnectionOwner(
                    ipProtocol, sourceAddress, sourcePort, destinationAddress, destinationPort
                ) ?: throw IllegalStateException("connection owner not found")
            }

            var packages = emptyList<String>()
            try {
                packages = context.packageManager.getPackagesForUid(owner.userId)?.toList() ?: emptyList()
            } catch (e: Throwable) {
            }
            // userName is the first package of the UID, or empty when the UID has no packages.
            owner.userName = packages.firstOrNull() ?: ""
            owner.androidPackageNames = StringList(packages)
            return owner
        }

        /**
         * Keeps a reference to the new monitor so stopInternal and closeDefaultInterfaceMonitor
         * can unregister its network callback later.
         */
        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            val ctx = requireHost().context()
            monitor = DefaultInterfaceMonitor(ctx).also { it.start(listener) }
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            monitor?.stop()
            monitor = null
        }

        override fun getInterfaces(): NetworkInterfaceIterator {
            return interfaceList(requireHost().context())
        }

        override fun registerMyInterface(name: String) {
            // Storing the name is what lets stats read that interface's counters.
            tunInterface = name
        }

        override fun checkPlatformShell() {
            // 셸은 이 빌드에서 제공하지 않는다.
            throw IllegalStateException("shell is not available in this build")
        }

        // ── 항상 비활성 ──

        override fun underNetworkExtension(): Boolean = false

        override fun includeAllNetworks(): Boolean = false

        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

        override fun usePlatformBridge(): Boolean = false

        override fun usePlatformShell(): Boolean = false


        // ── 스텁 (해당 기능을 쓰지 않는다) ──
        override fun clearDNSCache() {
        }

        override fun closeNeighborMonitor(listener: NeighborUpdateListener) {
        }

        override fun createBridge(options: BridgeOptions): BridgeSession? {
            return null
        }

        override fun localDNSTransport(): LocalDNSTransport? {
            return null
        }

        override fun lookupSFTPServer(): String {
            return ""
        }

        /**
         * Looks up an installed package by the given name; when it exists, its app UID fills both
         * uid and gid.
         */
        override fun lookupUser(username: String): PlatformUser {
            return PlatformUser().apply {
                this.username = username
                // 같은 이름의 패키지가 없으면 uid/gid는 알 수 없음(-1)으로 둔다.
                try {
                    val info = requireHost().context().packageManager.getApplicationInfo(username, 0)
                    uid = info.uid
                    gid = info.uid
                } catch (e: Throwable) {
                    uid = -1
                    gid = -1
                }
            }
        }

        override fun openShellSession(
            user: PlatformUser,
            command: String,
            environ: StringIterator,
            term: String,
            rows: Int,
            cols: Int
        ): ShellSession {
            throw IllegalStateException("shell is not available in this build")
        }

        override fun readSystemSSHHostKey(): String {
            return ""
        }

        override fun readWIFIState(): WIFIState? {
            return null
        }

        override fun startNeighborMonitor(listener: NeighborUpdateListener) {
        }

        override fun tailscaleHostname(): String {
            // Manufacturer and model joined by a space, trimmed so an empty part leaves no stray
            // space at either end.
            return (Build.MANUFACTURER + " " + Build.MODEL).trim()
        }

        override fun cancelNotification(identifier: String, typeID: Int) {
        }

        override fun sendNotification(notification: Notification) {
        }
    }

    /** List를 libbox StringIterator로 감싼다. */
    private class StringList(private val values: List<String>) : StringIterator {
        private val iterator = values.iterator()
        override fun len(): Int = values.size
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    private class NetworkInterfaceList(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    private fun emptyInterfaceList(): NetworkInterfaceIterator =
        NetworkInterfaceList(emptyList<io.nekohasekai.libbox.NetworkInterface>().iterator())

    /**
     * 시스템이 아는 네트워크마다 인터페이스 정보(색인, MTU, 주소, DNS, 게이트웨이, 종류, 플래그)를 코어에 넘긴다.
     */
    private fun interfaceList(context: Context): NetworkInterfaceIterator {
        val items = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            val connectivity = connectivity(context) ?: return emptyInterfaceList()
            val systemInterfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()

            for (network in connectivity.allNetworks) {
                val linkProperties = connectivity.getLinkProperties(network) ?: continue
                val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
                val ifaceName = linkProperties.interfaceName ?: continue
                val iface = systemInterfaces.firstOrNull { it.name == ifaceName } ?: continue

                val item = io.nekohasekai.libbox.NetworkInterface()
                item.setName(ifaceName)
                item.setIndex(iface.index)
                // If reading the MTU throws, 1500 is reported instead.
                item.setMTU(runCatching { iface.mtu }.getOrElse { 1500 })
                item.setAddresses(StringList(toPrefixes(iface.interfaceAddresses)))

                val dns = linkProperties.dnsServers.mapNotNull { it.hostAddress }
                item.setDNSServer(StringList(dns))
                // Gateways come only from default routes (prefix length 0) that have a gateway
                // which is not the unspecified address.
                val gateways = linkProperties.routes
                    .filter { it.destination.prefixLength == 0 }
                    .mapNotNull { it.gateway }
                    .filterNot { it.isAnyLocalAddress }
                    .mapNotNull { it.hostAddress }
                item.setGateway(StringList(gateways))
                item.setType(
                    when {
                        // Checked in order, so a network with both Wi-Fi and cellular transports
                        // reports 0; transports not listed report 3.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                )

                var flags = 0
                // UP and RUNNING are reported only when the network claims internet capability,
                // not from the interface's own state.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (iface.isLoopback) {
                    flags = flags or OsConstants.IFF_LOOPBACK
                }
                if (iface.isPointToPoint) {
                    flags = flags or OsConstants.IFF_POINTOPOINT
                }
                if (iface.supportsMulticast()) {
                    flags = flags or OsConstants.IFF_MULTICAST
                }
                item.setFlags(flags)
                // Metered means the NOT_METERED capability is absent.
                item.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                items += item
            }
        } catch (e: Throwable) {
            Log.w(TAG, "getInterfaces", e)
        }
        return NetworkInterfaceList(items.iterator())
    }

    /** 인터페이스 주소를 "주소/프리픽스 길이" 문자열로 바꾼다. */
    private fun toPrefixes(interfaceAddresses: List<InterfaceAddress>): List<String> =
        interfaceAddresses.mapNotNull { interfaceAddress ->
            val address = interfaceAddress.address ?: return@mapNotNull null
            // Rebuilding an IPv6 address from its raw bytes drops the scope, so a link-local
            // address such as fe80::1 on wlan0 comes out as fe80::1/64 rather than with a %wlan0
            // suffix.
            val host = when (address) {
                is Inet6Address -> Inet6Address.getByAddress(address.address)?.hostAddress
                else -> address.hostAddress
            }
            if (host.isNullOrEmpty()) null else "$host/${interfaceAddress.networkPrefixLength}"
        }

    /**
     * 기본 네트워크 변화를 감시해 sing-box에 보고한다.
     */
    private class DefaultInterfaceMonitor(private val context: Context) {
        private var callback: ConnectivityManager.NetworkCallback? = null

        private val connectivity: ConnectivityManager?
            get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        fun start(listener: InterfaceUpdateListener) {
            // Calling stop first means at most one callback registered by this monitor is active
            // at a time.
            stop()
            val manager = connectivity ?: return
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    update(listener, network)
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    update(listener, network)
                }

                override fun onLost(network: Network) {
                    // A lost network passes null, so pickUplink searches every network for a
                    // physical fallback instead of using the lost one.
                    update(listener, null)
                }
            }
            // If registration fails, callback stays null and only the single report below happens.
            try {
                manager.registerDefaultNetworkCallback(networkCallback)
                callback = networkCallback
            } catch (e: Throwable) {
                Log.w(TAG, "registerDefaultNetworkCallback", e)
            }
            // 현재 활성망으로 즉시 한 번 보고한다.
            update(listener, manager.activeNetwork)
        }

        fun stop() {
            // Clears the stored callback before unregistering so repeated stop calls do nothing;
            // errors from unregistering are ignored.
            val manager = connectivity
            val registered = callback
            callback = null
            if (manager != null && registered != null) {
                try {
                    manager.unregisterNetworkCallback(registered)
                } catch (e: Throwable) {
                }
            }
        }

        /**
         * Runs on the thread that delivered the network event and may block it for about 150 ms
         * while retrying the index lookup.
         */
        private fun update(listener: InterfaceUpdateListener, network: Network?) {
            val manager = connectivity
            if (manager == null) {
                clear(listener)
                return
            }

            val uplink = pickUplink(manager, network)
            val properties = uplink?.let { manager.getLinkProperties(it) }
            val name = properties?.interfaceName
            val ifaceIndex =
                if (name.isNullOrEmpty()) null
                else {
                    // 색인을 최대 3번, 50ms 간격으로 조회한다.
                    var index = -1
                    // Up to three lookups with a 50 ms sleep after each miss, since a new
                    // interface may not yet have a kernel index; 0 or -1 counts as a miss.
                    for (attempt in 0 until 3) {
                        index = runCatching { NetworkInterface.getByName(name)?.index ?: -1 }.getOrDefault(-1)
                        if (index > 0) {
                            break
                        }
                        Thread.sleep(50)
                    }
                    index
                }

            // Three outcomes: no uplink clears the report; an uplink whose name is known but whose
            // index is missing only logs and leaves the previous report in place; otherwise the
            // interface is reported with its metered state.
            if (uplink == null) {
                Log.i(TAG, "기본 인터페이스 보고 없음 (물리망 없음)")
                clear(listener)
            } else if (ifaceIndex == null || ifaceIndex <= 0) {
                if (name.isNullOrEmpty()) {
                    clear(listener)
                } else {
                    Log.i(TAG, "기본 인터페이스 색인 없음 ($name)")
                }
            } else {
                val caps = manager.getNetworkCapabilities(uplink)
                // Without capabilities the uplink is reported as not metered.
                val expensive = caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
                    ?: false
                Log.i(TAG, "기본 인터페이스 보고: $name (index=$ifaceIndex, metered=$expensive)")
                try {
                    listener.updateDefaultInterface(name, ifaceIndex, expensive, false)
                } catch (e: Throwable) {
                    Log.w(TAG, "updateDefaultInterface($name)", e)
                }
            }
        }

        /**
         * An empty name and index -1 tell libbox there is no default interface; errors from the
         * listener are ignored.
         */
        private fun clear(listener: InterfaceUpdateListener) {
            try {
                listener.updateDefaultInterface("", -1, false, false)
            } catch (e: Throwable) {
            }
        }

        /**
         * 활성망이 없거나 자체 TUN이면 인터넷이 되는 물리망(Wi-Fi/이더넷 우선, 그다음 셀룰러)을 고른다.
         */
        private fun pickUplink(
            connectivity: ConnectivityManager,
            triggered: Network?
        ): Network? {
            val triggeredUplink =
                triggered?.takeIf { !isOwnTunnel(connectivity, it) }
            if (triggeredUplink != null) return triggeredUplink
            var wifi: Network? = null
            var cellular: Network? = null
            for (candidate in connectivity.allNetworks) {
                val usable = connectivity.getNetworkCapabilities(candidate)
                    ?.takeUnless { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                if (!usable) continue
                when {
                    connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> {
                        if (wifi == null) wifi = candidate
                    }
                    connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> {
                        if (cellular == null) cellular = candidate
                    }
                }
            }

            val physical = wifi ?: cellular
            // triggered is non-null here only when it was the own tunnel, so this logs the
            // substitution of the tunnel by a physical network.
            if (physical != null && triggered != null) {
                val selfName = connectivity.getLinkProperties(triggered)?.interfaceName ?: "vpn"
                val underName = connectivity.getLinkProperties(physical)?.interfaceName ?: "?"
                Log.i(TAG, "기본 인터페이스: 활성망이 자체 tun($selfName) → 물리망 $underName 보고")
            }
            return physical
        }

        /**
         * A network counts as the own tunnel if it has VPN transport or its interface name starts
         * with "tun"; a network without capabilities is not treated as one.
         */
        private fun isOwnTunnel(connectivity: ConnectivityManager, network: Network): Boolean {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                connectivity.getLinkProperties(network)?.interfaceName?.startsWith("tun") == true
        }
    }

    /**
     * Receives the core's service-level requests; apart from serviceStop and debug messages, the
     * callbacks do nothing or report fixed values.
     */
    private inner class Handler : CommandServerHandler {
        override fun serviceStop() {
            // 직접 정지하는 중이면 무시한다.
            if (stopping) return
            // With no host yet there is no context to use, so the request is dropped.
            host?.context()?.let {
                Log.i(TAG, "core asked to stop the service")
                SClientVpnService.stopFromCore(it)
            }
        }

        override fun serviceReload() {
        }

        /**
         * Always reports the system proxy as unavailable and disabled.
         */
        override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
            setAvailable(false)
            setEnabled(false)
        }

        override fun setSystemProxyEnabled(enabled: Boolean) {
        }

        override fun triggerNativeCrash() {
            Log.w(TAG, "core requested a native crash report")
        }

        /**
         * Returns -1 instead of a connected agent descriptor, since no agent is provided.
         */
        override fun connectSSHAgent(): Int = -1

        override fun writeDebugMessage(message: String) {
            Log.d(TAG, message)
        }
    }
}
