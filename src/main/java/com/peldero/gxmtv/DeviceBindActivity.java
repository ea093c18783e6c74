/*
 * Shows a QR code that the server issues for binding this device, and leaves the screen once the
 * server reports the device as bound. At creation the activity picks a portrait or landscape
 * layout from the stored screen rotation and opens the WebSocket. It also asks the server whether
 * the device is already bound, and only then requests the QR image. Once a QR image is shown, it
 * checks the bind status at once and then polls every two seconds. A WebSocket bind event or a
 * positive poll leads to onBindSuccess, which runs once because of the navigatedAway flag. Every
 * network call runs on one single-thread executor, and its results are posted back to the main
 * thread before any view is touched.
 */
package com.peldero.gxmtv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldero.gxmtv.data.BindQrResult;
import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.network.EquipmentWebSocketClient;
import com.peldero.gxmtv.utils.DeviceInfoUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceBindActivity extends Activity {

    /**
     * Boolean intent extra: when true, a successful bind opens MainActivity instead of
     * HomeActivity.
     */
    public static final String EXTRA_FIRST_SETUP = "extra_first_setup";
    /**
     * Boolean intent extra: when true, a successful bind or a back press just finishes this
     * screen, and a bind that already existed on entry does not count during polling.
     */
    public static final String EXTRA_FROM_SETTINGS = "extra_from_settings";

    private static final String TAG = "DeviceBindActivity";
    /**
     * Preference key for the stored screen rotation, parsed by parseScreenNumber.
     */
    private static final String KEY_SCREEN = "set_screen_number";
    private static final long DOUBLE_BACK_PRESS_INTERVAL = 2000L;
    private static final long POLL_INTERVAL_MS = 2000L;
    /**
     * After a failed QR load, the next attempt is scheduled this many milliseconds later, as long
     * as MAX_QR_LOAD_ATTEMPTS has not been reached.
     */
    private static final long ERROR_RETRY_MS = 10_000L;
    private static final int MAX_QR_LOAD_ATTEMPTS = 3;

    private ProgressBar loadingView;
    private ImageView qrImageView;
    private TextView statusText;
    private TextView errorText;

    private SharedPreferencesHelper prefHelper;
    private final EquipmentRepository equipmentRepository = new EquipmentRepository();
    private final EquipmentWebSocketClient webSocketClient = new EquipmentWebSocketClient();
    /**
     * With a single thread, the initial status query, QR loads and polls run one after another and
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnables are kept as fields so that removeCallbacks can cancel exactly these posted
     * instances.
     */
    private final Runnable pollRunnable = this::pollBindStatus;
    private final Runnable errorRetryRunnable = this::loadBindQr;

    private String androidId;
    private boolean firstSetup;
    private boolean fromSettings;
    /**
     * Stays false if the initial query fails, so a failed query is treated as "not bound on
     * entry".
     */
    private boolean wasBoundOnEnter;
    /**
     * Set on the main thread after the initial query ends, whether it succeeded or failed;
     * shouldNavigateOnPoll waits for it when opened from settings.
     */
    private boolean initialBindStateLoaded;
    private long lastBackPressTime;
    /**
     * Once set, loads, polls and navigation all return early; it is set by onBindSuccess and
     * onDestroy.
     */
    private boolean navigatedAway;
    private boolean qrLoaded;
    /**
     * Counts loads since the last successful QR display, including automatic retries; showQr
     * resets it to zero.
     */
    private int qrLoadAttemptCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefHelper = new SharedPreferencesHelper(this);
        androidId = DeviceInfoUtils.getAndroidId(this);
        firstSetup = getIntent().getBooleanExtra(EXTRA_FIRST_SETUP, false);
        fromSettings = getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false);

        // A rotation of 90 or 270 selects the portrait layout; any other value, including 0 for
        // unparseable text, selects landscape.
        int screenRotation = parseScreenNumber(prefHelper.getSetParameter(KEY_SCREEN));
        if (screenRotation == 90 || screenRotation == 270) {
            setContentView(R.layout.activity_device_bind_portrait);
        } else {
            setContentView(R.layout.activity_device_bind_landscape);
        }

        loadingView = findViewById(R.id.bind_loading);
        qrImageView = findViewById(R.id.bind_qr_image);
        statusText = findViewById(R.id.bind_status_text);
        errorText = findViewById(R.id.bind_error_text);

        TextView deviceIdText = findViewById(R.id.bind_device_id);
        deviceIdText.setText(getString(R.string.bind_device_id, androidId));
        applyScreenRotation(screenRotation);

        // The WebSocket connects before the initial query, so a bind event can arrive before any
        // QR is shown; that event goes straight to onBindSuccess.
        setupWebSocket();
        loadInitialBindState();
    }

    private void loadInitialBindState() {
        executor.execute(() -> {
            try {
                wasBoundOnEnter = equipmentRepository.fetchBindStatus(androidId);
            } catch (IOException e) {
                Log.w(TAG, "查询初始绑定状态失败", e);
            }
            // Posting to the main thread lets the status text and loadBindQr touch views, and
            // starts the QR request only after wasBoundOnEnter is final.
            mainHandler.post(() -> {
                initialBindStateLoaded = true;
                if (fromSettings && wasBoundOnEnter) {
                    statusText.setText(R.string.bind_already_bound);
                }
                loadBindQr();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when qrLoaded is still false, so nothing starts
        // then; later resumes re-check the status and restart polling once a QR is showing.
        if (!navigatedAway && qrLoaded) {
            pollBindStatusImmediately();
            startPolling();
        }
    }

    private void setupWebSocket() {
        // Posted to the main handler so that onBindSuccess runs on the main thread, as it does on
        // the polling path.
        webSocketClient.setOnBindSuccessListener(() -> mainHandler.post(this::onBindSuccess));
        webSocketClient.connect(androidId);
    }

    private void loadBindQr() {
        if (navigatedAway) {
            return;
        }
        // Worked case: first load makes the count 1, a failure retries after 10 s (count 2),
        // another failure retries again (count 3), and a third failure stops, so three requests
        // are made in total.
        qrLoadAttemptCount++;
        // Cancels any pending automatic retry so that two loads cannot be queued at once.
        mainHandler.removeCallbacks(errorRetryRunnable);
        showLoading(true);
        errorText.setVisibility(View.GONE);
        statusText.setText(R.string.bind_waiting);
        executor.execute(() -> {
            try {
                BindQrResult result = equipmentRepository.fetchBindQr(androidId);
                mainHandler.post(() -> showQr(result));
            } catch (IOException e) {
                Log.e(TAG, "加载绑定二维码失败", e);
                mainHandler.post(() -> showError(e.getMessage()));
            }
        });
    }

    private void showQr(BindQrResult result) {
        showLoading(false);
        // A null or empty image is treated as a load failure and counts toward the retry limit.
        if (result.getQrImageBase64() == null || result.getQrImageBase64().isEmpty()) {
            showError(getString(R.string.bind_qr_empty));
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below and reported as an empty QR.
            byte[] imageBytes = Base64.decode(result.getQrImageBase64(), Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                showError(getString(R.string.bind_qr_empty));
                return;
            }
            qrImageView.setImageBitmap(bitmap);
            qrLoaded = true;
            qrLoadAttemptCount = 0;
            // An immediate one-shot check covers a bind that happened before the first two-second
            // poll fires.
            pollBindStatusImmediately();
            startPolling();
        } catch (IllegalArgumentException e) {
            showError(getString(R.string.bind_qr_empty));
        }
    }

    private void showError(String message) {
        showLoading(false);
        // Clearing qrLoaded stops onResume from starting polls while no QR is displayed.
        qrLoaded = false;
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message != null && !message.isEmpty()
                ? message
                : getString(R.string.bind_load_failed));
        statusText.setText(R.string.bind_load_failed);
        mainHandler.removeCallbacks(errorRetryRunnable);
        if (qrLoadAttemptCount >= MAX_QR_LOAD_ATTEMPTS) {
            Log.w(TAG, "二维码加载已达最大重试次数 (" + MAX_QR_LOAD_ATTEMPTS + ")，停止请求");
            return;
        }
        mainHandler.postDelayed(errorRetryRunnable, ERROR_RETRY_MS);
    }

    private void showLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the QR image's layout space reserved while the spinner
        // shows.
        qrImageView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    private void startPolling() {
        // Removing first keeps at most one pending poll, so repeated calls from onResume and
        // showQr do not stack loops.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * Runs one status check without rescheduling; the recurring loop is pollBindStatus.
     */
    private void pollBindStatusImmediately() {
        if (navigatedAway) {
            return;
        }
        executor.execute(() -> {
            try {
                boolean bound = equipmentRepository.fetchBindStatus(androidId);
                if (shouldNavigateOnPoll(bound)) {
                    mainHandler.post(this::onBindSuccess);
                }
            } catch (IOException e) {
                Log.w(TAG, "查询绑定状态失败", e);
            }
        });
    }

    /**
     * Each poll reschedules itself through startPolling after a negative result or an IOException,
     * so the two-second loop continues until the device is bound or navigatedAway is set.
     */
    private void pollBindStatus() {
        if (navigatedAway) {
            return;
        }
        executor.execute(() -> {
            try {
                boolean bound = equipmentRepository.fetchBindStatus(androidId);
                if (shouldNavigateOnPoll(bound)) {
                    mainHandler.post(this::onBindSuccess);
                } else {
                    mainHandler.post(this::startPolling);
                }
            } catch (IOException e) {
                Log.w(TAG, "轮询绑定状态失败", e);
                mainHandler.post(this::startPolling);
            }
        });
    }

    // When opened from settings, only a bind that happened after entering counts.
    private boolean shouldNavigateOnPoll(boolean bound) {
        if (!bound || navigatedAway) {
            return false;
        }
        if (fromSettings) {
            // Returns false until the initial state is known; if the device was already bound on
            // entry, polling never navigates, and only a WebSocket bind event can end the screen.
            return initialBindStateLoaded && !wasBoundOnEnter;
        }
        return true;
    }

    private void onBindSuccess() {
        if (navigatedAway) {
            return;
        }
        // Set first, so a second bind signal arriving from the other path returns at the guard
        // above.
        navigatedAway = true;
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(errorRetryRunnable);
        prefHelper.setBindSkipped(false);
        statusText.setText(R.string.bind_success);
        if (fromSettings) {
            finish();
            return;
        }
        Intent intent;
        if (firstSetup) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
            // If HomeActivity is already in the task, the activities above it are cleared and that
            // instance is reused instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        finish();
    }

    private void applyScreenRotation(int rotation) {
        View root = findViewById(R.id.bind_root_layout);
        // A rotation of zero or less leaves the layout unrotated; with a duration of zero, the
        // animator applies the angle at once.
        if (root != null && rotation > 0) {
            ObjectAnimator.ofFloat(root, "rotation", 0, rotation).setDuration(0).start();
        }
    }

    private int parseScreenNumber(String value) {
        try {
            // Fractions are truncated, for example "270.0" gives 270 and "90.7" gives 90;
            // non-numeric text falls to 0.
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        if (handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Handles the back key on key-down; handleBackPress always returns true, so the key is
            // consumed here.
            return handleBackPress() || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean handleBackPress() {
        if (fromSettings) {
            finish();
            return true;
        }
        long currentTime = System.currentTimeMillis();
        // Worked case: a press at t=1000 stores 1000, and a second press at t=2500 satisfies
        // 1000+2000 > 2500, so finishAffinity closes this activity and those below it with the
        // same affinity.
        if (lastBackPressTime + DOUBLE_BACK_PRESS_INTERVAL > currentTime) {
            finishAffinity();
            return true;
        }
        lastBackPressTime = currentTime;
        Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        // Clears the stored time after the interval, so a press after the window starts over with
        // the toast.
        mainHandler.postDelayed(() -> lastBackPressTime = 0L, DOUBLE_BACK_PRESS_INTERVAL);
        return true;
    }

    @Override
    protected void onDestroy() {
        // A QR result posted before the close must not start polling on the shut executor.
        navigatedAway = true;
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(errorRetryRunnable);
        webSocketClient.disconnect();
        // shutdown lets already queued requests finish but rejects new submissions.
        executor.shutdown();
        super.onDestroy();
    }
}
