/*
 * Plain holder for one poll reply about a member popup session: whether the device is unlocked,
 * whether it is blocking, and a session status string such as "EXPIRED" that MemberPopupHelper
 * compares ignoring case.
 */
package com.peldero.gxmtv.data;

public class MemberPopupStatus {

    private boolean blocking;
    private boolean unlocked;
    private String sessionStatus;

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }
}
