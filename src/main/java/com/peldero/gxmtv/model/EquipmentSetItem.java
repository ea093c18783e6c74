/*
 * One display entry: a URL and its kind, built by Gson from the display items answer or by
 * DisplayItemJsonHelper. The three is-methods classify the entry through one normalised type, so
 * exactly one of them is true for any item.
 */
package com.peldero.gxmtv.model;

import android.text.TextUtils;

/**
 * 展示项：一个 URL 及其类型（image / video / web）。
 */
public class EquipmentSetItem {
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_WEB = "web";

    private String url;
    private String type;

    public EquipmentSetItem(String url, String type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null or empty type counts as web, like CarouselItem.
     */
    private String resolveType() {
        // Trimming and lower-casing make " Video " count as video. A type of only spaces trims to
        // empty and, like any unknown value such as "audio", is treated as web.
        return TextUtils.isEmpty(type) ? TYPE_WEB : type.trim().toLowerCase();
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(resolveType());
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(resolveType());
    }

    public boolean isWeb() {
        return !isImage() && !isVideo();
    }
}
