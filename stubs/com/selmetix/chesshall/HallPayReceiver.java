// Stand-in for the game hall (another app): it takes the SDK's pay requests (WeChat, PP and the hall's
// other ways) and answers "com.selmetix.cashier.wx_result" with "result" and "tip": the user's cancel
// (-2) unless a test's own call to setNextPaid(true) made the next payment succeed (0); a request
// without an order fails (-1).
package com.selmetix.chesshall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import stub.NextPayment;

public class HallPayReceiver extends BroadcastReceiver {
    public static final String ACTION_PAY_REQUEST = "com.selmetix.cashier.pay_request";
    public static final String ACTION_PAY_RESULT = "com.selmetix.cashier.wx_result";
    private static final NextPayment NEXT = new NextPayment();

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent answer = new Intent(ACTION_PAY_RESULT);
        try {
            String orderId = new JSONObject(intent.getStringExtra("order")).getString("id");
            boolean paid = NEXT.take();
            answer.putExtra("result", paid ? 0 : -2);
            answer.putExtra("tip", paid ? "订单" + orderId + "支付成功" : "用户取消支付");
        } catch (JSONException | NullPointerException e) {
            answer.putExtra("result", -1);
            answer.putExtra("tip", "订单无效");
        }
        context.sendBroadcast(answer);
    }
}
