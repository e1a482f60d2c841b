// Stand-in for the Skymobi SMS payment SDK (a billing service that can't be had here). It signs the
// order, and answers a payment with message 1000 "msg_code=…&pay_status=…&pay_price=…[&error_code=…]"
// on the handler given to init: the user's cancel (error 503) unless a test's own call to
// setNextPaid(true) made the next payment succeed (pay_status 102).
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import stub.NextPayment;

public class SkyPayServer {
    public static final int MSG_PAY_RESULT = 1000;
    private static final SkyPayServer INSTANCE = new SkyPayServer();
    private static final NextPayment NEXT = new NextPayment();

    private Handler handler;

    public static SkyPayServer getInstance() {
        return INSTANCE;
    }

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    /** 0 when the handler is kept, 1 when none is given. */
    public int init(Handler handler) {
        if (handler == null) {
            return 1;
        }
        this.handler = handler;
        return 0;
    }

    public String getSignOrderString(SkyPaySignerInfo info) {
        StringBuilder order = new StringBuilder();
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : info.fields.entrySet()) {
            String name = field.getKey().replace("_unsigned", "");
            order.append(name).append('=').append(field.getValue()).append('&');
            if (!field.getKey().endsWith("_unsigned")) {
                signed.append(field.getValue());
            }
        }
        return order.append("merchantSign=").append(md5(signed + info.merchantPasswd)).toString();
    }

    /** 0 when the payment starts, 2 with no handler, 3 when the order lacks its price, pay point or signature. */
    public int startActivityAndPay(Activity activity, String orderInfo) {
        if (handler == null) {
            return 2;
        }
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String price = order.get("price");
        if (price == null || order.get("payPointNum") == null || order.get("merchantSign") == null) {
            return 3;
        }
        String answer = NEXT.take()
                ? "msg_code=100&pay_status=102&pay_price=" + price
                : "msg_code=101&pay_status=101&pay_price=0&error_code=503";
        handler.obtainMessage(MSG_PAY_RESULT, answer).sendToTarget();
        return 0;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
