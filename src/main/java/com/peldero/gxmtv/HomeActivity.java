/*
 * Shows a TV home screen of two card grids: business cards fetched in the background from
 * BusinessRepository, and a fixed list of settings cards. Column count and card width depend on
 * the available width and the saved screen rotation. Layout work goes through scheduleLayoutSync,
 * which waits for the root view to be measured. syncScreenRotationAndLayout then either just
 * refocuses, rebuilds the grids, or reapplies the rotation first and rebuilds after.
 * reloadCardGrids repopulates both grids, registers every card with the shared
 * HomeCardFocusNavigator and restores the earlier focus. Key events reach the navigator first: its
 * focus callback scrolls the page and moves a separate cursor view over the card, and its activate
 * callback runs onCardClick, which dispatches on the card's action string.
 */
package com.peldero.gxmtv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.peldero.gxmtv.model.BusinessItem;
import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.model.HomeCardItem;
import com.peldero.gxmtv.model.HomeSection;
import com.peldero.gxmtv.network.BusinessRepository;
import com.peldero.gxmtv.util.CacheClearHelper;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;
import com.peldero.gxmtv.util.HomeCardFocusNavigator;
import com.peldero.gxmtv.util.HomeCardGridHelper;
import com.peldero.gxmtv.util.ScreenRotationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final long DOUBLE_BACK_PRESS_INTERVAL = 2000;
    /**
     * A business whose id equals this value becomes a "display" card with the display icon,
     * whatever its type.
     */
    private static final long BUSINESS_ID_DISPLAY = 1L;

    private long lastBackPressTime = 0;
    /**
     * Set once a grid reload has run its focus step; until then resumes and data loads ask for
     * initial focus.
     */
    private boolean initialFocusRequested;
    /**
     * Stops overlapping fetches; it is cleared from the executor thread in the finally block,
     * hence volatile.
     */
    private volatile boolean businessListLoading;
    /**
     * Focus requests that arrive while a rotation sync is running are OR-ed in here and replayed
     * once it finishes.
     */
    private boolean pendingRequestFocus;
    /**
     * True from the start of a rotation change until the grids have been rebuilt after it; blocks
     * nested rotation syncs.
     */
    private boolean layoutSyncInProgress;

    private NestedScrollView homeScroll;
    private FrameLayout contentContainer;
    private View focusCursor;
    private LinearLayout businessGrid;
    private LinearLayout settingsGrid;
    private View homeRoot;

    private final HomeCardFocusNavigator focusNavigator = new HomeCardFocusNavigator();
    /**
     * NaN means no rotation has been applied yet, which sends the first sync down the full
     * rotate-and-rebuild path.
     */
    private float appliedRotation = Float.NaN;

    /**
     * Column count of the last grid build; -1 makes shouldReloadForColumnChange report a change.
     */
    private int appliedColumns = -1;
    private int lastConfigOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Focus index captured before a rotation rebuild; the next reloadCardGrids consumes it and
     * resets it to -1.
     */
    private int pendingFocusIndex = -1;
    private List<HomeCardItem> businessCards;
    private List<HomeCardItem> settingsCards;

    private final BusinessRepository businessRepository = new BusinessRepository();
    /**
     * A single thread, so the business fetch and cache clearing run one after another, never at
     * the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        homeScroll = findViewById(R.id.home_scroll);
        contentContainer = findViewById(R.id.home_content_container);
        focusCursor = findViewById(R.id.home_focus_cursor);
        homeRoot = findViewById(R.id.home_root);
        businessGrid = findViewById(R.id.business_card_grid);
        settingsGrid = findViewById(R.id.settings_card_grid);

        // buildSections returns business first, then settings; the business list starts empty and
        // is copied so it can later be replaced by applyBusinessCards.
        List<HomeSection> sections = buildSections();
        businessCards = new ArrayList<>(sections.get(0).getCards());
        settingsCards = sections.get(1).getCards();

        // Both listeners must be set before any grid is populated, since the navigator calls back
        // into this activity.
        focusNavigator.setOnCardActivateListener(this::onCardClick);
        focusNavigator.setOnFocusVisualListener(this::onCardFocusChanged);
    }

    @Override
    protected void onDestroy() {
        // Stops accepting new fetch or cache tasks; a task already submitted still runs and may
        // post to mainHandler.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new size or orientation can change the column count, so layout is re-synced without
        // forcing focus.
        scheduleLayoutSync(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refetched on every resume; the guard in loadBusinessCards drops the call
        // while a fetch is still in flight.
        loadBusinessCards();
        // Asks for initial focus only until a grid reload has placed it once.
        scheduleLayoutSync(!initialFocusRequested);
    }

    private void loadBusinessCards() {
        if (businessListLoading) {
            return;
        }
        businessListLoading = true;

        // The network fetch and the mapping run on the executor; only the resulting list crosses
        // back to the main thread, where all field and view updates happen.
        executor.execute(() -> {
            try {
                List<BusinessItem> items = businessRepository.fetchBusinessList();
                List<HomeCardItem> cards = mapBusinessCards(items);
                mainHandler.post(() -> applyBusinessCards(cards));
            } catch (Exception e) {
                Log.e(TAG, "加载业务列表失败", e);
                // On failure the current cards stay as they were and only a toast is shown.
                mainHandler.post(() -> Toast.makeText(this, R.string.home_business_load_failed, Toast.LENGTH_SHORT)
                        .show());
            } finally {
                // Cleared in finally so both success and failure let the next resume fetch again.
                businessListLoading = false;
            }
        });
    }

    private void applyBusinessCards(@NonNull List<HomeCardItem> cards) {
        businessCards = cards;
        Log.i(TAG, "业务列表已更新，共 " + cards.size() + " 条");

        contentContainer.post(() -> {
            // No rotation applied yet means the first full sync has not run; scheduling one builds
            // the grids with the new cards instead of reloading here.
            if (Float.isNaN(appliedRotation)) {
                scheduleLayoutSync(!initialFocusRequested);
                return;
            }

            // Otherwise rebuild once the grid has width; focus is requested if it was never placed
            // or if no card holds it, for example when the list was empty before.
            waitForGridReady(() -> reloadCardGrids(!initialFocusRequested || !focusNavigator.hasFocusOnCard()));
        });
    }

    private List<HomeCardItem> mapBusinessCards(@NonNull List<BusinessItem> items) {
        List<HomeCardItem> cards = new ArrayList<>();
        for (BusinessItem item : items) {
            cards.add(toHomeCardItem(item));
        }
        return cards;
    }

    private HomeCardItem toHomeCardItem(@NonNull BusinessItem item) {
        // A null type becomes an empty string, which matches none of the type checks below.
        String type = item.getBusinessType() != null ? item.getBusinessType().trim() : "";
        String url = item.getUrl();
        int iconRes = resolveIconRes(type, item.getId());

        if (item.getId() != null && item.getId() == BUSINESS_ID_DISPLAY) {
            return new HomeCardItem(item.getBusinessName(), iconRes, "display", url);
        }
        if ("screen".equalsIgnoreCase(type)) {
            return new HomeCardItem(item.getBusinessName(), iconRes, "screen", null);
        }
        if (url != null && !url.isEmpty()) {
            return new HomeCardItem(item.getBusinessName(), iconRes, "url", url);
        }
        return new HomeCardItem(item.getBusinessName(), iconRes, "todo", null);
    }

    private int resolveIconRes(@NonNull String businessType, Long businessId) {
        if (businessId != null && businessId == BUSINESS_ID_DISPLAY) {
            return R.drawable.ic_home_display;
        }
        if ("display".equalsIgnoreCase(businessType)) {
            return R.drawable.ic_home_display;
        }
        if ("screen".equalsIgnoreCase(businessType)) {
            return R.drawable.ic_home_screen;
        }
        return R.drawable.ic_home_todo;
    }

    private void scheduleLayoutSync(boolean requestFocus) {
        // Focus requests accumulate: once any caller asks for focus, the flag stays set until a
        // sync consumes it.
        pendingRequestFocus = pendingRequestFocus || requestFocus;
        // While a rotation change is in flight, its completion callback replays the pending
        // request, so nothing is scheduled here.
        if (layoutSyncInProgress) {
            return;
        }

        waitForHomeRootReady(() -> {
            // The flag is read when the posted action runs, not when it was scheduled, so requests
            // arriving in between are included.
            boolean shouldFocus = pendingRequestFocus;
            pendingRequestFocus = false;
            syncScreenRotationAndLayout(shouldFocus);
        });
    }

    private void waitForHomeRootReady(@NonNull Runnable action) {
        // Already measured: the action is still posted so it runs after the caller returns, not
        // inside it.
        if (homeRoot.getWidth() > 0 && homeRoot.getHeight() > 0) {
            homeRoot.post(action);
            return;
        }

        ViewTreeObserver observer = homeRoot.getViewTreeObserver();
        // Not yet measured: wait for a layout pass that gives a non-zero size, then detach so the
        // action runs once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (homeRoot.getWidth() <= 0 || homeRoot.getHeight() <= 0) {
                    return;
                }
                homeRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                homeRoot.post(action);
            }
        });
    }

    private void syncScreenRotationAndLayout(boolean requestFocus) {
        float savedRotation = ScreenRotationHelper.readSavedRotation(this);
        int currentOrientation = getResources().getConfiguration().orientation;
        // A change means the saved rotation differs from the one last applied, or none was applied
        // yet.
        boolean rotationChanged = Float.isNaN(appliedRotation) || savedRotation != appliedRotation;
        // The first call only records the orientation, so it never counts as an orientation
        // change.
        boolean orientationChanged = lastConfigOrientation != Configuration.ORIENTATION_UNDEFINED
                && currentOrientation != lastConfigOrientation;
        // A business grid with no rows, either never built or built from an empty list, sends this
        // call down the full path below.
        boolean needsGridBuild = businessGrid.getChildCount() == 0;

        if (!rotationChanged && !needsGridBuild) {
            lastConfigOrientation = currentOrientation;
            // Nothing affecting layout changed: make sure a card has focus, or re-align the cursor
            // with the focused card, which may have moved.
            if (!orientationChanged && !shouldReloadForColumnChange()) {
                if (requestFocus && !focusNavigator.hasFocusOnCard()) {
                    focusNavigator.requestInitialFocus();
                    initialFocusRequested = true;
                } else if (focusNavigator.hasFocusOnCard()) {
                    View focusedView = focusNavigator.getFocusedCardView();
                    if (focusedView != null) {
                        // The cursor is sized to the card view, the parent of the registered focus
                        // target.
                        View container = (View) focusedView.getParent();
                        contentContainer.post(() -> positionFocusCursor(container));
                    }
                }
                return;
            }
            // Orientation or column count changed: rebuild in place without rotating again,
            // forcing focus if no card holds it.
            reloadCardGrids(requestFocus || !focusNavigator.hasFocusOnCard());
            return;
        }

        // Rotation path: if a rotation change is already running, fold the focus request into the
        // one it will replay.
        if (layoutSyncInProgress) {
            pendingRequestFocus = pendingRequestFocus || requestFocus;
            return;
        }
        layoutSyncInProgress = true;

        // Saved before the rebuild clears the navigator, so focus can return to the same card.
        pendingFocusIndex = focusNavigator.getFocusedIndex();
        appliedRotation = savedRotation;
        lastConfigOrientation = currentOrientation;
        appliedColumns = -1;

        // Scroll is reset and the cursor hidden while the rotated root is laid out again;
        // positionFocusCursor shows it again.
        homeScroll.scrollTo(0, 0);
        focusCursor.setVisibility(View.INVISIBLE);

        // After the rotation is applied, wait for grid width, rebuild, then release the guard and
        // run any sync that was requested meanwhile.
        ScreenRotationHelper.applyRotation(homeRoot, appliedRotation, () -> waitForGridReady(() -> {
            reloadCardGrids(requestFocus);
            layoutSyncInProgress = false;
            if (pendingRequestFocus) {
                boolean nextFocus = pendingRequestFocus;
                pendingRequestFocus = false;
                scheduleLayoutSync(nextFocus);
            }
        }));
    }

    private boolean shouldReloadForColumnChange() {
        int widthPx = HomeCardGridHelper.resolveGridWidthPx(businessGrid);
        // With no width the column count cannot be computed, so no change is reported.
        if (widthPx <= 0) {
            return false;
        }
        int columns = HomeCardGridHelper.calculateColumnCount(this, widthPx, appliedRotation);
        return columns != appliedColumns;
    }

    private void waitForGridReady(@NonNull Runnable action) {
        // Same pattern as waitForHomeRootReady, but keyed on the business grid's usable width.
        if (HomeCardGridHelper.resolveGridWidthPx(businessGrid) > 0) {
            businessGrid.post(action);
            return;
        }

        ViewTreeObserver observer = businessGrid.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (HomeCardGridHelper.resolveGridWidthPx(businessGrid) <= 0) {
                    return;
                }
                businessGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                businessGrid.post(action);
            }
        });
    }

    private void reloadCardGrids(boolean requestFocusIfNeeded) {
        int availableWidth = HomeCardGridHelper.resolveGridWidthPx(businessGrid);
        // If called before the grid has width, the rebuild re-queues itself.
        if (availableWidth <= 0) {
            waitForGridReady(() -> reloadCardGrids(requestFocusIfNeeded));
            return;
        }

        int columnCount = HomeCardGridHelper.calculateColumnCount(this, availableWidth, appliedRotation);
        // The index saved before a rotation wins; otherwise the navigator's current focus is read
        // here, before clear() below drops it.
        int focusIndex = pendingFocusIndex;
        pendingFocusIndex = -1;
        if (focusIndex < 0) {
            focusIndex = focusNavigator.getFocusedIndex();
        }

        appliedColumns = columnCount;
        // The navigator is emptied and refilled in the order addCard is called: business cards
        // first, then settings cards.
        focusNavigator.clear();
        populateGrid(businessGrid, businessCards, availableWidth, 0);
        populateGrid(settingsGrid, settingsCards, availableWidth, 1);

        int restoreIndex = focusIndex;
        // Runs after the new views are attached; an index past the new card count, such as 7 when
        // only 5 cards remain, falls back to initial focus if requested.
        contentContainer.post(() -> {
            if (restoreIndex >= 0 && restoreIndex < focusNavigator.getCardCount()) {
                focusNavigator.restoreFocus(restoreIndex);
            } else if (requestFocusIfNeeded) {
                focusNavigator.requestInitialFocus();
            }
            // Set even when neither branch ran, so later resumes stop forcing initial focus.
            initialFocusRequested = true;
        });
    }

    private void populateGrid(@NonNull LinearLayout grid, @NonNull List<HomeCardItem> cards,
                              int availableWidthPx, int sectionIndex) {
        grid.removeAllViews();
        // An empty list leaves the grid with no rows; for the business grid this makes the next
        // sync treat it as unbuilt.
        if (cards.isEmpty()) {
            return;
        }

        // Both grids use the same width and rotation, so they share the column count and card
        // width.
        int columnCount = HomeCardGridHelper.calculateColumnCount(this, availableWidthPx, appliedRotation);
        int cardWidthPx = HomeCardGridHelper.calculateCardWidthPx(this, availableWidthPx, columnCount);
        int spacingPx = HomeCardGridHelper.getCardSpacingPx(this);
        int verticalPadding = HomeCardGridHelper.getFocusPaddingPx(this);

        int rowIndex = 0;
        // Cards are split into rows by column count: with 3 columns and 7 cards, the rows hold
        // indices 0-2, 3-5 and 6, and the last row stops after one card.
        for (int start = 0; start < cards.size(); start += columnCount) {
            LinearLayout row = HomeCardGridHelper.createRow(this);
            row.setPadding(0, verticalPadding, 0, verticalPadding);

            int columnIndex = 0;
            for (int column = 0; column < columnCount; column++) {
                int cardIndex = start + column;
                if (cardIndex >= cards.size()) {
                    break;
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        cardWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Spacing goes only between cards, never before the first card of a row.
                if (column > 0) {
                    params.leftMargin = spacingPx;
                }

                HomeCardItem card = cards.get(cardIndex);
                View cardView = createCardView(card);
                row.addView(cardView, params);
                // The inner container, not the inflated root, is what the navigator tracks; row
                // and column indices restart for each grid, and sectionIndex tells the grids
                // apart.
                View focusTarget = cardView.findViewById(R.id.card_container);
                focusNavigator.addCard(focusTarget, card, sectionIndex, rowIndex, columnIndex);
                columnIndex++;
            }

            grid.addView(row);
            rowIndex++;
        }
    }

    @NonNull
    private View createCardView(@NonNull HomeCardItem card) {
        // Inflated without a parent, so the params passed to row.addView in populateGrid set its
        // size.
        View view = LayoutInflater.from(this).inflate(R.layout.item_home_card, null, false);
        View container = view.findViewById(R.id.card_container);
        TextView title = view.findViewById(R.id.card_title);
        // Cards built from server data carry a title string; built-in cards carry a string
        // resource.
        title.setText(card.hasDynamicTitle() ? card.getTitle() : getString(card.getTitleRes()));
        // Only the container is left to take focus; the root and title are made non-focusable.
        view.setFocusable(false);
        title.setFocusable(false);
        // A click on the container runs the same action as activation through the navigator.
        container.setOnClickListener(v -> onCardClick(card));
        return view;
    }

    /**
     * 上下方向键移动焦点时按需滚动，使卡片可见，然后移动焦点框到卡片位置。
     */
    private void onCardFocusChanged(@NonNull View container, int keyCode) {
        // Scrolling and cursor placement use the inflated card view, the parent of the focused
        // container.
        View cardView = (View) container.getParent();
        // Posted so offsets are read after any pending layout.
        contentContainer.post(() -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollToCardIfNeeded(cardView, keyCode);
            }
            positionFocusCursor(cardView);
        });
    }

    private void positionFocusCursor(@NonNull View cardView) {
        // Offsets are summed up to contentContainer, the cursor's parent, so the margins place the
        // cursor over the card inside the scrolled content.
        int left = getRelativeOffset(cardView, contentContainer, true);
        int top = getRelativeOffset(cardView, contentContainer, false);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) focusCursor.getLayoutParams();
        params.width = cardView.getWidth();
        params.height = cardView.getHeight();
        params.leftMargin = left;
        params.topMargin = top;
        focusCursor.setLayoutParams(params);
        focusCursor.setVisibility(View.VISIBLE);
    }

    private void scrollToCardIfNeeded(@NonNull View cardView, int keyCode) {
        if (homeScroll == null) {
            return;
        }

        int focusPad = HomeCardGridHelper.getFocusPaddingPx(this);
        int cardTop = getRelativeOffset(cardView, contentContainer, false);
        int cardBottom = cardTop + cardView.getHeight();

        int currentScroll = homeScroll.getScrollY();
        int viewportHeight = homeScroll.getHeight();
        if (viewportHeight <= 0) {
            return;
        }

        // The scroll range is content height minus viewport height, floored at 0 when the content
        // fits.
        int maxScroll = Math.max(0, contentContainer.getHeight() - viewportHeight);
        int targetScroll = currentScroll;
        // The visible band is shrunk by focusPad at each edge so a focused card keeps that much
        // margin.
        int visibleTop = currentScroll + focusPad;
        int visibleBottom = currentScroll + viewportHeight - focusPad;

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Moving up into the first business row scrolls fully to the top, showing whatever
            // sits above it.
            if (focusNavigator.isFocusedOnFirstBusinessRow()) {
                targetScroll = 0;
            } else if (cardTop < visibleTop) {
                targetScroll = cardTop - focusPad;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && cardBottom > visibleBottom) {
            // Example: viewport 600, focusPad 20, scroll 200, card bottom 900; the visible bottom
            // is 780, so the target is 900 - 600 + 20 = 320, leaving the card 20px above the edge.
            targetScroll = cardBottom - viewportHeight + focusPad;
        }

        targetScroll = Math.max(0, Math.min(targetScroll, maxScroll));
        if (targetScroll != currentScroll) {
            homeScroll.smoothScrollTo(0, targetScroll);
        }
    }

    private int getRelativeOffset(@NonNull View child, @NonNull View ancestor, boolean horizontal) {
        int offset = 0;
        View current = child;
        // getLeft and getTop are relative to each parent, so adding them up the chain gives the
        // offset; if the ancestor is not on the path, the walk stops at the top and returns the
        // offset from there.
        while (current != null && current != ancestor) {
            offset += horizontal ? current.getLeft() : current.getTop();
            if (!(current.getParent() instanceof View)) {
                break;
            }
            current = (View) current.getParent();
        }
        return offset;
    }

    @NonNull
    private List<HomeSection> buildSections() {
        List<HomeCardItem> business = new ArrayList<>();

        List<HomeCardItem> settings = new ArrayList<>();
        settings.add(new HomeCardItem(R.string.home_card_screen, R.drawable.ic_home_screen, "screen"));
        settings.add(new HomeCardItem(R.string.home_card_bind, R.drawable.ic_home_bind, "bind"));
        settings.add(todoCard(R.string.home_card_update));
        settings.add(new HomeCardItem(R.string.home_card_about, R.drawable.ic_home_display,
                "url", "http://about.example"));
        settings.add(new HomeCardItem(R.string.home_card_cache, R.drawable.ic_home_cache, "clear_cache"));

        // onCreate reads index 0 as the business section and index 1 as settings, so this order
        // must hold.
        return Arrays.asList(
                new HomeSection(0, business),
                new HomeSection(R.string.home_section_settings, settings)
        );
    }

    @NonNull
    private HomeCardItem todoCard(int titleRes) {
        return new HomeCardItem(titleRes, R.drawable.ic_home_todo, "todo");
    }

    private void onCardClick(@NonNull HomeCardItem card) {
        switch (card.getAction()) {
            // The card's url, if present, is sent as fallback items, not as display items, so
            // MainActivity still opens without one.
            case "display":
                Intent intent = new Intent(this, MainActivity.class);
                String url = card.getUrl();
                if (url != null && !url.isEmpty()) {
                    intent.putExtra(MainActivity.EXTRA_FALLBACK_ITEMS,
                            DisplayItemJsonHelper.encode(
                                    Collections.singletonList(new EquipmentSetItem(url, EquipmentSetItem.TYPE_WEB))));
                }
                startActivity(intent);
                break;
            case "url":
                String openUrl = card.getUrl();
                if (openUrl != null && !openUrl.isEmpty()) {
                    Intent webIntent = new Intent(this, MainActivity.class);
                    webIntent.putExtra(MainActivity.EXTRA_DISPLAY_ITEMS,
                            DisplayItemJsonHelper.encode(
                                    Collections.singletonList(new EquipmentSetItem(openUrl, EquipmentSetItem.TYPE_WEB))));
                    startActivity(webIntent);
                } else {
                    Toast.makeText(this, R.string.home_card_todo_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            case "screen":
                startActivity(new Intent(this, SetScreenActivity.class));
                break;
            case "bind":
                Intent bindIntent = new Intent(this, DeviceBindActivity.class);
                bindIntent.putExtra(DeviceBindActivity.EXTRA_FROM_SETTINGS, true);
                startActivity(bindIntent);
                break;
            case "clear_cache":
                clearCache();
                break;
            case "todo":
                Toast.makeText(this, R.string.home_card_todo_toast, Toast.LENGTH_SHORT).show();
                break;
            // Unknown actions are ignored.
            default:
                break;
        }
    }

    /**
     * Only read and written on the main thread; it blocks repeat taps until the result has been
     * posted.
     */
    private boolean cacheClearing;

    private void clearCache() {
        if (cacheClearing) {
            return;
        }
        cacheClearing = true;
        Toast.makeText(this, R.string.home_cache_clearing, Toast.LENGTH_SHORT).show();

        executor.execute(() -> {
            // Shares the executor with the business fetch, so it waits behind a fetch in progress.
            boolean success = CacheClearHelper.clearMediaCache(this);
            mainHandler.post(() -> {
                cacheClearing = false;
                Toast.makeText(this,
                        success ? R.string.home_cache_clear_success : R.string.home_cache_clear_failed,
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events the navigator consumes skip the default dispatch, including the path to
        // onBackPressed.
        if (focusNavigator.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Exits only if the previous press was within the interval; otherwise this press starts a
        // new window.
        if (lastBackPressTime + DOUBLE_BACK_PRESS_INTERVAL > currentTime) {
            super.onBackPressed();
        } else {
            lastBackPressTime = currentTime;
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            // Clears the stored time once the window has passed.
            mainHandler.postDelayed(() -> lastBackPressTime = 0, DOUBLE_BACK_PRESS_INTERVAL);
        }
    }
}
