/*
 * A carousel playlist entry: an id, a content type, a URL, a sort position and a display duration.
 * Its helpers normalise the type and the duration, so callers can branch on image, video or web
 * content and always get a positive duration, even when fields are missing.
 */
package com.peldero.gxmtv.model;

import android.text.TextUtils;

/**
 * 轮播条目。
 */
public class CarouselItem {
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_WEB = "web";

    private Long id;
    private String contentType;
    private String url;
    private Integer sort;
    private Integer durationSec;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Integer getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(Integer durationSec) {
        this.durationSec = durationSec;
    }

    /**
     * A null or empty type falls back to web. Any other value is trimmed and lower-cased, so "
     * Video " resolves to video and matches TYPE_VIDEO. An unrecognised value makes isImage,
     * isVideo and isWeb all return false.
     */
    public String resolveContentType() {
        if (TextUtils.isEmpty(contentType)) {
            return TYPE_WEB;
        }
        return contentType.trim().toLowerCase();
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(resolveContentType());
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(resolveContentType());
    }

    public boolean isWeb() {
        return TYPE_WEB.equals(resolveContentType());
    }

    public boolean hasUrl() {
        return url != null && !url.trim().isEmpty();
    }

    /**
     * A null, zero or negative durationSec uses the fallback, and a non-positive fallback gives
     * 10. For example, null with a fallback of 0 returns 10.
     */
    public int resolveDurationSec(int fallbackSec) {
        if (durationSec != null && durationSec > 0) {
            return durationSec;
        }
        return fallbackSec > 0 ? fallbackSec : 10;
    }
}
