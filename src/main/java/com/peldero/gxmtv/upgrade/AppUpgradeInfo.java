/*
 * An immutable record of one upgrade offer. The repository's buildUpgradeInfo creates it, and the
 * helper reads it to fill the dialog, choose the download URL and remember a postponed version.
 */
package com.peldero.gxmtv.upgrade;

/** 升级检查结果（不可变）。 */
public class AppUpgradeInfo {
    /**
     * When true, the dialog hides its postpone button and the repository skips the postponed
     * check.
     */
    private final boolean force;
    private final String title;
    private final String content;
    private final String downloadUrl;
    /**
     * The packed server code, compared against the local code and stored when the user postpones.
     */
    private final int serverVersionCode;
    private final String serverVersionName;

    public AppUpgradeInfo(boolean force,
                          String title,
                          String content,
                          String downloadUrl,
                          int serverVersionCode,
                          String serverVersionName) {
        this.force = force;
        this.title = title;
        this.content = content;
        this.downloadUrl = downloadUrl;
        this.serverVersionCode = serverVersionCode;
        this.serverVersionName = serverVersionName;
    }

    public boolean isForce() {
        return force;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getServerVersionCode() {
        return serverVersionCode;
    }

    public String getServerVersionName() {
        return serverVersionName;
    }
}
