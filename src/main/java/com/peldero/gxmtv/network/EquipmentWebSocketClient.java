/*
 * Keeps one process-wide socket to the server and turns the JSON messages it receives into
 * listener calls. connect and disconnect set the device code and a generation counter under the
 * instance lock. Every socket callback carries the generation it was opened with, and only the
 * current generation may dispatch messages or schedule a reconnect. A dropped socket is reopened
 * on a single daemon thread after the delay, and the reopen bumps the generation again, so older
 * sockets fall silent. Any thread may replace the listeners at any time.
 */
package com.peldero.gxmtv.network;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 设备 WebSocket：接收服务端推送（配置变更、绑定成功、轮播变更、业务切换、会员解锁）。
 * Messages are JSON {type, data}. After a drop it reconnects every 3 s until disconnect().
 * Listeners run on the socket's thread.
 */
public class EquipmentWebSocketClient {

    public interface OnBusinessSwitchListener {
        void onBusinessSwitch(long businessId, Long equipmentSetId, Long carouselId);
    }

    private static final String TAG = "EquipmentWebSocket";
    private static final String PATH = "/gxm-tvApi/ws/equipment";
    private static final long RECONNECT_DELAY_MS = 3000L;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EquipmentWebSocketClient INSTANCE = new EquipmentWebSocketClient();
    /**
     * One daemon thread runs all reconnect timers one at a time, so a pending reconnect never
     * keeps the process alive.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "gxm-ws-reconnect");
                thread.setDaemon(true);
                return thread;
            });

    private final SignedHttpClient httpClient = new SignedHttpClient();
    /**
     * Set and cleared only under the instance lock. It keeps pointing at the dropped socket while
     * a reconnect is pending.
     */
    private WebSocket socket;
    /**
     * Null after disconnect; the reconnect task checks this to stop a reopen that is already
     * waiting.
     */
    private String equipmentCode;
    /** Bumped on every open and on disconnect, so callbacks of an old socket are ignored. */
    private int generation;

    /**
     * Volatile so that a listener set on one thread is seen by the socket thread that calls it.
     * Each listener is read once into a local or parameter before use, so clearing it during a
     * dispatch cannot lead to a call on null.
     */
    private volatile Runnable onConfigChangeListener;
    private volatile Runnable onBindSuccessListener;
    private volatile Runnable onCarouselChangeListener;
    private volatile Runnable onConnectedListener;
    private volatile Runnable onMemberUnlockedListener;
    private volatile OnBusinessSwitchListener onBusinessSwitchListener;

    /** The process-wide socket shared by the carousel and the member popup. */
    public static EquipmentWebSocketClient getInstance() {
        return INSTANCE;
    }

    public void setOnConfigChangeListener(Runnable listener) {
        onConfigChangeListener = listener;
    }

    public void setOnBindSuccessListener(Runnable listener) {
        onBindSuccessListener = listener;
    }

    public void setOnCarouselChangeListener(Runnable listener) {
        onCarouselChangeListener = listener;
    }

    public void setOnBusinessSwitchListener(OnBusinessSwitchListener listener) {
        onBusinessSwitchListener = listener;
    }

    /** Called on every connect and reconnect. */
    public void setOnConnectedListener(Runnable listener) {
        onConnectedListener = listener;
    }

    public void setOnMemberUnlockedListener(Runnable listener) {
        onMemberUnlockedListener = listener;
    }

    /** Opens a new socket for the device, closing any previous one. */
    public synchronized void connect(String code) {
        // The old socket's close callbacks arrive later carrying its old generation, which
        // ++generation has already made stale, so they schedule no reconnect.
        closeSocket();
        equipmentCode = code;
        open(++generation);
    }

    /** Connects only when no socket for this device is open or reconnecting. */
    public synchronized void ensureConnected(String code) {
        // socket stays non-null while a reconnect is pending, so a dropped connection for the same
        // code is left to the scheduler instead of being opened twice. code must not be null,
        // because equals is called on it.
        if (socket == null || !code.equals(equipmentCode)) {
            connect(code);
        }
    }

    public synchronized void disconnect() {
        // Bumping the generation first makes every later callback and every queued reconnect of
        // the old socket stale; clearing equipmentCode stops the reconnect task as well.
        generation++;
        closeSocket();
        equipmentCode = null;
    }

    private void closeSocket() {
        if (socket != null) {
            // 1000 is the WebSocket normal closure code.
            socket.close(1000, "bye");
            socket = null;
        }
    }

    private void open(int gen) {
        // The equipment code travels as a signed query parameter on the upgrade request. gen is
        // captured so each callback can tell whether its socket is still the current one.
        socket = httpClient.webSocket(PATH, Collections.singletonMap("equipmentCode", equipmentCode),
                new WebSocketListener() {
                    @Override
                    public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                        Log.i(TAG, "WebSocket 已连接");
                        // A stale socket that still manages to open only logs and does not fire
                        // the listener.
                        if (isCurrent(gen)) {
                            runIfSet(onConnectedListener);
                        }
                    }

                    @Override
                    public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                        if (isCurrent(gen)) {
                            dispatch(text);
                        }
                    }

                    @Override
                    public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                        // Answering the server's close lets onClosed follow, which reconnects.
                        webSocket.close(1000, null);
                    }

                    @Override
                    public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                        // A clean close and a failure both go through scheduleReconnect, which
                        // returns at once for a stale generation.
                        scheduleReconnect(gen);
                    }

                    @Override
                    public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                        Log.w(TAG, "WebSocket 断开: " + t.getMessage());
                        scheduleReconnect(gen);
                    }
                });
    }

    /**
     * Synchronized so the read sees the generation written under the lock by connect, disconnect
     * and the reconnect task.
     */
    private synchronized boolean isCurrent(int gen) {
        return gen == generation;
    }

    private void scheduleReconnect(int gen) {
        // The generation is checked before scheduling so a stale socket never queues work. It is
        // checked again inside the task because connect or disconnect may run during the delay.
        if (!isCurrent(gen)) {
            return;
        }
        SCHEDULER.schedule(() -> {
            synchronized (this) {
                if (gen == generation && equipmentCode != null) {
                    Log.i(TAG, "WebSocket 重连");
                    // For example, if generation 3 drops, the task still sees generation 3 and
                    // opens generation 4, and any later callback from the generation 3 socket is
                    // ignored.
                    open(++generation);
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void dispatch(String text) {
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            // A missing type reads as empty text and falls to the default branch, which only logs
            // the message.
            String type = message.has("type") ? message.get("type").getAsString() : "";
            switch (type) {
                case "CONFIG_CHANGED":
                    runIfSet(onConfigChangeListener);
                    break;
                case "BIND_SUCCESS":
                    runIfSet(onBindSuccessListener);
                    break;
                case "CAROUSEL_CHANGED":
                    runIfSet(onCarouselChangeListener);
                    break;
                case "MEMBER_UNLOCKED":
                    runIfSet(onMemberUnlockedListener);
                    break;
                case "BUSINESS_SWITCH":
                    OnBusinessSwitchListener listener = onBusinessSwitchListener;
                    // An absent data field gives null, so readLong returns null and no listener is
                    // called. A data value that is not an object throws and is logged below.
                    JsonObject data = message.getAsJsonObject("data");
                    Long businessId = readLong(data, "businessId");
                    // businessId is required, while the set and carousel ids may be null. For
                    // example, {"type":"BUSINESS_SWITCH","data":{"businessId":7}} calls
                    // onBusinessSwitch(7, null, null).
                    if (listener != null && businessId != null) {
                        listener.onBusinessSwitch(businessId, readLong(data, "equipmentSetId"),
                                readLong(data, "carouselId"));
                    }
                    break;
                default:
                    Log.d(TAG, "忽略消息: " + text);
            }
        } catch (RuntimeException e) {
            // Malformed JSON, a message that is not an object, or an id that is not a number is
            // logged and dropped, so the exception never leaves onMessage.
            Log.w(TAG, "消息解析失败: " + text, e);
        }
    }

    private static void runIfSet(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }

    private static Long readLong(JsonObject data, String key) {
        JsonElement value = data != null ? data.get(key) : null;
        // An absent key or a JSON null gives null; a numeric string such as "12" also reads as 12
        // through getAsLong.
        return value != null && !value.isJsonNull() ? value.getAsLong() : null;
    }
}
