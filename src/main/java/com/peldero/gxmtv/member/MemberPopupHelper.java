/*
 * Drives a blocking member-unlock popup: it fetches a popup strategy, shows a dialog the user
 * cannot close with a QR code, then waits for unlock by polling the session status or through a
 * WebSocket listener. Network calls run one at a time on a single-thread executor, and their
 * replies are posted to the main looper, where the dialog, session token and poll timers are
 * touched. Two atomic flags gate re-entry: checking spans a strategy fetch through the show
 * request, dialogShowing spans the dialog's lifetime. A failed QR load shows an error, and after
 * 15 seconds the whole check restarts from checkOnEnter.
 */
package com.peldero.gxmtv.member;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldero.gxmtv.R;
import com.peldero.gxmtv.data.MemberPopupShow;
import com.peldero.gxmtv.data.MemberPopupStatus;
import com.peldero.gxmtv.data.MemberPopupStrategy;
import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.network.EquipmentWebSocketClient;
import com.peldero.gxmtv.utils.DeviceInfoUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MemberPopupHelper {

    private static final String TAG = "MemberPopup";
    private static final long MIN_POLL_MS = 5000L;
    private static final long DEFAULT_POLL_MS = 20000L;

    /**
     * Process-wide singleton, so the flags, dialog and timers are shared by every activity that
     * calls checkOnEnter.
     */
    private static final MemberPopupHelper INSTANCE = new MemberPopupHelper();

    private final EquipmentRepository repository = new EquipmentRepository();
    private final EquipmentWebSocketClient webSocketClient = EquipmentWebSocketClient.getInstance();
    /**
     * The single worker serializes strategy, show and status requests, so a refresh and a poll
     * never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the start of checkOnEnter until the strategy is rejected or the show request
     * finishes, blocking duplicate checks.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Set while a dialog is loading or on screen; cleared by dismissQuietly, by the dismiss
     * listener, or by showLoadError when no dialog is showing.
     */
    private final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Held weakly so the singleton does not keep a finished activity alive; each checkOnEnter
     * replaces it with the latest caller.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private Dialog dialog;
    private String sessionToken;
    private int pollSeconds = 20;

    private final Runnable pollRunnable = this::pollStatus;
    private final Runnable delayedShowRunnable = this::requestShowAndDisplay;

    private MemberPopupHelper() {
    }

    public static MemberPopupHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 查询策略，需要弹窗则按配置延迟后请求 show 并展示。
     */
    public void checkOnEnter(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Updated before the early returns so later callbacks use the newest activity even when a
        // check is already running.
        activityRef = new WeakReference<>(activity);
        if (dialogShowing.get()) {
            return;
        }
        // Atomic claim: a second call while a fetch is pending returns here instead of starting
        // another.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        String androidId = DeviceInfoUtils.getAndroidId(activity);
        // Re-registered on every check; the unlock callback hops to the main thread because
        // onUnlocked touches the dialog.
        webSocketClient.setOnMemberUnlockedListener(() -> mainHandler.post(this::onUnlocked));
        webSocketClient.ensureConnected(androidId);
        executor.execute(() -> {
            try {
                MemberPopupStrategy strategy = repository.fetchMemberPopupStrategy(androidId);
                mainHandler.post(() -> handleStrategy(strategy));
            } catch (Exception e) {
                Log.w(TAG, "拉取弹窗策略失败", e);
                // Clearing the flag lets the next checkOnEnter retry; no dialog is shown for this
                // failure.
                checking.set(false);
            }
        });
    }

    private void handleStrategy(MemberPopupStrategy strategy) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            checking.set(false);
            return;
        }
        if (strategy == null || !strategy.isNeedPopup()) {
            checking.set(false);
            return;
        }
        if (!strategy.isBlocking()) {
            checking.set(false);
            return;
        }
        // Example: a strategy pollSeconds of 3 becomes 5, and 30 stays 30.
        pollSeconds = Math.max(5, strategy.getPollSeconds());
        int delay = Math.max(0, strategy.getFirstDelaySeconds());
        if (delay > 0) {
            mainHandler.removeCallbacks(delayedShowRunnable);
            mainHandler.postDelayed(delayedShowRunnable, delay * 1000L);
        } else {
            requestShowAndDisplay();
        }
    }

    private void requestShowAndDisplay() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            checking.set(false);
            return;
        }
        if (dialogShowing.get()) {
            checking.set(false);
            return;
        }
        // The dialog appears with default texts and a spinner before the network reply, so the
        // screen is already blocked during loading.
        showLoadingDialog(activity);
        String androidId = DeviceInfoUtils.getAndroidId(activity);
        executor.execute(() -> {
            try {
                MemberPopupShow show = repository.fetchMemberPopupShow(androidId);
                mainHandler.post(() -> bindShowResult(activity, show));
            } catch (Exception e) {
                Log.e(TAG, "加载会员弹窗二维码失败", e);
                mainHandler.post(() -> showLoadError(e.getMessage()));
            } finally {
                // Runs on the worker thread, so checking is released even if the posted bind or
                // error has not run yet.
                checking.set(false);
            }
        });
    }

    private void showLoadingDialog(Activity activity) {
        // If a dialog already exists this returns without replacing it, and dialogShowing stays
        // set.
        if (!dialogShowing.compareAndSet(false, true)) {
            return;
        }
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_member_popup, null, false);
        TextView tvTitle = contentView.findViewById(R.id.member_popup_title);
        TextView tvSubtitle = contentView.findViewById(R.id.member_popup_subtitle);
        TextView tvHint = contentView.findViewById(R.id.member_popup_hint);
        ProgressBar loading = contentView.findViewById(R.id.member_popup_loading);
        ImageView ivQr = contentView.findViewById(R.id.member_popup_qr);

        tvTitle.setText(R.string.member_popup_default_title);
        tvSubtitle.setText(R.string.member_popup_default_subtitle);
        tvHint.setText(R.string.member_popup_default_hint);
        loading.setVisibility(View.VISIBLE);
        ivQr.setVisibility(View.INVISIBLE);

        dialog = new Dialog(activity, R.style.UpgradeDialogTheme);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for Back and Escape consumes those keys, so together with
        // setCancelable(false) the user cannot close the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE);
        // Whichever path dismisses the dialog, this resets the shared state and stops polling.
        dialog.setOnDismissListener(d -> {
            dialogShowing.set(false);
            sessionToken = null;
            mainHandler.removeCallbacks(pollRunnable);
            dialog = null;
        });
        applyDialogWidth(dialog, activity);
        dialog.show();
    }

    private void bindShowResult(Activity activity, MemberPopupShow show) {
        // Dismisses if the activity left, the dialog vanished or the reply is null, rather than
        // binding into a stale view.
        if (activity == null || activity.isFinishing() || dialog == null || !dialog.isShowing() || show == null) {
            dismissQuietly();
            return;
        }
        // Stored before the QR is decoded; pollStatus reads it once polling starts.
        sessionToken = show.getSessionToken();
        TextView tvTitle = dialog.findViewById(R.id.member_popup_title);
        TextView tvSubtitle = dialog.findViewById(R.id.member_popup_subtitle);
        TextView tvHint = dialog.findViewById(R.id.member_popup_hint);
        TextView tvError = dialog.findViewById(R.id.member_popup_error);
        ProgressBar loading = dialog.findViewById(R.id.member_popup_loading);
        ImageView ivQr = dialog.findViewById(R.id.member_popup_qr);

        if (show.getTitle() != null && !show.getTitle().isEmpty()) {
            tvTitle.setText(show.getTitle());
        }
        if (show.getSubtitle() != null && !show.getSubtitle().isEmpty()) {
            tvSubtitle.setText(show.getSubtitle());
        }
        if (show.getHint() != null && !show.getHint().isEmpty()) {
            tvHint.setText(show.getHint());
        }
        tvError.setVisibility(View.GONE);

        if (show.getQrImageBase64() == null || show.getQrImageBase64().isEmpty()) {
            showLoadError(activity.getString(R.string.member_popup_qr_empty));
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, caught below, and
            // decodeByteArray returns null for bytes that are not an image; both cases show the
            // same QR-empty message.
            byte[] bytes = Base64.decode(show.getQrImageBase64(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                showLoadError(activity.getString(R.string.member_popup_qr_empty));
                return;
            }
            ivQr.setImageBitmap(bitmap);
            ivQr.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            startPolling();
        } catch (IllegalArgumentException e) {
            showLoadError(activity.getString(R.string.member_popup_qr_empty));
        }
    }

    private void showLoadError(String message) {
        // With no dialog to show the message in, only the flag is cleared and no retry is
        // scheduled.
        if (dialog == null || !dialog.isShowing()) {
            dialogShowing.set(false);
            return;
        }
        ProgressBar loading = dialog.findViewById(R.id.member_popup_loading);
        TextView tvError = dialog.findViewById(R.id.member_popup_error);
        loading.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message == null || message.isEmpty()
                ? dialog.getContext().getString(R.string.member_popup_load_failed)
                : message);
        // After 15000 ms the failed dialog closes and, if the activity is still alive, the full
        // check reruns from the strategy fetch.
        mainHandler.postDelayed(() -> {
            dismissQuietly();
            Activity ctx = activityRef.get();
            if (ctx != null && !ctx.isFinishing()) {
                checkOnEnter(ctx);
            }
        }, 15000);
    }

    private void startPolling() {
        mainHandler.removeCallbacks(pollRunnable);
        // Example: pollSeconds 20 gives 20000 ms; pollSeconds 5 gives max(5000, 5000) = 5000 ms.
        long delay = Math.max(MIN_POLL_MS, pollSeconds * 1000L);
        if (delay <= 0) {
            delay = DEFAULT_POLL_MS;
        }
        mainHandler.postDelayed(pollRunnable, delay);
    }

    private void pollStatus() {
        if (!dialogShowing.get() || sessionToken == null) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String androidId = DeviceInfoUtils.getAndroidId(activity);
        // Copied so the request uses the token current at scheduling, even if a dismissal nulls
        // the field meanwhile.
        String token = sessionToken;
        executor.execute(() -> {
            try {
                MemberPopupStatus status = repository.fetchMemberPopupStatus(androidId, token);
                // Unlocked and expired replies end this polling chain; onUnlocked closes the
                // dialog, and refreshQr fetches a new code whose bind restarts polling.
                if (status != null && status.isUnlocked()) {
                    mainHandler.post(this::onUnlocked);
                    return;
                }
                if (status != null && "EXPIRED".equalsIgnoreCase(status.getSessionStatus())) {
                    mainHandler.post(this::refreshQr);
                    return;
                }
            } catch (IOException e) {
                Log.w(TAG, "轮询解锁状态失败", e);
            }
            // Reached for a pending status or after an IOException, so polling continues at the
            // same interval.
            mainHandler.post(this::startPolling);
        });
    }

    private void refreshQr() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || !dialogShowing.get()) {
            return;
        }
        // Shows the spinner over the old code while a new one is fetched; unlike
        // requestShowAndDisplay, it leaves the checking flag alone.
        ProgressBar loading = dialog.findViewById(R.id.member_popup_loading);
        ImageView ivQr = dialog.findViewById(R.id.member_popup_qr);
        loading.setVisibility(View.VISIBLE);
        ivQr.setVisibility(View.INVISIBLE);
        String androidId = DeviceInfoUtils.getAndroidId(activity);
        executor.execute(() -> {
            try {
                MemberPopupShow show = repository.fetchMemberPopupShow(androidId);
                mainHandler.post(() -> bindShowResult(activity, show));
            } catch (Exception e) {
                Log.e(TAG, "刷新会员弹窗二维码失败", e);
                mainHandler.post(() -> showLoadError(e.getMessage()));
            }
        });
    }

    private void onUnlocked() {
        if (!dialogShowing.get()) {
            return;
        }
        Activity activity = activityRef.get();
        dismissQuietly();
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, R.string.member_popup_unlocked, Toast.LENGTH_SHORT).show();
        }
    }

    private void dismissQuietly() {
        // Cancels both pending runnables before closing, so neither a poll nor a delayed show
        // fires after dismissal.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(delayedShowRunnable);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
        dialogShowing.set(false);
        sessionToken = null;
    }

    private void applyDialogWidth(Dialog dialog, Activity activity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: a 1920-pixel-wide display at density 2.0 gives 55 percent = 1056 px, capped by
        // 480 dp = 960 px, so the dialog is 960 px wide.
        int w = (int) (metrics.widthPixels * 0.55f);
        lp.width = Math.min(w, dp(activity, 480));
        window.setAttributes(lp);
    }

    private static int dp(Activity activity, int dp) {
        // Converts density-independent pixels to rounded physical pixels, e.g. 480 dp at density
        // 1.5 is 720.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
