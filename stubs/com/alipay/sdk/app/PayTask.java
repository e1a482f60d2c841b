// Stand-in for the Alipay SDK (a billing service that can't be had here). It checks that the order
// info carries a trade number, an amount and a signature, and answers the user's cancel (6001) unless
// a test's own call to setNextPaid(true) made the next payment succeed (9000).
package com.alipay.sdk.app;

import android.app.Activity;

import stub.NextPayment;

public class PayTask {
    private static final NextPayment NEXT = new NextPayment();

    public PayTask(Activity activity) {
    }

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    public String pay(String payInfo) {
        if (payInfo == null || !payInfo.contains("out_trade_no=\"") || !payInfo.contains("total_fee=\"")
                || !payInfo.contains("&sign=\"")) {
            return "resultStatus={4000};memo={订单信息不完整};result={}";
        }
        if (NEXT.take()) {
            return "resultStatus={9000};memo={支付成功};result={" + payInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
