/*
 * Immutable pairing of a section title resource with its cards. The list is stored as passed, so
 * later changes the caller makes to it show through getCards.
 */
package com.peldero.gxmtv.model;

import java.util.List;

/**
 * 首页分区：标题资源与卡片列表。
 */
public class HomeSection {
    private final int titleRes;
    private final List<HomeCardItem> cards;

    public HomeSection(int titleRes, List<HomeCardItem> cards) {
        this.titleRes = titleRes;
        this.cards = cards;
    }

    public List<HomeCardItem> getCards() {
        return cards;
    }
}
