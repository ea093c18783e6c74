/*
 * Drives MainActivity through the tv and backend helpers of TvTestBase, then checks the pager's
 * page count and the saved-session preferences. It covers several start modes: items passed in an
 * intent extra, items fetched from the backend (reloaded when the admin changes them), fallback
 * items when the fetch returns none or fails, and leaving before the first fetch answers. Each
 * test starts the activity with tv.start, then lets time pass through waitUntil or key presses
 * before it reads pages() and prefs(). One test hosts ImageDisplayFragment alone in a plain
 * FragmentActivity and runs a download result posted after the fragment was removed.
 */
package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import androidx.viewpager2.widget.ViewPager2;

import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * top asserts that MainActivity is the top activity, so calling this fails the test while any
     * other screen is showing.
     */
    private ViewPager2 pager() {
        return top(MainActivity.class).findViewById(R.id.view_pager);
    }

    private int pages() {
        ViewPager2 pager = pager();
        // A pager with no adapter yet counts as zero pages, so a waitUntil condition can poll
        // before any content has arrived.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount();
    }

    private List<EquipmentSetItem> webItems(String... names) {
        EquipmentSetItem[] items = new EquipmentSetItem[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every URL points at the backend's /media/ folder. A repeated file name with a
            // different query string, as in "welcome.html?b", still gives a distinct item.
            items[i] = new EquipmentSetItem(backend.getBaseUrl() + "/media/" + names[i], "web");
        }
        return Arrays.asList(items);
    }

    @Test
    public void intentItemsArePagedWithLeftRightAndSavedAsUrlSession() {
        List<EquipmentSetItem> items = webItems("welcome.html", "welcome.html?b", "welcome.html?c");
        tv.start(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_DISPLAY_ITEMS, DisplayItemJsonHelper.encode(items)));
        // The three extra items become three pages and are saved as a URL session holding all
        // three.
        assertEquals(3, pages());
        assertEquals(SharedPreferencesHelper.SESSION_URL, prefs().getLastSessionType());
        assertEquals(3, prefs().getLastSessionItems().size());
        // Starting on page 0, two presses reach index 2, the last of three pages; the third press
        // must leave it there.
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT); // no page past the last
        assertEquals(2, pager().getCurrentItem());
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, pager().getCurrentItem());
        // The current page is saved as the string "1", not as a number.
        assertEquals("1", prefs().getCurrentItem());
        tv.key(KeyEvent.KEYCODE_MENU);
        top(HomeActivity.class);
    }

    @Test
    public void deviceConfigFromTheServerIsShownAndReloadedOnConfigChange() throws Exception {
        tv.start(new Intent(app, MainActivity.class));
        // With no items extra, the pages come from the device config the backend serves; the test
        // expects the seeded config to give three.
        waitUntil("server config", 10, () -> pages() == 3);
        assertEquals(SharedPreferencesHelper.SESSION_DISPLAY, prefs().getLastSessionType());
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // StubBackend.admin stores the two items and pushes CONFIG_CHANGED on the device's
        // sockets, which is what should trigger the reload.
        admin("{\"displayItems\":[{\"url\":\"" + backend.getBaseUrl() + "/media/welcome.html\",\"type\":\"web\"},"
                + "{\"url\":\"" + backend.getBaseUrl() + "/media/default.png\",\"type\":\"image\"}]}");
        waitUntil("reload", 10, () -> pages() == 2);
        // The page chosen before the reload (index 1) is kept, since it still lies within the two
        // new pages.
        assertEquals("the remembered page", 1, pager().getCurrentItem());
    }

    @Test
    public void leavingDuringTheFirstFetchLeavesNoSocketBehind() throws Exception {
        // StubBackend.handle is synchronized on the backend, so holding its monitor stalls every
        // request. The player starts and MENU is pressed while the first fetch is still waiting
        // for an answer.
        synchronized (backend) { // the backend answers nothing until the player is gone
            tv.start(new Intent(app, MainActivity.class));
            tv.key(KeyEvent.KEYCODE_MENU);
        }
        waitUntil("home", 5, () -> showing(HomeActivity.class));
        tv.waitSeconds(1);
        // Setting displayItems pushes CONFIG_CHANGED to every socket still registered for the
        // device. If the closed player's socket were still open it would receive this, and the
        // following top(HomeActivity) check would catch a player coming back.
        admin("{\"displayItems\":[]}"); // a socket of the closed player would hear this
        tv.waitSeconds(1);
        top(HomeActivity.class);
    }

    @Test
    public void anImageThatArrivesAfterItsPageIsGoneIsDropped() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ImageDisplayFragment page = ImageDisplayFragment.newInstance(backend.getBaseUrl() + "/media/poster.png?late");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Polls in real time until the backend has counted the request. Hits are keyed by path
        // without the query, so "?late" still counts under /media/poster.png. The test gives up
        // after about 10,000 ms of 10 ms sleeps.
        for (int waited = 0; backend.hits("/media/poster.png") == 0; waited += 10) {
            assertTrue("the download starts", waited < 10_000);
            Thread.sleep(10);
        }
        Thread.sleep(500); // the download ends and posts its result; the main looper waits
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Idling runs the posted image result only after the fragment is gone; the test passes if
        // that does not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyConfigShowsTheFallbackItems() throws Exception {
        // The empty list is set before the start, so the very first fetch already returns no
        // items.
        admin("{\"displayItems\":[]}");
        tv.start(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_FALLBACK_ITEMS,
                DisplayItemJsonHelper.encode(webItems("welcome.html"))));
        waitUntil("fallback", 10, () -> pages() == 1);
        assertEquals(1, prefs().getLastFallbackItems().size());
    }

    @Test
    public void aFailedFetchShowsTheFallbackItems() throws Exception {
        List<EquipmentSetItem> fallback = webItems("welcome.html", "welcome.html?b");
        // With the backend shut down the fetch fails. The @After shutdown then runs a second time
        // on the same server.
        backend.shutdown();
        tv.start(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_FALLBACK_ITEMS,
                DisplayItemJsonHelper.encode(fallback)));
        waitUntil("fallback", 10, () -> pages() == 2);
        // A failed fetch saves no session items, yet the session type is still the display type.
        assertTrue(prefs().getLastSessionItems().isEmpty());
        assertEquals(SharedPreferencesHelper.SESSION_DISPLAY, prefs().getLastSessionType());
    }
}
