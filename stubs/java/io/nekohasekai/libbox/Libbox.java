/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

import java.io.File;

public abstract class Libbox {
    static volatile SetupOptions setup;

    private Libbox() {}

    public static void touch() {}

    /** Keeps the options and creates the core's working directories. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.basePath, options.workingPath, options.tempPath}) {
            if (path == null || (!new File(path).isDirectory() && !new File(path).mkdirs())) {
                throw new Exception("setup: cannot use directory " + path);
            }
        }
        setup = options;
    }

    public static String version() { return "stand-in"; }

    public static String goVersion() { return "none"; }

    /** Below API 29 the real core reads /proc/net; this stand-in finds no owner. */
    public static ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                                      String destinationAddress, int destinationPort) {
        return null;
    }
}
