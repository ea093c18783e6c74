/*
 * Wraps every device endpoint under one base path. Each public method builds its query with
 * codeParams, sends it through SignedHttpClient, unwraps the envelope with readData and maps the
 * data with Gson in parse. The fetch methods pass IOException to the caller, while saveDevice,
 * reportCurrentBusiness and isDeviceBound catch failures and only log them. The client runs each
 * call with OkHttp's blocking execute, so none of these methods may run on the main thread.
 */
package com.peldero.gxmtv.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.peldero.gxmtv.data.BindQrResult;
import com.peldero.gxmtv.data.MemberPopupShow;
import com.peldero.gxmtv.data.MemberPopupStatus;
import com.peldero.gxmtv.data.MemberPopupStrategy;
import com.peldero.gxmtv.model.CarouselConfig;
import com.peldero.gxmtv.model.CurrentBusinessState;
import com.peldero.gxmtv.model.EquipmentSetItem;
import com.peldero.gxmtv.utils.DeviceInfoUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * 设备相关接口：设备上报、绑定、展示配置、轮播、当前业务与会员弹窗。
 * Answers come in the {code, msg, data} envelope; any other code is an IOException with msg.
 */
public class EquipmentRepository {

    private static final String TAG = "EquipmentRepository";
    private static final String BASE = "/gxm-tvApi/equipment";
    /**
     * One Gson instance is shared by all calls; Gson is thread-safe, so concurrent requests can
     * reuse it.
     */
    private static final Gson GSON = new Gson();

    private final SignedHttpClient httpClient = new SignedHttpClient();

    /**
     * Reports the device and its app version; failures are only logged.
     */
    public void saveDevice(Context context) {
        try {
            JsonObject body = new JsonObject();
            // The value from getAndroidId is sent under equipmentCode, the same key every other
            // call here uses.
            body.addProperty("equipmentCode", DeviceInfoUtils.getAndroidId(context));
            body.addProperty("versionName", DeviceInfoUtils.getAppVersionName(context));
            body.addProperty("versionCode", DeviceInfoUtils.getAppVersionCode(context));
            body.addProperty("model", Build.MODEL);
            body.addProperty("brand", Build.BRAND);
            // readData still runs so that the response is closed and a failing code turns into a
            // logged exception instead of being ignored silently.
            readData(httpClient.post(BASE + "/save", null, body.toString()));
        } catch (Exception e) {
            Log.w(TAG, "设备信息上报失败", e);
        }
    }

    /**
     * An unreachable server counts as unbound.
     */
    public boolean isDeviceBound(Context context) {
        try {
            return fetchBindStatus(DeviceInfoUtils.getAndroidId(context));
        } catch (IOException e) {
            // A failing envelope code or a malformed answer also ends up here, because readData
            // and parse turn both into IOException.
            Log.w(TAG, "查询绑定状态失败", e);
            return false;
        }
    }

    public boolean fetchBindStatus(String equipmentCode) throws IOException {
        JsonElement data = get("/bindStatus", codeParams(equipmentCode));
        // True only when data is an object whose bound value is true. For example, {"bound":true}
        // gives true, while {}, {"bound":false} or a null data all give false.
        return data.isJsonObject() && data.getAsJsonObject().has("bound")
                && data.getAsJsonObject().get("bound").getAsBoolean();
    }

    public BindQrResult fetchBindQr(String equipmentCode) throws IOException {
        return parse(get("/bindQr", codeParams(equipmentCode)), BindQrResult.class);
    }

    public List<EquipmentSetItem> fetchDisplayItems(String equipmentCode) throws IOException {
        Type type = new TypeToken<List<EquipmentSetItem>>() {}.getType();
        List<EquipmentSetItem> items = parse(get("/displayItems", codeParams(equipmentCode)), type);
        // A null parse result becomes an empty list, so callers never get null.
        return items != null ? items : new ArrayList<>();
    }

    /**
     * A null carouselId asks for the device's current carousel.
     */
    public CarouselConfig fetchCarousel(String equipmentCode, Long carouselId) throws IOException {
        Map<String, String> params = codeParams(equipmentCode);
        // Only a non-null id is added; otherwise the query carries just the equipment code.
        if (carouselId != null) {
            params.put("carouselId", String.valueOf(carouselId));
        }
        return parse(get("/carousel", params), CarouselConfig.class);
    }

    public CurrentBusinessState fetchCurrentBusiness(String equipmentCode) throws IOException {
        return parse(get("/currentBusiness", codeParams(equipmentCode)), CurrentBusinessState.class);
    }

    /**
     * All ids null reports that no business is shown. Failures are only logged.
     */
    public void reportCurrentBusiness(String equipmentCode, Long businessId, Long equipmentSetId,
                                      Long carouselId) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("equipmentCode", equipmentCode);
            body.addProperty("businessId", businessId);
            body.addProperty("equipmentSetId", equipmentSetId);
            body.addProperty("carouselId", carouselId);
            readData(httpClient.post(BASE + "/currentBusiness", null, body.toString()));
        } catch (Exception e) {
            Log.w(TAG, "上报当前业务失败", e);
        }
    }

    public MemberPopupStrategy fetchMemberPopupStrategy(String equipmentCode) throws IOException {
        return parse(get("/memberPopup/strategy", codeParams(equipmentCode)), MemberPopupStrategy.class);
    }

    public MemberPopupShow fetchMemberPopupShow(String equipmentCode) throws IOException {
        return parse(get("/memberPopup/show", codeParams(equipmentCode)), MemberPopupShow.class);
    }

    public MemberPopupStatus fetchMemberPopupStatus(String equipmentCode, String sessionToken)
            throws IOException {
        Map<String, String> params = codeParams(equipmentCode);
        // The token from fetchMemberPopupShow ties this status query to that one popup session.
        params.put("sessionToken", sessionToken);
        return parse(get("/memberPopup/status", params), MemberPopupStatus.class);
    }

    private JsonElement get(String path, Map<String, String> params) throws IOException {
        // Adds the equipment base path in front, so callers pass only the tail, such as /carousel.
        return readData(httpClient.get(BASE + path, params));
    }

    private static Map<String, String> codeParams(String equipmentCode) {
        // A new mutable map on each call, so callers such as fetchCarousel can add keys without
        // affecting any other request.
        Map<String, String> params = new HashMap<>();
        params.put("equipmentCode", equipmentCode);
        return params;
    }

    static <T> T parse(JsonElement data, Type type) throws IOException {
        try {
            // Any Gson failure, such as data whose shape does not match the type, becomes
            // IOException, so callers handle only one kind of exception.
            return GSON.fromJson(data, type);
        } catch (RuntimeException e) {
            throw new IOException("响应数据格式错误", e);
        }
    }

    /**
     * Closes the response and returns its data; HTTP errors, a code other than 0 or 200, and
     * unreadable bodies all throw IOException, so callers catching IOException see every failure.
     */
    static JsonElement readData(Response response) throws IOException {
        try (Response r = response) {
            // The body is read before the status check so that an HTTP error message can include
            // the server's text; a missing body reads as empty.
            String body = r.body() != null ? r.body().string() : "";
            if (!r.isSuccessful()) {
                throw new IOException("HTTP " + r.code() + ": " + body);
            }
            // A body that is not a JSON object throws here, and the exception is wrapped below.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // A missing code counts as success, and a numeric code reads as its string form, so
            // both 0 and 200 pass. For example, {"code":200,"data":[]} returns the empty array,
            // and {"code":500,"msg":"x"} throws with the message x.
            String code = root.has("code") ? root.get("code").getAsString() : "0";
            if (!"0".equals(code) && !"200".equals(code)) {
                throw new IOException(root.has("msg") ? root.get("msg").getAsString() : "API 失败 " + code);
            }
            JsonElement data = root.get("data");
            // A missing data field becomes JsonNull, so callers can call isJsonObject or parse
            // without checking for null first.
            return data != null ? data : JsonNull.INSTANCE;
        } catch (RuntimeException e) {
            // Only runtime parse errors are wrapped here; the IOExceptions thrown above are not
            // RuntimeExceptions, so they pass through unchanged.
            throw new IOException("响应格式错误", e);
        }
    }
}
