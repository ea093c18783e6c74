package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peldero.gxmtv.network.SignedHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * STUB BACKEND: stands in for the app's real backend server, which cannot be had here. A small
 * working server on loopback (okhttp's MockWebServer with a dispatcher that does the work): it
 * refuses requests whose signature does not verify, keeps its state in memory seeded from
 * stubs/data/backend.json, serves stubs/media/, makes real QR codes (zxing) of its bind and unlock
 * links, and pushes events on each device's WebSocket.
 *
 * Unsigned stub-only calls, for a tester acting as the phone or the admin:
 * GET /stub/bind?equipmentCode=X (what scanning the bind QR opens), GET /stub/unlock?sessionToken=T
 * (the member QR's link), POST /stub/admin?equipmentCode=X with a JSON object holding any of
 * displayItems, carousel, currentBusiness, businessList, appVersion, memberPopup, and
 * GET /stub/state.
 */
public final class StubBackend {

    private static final String API = "/gxm-tvApi";
    private static final long MAX_CLOCK_SKEW_MS = 5 * 60_000L;

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final File mediaDir;
    private final String seedText;
    private JsonObject deviceSeed;
    private final Set<String> usedNonces = new HashSet<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    /** Member popup sessions by token: equipmentCode, created, unlocked. */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** Requests answered, by path. */
    private final Map<String, Integer> hits = new TreeMap<>();
    private JsonArray businessList;
    private JsonObject carousels;
    private JsonObject appVersion;
    private String base;

    public StubBackend(File dataFile, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        this.seedText = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
    }

    /** The seed data and media of stubs/, relative to the project's folder. */
    public static StubBackend fromProject() throws IOException {
        return new StubBackend(new File("stubs/data/backend.json"), new File("stubs/media"));
    }

    /** Starts on loopback (port 0 picks a free one) and points the app's server setting at it. */
    public synchronized String start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    return envelope(500, e.toString(), JsonNull.INSTANCE);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        JsonObject seed = JsonParser.parseString(seedText.replace("{base}", base)).getAsJsonObject();
        deviceSeed = seed.getAsJsonObject("device");
        businessList = seed.getAsJsonArray("businessList");
        carousels = seed.getAsJsonObject("carousels");
        appVersion = seed.getAsJsonObject("appVersion");
        System.setProperty("gxm.server", base);
        return base;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public String getBaseUrl() {
        return base;
    }

    /** How many requests the path has had. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Closes every device socket from the server side, as a network drop would. */
    public synchronized void dropSockets() {
        for (List<WebSocket> list : sockets.values()) {
            for (WebSocket socket : list) {
                socket.close(1001, "going away");
            }
        }
        sockets.clear();
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String body = request.getBody().readUtf8();
        String code = url.queryParameter("equipmentCode");
        hits.merge(path, 1, Integer::sum);
        if (path.startsWith("/media/")) {
            return serveFile(path.substring("/media/".length()));
        }
        if (path.startsWith("/stub/")) {
            return handleStub(path, url, body, code);
        }
        if (!path.startsWith(API)) {
            return envelope(404, "not found", JsonNull.INSTANCE);
        }
        if (!verifySignature(request, url, body)) {
            return envelope(401, "签名校验失败", JsonNull.INSTANCE).setResponseCode(401);
        }
        switch (path) {
            case API + "/ws/equipment":
                return new MockResponse().withWebSocketUpgrade(socketListener(code));
            case API + "/app/appVersion": {
                JsonObject data = new JsonObject();
                data.add("android", appVersion);
                return envelope(200, "ok", data);
            }
            case API + "/business/list":
                return envelope(200, "ok", businessList);
            case API + "/equipment/save": {
                JsonObject report = JsonParser.parseString(body).getAsJsonObject();
                device(report.get("equipmentCode").getAsString()).add("lastReport", report);
                return envelope(200, "ok", JsonNull.INSTANCE);
            }
            case API + "/equipment/bindStatus": {
                JsonObject data = new JsonObject();
                data.addProperty("bound", device(code).get("bound").getAsBoolean());
                return envelope(200, "ok", data);
            }
            case API + "/equipment/bindQr": {
                device(code);
                JsonObject data = new JsonObject();
                data.addProperty("qrImageBase64", qrPng(base + "/stub/bind?equipmentCode=" + code));
                return envelope(200, "ok", data);
            }
            case API + "/equipment/displayItems":
                return envelope(200, "ok", device(code).get("displayItems"));
            case API + "/equipment/carousel": {
                String id = url.queryParameter("carouselId");
                if (id == null) {
                    id = device(code).get("carouselId").getAsString();
                }
                JsonElement carousel = carousels.get(id);
                return carousel != null ? envelope(200, "ok", carousel)
                        : envelope(404, "轮播方案不存在: " + id, JsonNull.INSTANCE);
            }
            case API + "/equipment/currentBusiness":
                if ("POST".equals(request.getMethod())) {
                    JsonObject report = JsonParser.parseString(body).getAsJsonObject();
                    device(report.remove("equipmentCode").getAsString()).add("currentBusiness", report);
                    return envelope(200, "ok", JsonNull.INSTANCE);
                }
                return envelope(200, "ok", device(code).get("currentBusiness"));
            case API + "/equipment/memberPopup/strategy":
                return envelope(200, "ok", device(code).get("memberPopup"));
            case API + "/equipment/memberPopup/show":
                return envelope(200, "ok", newPopupSession(code));
            case API + "/equipment/memberPopup/status":
                return envelope(200, "ok", popupStatus(url.queryParameter("sessionToken")));
            default:
                return envelope(404, "接口不存在: " + path, JsonNull.INSTANCE);
        }
    }

    private MockResponse handleStub(String path, HttpUrl url, String body, String code) {
        switch (path) {
            case "/stub/bind": {
                device(code).addProperty("bound", true);
                push(code, "BIND_SUCCESS", null);
                return text("设备 " + code + " 绑定成功");
            }
            case "/stub/unlock": {
                JsonObject session = sessions.get(url.queryParameter("sessionToken"));
                if (session == null || expired(session)) {
                    return text("二维码无效或已过期").setResponseCode(410);
                }
                session.addProperty("unlocked", true);
                String owner = session.get("equipmentCode").getAsString();
                JsonObject popup = device(owner).getAsJsonObject("memberPopup");
                popup.addProperty("needPopup", false);
                popup.addProperty("memberActive", true);
                push(owner, "MEMBER_UNLOCKED", null);
                return text("会员已开通");
            }
            case "/stub/admin":
                return admin(code, JsonParser.parseString(body).getAsJsonObject());
            case "/stub/state":
                return envelope(200, "ok", state());
            default:
                return envelope(404, "not found", JsonNull.INSTANCE);
        }
    }

    /** Applies each given part of the state and pushes the event that goes with it. */
    private MockResponse admin(String code, JsonObject change) {
        JsonObject device = code != null ? device(code) : null;
        if (change.has("businessList")) {
            businessList = change.getAsJsonArray("businessList");
        }
        if (change.has("appVersion")) {
            appVersion = change.getAsJsonObject("appVersion");
        }
        if (device == null) {
            return envelope(200, "ok", state());
        }
        if (change.has("memberPopup")) {
            device.add("memberPopup", change.get("memberPopup"));
        }
        if (change.has("displayItems")) {
            device.add("displayItems", change.get("displayItems"));
            push(code, "CONFIG_CHANGED", null);
        }
        if (change.has("carousel")) {
            JsonObject carousel = change.getAsJsonObject("carousel");
            carousels.add(carousel.get("id").getAsString(), carousel);
            device.add("carouselId", carousel.get("id"));
            push(code, "CAROUSEL_CHANGED", null);
        }
        if (change.has("currentBusiness")) {
            device.add("currentBusiness", change.get("currentBusiness"));
            push(code, "BUSINESS_SWITCH", change.get("currentBusiness"));
        }
        return envelope(200, "ok", state());
    }

    private JsonObject state() {
        JsonObject state = new JsonObject();
        state.add("devices", gson.toJsonTree(devices));
        state.add("businessList", businessList);
        state.add("carousels", carousels);
        state.add("appVersion", appVersion);
        state.add("memberSessions", gson.toJsonTree(sessions));
        state.add("hits", gson.toJsonTree(hits));
        return state;
    }

    /** A device seen for the first time starts from the seed's device. */
    private JsonObject device(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("equipmentCode 为空");
        }
        return devices.computeIfAbsent(code, c -> deviceSeed.deepCopy());
    }

    private JsonObject newPopupSession(String code) {
        JsonObject popup = device(code).getAsJsonObject("memberPopup");
        String token = UUID.randomUUID().toString();
        JsonObject session = new JsonObject();
        session.addProperty("equipmentCode", code);
        session.addProperty("created", System.currentTimeMillis());
        session.addProperty("expireSeconds", popup.get("qrExpireSeconds").getAsInt());
        session.addProperty("unlocked", false);
        sessions.put(token, session);
        JsonObject show = new JsonObject();
        show.addProperty("sessionToken", token);
        show.add("title", popup.get("title"));
        show.add("subtitle", popup.get("subtitle"));
        show.add("hint", popup.get("hint"));
        show.addProperty("qrImageBase64", qrPng(base + "/stub/unlock?sessionToken=" + token));
        return show;
    }

    private JsonObject popupStatus(String token) {
        JsonObject session = sessions.get(token);
        if (session == null) {
            throw new IllegalArgumentException("会话不存在");
        }
        boolean unlocked = session.get("unlocked").getAsBoolean();
        JsonObject status = new JsonObject();
        status.addProperty("blocking", !unlocked);
        status.addProperty("unlocked", unlocked);
        status.addProperty("sessionStatus", unlocked ? "UNLOCKED" : expired(session) ? "EXPIRED" : "WAITING");
        return status;
    }

    private static boolean expired(JsonObject session) {
        return System.currentTimeMillis() - session.get("created").getAsLong()
                > session.get("expireSeconds").getAsLong() * 1000L;
    }

    private boolean verifySignature(RecordedRequest request, HttpUrl url, String body) {
        String timestamp = request.getHeader(SignedHttpClient.HEADER_TIMESTAMP);
        String nonce = request.getHeader(SignedHttpClient.HEADER_NONCE);
        String sign = request.getHeader(SignedHttpClient.HEADER_SIGN);
        if (timestamp == null || nonce == null || sign == null) {
            return false;
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > MAX_CLOCK_SKEW_MS) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        Map<String, String> params = new TreeMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        String expected = SignedHttpClient.sign(SignedHttpClient.getSecret(),
                request.getMethod(), url.encodedPath(), params, timestamp, nonce, body);
        // A nonce is accepted once, so a captured request cannot be replayed.
        return expected.equals(sign) && usedNonces.add(nonce);
    }

    private WebSocketListener socketListener(String code) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (StubBackend.this) {
                    sockets.computeIfAbsent(code, c -> new ArrayList<>()).add(webSocket);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int reason, String text) {
                webSocket.close(1000, null);
                forget(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }

            private void forget(WebSocket webSocket) {
                synchronized (StubBackend.this) {
                    List<WebSocket> list = sockets.get(code);
                    if (list != null) {
                        list.remove(webSocket);
                    }
                }
            }
        };
    }

    private void push(String code, String type, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (data != null) {
            message.add("data", data);
        }
        for (WebSocket socket : sockets.getOrDefault(code, new ArrayList<>())) {
            socket.send(message.toString());
        }
    }

    private static String qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse serveFile(String name) {
        File file = new File(mediaDir, name);
        if (name.contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            return new MockResponse().setHeader("Content-Type", type)
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static MockResponse text(String message) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(message);
    }

    private MockResponse envelope(int code, String msg, JsonElement data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("msg", msg);
        root.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(root.toString());
    }
}
