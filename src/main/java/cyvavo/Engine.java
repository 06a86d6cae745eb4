/*
 * Wraps a native-side object by refnum alone and exposes no properties, so equals treats any two
 * Engine instances as equal, hashCode is always Arrays.hashCode of an empty array, which is 1, and
 * toString is always Engine{}.
 */
package cyvavo;

import go.Seq;

public final class Engine implements Seq.Proxy {
    static { Cyvavo.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Engine(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Engine() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }

}
