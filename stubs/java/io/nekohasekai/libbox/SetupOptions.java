/*
 * Stand-in for part of gomobile-bound libbox (the sing-box core), which no registry serves.
 * Only the members the app calls exist; see CommandServer for what the stand-in core does.
 */
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public boolean debug;
    public long logMaxLines;
    public String crashReportSource;
    public String appVersion;
    public String appMarketingVersion;
    public String platformMetadata;
}
