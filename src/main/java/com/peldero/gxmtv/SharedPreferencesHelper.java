package com.peldero.gxmtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.util.DisplayItemJsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedPreferencesHelper {
    private static final String KEY_CURRENT_ITEM = "CurrentItem";
    private static final String KEY_LAST_URLS = "last_urls";
    private static final String KEY_LAST_FALLBACK_URLS = "last_fallback_urls";
    private static final String KEY_LAST_DISPLAY_ITEMS = "last_display_items";
    private static final String KEY_LAST_FALLBACK_ITEMS = "last_fallback_items";

    private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    private static final String KEY_LAST_SESSION_TYPE = "last_session_type";
    private static final String KEY_BIND_SKIPPED = "bind_skipped";
    private static final String KEY_LAST_BUSINESS_ID = "last_business_id";
    private static final String KEY_LAST_EQUIPMENT_SET_ID = "last_equipment_set_id";
    private static final String KEY_LAST_CAROUSEL_ID = "last_carousel_id";
    public static final String SESSION_NONE = "none";
    public static final String SESSION_URL = "url";
    public static final String SESSION_DISPLAY = "display";
    private final Context context;

    private static final String SHARED_PREFS_FILE_NAME = "GxmtvPreferences";

    public SharedPreferencesHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void saveCurrentItem(String position) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(KEY_CURRENT_ITEM, position);
        editor.apply();
    }

    public String getCurrentItem() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getString(KEY_CURRENT_ITEM, "0");
    }

    public void saveSetParameter(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putString(key, value);
        editor.apply();
    }

    public String getSetParameter(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getString(key, "-1");
    }

    public void saveLastLoginTime(long time) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putLong(KEY_LAST_LOGIN_TIME, time);
        editor.apply();
    }

    public long getLastLoginTime() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong(KEY_LAST_LOGIN_TIME, -1);
    }

    public void saveLastSession(@NonNull String sessionType,
                                @NonNull List<EquipmentSetItem> mainItems,
                                @NonNull List<EquipmentSetItem> fallbackItems) {

        SharedPreferences.Editor editor = getSharedPreferencesEditor()
                .putString(KEY_LAST_SESSION_TYPE, sessionType)
                .putString(KEY_LAST_DISPLAY_ITEMS, DisplayItemJsonHelper.encode(mainItems))
                .putString(KEY_LAST_FALLBACK_ITEMS, DisplayItemJsonHelper.encode(fallbackItems));

        editor.remove(KEY_LAST_URLS)
                .remove(KEY_LAST_FALLBACK_URLS);
        editor.apply();
    }

    /**
     * Also keeps the business, equipment set and carousel ids; a null id is removed.
     */
    public void saveLastSession(@NonNull String sessionType,
                                @NonNull List<EquipmentSetItem> mainItems,
                                List<EquipmentSetItem> fallbackItems,
                                Long businessId, Long equipmentSetId, Long carouselId) {
        saveLastSession(sessionType, mainItems, fallbackItems);
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        putOrRemove(editor, KEY_LAST_BUSINESS_ID, businessId);
        putOrRemove(editor, KEY_LAST_EQUIPMENT_SET_ID, equipmentSetId);
        putOrRemove(editor, KEY_LAST_CAROUSEL_ID, carouselId);
        editor.apply();
    }

    public void clearLastSession() {
        getSharedPreferencesEditor()
                .remove(KEY_LAST_SESSION_TYPE)
                .remove(KEY_LAST_DISPLAY_ITEMS)
                .remove(KEY_LAST_FALLBACK_ITEMS)
                .remove(KEY_LAST_URLS)
                .remove(KEY_LAST_FALLBACK_URLS)
                .remove(KEY_LAST_BUSINESS_ID)
                .remove(KEY_LAST_EQUIPMENT_SET_ID)
                .remove(KEY_LAST_CAROUSEL_ID)
                .apply();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, Long value) {
        if (value != null) {
            editor.putLong(key, value);
        } else {
            editor.remove(key);
        }
    }

    public String getLastSessionType() {
        return getSharedPreferences().getString(KEY_LAST_SESSION_TYPE, SESSION_NONE);
    }

    @NonNull
    public List<EquipmentSetItem> getLastSessionItems() {
        SharedPreferences prefs = getSharedPreferences();
        String encoded = prefs.getString(KEY_LAST_DISPLAY_ITEMS, null);
        if (!TextUtils.isEmpty(encoded)) {
            return DisplayItemJsonHelper.filterValid(DisplayItemJsonHelper.decode(encoded));
        }
        String legacy = prefs.getString(KEY_LAST_URLS, null);
        List<String> urls = decodeLegacyUrlList(legacy);
        return DisplayItemJsonHelper.fromUrls(urls);
    }

    @NonNull
    public List<EquipmentSetItem> getLastFallbackItems() {
        SharedPreferences prefs = getSharedPreferences();
        String encoded = prefs.getString(KEY_LAST_FALLBACK_ITEMS, null);
        if (!TextUtils.isEmpty(encoded)) {
            return DisplayItemJsonHelper.filterValid(DisplayItemJsonHelper.decode(encoded));
        }
        String legacy = prefs.getString(KEY_LAST_FALLBACK_URLS, null);
        List<String> urls = decodeLegacyUrlList(legacy);
        return DisplayItemJsonHelper.fromUrls(urls);
    }

    public void setBindSkipped(boolean skipped) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(KEY_BIND_SKIPPED, skipped);
        editor.apply();
    }

    public boolean isBindSkipped() {
        return getSharedPreferences().getBoolean(KEY_BIND_SKIPPED, false);
    }

    @NonNull
    private List<String> decodeLegacyUrlList(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return Collections.emptyList();
        }
        String[] parts = encoded.split("\u0001", -1);
        List<String> urls = new ArrayList<>(parts.length);
        Collections.addAll(urls, parts);
        return urls;
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }
}
