/*
 * Read-only result of the member popup show request, filled by Gson. A caller later passes the
 * session token to fetchMemberPopupStatus to ask for the status of this same popup session.
 */
package com.peldero.gxmtv.data;

/**
 * 一次会员弹窗会话：会话令牌、文案与解锁二维码。
 */
public class MemberPopupShow {
    private String sessionToken;
    private String title;
    private String subtitle;
    private String hint;
    private String qrImageBase64;

    public String getSessionToken() {
        return sessionToken;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHint() {
        return hint;
    }

    public String getQrImageBase64() {
        return qrImageBase64;
    }
}
