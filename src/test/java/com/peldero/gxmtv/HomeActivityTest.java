package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldero.gxmtv.util.MediaCacheManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeActivityTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private HomeActivity openHome() {
        tv.start(new Intent(app, HomeActivity.class));
        waitUntil("business cards", 10, () -> titles(R.id.business_card_grid).size() == 4
                && focusedTitle() != null);
        return top(HomeActivity.class);
    }

    private List<String> titles(int gridId) {
        List<String> titles = new ArrayList<>();
        collectTitles(tv.top().findViewById(gridId), titles, false);
        return titles;
    }

    /** Titles of the cards, or of the focused card only. */
    private static void collectTitles(View view, List<String> titles, boolean focusedOnly) {
        if (view.getId() == R.id.card_container) {
            if (!focusedOnly || view.isFocused()) {
                titles.add(((TextView) view.findViewById(R.id.card_title)).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles, focusedOnly);
            }
        }
    }

    private String focusedTitle() {
        List<String> focused = new ArrayList<>();
        collectTitles(tv.top().findViewById(R.id.home_content_container), focused, true);
        return focused.isEmpty() ? null : focused.get(0);
    }

    @Test
    public void businessCardsFromTheServerComeFirstAndOpenTheirActions() {
        openHome();
        assertEquals(Arrays.asList("信息发布", "轮播展示", "屏幕调整", "活动页面"), titles(R.id.business_card_grid));
        assertEquals(Arrays.asList("屏幕方向", "设备绑定", "检查更新", "关于", "清除缓存"),
                titles(R.id.settings_card_grid));
        String page = backend.getBaseUrl() + "/media/welcome.html";

        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // id 1: the display, with its url as fallback
        Intent display = top(MainActivity.class).getIntent();
        assertTrue(display.getStringExtra(MainActivity.EXTRA_FALLBACK_ITEMS).contains(page));
        assertNull(display.getStringExtra(MainActivity.EXTRA_DISPLAY_ITEMS));
        tv.key(KeyEvent.KEYCODE_BACK);
        top(HomeActivity.class);

        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT); // a type without url: not yet available
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(app.getString(R.string.home_card_todo_toast), ShadowToast.getTextOfLatestToast());

        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT); // type screen
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        top(SetScreenActivity.class);
        tv.key(KeyEvent.KEYCODE_BACK);

        waitUntil("focus restored", 5, () -> showing(HomeActivity.class) && "屏幕调整".equals(focusedTitle()));
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT); // a url: the page is played
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top(MainActivity.class).getIntent().getStringExtra(MainActivity.EXTRA_DISPLAY_ITEMS).contains(page));
    }

    @Test
    public void dpadMovesBetweenTheGridsAndOkOpensSettingsCards() {
        openHome();
        assertEquals("信息发布", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT); // nothing to the left: focus stays
        assertEquals("信息发布", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("活动页面", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN); // same column in the settings grid
        assertEquals("关于", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_UP); // the business row is shorter: its last card
        assertEquals("活动页面", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("设备绑定", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top(DeviceBindActivity.class).getIntent()
                .getBooleanExtra(DeviceBindActivity.EXTRA_FROM_SETTINGS, false));
        tv.key(KeyEvent.KEYCODE_BACK); // from settings Back just closes binding
        waitUntil("home", 5, () -> showing(HomeActivity.class) && "设备绑定".equals(focusedTitle()));
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        top(SetScreenActivity.class);
    }

    @Test
    public void turnedFrom90To270TheHomeStillFillsTheScreen() throws Exception {
        stubCall("/stub/bind?equipmentCode=" + DEVICE, null);
        prefs().saveSetParameter("set_screen_number", "90.0");
        View root = openHome().findViewById(R.id.home_root);
        View screen = (View) root.getParent();
        assertEquals(screen.getHeight(), root.getWidth());
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN); // 屏幕调整, on the turned grid's second row
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        top(SetScreenActivity.class);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // 180
        tv.waitSeconds(1);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // 270
        tv.waitSeconds(1);
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER); // save
        waitUntil("home at 270", 10, () -> showing(HomeActivity.class) && root.getRotation() == 270f);
        tv.waitSeconds(1);
        assertEquals(screen.getHeight(), root.getWidth());
        assertEquals(screen.getWidth(), root.getHeight());
    }

    @Test
    public void aFailedBusinessFetchSaysSo() throws Exception {
        backend.shutdown();
        tv.start(new Intent(app, HomeActivity.class));
        waitUntil("failure toast", 10, () -> app.getString(R.string.home_business_load_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, titles(R.id.settings_card_grid).size());
    }

    @Test
    public void clearCacheEmptiesTheMediaCache() throws Exception {
        String url = backend.getBaseUrl() + "/media/poster.png";
        File cached = MediaCacheManager.getInstance(app).getOrDownload(url);
        assertTrue(cached.exists());
        openHome();
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 4; i++) {
            tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("清除缓存", focusedTitle());
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(app.getString(R.string.home_cache_clearing), ShadowToast.getTextOfLatestToast());
        waitUntil("cleared", 10, () -> app.getString(R.string.home_cache_clear_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertNull(MediaCacheManager.getInstance(app).getCachedFile(url));
        assertNotNull(cached.getParentFile().list());
        assertEquals(0, cached.getParentFile().list().length);
    }
}
