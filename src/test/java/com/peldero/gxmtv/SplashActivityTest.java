package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashActivityTest extends TvTestBase {

    @Test
    public void launcherOpensSplashThenAngleSetupOnAFreshDevice() {
        tv.launch();
        top(SplashActivity.class);
        // X5 reports its init once per sandbox; later starts wait for the 8 s cap.
        waitUntil("angle setup", 30, () -> showing(SetScreenActivity.class));
        SetScreenActivity setScreen = top(SetScreenActivity.class);
        assertTrue(setScreen.getIntent().getBooleanExtra(SetScreenActivity.EXTRA_FIRST_SETUP, false));
        assertEquals(1, tv.activities().size());
    }
}
