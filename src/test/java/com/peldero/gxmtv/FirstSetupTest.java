package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.TvBox;

public class FirstSetupTest extends TvTestBase {

    private Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(SetScreenActivity.EXTRA_FIRST_SETUP, true);
    }

    @Test
    public void angleSwitchStores90AndSaveOpensBindingForAnUnboundDevice() {
        tv.start(intent(SetScreenActivity.class));
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // the switch has the focus; nothing stored gives 0
        assertEquals("0.0", prefs().getSetParameter("set_screen_number"));
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("90.0", prefs().getSetParameter("set_screen_number"));
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // save
        waitUntil("binding", 10, () -> showing(DeviceBindActivity.class));
        assertEquals("90.0", prefs().getSetParameter("set_screen_number"));
        assertNotNull(tv.top().findViewById(R.id.bind_root_layout));
        assertEquals(90f, tv.top().findViewById(R.id.bind_root_layout).getRotation(), 0f);
    }

    @Test
    public void bindingShowsTheServersQrAndMovesOnWhenThePhoneBinds() throws Exception {
        DeviceBindActivity bind = (DeviceBindActivity) tv.start(intent(DeviceBindActivity.class));
        ImageView qr = bind.findViewById(R.id.bind_qr_image);
        waitUntil("QR shown", 10, () -> qr.getDrawable() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bind_device_id, DEVICE),
                ((TextView) bind.findViewById(R.id.bind_device_id)).getText().toString());
        stubCall("/stub/bind?equipmentCode=" + DEVICE, null);
        waitUntil("player", 10, () -> showing(MainActivity.class));
    }

    @Test
    public void fromSettingsADeviceBoundOnEntryDoesNotCountAsANewBind() throws Exception {
        stubCall("/stub/bind?equipmentCode=" + DEVICE, null);
        tv.start(new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class)
                .putExtra(DeviceBindActivity.EXTRA_FROM_SETTINGS, true));
        TextView status = tv.top().findViewById(R.id.bind_status_text);
        waitUntil("polling", 10, () -> backend.hits("/gxm-tvApi/equipment/bindStatus") >= 3);
        top(DeviceBindActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bind_waiting),
                status.getText().toString());
    }

    @Test
    public void failedQrLoadsShowTheErrorAndStopAfterThreeTries() {
        tv = new TvBox(""); // the stub refuses a device without an id
        tv.setRealMillisPerStep(10);
        tv.start(intent(DeviceBindActivity.class));
        View error = tv.top().findViewById(R.id.bind_error_text);
        waitUntil("third try", 40, () -> backend.hits("/gxm-tvApi/equipment/bindQr") == 3);
        tv.waitSeconds(25);
        assertEquals(3, backend.hits("/gxm-tvApi/equipment/bindQr"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(((TextView) error).getText().length() > 0);
    }
}
