// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): one SMS payment.
// It asks the user through the app's DialogProxy; the confirm button gives a failed payment unless a
// test's own call to setNextPaid(true) made the next confirmed payment succeed.
package com.ehoo.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

import stub.NextPayment;

public class Pay {
    private static final NextPayment NEXT = new NextPayment();

    private final Context context;
    private PayOption options;
    private OnPayListener listener;

    public Pay(Context context) {
        this.context = context;
    }

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    public void setPayOptions(PayOption options) {
        this.options = options;
    }

    public void setOnPayListener(OnPayListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!PaySDK.initialised || options == null || PaySDK.isEmpty(options.chargePoint)
                || PaySDK.isEmpty(options.orderId)) {
            answer(new ResultBean(false, ResultBean.CODE_BAD_REQUEST));
            return;
        }
        HashMap<String, DialogInterface.OnClickListener> buttons = new HashMap<>();
        buttons.put("确定", (dialog, which) -> answer(NEXT.take()
                ? new ResultBean(true, 0) : new ResultBean(false, ResultBean.CODE_PAY_FAILED)));
        buttons.put("取消", (dialog, which) -> answer(new ResultBean(false, ResultBean.CODE_USER_CANCEL)));
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("title", "短信支付确认");
        msg.put("content", "计费点" + options.chargePoint + "，订单" + options.orderId + "，将发送短信扣费，是否确认？");
        msg.put("btns", buttons);
        Dialog dialog = PaySDK.uiProxy.create(context, msg);
        dialog.show();
    }

    private void answer(ResultBean result) {
        if (listener != null) {
            listener.onPostPayResult(result);
        }
    }
}
