/*
 * Shows a portrait or landscape splash layout, then waits until both a 2.5 s minimum display time
 * and application initialization are done, allowing initialization at most 8 s. Whichever finishes
 * last calls tryProceed, which acts only once. A worker thread reports the device and reads the
 * saved screen angle and the bound state, then the main thread picks the next screen. The three
 * flags are only touched on the main thread, because the init callback is posted through
 * mainHandler.
 */
package com.peldero.gxmtv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private static final String KEY_SCREEN = "set_screen_number";
    private static final int SPLASH_SCREEN_TIMEOUT = 2500;
    private static final int INIT_MAX_WAIT = 8000;
    private final EquipmentRepository equipmentRepository = new EquipmentRepository();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean splashFinished;
    private boolean initFinished;
    private boolean proceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_splash_portrait);
            Log.d(TAG, "竖屏闪屏");
        } else {
            setContentView(R.layout.activity_splash_landscape);
            Log.d(TAG, "横屏闪屏");
        }

        GxmApplication application = (GxmApplication) getApplication();
        // When init is already done, no timeout is posted. Otherwise the init callback and an 8 s
        // timeout race, and whichever comes first sets initFinished. Example: if init ends at 1 s,
        // the splash timer at 2.5 s proceeds; if init is still running at 8 s, the timeout
        // proceeds without it.
        if (application.isInitialized()) {
            initFinished = true;
        } else {
            application.runWhenInitialized(() -> mainHandler.post(() -> {
                initFinished = true;
                tryProceed();
            }));
            mainHandler.postDelayed(this::onInitTimeout, INIT_MAX_WAIT);
        }

        mainHandler.postDelayed(() -> {
            splashFinished = true;
            tryProceed();
        }, SPLASH_SCREEN_TIMEOUT);
    }

    private void onInitTimeout() {
        // Returns when the init callback already arrived, so a late timeout does nothing.
        if (initFinished) {
            return;
        }
        Log.w(TAG, "X5 初始化超时，继续启动");
        initFinished = true;
        tryProceed();
    }

    private void tryProceed() {
        // proceeded makes the navigation run at most once, even though the splash timer, the init
        // callback and the timeout all call this.
        if (proceeded || !splashFinished || !initFinished) {
            return;
        }
        proceeded = true;
        executor.execute(() -> {
            Log.i(TAG, "闪屏与初始化完成，上报设备信息");
            equipmentRepository.saveDevice(this);
            SharedPreferencesHelper prefHelper = new SharedPreferencesHelper(this);
            String numberStr = prefHelper.getSetParameter(KEY_SCREEN);
            int screenNumber = parseScreenNumber(numberStr);
            boolean bound = equipmentRepository.isDeviceBound(this);
            // The result goes back to the main thread, where the next activity is started.
            mainHandler.post(() -> navigateNext(prefHelper, screenNumber, bound));
        });
    }

    private void navigateNext(SharedPreferencesHelper prefHelper, int screenNumber, boolean bound) {
        // If the activity is already finishing when the worker's result arrives, no screen is
        // opened.
        if (isFinishing()) {
            return;
        }
        Log.d(TAG, "屏幕方向配置: " + screenNumber + ", 已绑定: " + bound);
        Intent intent = buildLaunchIntent(prefHelper, screenNumber, bound);
        startActivity(intent);
        finish();
    }

    private Intent buildLaunchIntent(SharedPreferencesHelper prefHelper, int screenNumber, boolean bound) {
        // Checks run in this order: an unset or unreadable angle (-1) goes to screen setup first,
        // then an unbound device goes to binding, then the last saved session is restored, and
        // anything else goes home. For example, a bound device whose last session is "url" with an
        // empty item list matches neither session branch and opens HomeActivity.
        if (screenNumber < 0) {
            Intent intent = new Intent(this, SetScreenActivity.class);
            intent.putExtra(SetScreenActivity.EXTRA_FIRST_SETUP, true);
            return intent;
        }
        if (!bound) {
            Intent intent = new Intent(this, DeviceBindActivity.class);
            intent.putExtra(DeviceBindActivity.EXTRA_FIRST_SETUP, true);
            return intent;
        }
        String lastType = prefHelper.getLastSessionType();
        if (SharedPreferencesHelper.SESSION_URL.equals(lastType)) {
            List<EquipmentSetItem> lastItems = prefHelper.getLastSessionItems();
            if (!lastItems.isEmpty()) {
                Log.d(TAG, "恢复上次 URL 内容，共 " + lastItems.size() + " 页");
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_DISPLAY_ITEMS,
                        DisplayItemJsonHelper.encode(lastItems));
                return intent;
            }
        }

        if (SharedPreferencesHelper.SESSION_DISPLAY.equals(lastType)) {
            Log.d(TAG, "恢复上次展示配置");
            Intent intent = new Intent(this, MainActivity.class);
            List<EquipmentSetItem> fallbackItems = prefHelper.getLastFallbackItems();
            // Fallback items are attached only when some are stored. MainActivity is opened either
            // way.
            if (!fallbackItems.isEmpty()) {
                intent.putExtra(MainActivity.EXTRA_FALLBACK_ITEMS,
                        DisplayItemJsonHelper.encode(fallbackItems));
            }
            return intent;
        }
        return new Intent(this, HomeActivity.class);

    }

    /**
     * "90.0" gives 90, and anything unparsable gives -1, which sends the user to screen setup.
     */
    private int parseScreenNumber(String value) {
        try {
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "无效的屏幕方向配置，进入设置页", e);
            return -1;
        }
    }

    @Override
    protected void onDestroy() {
        // Delayed callbacks that fire after this must not submit to the shut executor.
        proceeded = true;
        executor.shutdown();
        super.onDestroy();
    }
}
