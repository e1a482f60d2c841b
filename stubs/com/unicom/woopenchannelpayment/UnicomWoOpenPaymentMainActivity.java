// Stand-in for the Unicom Wo payment SDK (a billing service that can't be had here). It finishes with
// "resultCode" and "resultStr": the user's exit without paying (1) unless a test's own call to
// setNextPaid(true) made the next payment succeed (0); an order without its amount fails (2).
package com.unicom.woopenchannelpayment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import stub.NextPayment;

public class UnicomWoOpenPaymentMainActivity extends Activity {
    private static final NextPayment NEXT = new NextPayment();

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        String money = getIntent().getStringExtra("money");
        if (money == null || money.isEmpty()) {
            result.putExtra("resultCode", 2);
            result.putExtra("resultStr", "支付参数错误");
        } else if (NEXT.take()) {
            result.putExtra("resultCode", 0);
            result.putExtra("resultStr", "支付成功" + money + "元");
        } else {
            result.putExtra("resultCode", 1);
            result.putExtra("resultStr", "用户未支付退出");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
