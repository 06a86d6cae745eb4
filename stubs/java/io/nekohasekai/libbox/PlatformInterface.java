/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void registerMyInterface(String name);

    void checkPlatformShell() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    void clearDNSCache();

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    LocalDNSTransport localDNSTransport();

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
                                  int rows, int cols) throws Exception;

    String readSystemSSHHostKey() throws Exception;

    WIFIState readWIFIState();

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    String tailscaleHostname();

    void cancelNotification(String identifier, int typeID) throws Exception;

    void sendNotification(Notification notification) throws Exception;
}
