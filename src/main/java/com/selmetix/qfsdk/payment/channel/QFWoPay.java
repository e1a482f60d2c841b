/*
 * Starts an external payment activity for an order and turns its result into listener callbacks.
 * onPay copies six fields from the order's serverExtraParams JSON into an intent bundle and starts
 * UnicomWoOpenPaymentMainActivity for a result. The order, listener, validation flag and context
 * that onPay stores are read later by onCashierActivityResult, so onPay must run first. A JSON
 * failure reports ERROR_PLACE_ORDER_FAILED at once. A non-zero result either cancels or hands the
 * payment to QFSDK.payByAlipay().
 */
package com.selmetix.qfsdk.payment.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.unicom.woopenchannelpayment.UnicomWoOpenPaymentMainActivity;
import com.unicom.woopenchannelpayment.utiltools.ResourceTool;

import org.json.JSONException;
import org.json.JSONObject;

public class QFWoPay extends QFPaymentChannel {
    private static final String TAG = QFCashier.class.getSimpleName();

    Context mcontext;

    private QFPaymentListener mListener;
    private QFPaymentOrder mOrder;
    private boolean mNeedValidate;

    private QFWoPay mPayWo;

    ProgressDialog waitDialog;

    public QFWoPay(Context context, QFPaymentListener listener, QFPaymentOrder order, boolean needValidate) {
        this.mcontext = context;
        this.mListener = listener;
        this.mOrder = order;
        this.mNeedValidate = needValidate;
    }

    /**
     * Takes over the context, listener, order and validation flag of an existing QFSMSPay, so this
     * channel can continue that payment.
     */
    public QFWoPay(QFSMSPay mPayChannel) {
        this.mcontext = mPayChannel.mcontext;
        this.mListener = mPayChannel.mlistener;
        this.mOrder = mPayChannel.morder;
        this.mNeedValidate = mPayChannel.mneedValidate;
    }

    public QFWoPay() {
    }

    @Override
    public void onPay(Context context, final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, boolean isQuickly) {

        // A cancelled channel returns here without calling the listener at all.
        if(mIsCancelled) {
            return;
        }

        mPayWo = this;

        this.mOrder = order;
        this.mListener = listener;
        this.mNeedValidate = needValidate;
        this.mcontext = context;

        try {
            // Each getString below throws JSONException if its key is missing, which ends in the
            // failure callback in the catch block.
            JSONObject jobj = new JSONObject(order.serverExtraParams);

            this.mcontext = context;

            Intent unicomSdkIntent = new Intent(context, UnicomWoOpenPaymentMainActivity.class);

            Bundle bundle = new Bundle();

            bundle.putString("appName", jobj.getString("appName"));
            bundle.putString("product", jobj.getString("product"));
            bundle.putString("company", jobj.getString("company"));
            bundle.putString("money", jobj.getString("money"));
            bundle.putString("payMessage", jobj.getString("payMessage"));
            bundle.putString("developerServicePhone", jobj.getString("developerServicePhone"));

            unicomSdkIntent.putExtras(bundle);

            ((Activity)context).startActivityForResult(unicomSdkIntent, ResourceTool.SDK_DATA_REQ);

        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
            }
            Log.e(TAG, "wo+支付 failed!", e);
        }

    }

    @Override
    public void onCashierActivityResult(int resultCode, String resultMessage) {
        Log.e(TAG, "resultCode=" + resultCode);

        // A result code of 0 counts as success, and the returned message is shown to the user.
        if (resultCode == 0) { // 成功
            Toast.makeText(mcontext,resultMessage, Toast.LENGTH_LONG).show();

            // With validation on, reporting goes to validateOrderWithServer instead of calling
            // onSuccess directly.
            if (mNeedValidate) {
                validateOrderWithServer(mOrder, mListener);
            }
            else if (mListener != null) {
                mListener.onSuccess(mOrder);
            }
        }
        else {// 失败
            // Only this exact message ("user exited without paying") counts as a cancel, and both
            // onCancel overloads fire; with a null listener nothing is reported.
            if("用户未支付退出".equals(resultMessage)){
                if (mListener != null) {
                    mListener.onCancel();
                    mListener.onCancel(mOrder);
                    return;
                }
            }else{
                // Any other failure is not reported to the listener; the user is told the payment
                // is switching and QFSDK.payByAlipay() starts a new payment.
                Toast.makeText(mcontext,"当前短信支付失败,正在切换到支付宝，请放心支付！", Toast.LENGTH_LONG).show();
                QFSDK.payByAlipay();
            }

        }

    }
}
