/*
 * Runs a payment through the Payeco plugin. onPay registers a one-shot PayecoBroadcastReceiver for
 * a private action, then starts the plugin's loading activity with the server-supplied request
 * string and that action name. When the reply broadcast arrives, the receiver unregisters itself
 * and parses the JSON in the "upPay.Rsp" extra. It turns the response code and the "Status" field
 * into onSuccess, onFailed or onCancel on the listener. Paid results go through the base class's
 * validateOrderWithServer when validation was requested. The channel's mIsCancelled flag, set by
 * cancel(), stops both the launch and the handling of the reply.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class QFPayeco extends QFPaymentChannel {

    //终端号
    private static final String TERMINAL_NO = "YOUR_TERMINAL_NO";
    /**
     * Action the receiver filters on. It is also handed to the plugin in the "Broadcast" extra, so
     * the reply is expected on this action.
     */
    private static final String ACTION_BROADCAST_RECEIVER = "com.selmetix.chesshall.UP_BROADCAST";

    @Override
    public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        // Returns before registering anything once cancel() has run, so no receiver is left
        // waiting.
        if (mIsCancelled) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BROADCAST_RECEIVER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver keeps this channel so that, when the reply comes, it can read mIsCancelled
        // and call validateOrderWithServer.
        PayecoBroadcastReceiver receiver = new PayecoBroadcastReceiver(this, order, listener, needValidate);
        // From API 33 a receiver flag is passed; older levels use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only this app's own broadcasts, the plugin's among them, reach the receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(context, PayecoPluginLoadingActivity.class);
        try {
            // serverExtraParams is the extraParams string the base class stored from the order
            // reply before it called onPay.
            intent.putExtra("upPay.Req", order.serverExtraParams);
            intent.putExtra("Broadcast", ACTION_BROADCAST_RECEIVER);
            intent.putExtra("Environment", "01");
            context.startActivity(intent);
        } catch (Exception e) {
            // If the launch throws, no reply will come to unregister the receiver, so it is
            // removed here and the order is reported as a failed placement.
            context.unregisterReceiver(receiver);
            if (listener != null) listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
        }
    }

    /**
     * Holds the order context from onPay. Each instance is registered once and removes itself on
     * the first broadcast it gets.
     */
    public static class PayecoBroadcastReceiver extends BroadcastReceiver {

        private QFPayeco mPayeco;
        private QFPaymentOrder mOrder;
        private QFPaymentListener mListener;
        private boolean mNeedValidate;

        public PayecoBroadcastReceiver(QFPayeco payeco, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate) {
            mPayeco = payeco;
            mOrder = order;
            mListener = listener;
            mNeedValidate = needValidate;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters before any other check, so a cancelled or malformed reply still leaves
            // no receiver registered.
            context.unregisterReceiver(this);

            if (mPayeco.mIsCancelled) return;

            String action = intent.getAction();
            if (ACTION_BROADCAST_RECEIVER.equals(action)) {
                Bundle bundle = intent.getExtras();
                String upPayRsp = bundle.getString("upPay.Rsp");
                try {
                    JSONObject jb = new JSONObject(upPayRsp);
                    // 判断返回码：如果有返回码，则进入此判断
                    if (jb.has("respCode")) {
                        String respCode = jb.getString("respCode");
                        // W101 is reported as a user cancel and ends processing.
                        if ("W101".equals(respCode)) {
                            if (mListener != null) mListener.onCancel();
                            return;
                        }
                        // Any other code that is not "0000" is shown in two toasts and also
                        // reported as a cancel, not a failure. When respCode is absent these
                        // checks are skipped and only Status decides.
                        if (!"0000".equals(respCode)) { // 受理失败
                            String respDesc = jb.optString("respDesc");
                            Toast.makeText(context, "错误码=" + respCode, Toast.LENGTH_LONG).show();
                            Toast.makeText(context, "错误消息=" + respDesc, Toast.LENGTH_LONG).show();
                            if (mListener != null) mListener.onCancel();
                            return;
                        }
                    }

                    // status feeds only the final toast; the listener calls happen inside the
                    // branches. Codes 03, 06, 07 and 12 set a label but call no listener, and an
                    // unlisted code leaves the label empty. A reply with neither an error code nor
                    // "Status" also produces no listener call.
                    String status = "";
                    if (jb.has("Status")) {
                        if ("01".equals(jb.getString("Status"))) {
                            status = "未支付";
                            if (mListener != null) mListener.onFailed(QFStatusCode.FAILED, mOrder);
                        }
                        if ("02".equals(jb.getString("Status"))) {
                            status = "已支付";
                            // With validation, the base class polls the server and reports the
                            // outcome itself; without it, success is reported at once.
                            if (mNeedValidate) mPayeco.validateOrderWithServer(mOrder, mListener);
                            else if (mListener != null) mListener.onSuccess(mOrder);
                        }
                        if ("03".equals(jb.getString("Status"))) status = "已退款(全额撤销/冲正)";
                        if ("04".equals(jb.getString("Status"))) {
                            status = "已过期";
                            if (mListener != null) mListener.onFailed(QFStatusCode.FAILED, mOrder);
                        }
                        if ("05".equals(jb.getString("Status"))) {
                            status = "已作废";
                            if (mListener != null) mListener.onFailed(QFStatusCode.FAILED, mOrder);
                        }
                        if ("06".equals(jb.getString("Status"))) status = "支付中";
                        if ("07".equals(jb.getString("Status"))) status = "退款中";
                        if ("08".equals(jb.getString("Status"))) {
                            status = "已被商户撤销";
                            if (mListener != null) mListener.onCancel();
                        }
                        if ("09".equals(jb.getString("Status"))) {
                            status = "已被持卡人撤销";
                            if (mListener != null) mListener.onCancel();
                        }
                        if ("10".equals(jb.getString("Status"))) {
                            // Handled the same way as 02.
                            status = "调账-支付成功";
                            if (mNeedValidate) mPayeco.validateOrderWithServer(mOrder, mListener);
                            else if (mListener != null) mListener.onSuccess(mOrder);
                        }
                        if ("11".equals(jb.getString("Status"))) {
                            status = "调账-退款成功";
                            if (mListener != null) mListener.onFailed(QFStatusCode.FAILED, mOrder);
                        }
                        if ("12".equals(jb.getString("Status"))) status = "已退货";
                        Toast.makeText(context, "交易状态:" + status, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or a Status that is not a string, ends as
                    // FAILED.
                    e.printStackTrace();
                    if (mListener != null) mListener.onFailed(QFStatusCode.FAILED, mOrder);
                }
            }
        }
    }
}
