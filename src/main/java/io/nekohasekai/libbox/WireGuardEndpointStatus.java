/*
 * Java proxy for a WireGuard endpoint status object that lives on the Go side and is reached
 * through go.Seq. Each instance holds a reference number naming that Go object, and every field
 * read or write goes through a native getter or setter keyed by it. Equality, hashing and text
 * form read the tag, state and idle seconds across the bridge, never the reference number.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class WireGuardEndpointStatus implements Seq.Proxy {
    static {
        // Runs once when the class is initialized, before any native method below can be called.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Registers one more Go-side reference for this proxy before handing the number out.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a Go object that already exists, whose number comes from the bridge.
     */
    WireGuardEndpointStatus(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public WireGuardEndpointStatus() {
        // Allocates a fresh Go object natively, then tracks it just like the wrapping constructor.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getEndpointTag();

    public final native void setEndpointTag(String v);

    public final native String getEndpointState();

    public final native void setEndpointState(String v);

    /**
     * The peers are left out of equals, hashCode and toString.
     */
    public native PeerStatusIterator peers();

    public final native long getIdleSinceSeconds();

    public final native void setIdleSinceSeconds(long v);

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test, so it yields false.
        if (!(o instanceof WireGuardEndpointStatus))
            return false;
        WireGuardEndpointStatus that = (WireGuardEndpointStatus)o;
        String thiz_EndpointTag = getEndpointTag();
        String that_EndpointTag = that.getEndpointTag();
        if (thiz_EndpointTag == null) {
            if (that_EndpointTag != null) return false;
        } else {
            if (!thiz_EndpointTag.equals(that_EndpointTag)) return false;
        }
        String thiz_EndpointState = getEndpointState();
        String that_EndpointState = that.getEndpointState();
        if (thiz_EndpointState == null) {
            if (that_EndpointState != null) return false;
        } else {
            if (!thiz_EndpointState.equals(that_EndpointState)) return false;
        }
        long thiz_IdleSinceSeconds = getIdleSinceSeconds();
        long that_IdleSinceSeconds = that.getIdleSinceSeconds();
        if (thiz_IdleSinceSeconds != that_IdleSinceSeconds) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with the long boxed to Long, so equal
        // objects hash alike.
        return Arrays.hashCode(new Object[] {getEndpointTag(), getEndpointState(), getIdleSinceSeconds()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WireGuardEndpointStatus").append("{");
        b.append("EndpointTag:").append(getEndpointTag()).append(",");
        b.append("EndpointState:").append(getEndpointState()).append(",");
        // Every field keeps its trailing comma, so output ends like "IdleSinceSeconds:0,}".
        b.append("IdleSinceSeconds:").append(getIdleSinceSeconds()).append(",");
        return b.append("}").toString();
    }
}
