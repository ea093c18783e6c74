/*
 * Plays a looping sequence of image, video and web-page items fetched from the server for this
 * device; when nothing can play it shows a business fallback web page or else a default image.
 * Network fetches, device saves and reports run in order on one background executor and post their
 * results to the main handler, so fields and views change only on the main thread. Images and
 * pages advance on a timer through a single shared Runnable, while videos advance from their
 * playback-finished callback, which is dropped once the advance generation counter has moved on.
 * Socket events reload the config or switch business, and a different business hands control to
 * HomeActivity. Before each content change a snapshot of the current frame covers the container
 * and then fades out.
 */
package com.peldero.gxmtv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.peldero.gxmtv.member.MemberPopupHelper;
import com.peldero.gxmtv.model.CarouselConfig;
import com.peldero.gxmtv.model.CarouselItem;
import com.peldero.gxmtv.model.CurrentBusinessState;
import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.network.EquipmentWebSocketClient;
import com.peldero.gxmtv.upgrade.AppUpgradeHelper;
import com.peldero.gxmtv.util.ScreenRotationHelper;
import com.peldero.gxmtv.utils.DeviceInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮播播放宿主：图片/视频/网页顺序播放，完全循环。
 * 失败静默切下一张；若所有项均失败则显示业务兜底网页或默认图片。
 */
public class CarouselActivity extends AppCompatActivity {

    private static final String TAG = "CarouselActivity";

    /** 新内容替换后过渡层保持的时长 */
    private static final long TRANSITION_HOLD_MS = 80L;
    /** 过渡层淡出时长 */
    private static final long TRANSITION_FADE_MS = 420L;

    /** 标识当前轮播属于哪个业务。 */
    public static final String EXTRA_BUSINESS_ID = "extra_business_id";
    /**
     * Carousel to request; onCreate ignores values of zero or below, which leaves the carousel ID
     * null for the fetch.
     */
    public static final String EXTRA_CAROUSEL_ID = "extra_carousel_id";
    /**
     * Trimmed and kept only when non-empty; when set, it is shown as a web page instead of the
     * default image whenever nothing can play.
     */
    public static final String EXTRA_FALLBACK_URL = "extra_fallback_url";
    /**
     * Business ID kept when the intent carries no positive ID of its own.
     */
    private static final long BUSINESS_ID_CAROUSEL = 2L;

    private View contentContainer;
    private ImageView defaultImageView;
    /** 切页时盖在面板上，用前一帧截图避免透黑 */
    private ImageView transitionCover;
    /** 轮播所属业务 ID，默认轮播=2 */
    private Long currentBusinessId = BUSINESS_ID_CAROUSEL;

    /**
     * Last applied config, possibly null; its default image URL and interval are still read after
     * a later load fails.
     */
    private CarouselConfig carouselConfig;
    /**
     * Only non-null items that have a URL, in config order; while the list is non-empty,
     * currentIndex points into it.
     */
    private final List<CarouselItem> playableItems = new ArrayList<>();
    private int currentIndex;
    /**
     * While either flag is true, advanceToNext returns early, so the loop stays stopped until a
     * new config with playable items is applied.
     */
    private boolean showingDefault;
    private boolean showingFallback;

    /**
     * Updated from the intent, from the applied config's ID and from socket events; used for the
     * next fetch, the saved session and business reports.
     */
    private Long targetCarouselId;
    private String fallbackUrl;
    /**
     * Consecutive failures. When it reaches the item count, every item has failed in a row: with 3
     * items and three failed videos in a row, the streak is 3 and empty content is shown.
     */
    private int failStreak;
    /**
     * Set once the user leaves for home, so later session saves and reports cannot rewrite the
     * session that was just cleared.
     */
    private boolean returningHome;
    /**
     * True only while an image or page has a timed advance scheduled, so onResume knows whether to
     * re-arm the timer that onPause removed.
     */
    private boolean currentItemTimed;

    /**
     * Bumped by every cancelAdvance and on destroy; each video listener captures the value when it
     * is created and ignores its callback once the value has changed.
     */
    private final AtomicInteger advanceGeneration = new AtomicInteger();
    /**
     * Snapshot shown in the transition cover; owned by this activity and recycled before it is
     * replaced or cleared.
     */
    private Bitmap transitionBitmap;
    private final EquipmentRepository equipmentRepository = new EquipmentRepository();
    private final EquipmentWebSocketClient webSocketClient = EquipmentWebSocketClient.getInstance();
    /**
     * One thread, so fetches, device saves and reports run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks can cancel exactly the pending timed advance.
     */
    private final Runnable advanceRunnable = this::advanceToNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        View root = findViewById(R.id.carousel_root);
        contentContainer = findViewById(R.id.carousel_container);
        transitionCover = findViewById(R.id.carousel_transition_cover);
        defaultImageView = findViewById(R.id.carousel_default_image);

        ScreenRotationHelper.applySavedRotation(root, this);

        // A business ID from the intent is accepted only if it is positive; otherwise the default
        // of 2 stays.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_BUSINESS_ID)) {
            long id = getIntent().getLongExtra(EXTRA_BUSINESS_ID, BUSINESS_ID_CAROUSEL);
            if (id > 0) {
                currentBusinessId = id;
            }
        }
        if (getIntent() != null && getIntent().hasExtra(EXTRA_CAROUSEL_ID)) {
            long carouselId = getIntent().getLongExtra(EXTRA_CAROUSEL_ID, -1L);
            if (carouselId > 0) {
                targetCarouselId = carouselId;
            }
        }
        if (getIntent() != null) {
            String fallbackUrlExtra = getIntent().getStringExtra(EXTRA_FALLBACK_URL);
            if (!TextUtils.isEmpty(fallbackUrlExtra)) {
                fallbackUrl = fallbackUrlExtra.trim();
            }
        }

        // The session and the business report use the intent's values first; loadCarouselConfig
        // saves and reports again once the server's carousel ID is known.
        persistCarouselSession();
        reportCurrentBusinessIfNeeded();
        loadCarouselConfig();
        setupWebSocket();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpgradeHelper.getInstance().checkOnAppEnter(this);
        MemberPopupHelper.getInstance().checkOnEnter(this);
        // Each resume asks the server which business is current; a different one leads to
        // HomeActivity.
        syncRemoteBusiness();
        // 视频播放中勿重置计时器；停播或切换后由 showItemAt 重新调度
        if (currentItemTimed && !showingDefault && !playableItems.isEmpty()) {
            // Restarts the full duration for the current image or page, not the time left when the
            // screen was paused.
            CarouselItem current = playableItems.get(currentIndex);
            if (current != null && !current.isVideo()) {
                scheduleAdvance(current);
            }
        }
    }

    @Override
    protected void onPause() {
        // Only the timed advance stops here; a video's finished callback can still advance the
        // loop while the screen is paused.
        mainHandler.removeCallbacks(advanceRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Makes any video listener still attached do nothing after destroy.
        advanceGeneration.incrementAndGet();
        mainHandler.removeCallbacks(advanceRunnable);
        clearTransitionCover();
        // The shared socket outlives this screen: its events must not reach the shut executor.
        webSocketClient.setOnCarouselChangeListener(null);
        webSocketClient.setOnBusinessSwitchListener(null);
        webSocketClient.setOnConnectedListener(null);
        // No further tasks are accepted after shutdown.
        executor.shutdown();
        super.onDestroy();
    }

    private void setupWebSocket() {
        String equipmentCode = DeviceInfoUtils.getAndroidId(this);
        // Each listener posts its work to the main handler, so it runs on the main thread whatever
        // thread the socket calls from.
        webSocketClient.setOnCarouselChangeListener(() ->
                mainHandler.post(this::loadCarouselConfig));
        webSocketClient.setOnBusinessSwitchListener((businessId, equipmentSetId, carouselId) ->
                mainHandler.post(() -> switchToBusiness(businessId, equipmentSetId, carouselId)));
        webSocketClient.setOnConnectedListener(() -> mainHandler.post(this::syncRemoteBusiness));
        webSocketClient.ensureConnected(equipmentCode);
    }

    private void loadCarouselConfig() {
        String equipmentCode = DeviceInfoUtils.getAndroidId(this);
        // Read on the main thread, so the background fetch uses a snapshot instead of a field that
        // other code may change.
        Long carouselId = targetCarouselId;
        executor.execute(() -> {
            try {
                CarouselConfig config = equipmentRepository.fetchCarousel(equipmentCode, carouselId);
                // A null config is posted as well; applyCarouselConfig treats it as having no
                // items.
                mainHandler.post(() -> applyCarouselConfig(config));
            } catch (Exception e) {
                Log.e(TAG, "加载轮播配置失败", e);
                mainHandler.post(() -> {
                    // After a failed load, the previous config's default image is used if one was
                    // loaded.
                    String defaultImage = carouselConfig != null ? carouselConfig.getDefaultImageUrl() : null;
                    // The toast shows only when no fallback page was shown, that is, when the
                    // default image path was taken.
                    if (!tryShowEmptyContent(defaultImage)) {
                        Toast.makeText(this, "加载轮播配置失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // Runs on the executor thread after every attempt, successful or not. The report
                // reads the fields on the main thread, after the config above has been applied.
                equipmentRepository.saveDevice(this);
                mainHandler.post(this::reportCurrentBusinessIfNeeded);
            }
        });
    }

    private void applyCarouselConfig(CarouselConfig config) {
        // A config that arrives after the activity has started finishing is dropped.
        if (isFinishing()) {
            return;
        }
        // Cancel first, so a pending advance or video callback from the old list cannot act on the
        // new one.
        cancelAdvance();
        carouselConfig = config;
        playableItems.clear();
        currentIndex = 0;
        failStreak = 0;
        currentItemTimed = false;

        if (config != null) {
            // The server's carousel ID is adopted, so reloads and reports name the carousel that
            // is actually playing.
            if (config.getId() != null && config.getId() > 0) {
                targetCarouselId = config.getId();
            }
            for (CarouselItem item : config.getItems()) {
                if (item != null && item.hasUrl()) {
                    playableItems.add(item);
                }
            }
        }
        persistCarouselSession();

        // No playable items: show the fallback page if there is one, otherwise the default image.
        if (playableItems.isEmpty()) {
            String defaultImage = config != null ? config.getDefaultImageUrl() : null;
            tryShowEmptyContent(defaultImage);
            return;
        }
        // Clears a previous fallback state so that advancing works again.
        showingFallback = false;
        showItemAt(0);
    }

    private void showItemAt(int index) {
        if (playableItems.isEmpty()) {
            String defaultImage = carouselConfig != null ? carouselConfig.getDefaultImageUrl() : null;
            tryShowEmptyContent(defaultImage);
            return;
        }
        // An out-of-range index restarts at the first item.
        if (index < 0 || index >= playableItems.size()) {
            index = 0;
        }
        currentIndex = index;
        CarouselItem item = playableItems.get(currentIndex);
        if (item == null || !item.hasUrl()) {
            markFailAndAdvance();
            return;
        }

        showingFallback = false;
        // The snapshot is taken before the default image is hidden, so the cover shows whatever
        // was visible, the default image included.
        holdCurrentFrame();
        hideDefaultImage();
        cancelAdvance();
        currentItemTimed = false;

        Fragment fragment;
        if (item.isVideo()) {
            VideoDisplayFragment videoFragment = VideoDisplayFragment.newInstance(item.getUrl(), true);
            // Captured after the cancelAdvance above, so only the next cancel, such as the next
            // showItemAt or a config change, makes this listener stale.
            int generation = advanceGeneration.get();
            videoFragment.setOnPlaybackFinishedListener(failed -> {
                if (generation != advanceGeneration.get() || isFinishing()) {
                    return;
                }
                // A failed video adds to the failure streak; a finished one resets it and moves
                // on.
                if (failed) {
                    markFailAndAdvance();
                } else {
                    failStreak = 0;
                    advanceToNext();
                }
            });
            fragment = videoFragment;
        } else if (item.isImage()) {
            fragment = ImageDisplayFragment.newInstance(item.getUrl());
            // Images and pages advance only by timer; videos never schedule one and wait for their
            // listener.
            scheduleAdvance(item);
        } else {
            fragment = WebViewFragment.newInstance(item.getUrl());
            scheduleAdvance(item);
        }
        // commitAllowingStateLoss lets a timer, video callback or socket event replace content
        // even after the activity's state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.carousel_fade_in, R.anim.carousel_fade_out)
                .replace(R.id.carousel_container, fragment)
                .commitAllowingStateLoss();
        // Committing an image or page counts as success and clears the failure streak; a video
        // counts only once it has played to its end.
        if (!item.isVideo()) {
            failStreak = 0;
        }
        // Only starts the fade if holdCurrentFrame managed to show the cover.
        fadeOutTransitionCover();
    }

    private void scheduleAdvance(CarouselItem item) {
        // Falls back to a 10-second interval when no config is loaded; the item resolves its own
        // duration from that interval, and a 15-second result posts the advance 15000 ms later.
        int intervalSec = carouselConfig != null
                ? carouselConfig.resolveIntervalSec()
                : 10;
        int durationSec = item.resolveDurationSec(intervalSec);
        cancelAdvance();
        currentItemTimed = true;
        mainHandler.postDelayed(advanceRunnable, durationSec * 1000L);
    }

    private void cancelAdvance() {
        // Besides removing the timer, bumping the generation makes the current video's finished
        // listener stale.
        advanceGeneration.incrementAndGet();
        mainHandler.removeCallbacks(advanceRunnable);
    }

    private void advanceToNext() {
        // Advancing stops while the default image or fallback page is shown and after finish.
        if (isFinishing() || showingDefault || showingFallback) {
            return;
        }
        if (playableItems.isEmpty()) {
            String defaultImage = carouselConfig != null ? carouselConfig.getDefaultImageUrl() : null;
            tryShowEmptyContent(defaultImage);
            return;
        }
        // Wraps to the start, so with 4 items index 3 moves to index 0, and the loop never ends.
        showItemAt((currentIndex + 1) % playableItems.size());
    }

    private void markFailAndAdvance() {
        failStreak++;
        // With 2 items that fail in a row, the streak reaches 2 and empty content replaces further
        // attempts.
        if (playableItems.isEmpty() || failStreak >= playableItems.size()) {
            String defaultImage = carouselConfig != null ? carouselConfig.getDefaultImageUrl() : null;
            tryShowEmptyContent(defaultImage);
            return;
        }
        advanceToNext();
    }

    private boolean tryShowEmptyContent(String defaultImageUrl) {
        // Returns true only when the fallback page was shown; false means the default image was
        // shown instead.
        if (showBusinessFallbackUrl()) {
            return true;
        }
        showDefaultImage(defaultImageUrl);
        return false;
    }

    private boolean showBusinessFallbackUrl() {
        // Without a fallback URL, or while finishing, the caller goes on to the default image.
        if (TextUtils.isEmpty(fallbackUrl) || isFinishing()) {
            return false;
        }
        // showingFallback stops advanceToNext until a new config is applied.
        showingDefault = false;
        showingFallback = true;
        currentItemTimed = false;
        cancelAdvance();
        holdCurrentFrame();
        hideDefaultImage();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.carousel_fade_in, R.anim.carousel_fade_out)
                .replace(R.id.carousel_container, WebViewFragment.newInstance(fallbackUrl))
                .commitAllowingStateLoss();
        fadeOutTransitionCover();
        return true;
    }

    private void showDefaultImage(String imageUrl) {
        showingDefault = true;
        showingFallback = false;
        currentItemTimed = false;
        cancelAdvance();
        holdCurrentFrame();

        // The current fragment is removed so that the default image view is visible.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.carousel_container);
        if (current != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.carousel_fade_in, R.anim.carousel_fade_out)
                    .remove(current)
                    .commitAllowingStateLoss();
        }
        fadeOutTransitionCover();

        // The state flags and cancelled timer stay in effect even when there is no image view to
        // show.
        if (defaultImageView == null) {
            return;
        }
        // With no image URL, the view is shown blank and a short message tells the user there is
        // no carousel content.
        if (TextUtils.isEmpty(imageUrl)) {
            defaultImageView.setVisibility(View.VISIBLE);
            defaultImageView.setImageDrawable(null);
            Toast.makeText(this, "暂无轮播内容", Toast.LENGTH_SHORT).show();
            return;
        }
        defaultImageView.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(defaultImageView);
    }

    private void hideDefaultImage() {
        showingDefault = false;
        if (defaultImageView != null) {
            defaultImageView.setVisibility(View.GONE);
        }
    }

    /** 换页前盖住面板，避免新 Fragment 出现前出现黑洞 */
    private void holdCurrentFrame() {
        if (transitionCover == null) {
            return;
        }
        View source = null;
        // The default image is snapshotted when visible, otherwise the content container.
        if (defaultImageView != null && defaultImageView.getVisibility() == View.VISIBLE) {
            source = defaultImageView;
        } else if (contentContainer != null) {
            source = contentContainer;
        }
        // A view that has not been laid out yet has zero size, so no snapshot is taken and no
        // cover is shown.
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            source.draw(canvas);
            // The old bitmap is recycled only after the new snapshot has been drawn.
            recycleTransitionBitmap();
            transitionBitmap = bitmap;
            // Cancels any fade still running, so the cover shows again at full opacity.
            transitionCover.animate().cancel();
            transitionCover.setImageBitmap(transitionBitmap);
            transitionCover.setAlpha(1f);
            transitionCover.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.w(TAG, "截取切页过渡帧失败", e);
        }
    }

    /** 延迟淡出过渡层，露出新内容 */
    private void fadeOutTransitionCover() {
        if (transitionCover == null || transitionCover.getVisibility() != View.VISIBLE) {
            return;
        }
        // The cover stays opaque for 80 ms and then fades over 420 ms, so the new content is fully
        // revealed after about 500 ms.
        mainHandler.postDelayed(() -> {
            // The cover may already have been cleared, for example on destroy, before this delayed
            // task runs.
            if (isFinishing() || transitionCover.getVisibility() != View.VISIBLE) {
                return;
            }
            transitionCover.animate().cancel();
            transitionCover.animate()
                    .alpha(0f)
                    .setDuration(TRANSITION_FADE_MS)
                    .withEndAction(this::clearTransitionCover)
                    .start();
        }, TRANSITION_HOLD_MS);
    }

    private void clearTransitionCover() {
        if (transitionCover != null) {
            transitionCover.animate().cancel();
            transitionCover.setVisibility(View.GONE);
            // The view drops the bitmap before recycleTransitionBitmap recycles it, so it never
            // draws a recycled bitmap.
            transitionCover.setImageDrawable(null);
            transitionCover.setAlpha(1f);
        }
        recycleTransitionBitmap();
    }

    private void recycleTransitionBitmap() {
        if (transitionBitmap != null && !transitionBitmap.isRecycled()) {
            transitionBitmap.recycle();
        }
        transitionBitmap = null;
    }

    private void switchToBusiness(long businessId, Long equipmentSetId, Long carouselId) {
        // For the same business, the config is reloaded only when a positive carousel ID differs
        // from the current one; otherwise nothing happens.
        if (currentBusinessId != null && currentBusinessId == businessId) {
            if (carouselId != null && carouselId > 0
                    && (targetCarouselId == null || !targetCarouselId.equals(carouselId))) {
                targetCarouselId = carouselId;
                loadCarouselConfig();
            }
            return;
        }
        // For a different business, this screen hands over to HomeActivity and finishes. CLEAR_TOP
        // with SINGLE_TOP lets an existing home instance receive the extras.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_open_business_id", businessId);
        if (equipmentSetId != null) {
            intent.putExtra("extra_open_equipment_set_id", equipmentSetId);
        }
        if (carouselId != null) {
            intent.putExtra("extra_open_carousel_id", carouselId);
        }
        startActivity(intent);
        finish();
    }

    private void syncRemoteBusiness() {
        String equipmentCode = DeviceInfoUtils.getAndroidId(this);
        executor.execute(() -> {
            try {
                CurrentBusinessState state = equipmentRepository.fetchCurrentBusiness(equipmentCode);
                // With no current business on the server, this screen stays as it is.
                if (state == null || !state.hasBusiness()) {
                    return;
                }
                long businessId = state.getBusinessId();
                Long equipmentSetId = state.getEquipmentSetId();
                Long carouselId = state.getCarouselId();
                mainHandler.post(() -> {
                    // The result may arrive after finish; switching then would start HomeActivity
                    // a second time.
                    if (!isFinishing()) {
                        switchToBusiness(businessId, equipmentSetId, carouselId);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "补拉当前业务失败", e);
            }
        });
    }

    private void persistCarouselSession() {
        // After leaving for home, the session is no longer saved.
        if (returningHome) {
            return;
        }
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(this);
        // Saves a "carousel" session that holds only the business ID and the carousel ID.
        prefs.saveLastSession(
                "carousel",
                Collections.emptyList(),
                null,
                currentBusinessId,
                null,
                targetCarouselId);
    }

    private void reportCurrentBusinessIfNeeded() {
        // Once destroyed, the executor is shut and takes no report.
        if (returningHome || currentBusinessId == null || isDestroyed()) {
            return;
        }
        final String equipmentCode = DeviceInfoUtils.getAndroidId(this);
        final Long businessId = currentBusinessId;
        final Long carouselId = targetCarouselId;
        // The saved session is refreshed with the same values that are reported.
        persistCarouselSession();
        executor.execute(() -> equipmentRepository.reportCurrentBusiness(
                equipmentCode, businessId, null, carouselId));
    }

    /** 轮播页返回首页时清除缓存的轮播会话 */
    private void returnToHome() {
        // Stops advancing and sets the flag before clearing, so no later save can restore the
        // cleared session.
        cancelAdvance();
        returningHome = true;
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(this);
        prefs.clearLastSession();
        String equipmentCode = DeviceInfoUtils.getAndroidId(this);
        executor.execute(() -> {
            // Reports no current business, then navigates only after that report call has returned
            // on the executor.
            equipmentRepository.reportCurrentBusiness(equipmentCode, null, null, null);
            mainHandler.post(() -> {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // BACK and MENU are consumed on key down and both go home; other keys and key-up
            // events pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_MENU) {
                returnToHome();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Covers back presses that do not arrive through dispatchKeyEvent.
        returnToHome();
    }
}
