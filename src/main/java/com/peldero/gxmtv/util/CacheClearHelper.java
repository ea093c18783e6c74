/*
 * Clears both media caches in one call and reports the outcome as a boolean instead of throwing.
 * Glide's clearDiskCache refuses to run on the main thread, so this whole method needs a
 * background thread.
 */
package com.peldero.gxmtv.util;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;

/**
 * 清除媒体缓存（素材缓存与 Glide 磁盘缓存），须在后台线程调用。
 */
public final class CacheClearHelper {

    private static final String TAG = "CacheClearHelper";

    private CacheClearHelper() {
    }

    public static boolean clearMediaCache(Context context) {
        try {
            MediaCacheManager.getInstance(context).clearAll();
            // If clearAll throws, this line is skipped and the Glide cache is left as it was, but
            // the method still returns false.
            Glide.get(context).clearDiskCache();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "清除缓存失败", e);
            return false;
        }
    }
}
