/*
 * Package entry point: the static block runs Seq.touch() then the native _init, and the other
 * classes call touch() to make that happen first. start takes a JSON config and a Protector and
 * may throw; stop, status and logTail are native too, and proxyProtector answers protect natively
 * by refnum.
 */
package cyvavo;

import go.Seq;

public abstract class Cyvavo {
    static { Seq.touch(); _init(); }

    private Cyvavo() {} // uninstantiable

    // touch is called from the other bound classes to initialize this package
    public static void touch() {}

    private static native void _init();

    public static final String Version = "1.0.0";

    public static native String start(String configJSON, Protector p) throws Exception;

    public static native void stop() throws Exception;

    public static native String status();

    public static native String logTail(long n);

    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native boolean protect(long fd);
    }

}
