/*
 * Finishes prepaid-card payments with no client-side payment step: after the server accepts the
 * order, onPay either hands it to server validation or reports success at once, depending on
 * needValidate.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;

public class QFPrepaidCard extends QFPaymentChannel {

    @Override
    public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        if (mIsCancelled) return;
        if (needValidate) {
            Logger.d("充值卡支付成功，对订单进行校验。");
            validateOrderWithServer(order, listener);
        } else {
            Logger.d("充值卡支付成功，不对订单进行校验。");
            if (listener != null) listener.onSuccess(order);
        }
    }
}
