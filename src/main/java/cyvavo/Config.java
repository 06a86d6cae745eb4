/*
 * Holds a connection configuration as a proxy whose field values all live on the native side. The
 * Java object keeps only refnum, and each getter and setter is a native call that reads or writes
 * one value there. The public constructor asks __New for a fresh refnum, while the package-private
 * one wraps a refnum already issued, and both register the proxy with Seq. The static block calls
 * Cyvavo.touch(), which initializes that class before any native method here runs. equals,
 * hashCode and toString use only the fifteen getter values, so two proxies with different refnums
 * can compare equal.
 */
package cyvavo;

import go.Seq;

public final class Config implements Seq.Proxy {
    static { Cyvavo.touch(); }

    /**
     * Handle that names this object to Seq; it is final and is the only state held in Java, so
     * every property has to be fetched natively.
     */
    private final int refnum;

    /**
     * Calls Seq.incGoRef with this proxy before returning refnum, so that call is made each time
     * the number is handed out.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a refnum that already exists instead of creating one; being package-private, only code
     * in this package can build a proxy from a raw number.
     */
    Config(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Takes a new refnum from the native __New and registers it just as the wrapping constructor
     * does.
     */
    public Config() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * Nothing is cached in Java, so every get is a fresh native call, and the repeated reads in
     * equals, hashCode and toString each cross that boundary.
     */
    public final native String getServer();
    public final native void setServer(String v);

    public final native String getUsername();
    public final native void setUsername(String v);

    public final native String getPassword();
    public final native void setPassword(String v);

    public final native String getPSK();
    public final native void setPSK(String v);

    public final native String getLocalID();
    public final native void setLocalID(String v);

    public final native String getRemoteID();
    public final native void setRemoteID(String v);

    public final native String getServerCertPEM();
    public final native void setServerCertPEM(String v);

    public final native String getTrust();
    public final native void setTrust(String v);

    public final native long getMTU();
    public final native void setMTU(long v);

    public final native String getDNS();
    public final native void setDNS(String v);

    public final native String getListen();
    public final native void setListen(String v);

    public final native long getHandshakeTimeout();
    public final native void setHandshakeTimeout(long v);

    public final native long getIdleSec();
    public final native void setIdleSec(long v);

    public final native long getMaxConns();
    public final native void setMaxConns(long v);

    public final native boolean getDebug();
    public final native void setDebug(boolean v);

    /**
     * Compares field by field in declaration order and returns false at the first difference, so
     * an equal pair costs thirty native reads; refnum itself is never compared.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        String thiz_Server = this.getServer();
        String that_Server = that.getServer();
        // Null-safe match: two nulls count as equal, null against a value is unequal, otherwise
        // String.equals decides; each string field below follows this pattern.
        if (thiz_Server == null) { if (that_Server != null) { return false; } }
        else if (!thiz_Server.equals(that_Server)) { return false; }
        String thiz_Username = this.getUsername();
        String that_Username = that.getUsername();
        if (thiz_Username == null) { if (that_Username != null) { return false; } }
        else if (!thiz_Username.equals(that_Username)) { return false; }
        String thiz_Password = this.getPassword();
        String that_Password = that.getPassword();
        if (thiz_Password == null) { if (that_Password != null) { return false; } }
        else if (!thiz_Password.equals(that_Password)) { return false; }
        String thiz_PSK = this.getPSK();
        String that_PSK = that.getPSK();
        if (thiz_PSK == null) { if (that_PSK != null) { return false; } }
        else if (!thiz_PSK.equals(that_PSK)) { return false; }
        String thiz_LocalID = this.getLocalID();
        String that_LocalID = that.getLocalID();
        if (thiz_LocalID == null) { if (that_LocalID != null) { return false; } }
        else if (!thiz_LocalID.equals(that_LocalID)) { return false; }
        String thiz_RemoteID = this.getRemoteID();
        String that_RemoteID = that.getRemoteID();
        if (thiz_RemoteID == null) { if (that_RemoteID != null) { return false; } }
        else if (!thiz_RemoteID.equals(that_RemoteID)) { return false; }
        String thiz_ServerCertPEM = this.getServerCertPEM();
        String that_ServerCertPEM = that.getServerCertPEM();
        if (thiz_ServerCertPEM == null) { if (that_ServerCertPEM != null) { return false; } }
        else if (!thiz_ServerCertPEM.equals(that_ServerCertPEM)) { return false; }
        String thiz_Trust = this.getTrust();
        String that_Trust = that.getTrust();
        if (thiz_Trust == null) { if (that_Trust != null) { return false; } }
        else if (!thiz_Trust.equals(that_Trust)) { return false; }
        // MTU and the other long and boolean fields are primitives, so plain != decides.
        long thiz_MTU = this.getMTU();
        long that_MTU = that.getMTU();
        if (thiz_MTU != that_MTU) { return false; }
        String thiz_DNS = this.getDNS();
        String that_DNS = that.getDNS();
        if (thiz_DNS == null) { if (that_DNS != null) { return false; } }
        else if (!thiz_DNS.equals(that_DNS)) { return false; }
        String thiz_Listen = this.getListen();
        String that_Listen = that.getListen();
        if (thiz_Listen == null) { if (that_Listen != null) { return false; } }
        else if (!thiz_Listen.equals(that_Listen)) { return false; }
        long thiz_HandshakeTimeout = this.getHandshakeTimeout();
        long that_HandshakeTimeout = that.getHandshakeTimeout();
        if (thiz_HandshakeTimeout != that_HandshakeTimeout) { return false; }
        long thiz_IdleSec = this.getIdleSec();
        long that_IdleSec = that.getIdleSec();
        if (thiz_IdleSec != that_IdleSec) { return false; }
        long thiz_MaxConns = this.getMaxConns();
        long that_MaxConns = that.getMaxConns();
        if (thiz_MaxConns != that_MaxConns) { return false; }
        boolean thiz_Debug = this.getDebug();
        boolean that_Debug = that.getDebug();
        if (thiz_Debug != that_Debug) { return false; }
        return true;
    }

    /**
     * Hashes the same fifteen values equals compares, so equal configs hash alike; the longs and
     * the boolean are boxed into the array, and Arrays.hashCode accepts null strings.
     */
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {this.getServer(), this.getUsername(), this.getPassword(), this.getPSK(), this.getLocalID(), this.getRemoteID(), this.getServerCertPEM(), this.getTrust(), this.getMTU(), this.getDNS(), this.getListen(), this.getHandshakeTimeout(), this.getIdleSec(), this.getMaxConns(), this.getDebug()});
    }

    /**
     * Builds Config{Server:x,...,Debug:false,} in equals order; every entry, the last included,
     * ends with a comma, and a null string prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("Server:").append(this.getServer()).append(",");
        b.append("Username:").append(this.getUsername()).append(",");
        b.append("Password:").append(this.getPassword()).append(",");
        b.append("PSK:").append(this.getPSK()).append(",");
        b.append("LocalID:").append(this.getLocalID()).append(",");
        b.append("RemoteID:").append(this.getRemoteID()).append(",");
        b.append("ServerCertPEM:").append(this.getServerCertPEM()).append(",");
        b.append("Trust:").append(this.getTrust()).append(",");
        b.append("MTU:").append(this.getMTU()).append(",");
        b.append("DNS:").append(this.getDNS()).append(",");
        b.append("Listen:").append(this.getListen()).append(",");
        b.append("HandshakeTimeout:").append(this.getHandshakeTimeout()).append(",");
        b.append("IdleSec:").append(this.getIdleSec()).append(",");
        b.append("MaxConns:").append(this.getMaxConns()).append(",");
        b.append("Debug:").append(this.getDebug()).append(",");
        return b.append("}").toString();
    }

}
