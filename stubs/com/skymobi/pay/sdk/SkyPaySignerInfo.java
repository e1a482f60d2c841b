// Stand-in for the Skymobi SMS payment SDK (a billing service that can't be had here): the order to sign.
package com.skymobi.pay.sdk;

import java.util.LinkedHashMap;

public class SkyPaySignerInfo {
    final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    String merchantPasswd;

    public void setMerchantPasswd(String passwd) {
        merchantPasswd = passwd;
    }

    public void setMerchantId(String id) {
        fields.put("merchantId", id);
    }

    public void setAppId(String id) {
        fields.put("appId", id);
    }

    public void setNotifyAddress(String address) {
        fields.put("notifyAddress", address);
    }

    public void setAppName(String name) {
        fields.put("appName", name);
    }

    public void setAppVersion(String version) {
        fields.put("appVersion", version);
    }

    public void setPayType(String type) {
        fields.put("payType", type);
    }

    public void setPrice(String price) {
        fields.put("price", price);
    }

    public void setOrderId(String id) {
        fields.put("orderId", id);
    }

    public void setReserved1(String value, boolean signed) {
        reserved("reserved1", value, signed);
    }

    public void setReserved2(String value, boolean signed) {
        reserved("reserved2", value, signed);
    }

    public void setReserved3(String value, boolean signed) {
        reserved("reserved3", value, signed);
    }

    private void reserved(String name, String value, boolean signed) {
        fields.put(signed ? name : name + "_unsigned", value);
    }
}
