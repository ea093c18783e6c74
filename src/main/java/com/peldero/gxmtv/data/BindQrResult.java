/*
 * Gson fills the single field from the data of the bind QR answer; the class has no setter.
 */
package com.peldero.gxmtv.data;

/**
 * 绑定二维码：PNG 的 Base64。
 */
public class BindQrResult {
    private String qrImageBase64;

    public String getQrImageBase64() {
        return qrImageBase64;
    }
}
