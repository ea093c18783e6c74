package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.peldero.gxmtv.upgrade.AppUpgradeHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AppUpgradeTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private Dialog upgradeDialog() {
        Dialog dialog = tv.dialog();
        return dialog != null && dialog.findViewById(R.id.upgrade_btn_now) != null ? dialog : null;
    }

    @Test
    public void aNewerVersionIsOfferedAndLaterIsRememberedForThatVersionOnly() throws Exception {
        admin("{\"memberPopup\":{\"needPopup\":false}}");
        tv.start(new Intent(app, CarouselActivity.class));
        waitUntil("upgrade dialog", 5, () -> upgradeDialog() != null);
        assertEquals("发现新版本 1.0.1", ((TextView) upgradeDialog().findViewById(R.id.upgrade_title)).getText());
        View later = upgradeDialog().findViewById(R.id.upgrade_btn_later);
        assertEquals(View.VISIBLE, later.getVisibility());
        tv.key(KeyEvent.KEYCODE_BACK); // only the buttons close it
        later.performClick();
        tv.waitSeconds(0.1);
        assertNull(upgradeDialog());

        int checks = backend.hits("/gxm-tvApi/app/appVersion");
        AppUpgradeHelper.getInstance().checkAndPrompt(tv.top(), false, true);
        waitUntil("second check", 5, () -> backend.hits("/gxm-tvApi/app/appVersion") > checks);
        tv.waitSeconds(1);
        assertNull("1.0.1 was put off", upgradeDialog());

        admin("{\"appVersion\":{\"versionCode\":1000002,\"versionName\":\"1.0.2\",\"updateType\":2,"
                + "\"downloadUrl\":\"" + backend.getBaseUrl() + "/media/gxm-tv-1.0.1.apk\"}}");
        AppUpgradeHelper.getInstance().checkAndPrompt(tv.top(), false, true);
        waitUntil("1.0.2 offered", 5, () -> upgradeDialog() != null);
        assertEquals("forced: no later", View.GONE,
                upgradeDialog().findViewById(R.id.upgrade_btn_later).getVisibility());
        upgradeDialog().dismiss(); // the helper is process-wide: leave it with no dialog
        tv.settle();
    }

    @Test
    public void aDownloadThatFailsVerificationIsDeleted() throws Exception {
        admin("{\"memberPopup\":{\"needPopup\":false}}");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tv.start(new Intent(app, CarouselActivity.class));
        // the check on entry runs once a process: whichever test comes second checks itself
        AppUpgradeHelper.getInstance().checkAndPrompt(tv.top(), false, true);
        waitUntil("upgrade dialog", 5, () -> upgradeDialog() != null);
        upgradeDialog().findViewById(R.id.upgrade_btn_now).performClick();
        waitUntil("download failed", 10, () -> app.getString(R.string.upgrade_download_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.hits("/media/gxm-tv-1.0.1.apk"));
        assertFalse(new File(app.getCacheDir(), "apk/gxm-tv-update.apk").exists());
    }
}
