/*
 * Queries the backend for the latest Android release and turns it into a CheckResult for the
 * upgrade helper. check derives a packed code from the local versionName, fetches and unwraps the
 * JSON response, then calls buildUpgradeInfo. buildUpgradeInfo compares the codes and decides
 * whether the update is forced and whether a postponed version should stay silent. The postponed
 * code lives in private shared preferences, written by rememberDismissed and read by isDismissed.
 */
package com.peldero.gxmtv.upgrade;

import android.content.Context;
import android.util.Log;

import com.peldero.gxmtv.network.SignedHttpClient;
import com.peldero.gxmtv.utils.DeviceInfoUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Response;

/**
 * 向后端查询 TV 升级信息，并拼装为 {@link AppUpgradeInfo}。
 */
public class AppUpgradeRepository {
    private static final String TAG = "AppUpgrade";
    private static final String PREF = "gxm_tv_upgrade";
    private static final String KEY_DISMISS_CODE = "dismiss_internal_version_code";

    /** 单次升级检查：是否有更高版本，以及当前是否应弹出升级弹框。 */
    public static final class CheckResult {
        /**
         * True whenever the server offers a higher code with a download URL, even when no dialog
         * should show.
         */
        public final boolean hasNewer;
        /**
         * Null means no dialog: the app is up to date, there is no usable release, or the version
         * was postponed.
         */
        public final AppUpgradeInfo prompt;

        public CheckResult(boolean hasNewer, AppUpgradeInfo prompt) {
            this.hasNewer = hasNewer;
            this.prompt = prompt;
        }
    }

    private final SignedHttpClient httpClient = new SignedHttpClient();

    /** 检查是否有更高版本；默认已点「暂不升级」的版本不再弹框、不提示。 */
    public CheckResult check(Context context, boolean forcePopupIfNeed) throws IOException {
        String versionName = DeviceInfoUtils.getAppVersionName(context);
        Integer localCode = VersionCodeUtil.derivePackedVersionCode(versionName);
        Log.i(TAG, "本地 versionName=" + versionName + " packed=" + localCode
                + " nativeCode=" + DeviceInfoUtils.getAppVersionCode(context));
        // A versionName not in x.y.z form skips the network call and reports no update.
        if (localCode == null) {
            Log.w(TAG, "本地 versionName 非 x.y.z，跳过升级判断");
            return new CheckResult(false, null);
        }

        String body;
        try (Response response = httpClient.get("/gxm-tvApi/app/appVersion", null)) {
            if (response.body() == null) {
                throw new IOException("appVersion 响应为空, HTTP " + response.code());
            }
            // The body is read before the status check, so a failing response's text ends up in
            // the exception message.
            body = response.body().string();
            Log.d(TAG, "appVersion HTTP " + response.code() + ": " + body);
            if (!response.isSuccessful()) {
                throw new IOException("appVersion HTTP " + response.code() + ": " + body);
            }
        }

        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        // A code field, if present, must read "0" or "200". A response with no code field is
        // accepted.
        if (root.has("code")) {
            String code = root.get("code").getAsString();
            if (!"0".equals(code) && !"200".equals(code)) {
                String msg = root.has("msg") ? root.get("msg").getAsString() : "API 失败";
                throw new IOException(msg);
            }
        }

        // Accepts both an envelope with a data object and a bare payload at the root.
        JsonObject data = root.has("data") && root.get("data").isJsonObject()
                ? root.getAsJsonObject("data") : root;
        JsonObject android = data.has("android") && !data.get("android").isJsonNull()
                ? data.getAsJsonObject("android") : null;

        return buildUpgradeInfo(context, android, localCode, forcePopupIfNeed);
    }

    /** 是否存在更高版本且当前应弹出升级弹框。 */
    public AppUpgradeInfo checkUpgrade(Context context, boolean forcePopupIfNeed) throws IOException {
        // Runs the same check but returns only the prompt.
        return check(context, forcePopupIfNeed).prompt;
    }

    private CheckResult buildUpgradeInfo(Context context,
                                         JsonObject android,
                                         int localInternal,
                                         boolean forcePopupIfNeed) {
        if (android == null) {
            Log.i(TAG, "无 Android 全量发布版本");
            return new CheckResult(false, null);
        }
        Integer serverCode = readInt(android, "versionCode");
        if (serverCode == null) {
            Log.w(TAG, "服务端 versionCode 无效");
            return new CheckResult(false, null);
        }
        // Both sides are packed codes. Local 0.1.40 gives 1040, so a server versionCode of 1041 is
        // newer, while 1040 or lower is not.
        if (localInternal >= serverCode) {
            Log.i(TAG, "已是最新 local=" + localInternal + " server=" + serverCode);
            return new CheckResult(false, null);
        }

        String downloadUrl = readString(android, "downloadUrl");
        // A newer version without a download URL is reported as no update, so the badge stays off.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Log.w(TAG, "无 downloadUrl");
            return new CheckResult(false, null);
        }

        Integer minApp = readInt(android, "minAppVersion");
        Integer type = readInt(android, "updateType");
        // Forced when updateType is 2 or the local code is below minAppVersion. For example, local
        // 1040 with minAppVersion 1100 is forced whatever updateType says.
        boolean force = (type != null && type == 2) || (minApp != null && localInternal < minApp);

        // A postponement is honoured only for optional updates on automatic checks. A manual
        // check, which passes forcePopupIfNeed, still prompts.
        if (!force && !forcePopupIfNeed && isDismissed(context, serverCode)) {
            Log.i(TAG, "该版本已选暂不升级 serverCode=" + serverCode);
            // 仍有新版，仅跳过自动弹框；菜单红点应保持亮起。
            return new CheckResult(true, null);
        }

        String versionName = readString(android, "versionName");
        if (versionName == null) {
            versionName = "";
        }

        String title = readString(android, "updateTitle");
        if (title == null || title.isEmpty()) {
            title = "发现新版本";
        }
        String content = readString(android, "updateContent");
        if (content == null || content.isEmpty()) {
            // Falls back to the server code in the message when no versionName is given.
            content = versionName.isEmpty()
                    ? "新版本 " + serverCode + " 已发布，建议更新。"
                    : "新版本 " + versionName + " 已发布，建议更新。";
        }

        Log.i(TAG, "需要升级 force=" + force + " server=" + serverCode + " local=" + localInternal);
        return new CheckResult(
                true,
                new AppUpgradeInfo(force, title, content, downloadUrl, serverCode, versionName)
        );
    }

    /** 记录当前服务端 versionCode 为「暂不升级」。 */
    public void rememberDismissed(Context context, int versionCode) {
        // Only one code is kept, and each call overwrites it. A different server code no longer
        // matches, so that version prompts again.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_DISMISS_CODE, versionCode)
                .apply();
        Log.i(TAG, "已缓存暂不升级 serverCode=" + versionCode);
    }

    private boolean isDismissed(Context context, int versionCode) {
        // Compares by exact match against the stored code. When nothing is stored, the default -1
        // is used for the comparison.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getInt(KEY_DISMISS_CODE, -1) == versionCode;
    }

    private static Integer readInt(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        JsonElement el = json.get(key);
        try {
            // Accepts a JSON number, and failing that parses the string form. Anything that fails
            // both, such as an object or non-integer text, gives null.
            return el.getAsInt();
        } catch (Exception ignored) {
            try {
                return Integer.parseInt(el.getAsString());
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    private static String readString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        return json.get(key).getAsString();
    }
}
