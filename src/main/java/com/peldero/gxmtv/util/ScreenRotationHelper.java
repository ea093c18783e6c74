/*
 * Rotates a content view by a saved or given angle and, once the view has a measured size, resizes
 * and centers it so a quarter-turn fills the parent's area. applyRotation sets the rotation at
 * once, then waits for non-zero width and height before changing layout params. The optional
 * callback goes through a second wait. readSavedRotation reads the angle as text from preferences,
 * and isEffectivePortrait tells callers which orientation the rotated content shows.
 */
package com.peldero.gxmtv.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.peldero.gxmtv.SharedPreferencesHelper;

/**
 * Applies the saved rotation to a content view.
 */
public final class ScreenRotationHelper {
    public static final String KEY_SCREEN = "set_screen_number";

    private ScreenRotationHelper() {
    }

    public static float readSavedRotation(Context context) {
        String raw = new SharedPreferencesHelper(context).getSetParameter(KEY_SCREEN);
        try {
            // A stored value that is not a number, such as "abc", gives 0.
            return Float.parseFloat(raw);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    public static void applySavedRotation(View contentRoot, Context context) {
        applyRotation(contentRoot, readSavedRotation(context));
    }

    public static void applyRotation(final View contentRoot, final float rawRotation) {
        applyRotation(contentRoot, rawRotation, null);
    }

    public static void applyRotation(final View contentRoot, final float rawRotation,
                                     final Runnable afterRotation) {
        // 360 is the same as no rotation, so it takes the MATCH_PARENT path below.
        final float rotation = rawRotation == 360f ? 0f : rawRotation;
        contentRoot.setRotation(rotation);

        waitForNonZeroSize(contentRoot, new Runnable() {
            @Override
            public void run() {
                // Only exactly 90 and 270 swap the size; 180 and any other angle get full-parent
                // size.
                if (rotation == 90f || rotation == 270f) {
                    swapWidthAndHeight(contentRoot);
                    centerInParent(contentRoot);
                } else {
                    resetToMatchParent(contentRoot);
                    centerInParent(contentRoot);
                }
                if (afterRotation != null) {
                    // The callback goes through waitForNonZeroSize rather than being called here,
                    // so it is posted and runs later on the view's queue.
                    waitForNonZeroSize(contentRoot, afterRotation);
                }
            }
        });
    }

    private static void waitForNonZeroSize(final View contentRoot, final Runnable action) {
        // Both branches post the action instead of running it inline, so it always runs on a later
        // turn of the view's message queue.
        if (contentRoot.getWidth() > 0 && contentRoot.getHeight() > 0) {
            contentRoot.post(action);
            return;
        }
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes that still report a zero size keep the listener. It is
                        // removed on the first sized pass, so the action is posted once.
                        if (contentRoot.getWidth() > 0 && contentRoot.getHeight() > 0) {
                            contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            contentRoot.post(action);
                        }
                    }
                });
    }

    public static boolean isEffectivePortrait(Context context, float rotation) {
        int orientation = context.getResources().getConfiguration().orientation;
        // A quarter turn flips the configured orientation, so a landscape screen with rotation 90
        // counts as portrait.
        if (rotation == 90f || rotation == 270f) {
            orientation = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static void swapWidthAndHeight(View contentRoot) {
        int width = contentRoot.getWidth();
        int height = contentRoot.getHeight();
        // Nothing to swap before the view is measured.
        if (width <= 0 || height <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = contentRoot.getLayoutParams();
        // Params from an earlier 90 or 270 rotation already hold the swapped size.
        if (params.width == width && params.height == height) {
            return;
        }
        // Example: a 1920x1080 view with MATCH_PARENT params gets 1080 wide by 1920 tall. On the
        // next call the view measures 1080x1920, matches its params and is left alone.
        params.width = height;
        params.height = width;
        contentRoot.setLayoutParams(params);
    }

    private static void resetToMatchParent(View contentRoot) {
        ViewGroup.LayoutParams params = contentRoot.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentRoot.setLayoutParams(params);
    }

    private static void centerInParent(View contentRoot) {
        // Gravity applies only to FrameLayout children; views under any other parent keep their
        // own placement.
        if (!(contentRoot.getParent() instanceof FrameLayout)) {
            return;
        }
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) contentRoot.getLayoutParams();
        params.gravity = Gravity.CENTER;
        contentRoot.setLayoutParams(params);
    }
}
