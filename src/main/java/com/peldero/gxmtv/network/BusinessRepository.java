/*
 * Fetches the home business list through a signed client, reusing EquipmentRepository's
 * package-level readData and parse. Its failures therefore reach the caller as the same
 * IOException forms as the equipment calls.
 */
package com.peldero.gxmtv.network;

import com.google.gson.reflect.TypeToken;
import com.peldero.gxmtv.model.BusinessItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页业务列表接口。
 */
public class BusinessRepository {

    private final SignedHttpClient httpClient = new SignedHttpClient();

    public List<BusinessItem> fetchBusinessList() throws IOException {
        // The null params map sends the request with no query parameters.
        List<BusinessItem> items = EquipmentRepository.parse(
                EquipmentRepository.readData(httpClient.get("/gxm-tvApi/business/list", null)),
                new TypeToken<List<BusinessItem>>() {}.getType());
        // Callers always get a list, which is empty when parsing gave null.
        return items != null ? items : new ArrayList<>();
    }
}
