// Stand-in for the Payeco bank card plugin (a billing service that can't be had here). It reads the
// order from "upPay.Req" and answers on the action named by "Broadcast" with an "upPay.Rsp" JSON:
// the user's cancel (W101) unless a test's own call to setNextPaid(true) made the next payment paid.
package com.payeco.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import stub.NextPayment;

public class PayecoPluginLoadingActivity extends Activity {
    private static final NextPayment NEXT = new NextPayment();

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject rsp = new JSONObject();
        try {
            JSONObject req = new JSONObject(getIntent().getStringExtra("upPay.Req"));
            rsp.put("MerchOrderId", req.getString("MerchOrderId"));
            rsp.put("Amount", req.getString("Amount"));
            if (NEXT.take()) {
                rsp.put("respCode", "0000");
                rsp.put("Status", "02");
            } else {
                rsp.put("respCode", "W101");
                rsp.put("respDesc", "用户取消支付");
            }
        } catch (JSONException | NullPointerException e) {
            try {
                rsp.put("respCode", "E101");
                rsp.put("respDesc", "订单信息错误");
            } catch (JSONException ignore) {
            }
        }
        Intent answer = new Intent(getIntent().getStringExtra("Broadcast"));
        answer.putExtra("upPay.Rsp", rsp.toString());
        sendBroadcast(answer);
        finish();
    }
}
