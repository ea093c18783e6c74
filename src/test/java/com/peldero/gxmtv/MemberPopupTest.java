/*
 * Checks the member popup shown over CarouselActivity. Each test sets appVersion through admin,
 * waits until the dialog holds a QR image, then unlocks the newest popup session through the
 * stub's unlock link and expects the dialog to close. The first test expects the pushed event to
 * close it; the second drops the sockets first, so only status polling can notice the unlock.
 * newestToken reads every session from /stub/state and picks the one created last.
 */
package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MemberPopupTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private ImageView popupQr() {
        Dialog dialog = tv.dialog();
        ImageView qr = dialog == null ? null : dialog.findViewById(R.id.member_popup_qr);
        // Returns the view only once it has a drawable, so a wait for non-null waits for the QR
        // image itself, not just for the dialog.
        return qr != null && qr.getDrawable() != null ? qr : null;
    }

    private String newestToken() throws Exception {
        JsonObject sessions = JsonParser.parseString(stubCall("/stub/state", null)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("memberSessions");
        String newest = null;
        long created = 0;
        for (Map.Entry<String, com.google.gson.JsonElement> session : sessions.entrySet()) {
            // Using >= means that among sessions created in the same millisecond, the one iterated
            // last wins. Starting from 0, any session qualifies, and the result is null only when
            // there are no sessions.
            if (session.getValue().getAsJsonObject().get("created").getAsLong() >= created) {
                created = session.getValue().getAsJsonObject().get("created").getAsLong();
                newest = session.getKey();
            }
        }
        return newest;
    }

    @Test
    public void aBlockingPopupShowsItsQrIgnoresBackAndClosesOnUnlock() throws Exception {
        admin("{\"appVersion\":{\"versionCode\":1000000}}");
        tv.start(new Intent(app, CarouselActivity.class));
        tv.waitSeconds(1.5);
        // At 1.5 s no dialog may be showing yet; the popup is expected only after its 2 s first
        // delay.
        assertNull("the first delay is 2 s", tv.dialog());
        waitUntil("popup QR", 5, () -> popupQr() != null);
        // Back must leave both the popup and the carousel in place.
        tv.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(popupQr());
        top(CarouselActivity.class);

        stubCall("/stub/unlock?sessionToken=" + newestToken(), null);
        waitUntil("closed", 5, () -> tv.dialog() == null);
        assertEquals(app.getString(R.string.member_popup_unlocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredQrIsRefreshedAndPollingSeesTheUnlock() throws Exception {
        // With qrExpireSeconds 0, the stub counts a session as expired once more than 0 ms have
        // passed since it was created, so every QR is stale almost at once.
        admin("{\"appVersion\":{\"versionCode\":1000000},\"memberPopup\":{\"needPopup\":true,"
                + "\"firstDelaySeconds\":0,\"pollSeconds\":1,\"qrExpireSeconds\":0}}");
        tv.start(new Intent(app, CarouselActivity.class));
        waitUntil("popup QR", 5, () -> popupQr() != null);
        // polls every 5 s at the least; each poll finds the session expired and fetches a new QR
        waitUntil("refreshed", 15, () -> backend.hits("/gxm-tvApi/equipment/memberPopup/show") >= 2);
        assertNotNull(popupQr());

        // A 60 s expiry keeps the next session valid long enough to unlock. The wait for a third
        // show call makes sure that session exists before the unlock.
        admin("{\"memberPopup\":{\"needPopup\":true,\"pollSeconds\":5,\"qrExpireSeconds\":60}}");
        waitUntil("a fresh session", 15, () -> backend.hits("/gxm-tvApi/equipment/memberPopup/show") >= 3);
        // dropSockets closes the sockets from the server side and forgets them, so the
        // MEMBER_UNLOCKED push reaches no one.
        backend.dropSockets(); // the unlock must come through polling
        stubCall("/stub/unlock?sessionToken=" + newestToken(), null);
        waitUntil("closed by polling", 10, () -> tv.dialog() == null);
    }
}
