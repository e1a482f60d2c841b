/*
 * Runs a QFWoPay payment. onCreate rebuilds the order from a JSON extra, takes the listener and
 * needValidate flag from the launching Intent, and starts QFWoPay with this activity. When the
 * cashier returns, onActivityResult passes its code and message to a new QFWoPay built from the
 * same order, listener and flag, then closes.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.payment.channel.QFPaymentChannel;
import com.selmetix.qfsdk.payment.channel.QFWoPay;
import com.selmetix.qfsdk.utils.JsonUtils;
import com.unicom.woopenchannelpayment.utiltools.ResourceTool;

public class QFWoActivity extends Activity {
    private QFPaymentOrder order;
    private QFPaymentListener listener;
    private boolean needValidate;
    private QFPaymentChannel mPayChannel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //全屏,并去除标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(getResId("layout", "qf_payment"));
        order = JsonUtils.fromJson(getIntent().getStringExtra("order"), QFPaymentOrder.class);
        listener = (QFPaymentListener) getIntent().getSerializableExtra("listener");
        // Defaults to false when the extra is absent.
        needValidate = getIntent().getBooleanExtra("needValidate",false);
        new QFWoPay().onPay(this, order, listener, needValidate, true);



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SDK cashier request is forwarded, and a missing resultCode defaults to 1. With no
        // result Intent the user backed out, which the SDK answers as an exit without paying.
        if (ResourceTool.SDK_DATA_REQ == requestCode) {
            int rescode = data == null ? 1 : data.getIntExtra("resultCode", 1);
            String reststr = data == null ? "用户未支付退出" : data.getStringExtra("resultStr");
            new QFWoPay(this,listener,order,needValidate).onCashierActivityResult(rescode,reststr);

        }
        // finish runs for every request code, so this activity closes after any result returns to
        // it.
        finish();

    }

    /**
     * Resolves resources by name in the app's own package and returns 0 when none matches.
     */
    public int getResId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
