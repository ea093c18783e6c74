/*
 * Launches the app and follows where SplashActivity sends it. With nothing saved it goes to angle
 * setup; with an angle saved but the device unbound it goes to binding; with the device bound and
 * a URL session remembered it goes to MainActivity with the saved items. Back on the splash must
 * leave no activity open even after the delays have passed. Preferences and the stub's bind call
 * are set up before tv.launch so that the splash sees them when it starts.
 */
package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class SplashActivityTest extends TvTestBase {

    @Test
    public void launcherOpensSplashThenAngleSetupOnAFreshDevice() {
        tv.launch();
        top(SplashActivity.class);
        // X5 reports its init once per sandbox; later starts wait for the 8 s cap.
        waitUntil("angle setup", 30, () -> showing(SetScreenActivity.class));
        SetScreenActivity setScreen = top(SetScreenActivity.class);
        assertTrue(setScreen.getIntent().getBooleanExtra(SetScreenActivity.EXTRA_FIRST_SETUP, false));
        // Only the setup screen remains, so the splash did not stay behind it.
        assertEquals(1, tv.activities().size());
    }

    @Test
    public void backOnTheSplashClosesTheAppAndNothingOpensLater() {
        tv.launch();
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.waitSeconds(10); // past the splash delay and the init cap
        assertNull(tv.top());
    }

    @Test
    public void unboundDeviceWithAngleGoesToBindingAsFirstSetup() {
        // Any saved set_screen_number value, "0.0" included, makes this device count as having an
        // angle.
        prefs().saveSetParameter("set_screen_number", "0.0");
        tv.launch();
        waitUntil("binding", 30, () -> showing(DeviceBindActivity.class));
        assertTrue(tv.top().getIntent().getBooleanExtra(DeviceBindActivity.EXTRA_FIRST_SETUP, false));
    }

    @Test
    public void lastUrlSessionReopensThePlayerWithItsItems() throws Exception {
        // The unsigned bind call marks DEVICE as bound in the stub and pushes BIND_SUCCESS. DEVICE
        // is the ID TvTestBase gives the tv.
        stubCall("/stub/bind?equipmentCode=" + DEVICE, null);
        prefs().saveSetParameter("set_screen_number", "90.0");
        List<EquipmentSetItem> items = Collections.singletonList(
                new EquipmentSetItem(backend.getBaseUrl() + "/media/welcome.html", "web"));
        prefs().saveLastSession(SharedPreferencesHelper.SESSION_URL, items, null);
        tv.launch();
        waitUntil("player", 30, () -> showing(MainActivity.class));
        // The player's extra must equal the saved items encoded again with DisplayItemJsonHelper.
        assertEquals(DisplayItemJsonHelper.encode(items),
                tv.top().getIntent().getStringExtra(MainActivity.EXTRA_DISPLAY_ITEMS));
    }
}
