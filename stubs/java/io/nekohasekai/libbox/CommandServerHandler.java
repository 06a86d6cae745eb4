/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void triggerNativeCrash() throws Exception;

    int connectSSHAgent() throws Exception;

    void writeDebugMessage(String message);
}
