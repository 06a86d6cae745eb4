/*
 * Carries a status snapshot as a proxy whose twelve fields all live on the native side, read and
 * written through native accessors keyed by refnum. It is built like Config: the public
 * constructor takes a fresh refnum from __New, the package-private one wraps an existing refnum,
 * and both register with Seq after the static block has run Cyvavo.touch(). equals, hashCode
 * and toString draw only on the getter values.
 */
package cyvavo;

import go.Seq;

public final class StatusInfo implements Seq.Proxy {
    static { Cyvavo.touch(); }

    /**
     * The only state kept in Java; values are never cached, so two reads can differ if the native
     * value changed in between.
     */
    private final int refnum;

    /**
     * Calls Seq.incGoRef before handing refnum out, the same as Config.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an already issued refnum; package-private.
     */
    StatusInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public StatusInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Each pair maps one native field; no set of allowed State or Message values is checked on
     * this side.
     */
    public final native String getState();
    public final native void setState(String v);

    public final native String getMessage();
    public final native void setMessage(String v);

    public final native String getListen();
    public final native void setListen(String v);

    public final native String getLocalIP();
    public final native void setLocalIP(String v);

    public final native String getServer();
    public final native void setServer(String v);

    public final native String getPeerCert();
    public final native void setPeerCert(String v);

    public final native long getSince();
    public final native void setSince(long v);

    public final native long getRxBytes();
    public final native void setRxBytes(long v);

    public final native long getTxBytes();
    public final native void setTxBytes(long v);

    public final native long getConns();
    public final native void setConns(long v);

    public final native long getActiveConn();
    public final native void setActiveConn(long v);

    public final native String getVersion();
    public final native void setVersion(String v);

    /**
     * Same scheme as Config.equals over twelve fields: strings match null-safely, longs with !=,
     * and the first difference returns false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof StatusInfo)) {
            return false;
        }
        StatusInfo that = (StatusInfo)o;
        String thiz_State = this.getState();
        String that_State = that.getState();
        // Two null States are equal; null against a value is not.
        if (thiz_State == null) { if (that_State != null) { return false; } }
        else if (!thiz_State.equals(that_State)) { return false; }
        String thiz_Message = this.getMessage();
        String that_Message = that.getMessage();
        if (thiz_Message == null) { if (that_Message != null) { return false; } }
        else if (!thiz_Message.equals(that_Message)) { return false; }
        String thiz_Listen = this.getListen();
        String that_Listen = that.getListen();
        if (thiz_Listen == null) { if (that_Listen != null) { return false; } }
        else if (!thiz_Listen.equals(that_Listen)) { return false; }
        String thiz_LocalIP = this.getLocalIP();
        String that_LocalIP = that.getLocalIP();
        if (thiz_LocalIP == null) { if (that_LocalIP != null) { return false; } }
        else if (!thiz_LocalIP.equals(that_LocalIP)) { return false; }
        String thiz_Server = this.getServer();
        String that_Server = that.getServer();
        if (thiz_Server == null) { if (that_Server != null) { return false; } }
        else if (!thiz_Server.equals(that_Server)) { return false; }
        String thiz_PeerCert = this.getPeerCert();
        String that_PeerCert = that.getPeerCert();
        if (thiz_PeerCert == null) { if (that_PeerCert != null) { return false; } }
        else if (!thiz_PeerCert.equals(that_PeerCert)) { return false; }
        // Since, the byte counters and the connection counts are compared exactly as longs.
        long thiz_Since = this.getSince();
        long that_Since = that.getSince();
        if (thiz_Since != that_Since) { return false; }
        long thiz_RxBytes = this.getRxBytes();
        long that_RxBytes = that.getRxBytes();
        if (thiz_RxBytes != that_RxBytes) { return false; }
        long thiz_TxBytes = this.getTxBytes();
        long that_TxBytes = that.getTxBytes();
        if (thiz_TxBytes != that_TxBytes) { return false; }
        long thiz_Conns = this.getConns();
        long that_Conns = that.getConns();
        if (thiz_Conns != that_Conns) { return false; }
        long thiz_ActiveConn = this.getActiveConn();
        long that_ActiveConn = that.getActiveConn();
        if (thiz_ActiveConn != that_ActiveConn) { return false; }
        String thiz_Version = this.getVersion();
        String that_Version = that.getVersion();
        if (thiz_Version == null) { if (that_Version != null) { return false; } }
        else if (!thiz_Version.equals(that_Version)) { return false; }
        return true;
    }

    /**
     * Hashes the same twelve values in the same order as equals, boxing the longs, so equal
     * snapshots share a hash.
     */
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {this.getState(), this.getMessage(), this.getListen(), this.getLocalIP(), this.getServer(), this.getPeerCert(), this.getSince(), this.getRxBytes(), this.getTxBytes(), this.getConns(), this.getActiveConn(), this.getVersion()});
    }

    /**
     * Produces StatusInfo{State:...,Version:...,} with a trailing comma; longs print in decimal
     * and null strings as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("StatusInfo").append("{");
        b.append("State:").append(this.getState()).append(",");
        b.append("Message:").append(this.getMessage()).append(",");
        b.append("Listen:").append(this.getListen()).append(",");
        b.append("LocalIP:").append(this.getLocalIP()).append(",");
        b.append("Server:").append(this.getServer()).append(",");
        b.append("PeerCert:").append(this.getPeerCert()).append(",");
        b.append("Since:").append(this.getSince()).append(",");
        b.append("RxBytes:").append(this.getRxBytes()).append(",");
        b.append("TxBytes:").append(this.getTxBytes()).append(",");
        b.append("Conns:").append(this.getConns()).append(",");
        b.append("ActiveConn:").append(this.getActiveConn()).append(",");
        b.append("Version:").append(this.getVersion()).append(",");
        return b.append("}").toString();
    }

}
