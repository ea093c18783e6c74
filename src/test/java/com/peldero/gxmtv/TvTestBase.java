/*
 * Base class for the Robolectric tests here. Before each test it starts a StubBackend on a free
 * loopback port (start sets the gxm.server system property to its address) and creates a TvBox
 * with DEVICE as its ID; after each test it shuts the backend down. The helpers wait on a
 * condition in 100 ms steps, call the stub-only endpoints with plain OkHttp, post admin changes
 * for DEVICE, read preferences, and assert which activity is on top.
 */
package com.peldero.gxmtv;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import stub.StubBackend;
import stub.TvBox;

/**
 * Each test gets a fresh stub backend on loopback (the app's server setting points at it) and the
 * TV stand-in with a known Android ID.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {

    protected static final String DEVICE = "a1b2c3d4e5f60718";

    protected StubBackend backend;
    protected TvBox tv;

    @Before
    public void startBackendAndTv() throws Exception {
        backend = StubBackend.fromProject();
        backend.start(0);
        tv = new TvBox(DEVICE);
        tv.setRealMillisPerStep(10);
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    /**
     * Lets time pass in 100 ms steps until the condition holds, failing after maxSeconds of main
     * looper time; background requests get real time in each step.
     */
    protected void waitUntil(String what, double maxSeconds, BooleanSupplier condition) {
        // waited counts steps, not wall-clock time. The condition is checked before every step, so
        // a condition that already holds returns without waiting. With maxSeconds 5 the test fails
        // after roughly 50 steps.
        for (double waited = 0; !condition.getAsBoolean(); waited += 0.1) {
            if (waited > maxSeconds) {
                org.junit.Assert.fail("not within " + maxSeconds + " s: " + what + "\n" + tv.describe());
            }
            tv.waitSeconds(0.1);
        }
    }

    protected boolean showing(Class<? extends Activity> type) {
        // Only an exact class match counts; a subclass of type does not.
        return tv.top() != null && tv.top().getClass() == type;
    }

    /** A request as the phone or the admin makes it; returns the body. */
    protected String stubCall(String pathAndQuery, String jsonBody) throws Exception {
        Request.Builder request = new Request.Builder().url(backend.getBaseUrl() + pathAndQuery);
        if (jsonBody != null) {
            // With a body the call is a POST, otherwise a GET. The requests are unsigned, so the
            // stub rejects any /gxm-tvApi path with 401; only /stub/ and /media/ paths give real
            // answers.
            request.post(RequestBody.create(jsonBody, MediaType.get("application/json")));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is returned whatever the status code, so callers see an error envelope as a
            // normal string.
            return response.body().string();
        }
    }

    protected String admin(String jsonBody) throws Exception {
        // Admin changes always target DEVICE, so pushes go to the sockets the tv opened under that
        // code.
        return stubCall("/stub/admin?equipmentCode=" + DEVICE, jsonBody);
    }

    protected SharedPreferencesHelper prefs() {
        return new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T top(Class<T> type) {
        Activity top = tv.top();
        org.junit.Assert.assertNotNull("no activity open", top);
        // Also an exact class match, and it fails with the expected and actual classes named.
        org.junit.Assert.assertEquals(type, top.getClass());
        return (T) top;
    }
}
