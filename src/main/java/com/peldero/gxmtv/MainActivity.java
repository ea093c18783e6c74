/*
 * Shows a list of display items in a ViewPager2, taken from the launch Intent when it carries any;
 * otherwise they are fetched by Android ID on a single background thread, with the Intent's
 * fallback list used when the fetch is empty or fails. Every fetch ends by connecting the
 * WebSocket, whose config-change callback starts another fetch. The page index is saved to
 * preferences on D-pad moves and in onPause, and restored each time the adapter is rebuilt. A
 * saved screen number rotates the pager once after its first layout. Menu and Back return to
 * HomeActivity.
 */
package com.peldero.gxmtv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.network.EquipmentWebSocketClient;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;
import com.peldero.gxmtv.util.MediaPrefetchHelper;
import com.peldero.gxmtv.utils.DeviceInfoUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 播放器主页面：从 Intent 接收展示内容 → 显示 ViewPager2 → 管理 WebSocket。
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * The item extras hold a string decoded by DisplayItemJsonHelper and win over the matching URL
     * list extras; only if no valid item is decoded is the URL list used.
     */
    public static final String EXTRA_URLS = "extra_urls";
    public static final String EXTRA_FALLBACK_URLS = "extra_fallback_urls";
    public static final String EXTRA_DISPLAY_ITEMS = "extra_display_items";
    public static final String EXTRA_FALLBACK_ITEMS = "extra_fallback_items";

    /**
     * Read through getSetParameter and parsed as a float, then truncated to the whole-degree
     * rotation applied to the pager.
     */
    private static final String KEY_SCREEN = "set_screen_number";
    private static final String PREF_FILE_NAME = "AppPreferences";
    private static final String PREF_IS_FIRST_LAUNCH = "isFirstLaunch";

    private ViewPager2 viewPager;
    private SharedPreferencesHelper prefHelper;

    private final EquipmentRepository equipmentRepository = new EquipmentRepository();
    private final EquipmentWebSocketClient webSocketClient = new EquipmentWebSocketClient();
    /**
     * One worker thread, so reloads triggered by repeated config changes run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Fetches run on the executor, so adapter swaps, toasts and socket setup are all posted here
     * to reach the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first list is shown; D-pad right and onPause check it before using the page
     * count.
     */
    private DisplayPagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setUserInputEnabled(true);
        prefHelper = new SharedPreferencesHelper(this);

        markFirstLaunchIfNeeded();
        setupScreenRotationListener();

        // Items from the Intent are shown at once with no fetch; this path never reaches
        // setupWebSocket, so no socket is opened.
        List<EquipmentSetItem> intentItems = readDisplayItemsFromIntent();
        if (!intentItems.isEmpty()) {
            saveLastSessionAsUrl(intentItems);
            updatePagerAdapter(intentItems);
            MediaPrefetchHelper.prefetchDisplayItems(this, intentItems);
        } else {
            // Records the Intent fallback list as the display session before the fetch starts.
            saveLastSessionAsDisplay(getFallbackItems());
            loadAndDisplayConfig(DeviceInfoUtils.getAndroidId(this));
        }
    }

    /**
     * 从启动 Intent 中读取展示内容；为空时回退到 URL 列表。
     */
    private List<EquipmentSetItem> readDisplayItemsFromIntent() {
        // Decoded items are filtered first. If none survive, for example because the extra is
        // absent and the URL extra holds two URLs, fromUrls builds two items from that list.
        List<EquipmentSetItem> displayItems = DisplayItemJsonHelper.decode(
                getIntent().getStringExtra(EXTRA_DISPLAY_ITEMS));
        displayItems = DisplayItemJsonHelper.filterValid(displayItems);
        if (!displayItems.isEmpty()) {
            return displayItems;
        }
        return DisplayItemJsonHelper.fromUrls(getIntent().getStringArrayListExtra(EXTRA_URLS));
    }

    /**
     * Same order as readDisplayItemsFromIntent, but with the fallback keys. It is also called from
     * the executor thread during loadAndDisplayConfig.
     */
    private List<EquipmentSetItem> getFallbackItems() {
        List<EquipmentSetItem> displayItems = DisplayItemJsonHelper.decode(
                getIntent().getStringExtra(EXTRA_FALLBACK_ITEMS));
        displayItems = DisplayItemJsonHelper.filterValid(displayItems);
        if (!displayItems.isEmpty()) {
            return displayItems;
        }
        return DisplayItemJsonHelper.fromUrls(getIntent().getStringArrayListExtra(EXTRA_FALLBACK_URLS));
    }

    /**
     * A URL session fills the first list slot and leaves the display slot null.
     */
    private void saveLastSessionAsUrl(List<EquipmentSetItem> items) {
        prefHelper.saveLastSession(SharedPreferencesHelper.SESSION_URL, items, null);
    }

    private void saveLastSessionAsDisplay(List<EquipmentSetItem> items) {
        // A display session is the reverse, and a null list is stored as an empty one.
        prefHelper.saveLastSession(SharedPreferencesHelper.SESSION_DISPLAY,
                null, items != null ? items : Collections.emptyList());
    }

    // ==================== 导航 ====================

    private void returnToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward instead of stacking a
        // new one, and finish() removes this player from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // ==================== WebSocket ====================

    private void setupWebSocket(String equipmentId) {
        // The callback may arrive off the main thread, so it is posted. Each change runs a full
        // reload whose finally block calls setupWebSocket again, re-registering the listener and
        // connecting again.
        webSocketClient.setOnConfigChangeListener(() ->
                mainHandler.post(() -> loadAndDisplayConfig(equipmentId)));
        webSocketClient.connect(equipmentId);
    }

    private void loadAndDisplayConfig(String equipmentId) {
        executor.execute(() -> {
            try {
                List<EquipmentSetItem> items = equipmentRepository.fetchDisplayItems(equipmentId);
                // An empty server result is replaced by the fallback list; a toast appears only
                // when both are empty.
                if (items.isEmpty()) {
                    items = getFallbackItems();
                }
                List<EquipmentSetItem> finalItems = items;
                mainHandler.post(() -> {
                    if (finalItems.isEmpty()) {
                        Toast.makeText(this, "暂无展示配置，请在后台添加", Toast.LENGTH_SHORT).show();
                    } else {
                        // The session saved here is the Intent fallback list, while the pager
                        // shows the fetched items.
                        saveLastSessionAsDisplay(getFallbackItems());
                        updatePagerAdapter(finalItems);
                        MediaPrefetchHelper.prefetchDisplayItems(this, finalItems);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "加载展示配置失败", e);
                // On any exception the fallback list is shown if it has items, otherwise an error
                // toast is shown.
                List<EquipmentSetItem> fallback = getFallbackItems();
                mainHandler.post(() -> {
                    if (!fallback.isEmpty()) {
                        saveLastSessionAsDisplay(fallback);
                        updatePagerAdapter(fallback);
                        MediaPrefetchHelper.prefetchDisplayItems(this, fallback);
                    } else {
                        Toast.makeText(this, "加载展示配置失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // Runs after success and after failure, still on the executor thread.
                equipmentRepository.saveDevice(this);
                // After onDestroy has closed the socket, a late fetch must not open it again.
                mainHandler.post(() -> {
                    if (!isDestroyed()) {
                        setupWebSocket(equipmentId);
                    }
                });
            }
        });
    }

    // ==================== 适配器与旋转 ====================

    private void markFirstLaunchIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        // The flag is written only while it is still true; apply() persists it asynchronously.
        if (prefs.getBoolean(PREF_IS_FIRST_LAUNCH, true)) {
            prefs.edit().putBoolean(PREF_IS_FIRST_LAUNCH, false).apply();
        }
    }

    private void setupScreenRotationListener() {
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so the rotation runs only once, after the first layout, when the
                // pager has a real width and height to swap.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                String saved = prefHelper.getSetParameter(KEY_SCREEN);
                if (saved != null) {
                    rotateViewPager(parseScreenNumber(saved));
                }
            }
        });
    }

    private void updatePagerAdapter(List<EquipmentSetItem> items) {
        // Each call builds a fresh adapter, so the whole page set is replaced rather than updated.
        pagerAdapter = new DisplayPagerAdapter(getSupportFragmentManager(), getLifecycle(), items);
        viewPager.setAdapter(pagerAdapter);

        String saved = prefHelper.getCurrentItem();
        if (saved != null && !saved.isEmpty()) {
            try {
                int page = Integer.parseInt(saved);
                // A saved index past the end of the new list falls back to the first page, so a
                // saved "5" with three items opens page 0.
                viewPager.setCurrentItem(page >= items.size() ? 0 : page, false);
            } catch (NumberFormatException e) {
                Log.w(TAG, "无法解析保存的页面索引", e);
            }
        }
    }

    // ==================== Activity 回调 ====================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is consumed; key-up events fall through to super. Left and right return
        // true even at the first or last page, so the key is still consumed when there is no move.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    returnToHome();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int page = viewPager.getCurrentItem();
                    if (page > 0) {
                        viewPager.setCurrentItem(page - 1, true);
                        // The new index is saved right away, so a restart or a rebuilt adapter
                        // resumes on this page.
                        prefHelper.saveCurrentItem(String.valueOf(page - 1));
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN && pagerAdapter != null) {
                    int page = viewPager.getCurrentItem();
                    if (page < pagerAdapter.getItemCount() - 1) {
                        viewPager.setCurrentItem(page + 1, true);
                        prefHelper.saveCurrentItem(String.valueOf(page + 1));
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    returnToHome();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager != null && pagerAdapter != null) {
            // Also captures pages reached by swiping, which the D-pad handlers never save.
            prefHelper.saveCurrentItem(String.valueOf(viewPager.getCurrentItem()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back key-down is already consumed in dispatchKeyEvent; this covers back requests that do
        // not come through that path.
        returnToHome();
    }

    @Override
    protected void onDestroy() {
        // The socket is closed before the executor shuts down. shutdown() lets a running fetch
        // finish, and its posted reconnect is then skipped by the isDestroyed check.
        webSocketClient.disconnect();
        executor.shutdown();
        super.onDestroy();
    }

    // ==================== 屏幕旋转辅助 ====================

    private int parseScreenNumber(String value) {
        try {
            // The value is truncated toward zero, so "90.0" gives 90. Unparsable text gives 0,
            // which leaves the pager unrotated.
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void rotateViewPager(float angle) {
        // A zero duration makes the turn instant. Only 90 and 270 change the pager's footprint, so
        // only they get the resize listener.
        ObjectAnimator animator = ObjectAnimator.ofFloat(viewPager, "rotation", 0, angle);
        animator.setDuration(0);
        if (angle == 90 || angle == 270) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A 1920x1080 pager gets 1080x1920 layout params, which cover the screen as
                    // 1920x1080 once turned 90 degrees.
                    swapWidthAndHeight(viewPager);
                    centerViewPager(viewPager);
                }
            });
        }
        animator.start();
    }

    private void swapWidthAndHeight(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        view.getLayoutParams().width = height;
        view.getLayoutParams().height = width;
        view.requestLayout();
    }

    private void centerViewPager(View view) {
        // Centering uses ConstraintLayout constraints, so any other parent keeps its own
        // placement.
        if (!(view.getParent() instanceof ConstraintLayout)) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // Pinning all four edges to the parent centers the resized pager, so a rotation about the
        // view's centre lines up with the screen's centre.
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        view.setLayoutParams(layoutParams);
    }
}
