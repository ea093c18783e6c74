/*
 * Carousel setup that Gson parses from the carousel answer. Callers read the items through
 * getItems, which never returns null, and the interval through resolveIntervalSec.
 */
package com.peldero.gxmtv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播方案：条目、默认图片与默认切换间隔。
 */
public class CarouselConfig {
    private Long id;
    private Integer intervalSec;
    private String defaultImageUrl;
    private List<CarouselItem> items;

    public Long getId() {
        return id;
    }

    public List<CarouselItem> getItems() {
        // A missing list gives a new empty list on each call, so anything added to that list is
        // not stored.
        return items != null ? items : new ArrayList<>();
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    /**
     * A missing or non-positive interval gives 10 s.
     */
    public int resolveIntervalSec() {
        // For example, 5 gives 5, while null, 0 or -3 give 10.
        return intervalSec != null && intervalSec > 0 ? intervalSec : 10;
    }
}
