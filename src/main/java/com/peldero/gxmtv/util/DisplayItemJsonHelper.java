/*
 * Converts display items to and from JSON text and cleans item lists. decode and the list helpers
 * never return null, so callers can iterate the result directly. fromUrls passes its output
 * through filterValid, so blank URLs from an old plain list are dropped as well.
 */
package com.peldero.gxmtv.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldero.gxmtv.model.EquipmentSetItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示项与 JSON 之间的转换，用于 Intent 附加数据与会话保存。
 */
public final class DisplayItemJsonHelper {

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the element type, so Gson builds EquipmentSetItem objects rather than
     * generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EquipmentSetItem>>() {}.getType();

    private DisplayItemJsonHelper() {
    }

    /**
     * A null list is written as an empty JSON array.
     */
    public static String encode(List<EquipmentSetItem> items) {
        // For example, one image item is written as [{"url":"a.png","type":"image"}].
        return GSON.toJson(items != null ? items : new ArrayList<EquipmentSetItem>(), LIST_TYPE);
    }

    /**
     * Null, empty or malformed text gives an empty list, never null.
     */
    public static List<EquipmentSetItem> decode(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // The text null parses to null, which becomes an empty list on the next line.
            List<EquipmentSetItem> items = GSON.fromJson(json, LIST_TYPE);
            return items != null ? items : new ArrayList<>();
        } catch (RuntimeException e) {
            // Malformed text is swallowed rather than thrown, so a corrupt saved value reads as no
            // items.
            return new ArrayList<>();
        }
    }

    /**
     * Drops null items and items whose URL is missing or blank.
     */
    public static List<EquipmentSetItem> filterValid(List<EquipmentSetItem> items) {
        List<EquipmentSetItem> valid = new ArrayList<>();
        if (items == null) {
            return valid;
        }
        for (EquipmentSetItem item : items) {
            // A URL of only spaces counts as missing. The type is not checked, so an item with any
            // type passes.
            if (item != null && item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                valid.add(item);
            }
        }
        return valid;
    }

    /**
     * Legacy plain URL lists carry no type, so every URL becomes a web item.
     */
    public static List<EquipmentSetItem> fromUrls(List<String> urls) {
        List<EquipmentSetItem> items = new ArrayList<>();
        if (urls == null) {
            return items;
        }
        for (String url : urls) {
            // Null URLs still become items here and are removed afterwards by filterValid.
            items.add(new EquipmentSetItem(url, EquipmentSetItem.TYPE_WEB));
        }
        return filterValid(items);
    }
}
