/*
 * Builds every backend request from the configured base URL and a path, signs it, and sends it on
 * one shared OkHttp client. get and post run synchronously, and webSocket opens an asynchronous
 * socket. signed decides which query parameters are sent, and sign has to receive exactly those
 * values and the exact body text sent, or the signature will not match the request. sign is public
 * and static, so the same payload rules can be computed outside a client instance.
 */
package com.peldero.gxmtv.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * HTTP client for the backend. Every request carries a timestamp, a nonce and an HMAC-SHA256
 * signature over method, path, sorted query, timestamp, nonce and body, made with the shared
 * secret, so the server can refuse a forged or altered request.
 *
 * The server address is the system property gxm.server (default http://127.0.0.1:8080), the
 * secret gxm.secret.
 */
public class SignedHttpClient {

    /**
     * The timestamp, nonce and signature that sign works with travel in these three headers.
     */
    public static final String HEADER_TIMESTAMP = "X-Gxm-Timestamp";
    public static final String HEADER_NONCE = "X-Gxm-Nonce";
    public static final String HEADER_SIGN = "X-Gxm-Sign";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves every instance, so all repositories and the socket share its connection
     * pool. pingInterval sends a WebSocket ping every 20 s, and a missed pong fails the socket,
     * which leads EquipmentWebSocketClient to reconnect.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    public static String getServerUrl() {
        // Read on every request, so changing the property takes effect on the next call.
        return System.getProperty("gxm.server", "http://127.0.0.1:8080");
    }

    public static String getSecret() {
        return System.getProperty("gxm.secret", "gxm-tv-secret");
    }

    public Response get(String path, Map<String, String> params) throws IOException {
        // GET requests sign no body, so the last line of the payload is empty.
        return CLIENT.newCall(signed("GET", path, params, "").get().build()).execute();
    }

    public Response post(String path, Map<String, String> params, String jsonBody) throws IOException {
        // The same jsonBody string is both signed and sent as the body, which keeps the signature
        // and the content in step.
        return CLIENT.newCall(signed("POST", path, params, jsonBody)
                .post(RequestBody.create(jsonBody, JSON)).build()).execute();
    }

    /**
     * The socket's upgrade request is signed like any GET.
     */
    public WebSocket webSocket(String path, Map<String, String> params, WebSocketListener listener) {
        return CLIENT.newWebSocket(signed("GET", path, params, "").build(), listener);
    }

    private Request.Builder signed(String method, String path, Map<String, String> params, String body) {
        // encodedPath replaces any path in the server URL with path, and that same path is what
        // gets signed, so the signed path and the request path match.
        HttpUrl.Builder url = HttpUrl.get(getServerUrl()).newBuilder().encodedPath(path);
        Map<String, String> signedParams = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped in both the query and the signed map, so the two always
                // agree. For example, fetchMemberPopupStatus with a null token sends no
                // sessionToken at all.
                if (entry.getValue() != null) {
                    signedParams.put(entry.getKey(), entry.getValue());
                    // The URL carries percent-encoded values while the signature uses the raw
                    // values, so verification has to compare decoded values.
                    url.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        // A millisecond timestamp and a random UUID nonce make each request's signature different
        // even when the method, path and parameters repeat.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString();
        return new Request.Builder()
                .url(url.build())
                .header(HEADER_TIMESTAMP, timestamp)
                .header(HEADER_NONCE, nonce)
                .header(HEADER_SIGN, sign(getSecret(), method, path, signedParams, timestamp, nonce, body));
    }

    /**
     * Hex HMAC-SHA256 of "METHOD\npath\nk1=v1&k2=v2\ntimestamp\nnonce\nbody", parameters sorted by
     * name and unencoded.
     */
    public static String sign(String secret, String method, String path, Map<String, String> params,
                              String timestamp, String nonce, String body) {
        StringBuilder query = new StringBuilder();
        // TreeMap sorts the keys in natural String order, so the query line is the same however
        // the caller's map iterates. For example, {b=2, a=1} gives a=1&b=2.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(entry.getKey()).append('=').append(entry.getValue());
        }
        String payload = method + "\n" + path + "\n" + query + "\n" + timestamp + "\n" + nonce + "\n"
                + (body != null ? body : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero, so the 32 MAC bytes always give 64 lowercase hex
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception so callers of sign handle no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
