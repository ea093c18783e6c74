/*
 * Immutable home card whose title is either literal text or a string resource id. The text
 * constructor leaves titleRes at 0 and the resource constructors leave title null, so callers
 * check hasDynamicTitle to know which one to read.
 */
package com.peldero.gxmtv.model;

/**
 * 首页卡片：标题（文字或资源）、图标、动作及可选 URL。
 */
public class HomeCardItem {
    private final String title;
    private final int titleRes;
    private final int iconRes;
    private final String action;
    private final String url;

    public HomeCardItem(String title, int iconRes, String action, String url) {
        this.title = title;
        this.titleRes = 0;
        this.iconRes = iconRes;
        this.action = action;
        this.url = url;
    }

    public HomeCardItem(int titleRes, int iconRes, String action) {
        // Passes a null URL on to the four-argument constructor, for cards that need no URL.
        this(titleRes, iconRes, action, null);
    }

    public HomeCardItem(int titleRes, int iconRes, String action, String url) {
        this.title = null;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.action = action;
        this.url = url;
    }

    public boolean hasDynamicTitle() {
        return title != null;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
