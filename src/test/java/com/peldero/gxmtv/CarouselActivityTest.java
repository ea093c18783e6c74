package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarouselActivityTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** No popup and no newer version: the carousel alone. */
    @Before
    public void quietDevice() throws Exception {
        admin("{\"memberPopup\":{\"needPopup\":false},\"appVersion\":{\"versionCode\":1000000}}");
    }

    private Class<?> playing() {
        CarouselActivity carousel = top(CarouselActivity.class);
        Fragment fragment = carousel.getSupportFragmentManager().findFragmentById(R.id.carousel_container);
        return fragment == null ? null : fragment.getClass();
    }

    private long waitFor(Class<?> fragment, double maxSeconds) {
        long start = SystemClock.uptimeMillis();
        waitUntil(fragment.getSimpleName(), maxSeconds, () -> playing() == fragment);
        return SystemClock.uptimeMillis() - start;
    }

    private JsonObject deviceState() throws Exception {
        return JsonParser.parseString(stubCall("/stub/state", null)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("devices").getAsJsonObject(DEVICE);
    }

    @Test
    public void playsTheItemsInOrderForTheirDurationsAndLoops() {
        tv.start(new Intent(app, CarouselActivity.class));
        waitFor(ImageDisplayFragment.class, 5);
        long image = waitFor(VideoDisplayFragment.class, 10);
        assertTrue("image shown 4 s, was " + image, image >= 3900 && image <= 4300);
        long video = waitFor(WebViewFragment.class, 15); // a 1.5 s clip played once
        assertTrue("video until its end, was " + video, video >= 1400);
        long web = waitFor(ImageDisplayFragment.class, 10);
        assertTrue("page shown 6 s, was " + web, web >= 5900 && web <= 6300);
    }

    @Test
    public void aFailingItemIsSkipped() throws Exception {
        admin("{\"carousel\":{\"id\":7,\"intervalSec\":3,\"items\":["
                + "{\"contentType\":\"video\",\"url\":\"" + backend.getBaseUrl() + "/media/missing.mp4\"},"
                + "{\"contentType\":\"web\",\"url\":\"" + backend.getBaseUrl() + "/media/welcome.html\"}]}}");
        tv.start(new Intent(app, CarouselActivity.class));
        waitFor(VideoDisplayFragment.class, 5);
        waitFor(WebViewFragment.class, 30);
        long web = waitFor(VideoDisplayFragment.class, 10); // default interval, then the video again
        assertTrue("page shown 3 s, was " + web, web >= 2900 && web <= 3300);
    }

    @Test
    public void whenEveryVideoFailsTheDefaultImageShows() throws Exception {
        admin("{\"carousel\":{\"id\":7,\"defaultImageUrl\":\"" + backend.getBaseUrl() + "/media/default.png\",\"items\":["
                + "{\"contentType\":\"video\",\"url\":\"" + backend.getBaseUrl() + "/media/missing.mp4\"},"
                + "{\"contentType\":\"video\",\"url\":\"" + backend.getBaseUrl() + "/media/missing2.mp4\"}]}}");
        tv.start(new Intent(app, CarouselActivity.class));
        View defaultImage = tv.top().findViewById(R.id.carousel_default_image);
        waitUntil("default image", 90, () -> defaultImage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void closedDuringItsConfigFetchItQueuesNoLateReport() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            synchronized (backend) { // the backend answers nothing until the carousel is gone
                tv.start(new Intent(app, CarouselActivity.class)).finish();
                tv.settle();
            }
            tv.waitSeconds(3);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void withNothingToPlayTheFallbackPageOrTheDefaultImageShows() throws Exception {
        String page = backend.getBaseUrl() + "/media/welcome.html";
        admin("{\"carousel\":{\"id\":8,\"defaultImageUrl\":\"" + backend.getBaseUrl()
                + "/media/default.png\",\"items\":[]}}");
        tv.start(new Intent(app, CarouselActivity.class).putExtra(CarouselActivity.EXTRA_FALLBACK_URL, page));
        waitFor(WebViewFragment.class, 5);
        tv.key(KeyEvent.KEYCODE_BACK);
        waitUntil("home", 5, () -> showing(HomeActivity.class));

        tv.start(new Intent(app, CarouselActivity.class));
        View defaultImage = tv.top().findViewById(R.id.carousel_default_image);
        waitUntil("default image", 5, () -> defaultImage.getVisibility() == View.VISIBLE);
        assertNull(playing());
    }

    @Test
    public void aSwitchToAnotherBusinessGoesHomeAndBackReportsNoBusiness() throws Exception {
        tv.start(new Intent(app, CarouselActivity.class));
        waitUntil("reported", 5, () -> {
            try {
                return deviceState().getAsJsonObject("currentBusiness").has("businessId");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(2, deviceState().getAsJsonObject("currentBusiness").get("businessId").getAsInt());
        assertEquals("carousel", prefs().getLastSessionType());
        tv.key(KeyEvent.KEYCODE_BACK);
        waitUntil("home", 5, () -> showing(HomeActivity.class));
        assertEquals(SharedPreferencesHelper.SESSION_NONE, prefs().getLastSessionType());
        assertEquals(0, deviceState().getAsJsonObject("currentBusiness").size());

        tv.start(new Intent(app, CarouselActivity.class));
        admin("{\"currentBusiness\":{\"businessId\":2,\"carouselId\":1}}"); // the same: stays
        tv.waitSeconds(1);
        top(CarouselActivity.class);
        admin("{\"currentBusiness\":{\"businessId\":1}}");
        waitUntil("home", 5, () -> showing(HomeActivity.class));
        admin("{\"carousel\":{\"id\":9,\"items\":[]}}"); // the closed carousel hears nothing more
        tv.waitSeconds(1);
        top(HomeActivity.class);
    }
}
