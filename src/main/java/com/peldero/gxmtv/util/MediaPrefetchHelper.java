/*
 * Pulls media URLs from display items, skipping null items, web items and null or empty URLs.
 * prefetchDisplayItems hands them to the shared MediaCacheManager for background download, while
 * collectMediaUrls only returns them.
 */
package com.peldero.gxmtv.util;

import android.content.Context;

import com.peldero.gxmtv.model.EquipmentSetItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 通用媒体预下载辅助类。
 */
public final class MediaPrefetchHelper {

    private MediaPrefetchHelper() {
    }

    /**
     * 从展示项中提取所有非网页素材 URL，批量预下载。
     */
    public static void prefetchDisplayItems(Context context, List<EquipmentSetItem> items) {
        if (items == null || items.isEmpty()) return;
        MediaCacheManager cache = MediaCacheManager.getInstance(context);
        // A set, so a URL shared by several items is queued once per call; item order is not kept.
        Set<String> urls = new HashSet<>();
        for (EquipmentSetItem item : items) {
            if (item != null && !item.isWeb()) {
                String url = item.getUrl();
                if (url != null && !url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        cache.prefetchAll(urls);
    }

    /**
     * 收集所有素材 URL 列表。
     */
    public static List<String> collectMediaUrls(List<EquipmentSetItem> items) {
        // Unlike prefetchDisplayItems, this keeps item order and duplicates, and it returns an
        // empty list for null input.
        List<String> urls = new ArrayList<>();
        if (items == null) return urls;
        for (EquipmentSetItem item : items) {
            if (item != null && !item.isWeb()) {
                String url = item.getUrl();
                if (url != null && !url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }
}
