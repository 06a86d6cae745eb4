/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public final class PlatformUser {
    public String username;
    public int uid;
    public int gid;
}
