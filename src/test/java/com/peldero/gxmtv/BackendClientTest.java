package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldero.gxmtv.network.EquipmentRepository;
import com.peldero.gxmtv.network.EquipmentWebSocketClient;
import com.peldero.gxmtv.network.SignedHttpClient;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BackendClientTest extends TvTestBase {

    private final EquipmentRepository repository = new EquipmentRepository();

    @Test
    public void signedRequestsAreAcceptedAndForgedOnesRefused() throws Exception {
        assertEquals(false, repository.fetchBindStatus(DEVICE));
        String path = "/gxm-tvApi/equipment/bindStatus";
        Request forged = new Request.Builder()
                .url(backend.getBaseUrl() + path + "?equipmentCode=" + DEVICE)
                .header(SignedHttpClient.HEADER_TIMESTAMP, String.valueOf(System.currentTimeMillis()))
                .header(SignedHttpClient.HEADER_NONCE, "n1")
                .header(SignedHttpClient.HEADER_SIGN, SignedHttpClient.sign("guessed-secret", "GET", path,
                        java.util.Collections.singletonMap("equipmentCode", DEVICE),
                        String.valueOf(System.currentTimeMillis()), "n1", ""))
                .build();
        try (Response response = new OkHttpClient().newCall(forged).execute()) {
            assertEquals(401, response.code());
        }
    }

    @Test
    public void anErrorCodeInTheEnvelopeBecomesAnIOException() {
        try {
            repository.fetchCarousel(DEVICE, 99L);
            fail("no carousel 99");
        } catch (IOException e) {
            assertEquals("轮播方案不存在: 99", e.getMessage());
        }
    }

    @Test
    public void socketEventsReachTheirListenersAlsoAfterAReconnect() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        EquipmentWebSocketClient client = new EquipmentWebSocketClient();
        client.setOnConnectedListener(() -> heard.add("connected"));
        client.setOnConfigChangeListener(() -> heard.add("config"));
        client.setOnBindSuccessListener(() -> heard.add("bind"));
        client.setOnCarouselChangeListener(() -> heard.add("carousel"));
        client.setOnMemberUnlockedListener(() -> heard.add("unlocked"));
        client.setOnBusinessSwitchListener((business, set, carousel) ->
                heard.add("switch " + business + " " + set + " " + carousel));
        client.connect(DEVICE);
        awaitHeard(heard, "connected");
        admin("{\"displayItems\":[],\"carousel\":{\"id\":5,\"items\":[]},"
                + "\"currentBusiness\":{\"businessId\":3,\"carouselId\":5}}");
        stubCall("/stub/bind?equipmentCode=" + DEVICE, null);
        repository.fetchMemberPopupStrategy(DEVICE);
        String token = repository.fetchMemberPopupShow(DEVICE).getSessionToken();
        stubCall("/stub/unlock?sessionToken=" + token, null);
        awaitHeard(heard, "unlocked");
        assertEquals(List.of("connected", "config", "carousel", "switch 3 null 5", "bind", "unlocked"), heard);
        assertTrue(repository.fetchMemberPopupStatus(DEVICE, token).isUnlocked());

        heard.clear();
        backend.dropSockets();
        awaitHeard(heard, "connected");
        admin("{\"displayItems\":[]}");
        awaitHeard(heard, "config");
        client.disconnect();
    }

    private static void awaitHeard(List<String> heard, String event) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!heard.contains(event)) {
            if (System.nanoTime() > end) {
                fail("not heard: " + event + " in " + heard);
            }
            Thread.sleep(20);
        }
    }
}
