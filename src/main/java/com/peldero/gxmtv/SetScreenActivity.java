/*
 * Lets the user pick a screen rotation of 0, 90, 180 or 270 degrees by spinning the root layout,
 * and saves the angle through SharedPreferencesHelper on every switch. On start it restores the
 * saved angle by animating from 0 to it. Save writes the angle again. A worker thread then reports
 * the device and checks whether it is bound. The main thread then opens the bind screen, opens the
 * main screen on first setup, or returns home.
 */
package com.peldero.gxmtv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peldero.gxmtv.network.EquipmentRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetScreenActivity extends Activity {
    private static final String TAG = "SetScreenActivity";

    public static final String EXTRA_FIRST_SETUP = "extra_first_setup";

    private static final String KEY_SCREEN = "set_screen_number";
    private static final String KEY_SCREEN_WIDTH = "screen_width";
    private static final String KEY_SCREEN_HEIGHT = "screen_height";
    /**
     * Rotation in whole degrees, where -1 means no readable saved angle. oldScreenNumber is the
     * start angle of the next animation and stays 0 until the first switch.
     */
    private int screenNumber, oldScreenNumber;
    private RelativeLayout relativeLayout;
    private SharedPreferencesHelper prefHelper;
    private final EquipmentRepository equipmentRepository = new EquipmentRepository();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_screen);

        prefHelper = new SharedPreferencesHelper(this);
        // getSetParameter returns "-1" when the key is absent, so an unset angle parses to -1 and
        // no rotation is applied.
        String numberStr = prefHelper.getSetParameter(KEY_SCREEN);
        screenNumber = parseScreenNumber(numberStr);
        Log.d(TAG, "当前屏幕方向: " + screenNumber);

        if (screenNumber >= 0) {
            rotateLayout(oldScreenNumber, screenNumber);
        }

        Button switchBtn = findViewById(R.id.buttonSwitchOrientation);
        // Each press advances 90 degrees: 0→90→180→270→360. From 360, or from -1 when nothing was
        // saved, the else branch sets both values to 0. The layout then animates from 0 to 0, and
        // since 360 and 0 look the same on screen, nothing visibly moves.
        switchBtn.setOnClickListener(v -> {
            Log.d(TAG, "切换方向: " + screenNumber);
            oldScreenNumber = screenNumber;
            if (screenNumber == 0) {
                screenNumber += 90;
            } else if (screenNumber == 90) {
                screenNumber += 90;
            } else if (screenNumber == 180) {
                screenNumber += 90;
            } else if (screenNumber == 270) {
                screenNumber = 360;
            } else {
                screenNumber = oldScreenNumber = 0;
            }
            rotateLayout(oldScreenNumber, screenNumber);
        });

        Button saveBtn = findViewById(R.id.buttonScreenSave);
        saveBtn.setOnClickListener(v -> {
            // rotateLayout has already written the angle on each switch. This re-reads it and
            // writes 0 when it is missing or unreadable.
            String refreshed = prefHelper.getSetParameter(KEY_SCREEN);
            int latest = parseScreenNumber(refreshed);
            float saveValue = latest >= 0 ? latest : 0f;
            saveScreenOrientation(saveValue);
            navigateAfterSave();
        });
    }

    private void navigateAfterSave() {
        // False when the extra is absent. It decides where a bound device goes and is passed on to
        // the bind screen.
        boolean firstSetup = getIntent().getBooleanExtra(EXTRA_FIRST_SETUP, false);
        // saveDevice and isDeviceBound run on the single worker thread, in that order. Only the
        // result goes back to the main thread, where the next activity is started.
        executor.execute(() -> {
            equipmentRepository.saveDevice(this);
            boolean bound = equipmentRepository.isDeviceBound(this);
            mainHandler.post(() -> {
                if (!bound) {
                    Intent intent = new Intent(this, DeviceBindActivity.class);
                    intent.putExtra(DeviceBindActivity.EXTRA_FIRST_SETUP, firstSetup);
                    startActivity(intent);
                } else if (firstSetup) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    // returnToHome finishes this activity itself, so the return skips the second
                    // finish below.
                    returnToHome();
                    return;
                }
                finish();
            });
        });
    }

    private void rotateLayout(float fromAngle, float toAngle) {
        Log.d(TAG, "旋转角度: " + toAngle);
        relativeLayout = findViewById(R.id.set_screen_layout);
        ObjectAnimator animator = ObjectAnimator.ofFloat(relativeLayout, "rotation",
                fromAngle, toAngle);
        animator.setDuration(500);
        animator.start();
        // At 90 or 270 the width and height are read when the 500 ms animation ends. At 0, 180 or
        // 360 they are written at once, with the height stored under the width key and the width
        // under the height key.
        if (toAngle == 90 || toAngle == 270) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    prefHelper.saveSetParameter(KEY_SCREEN_WIDTH,
                            String.valueOf(relativeLayout.getWidth()));
                    prefHelper.saveSetParameter(KEY_SCREEN_HEIGHT,
                            String.valueOf(relativeLayout.getHeight()));
                }
            });
        } else {
            prefHelper.saveSetParameter(KEY_SCREEN_WIDTH,
                    String.valueOf(relativeLayout.getHeight()));
            prefHelper.saveSetParameter(KEY_SCREEN_HEIGHT,
                    String.valueOf(relativeLayout.getWidth()));
        }

        // 360 is stored as 0, so the saved angle stays within 0–270. The field keeps 360 until the
        // next press resets it to 0.
        float sanitized = toAngle == 360 ? 0f : toAngle;
        saveScreenOrientation(sanitized);
    }

    private void saveScreenOrientation(float number) {
        prefHelper.saveSetParameter(KEY_SCREEN, String.valueOf(number));
        Log.d(TAG, "屏幕方向已保存: " + number);
    }

    /**
     * Angles are written with String.valueOf(float), for example "90.0", so they are parsed as
     * float and truncated. Text that is not a number gives -1.
     */
    private int parseScreenNumber(String value) {
        try {
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void returnToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and closes the
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnToHome();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed here. Returning true keeps the framework from
        // handling it further.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            returnToHome();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already queued save-and-check task finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
