/*
 * Mutable settings bean that says whether and how the member popup should appear;
 * EquipmentRepository.fetchMemberPopupStrategy returns it and MemberPopupHelper reads it. The
 * helper acts only when needPopup is true and isBlocking holds, then takes its timing from
 * firstDelaySeconds and pollSeconds.
 */
package com.peldero.gxmtv.data;

public class MemberPopupStrategy {

    private boolean needPopup;
    private boolean bound;
    private boolean memberActive;
    private boolean firstPopupEnabled;
    /**
     * Seconds before the popup shows; MemberPopupHelper shows at once for zero or a negative
     * value, otherwise it waits, e.g. 10 becomes a 10000 ms delayed post.
     */
    private int firstDelaySeconds;
    private long intervalSeconds;
    private int qrExpireSeconds;
    private String popupMode;
    private String title;
    private String subtitle;
    private String hint;
    /**
     * Falls back to 20 when never set; MemberPopupHelper raises anything below 5 to 5, so 0 or a
     * negative value yields 5-second polling.
     */
    private int pollSeconds = 20;

    public boolean isNeedPopup() {
        return needPopup;
    }

    public void setNeedPopup(boolean needPopup) {
        this.needPopup = needPopup;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isMemberActive() {
        return memberActive;
    }

    public void setMemberActive(boolean memberActive) {
        this.memberActive = memberActive;
    }

    public boolean isFirstPopupEnabled() {
        return firstPopupEnabled;
    }

    public void setFirstPopupEnabled(boolean firstPopupEnabled) {
        this.firstPopupEnabled = firstPopupEnabled;
    }

    public int getFirstDelaySeconds() {
        return firstDelaySeconds;
    }

    public void setFirstDelaySeconds(int firstDelaySeconds) {
        this.firstDelaySeconds = firstDelaySeconds;
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public int getQrExpireSeconds() {
        return qrExpireSeconds;
    }

    public void setQrExpireSeconds(int qrExpireSeconds) {
        this.qrExpireSeconds = qrExpireSeconds;
    }

    public String getPopupMode() {
        return popupMode;
    }

    public void setPopupMode(String popupMode) {
        this.popupMode = popupMode;
    }

    /**
     * A null mode counts as blocking, and the comparison ignores case, so "blocking" also matches;
     * any other mode makes MemberPopupHelper skip the popup.
     */
    public boolean isBlocking() {
        return popupMode == null || "BLOCKING".equalsIgnoreCase(popupMode);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getPollSeconds() {
        return pollSeconds;
    }

    public void setPollSeconds(int pollSeconds) {
        this.pollSeconds = pollSeconds;
    }
}
