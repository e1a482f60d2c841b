/*
 * Base flow shared by the payment channels. pay stores the context and requests an order from the
 * server, and only a result of 1 hands the filled-in order to the subclass's onPay. Subclasses
 * finish either by calling the listener directly or through validateOrderWithServer. That method
 * posts a ValidateOrderTask on the channel's Handler, which polls the server until it confirms,
 * rejects, or runs out of retry delays. cancel() sets mIsCancelled, which each step checks before
 * acting. The Handler is created in the constructor, so a channel must be built on a thread that
 * has a Looper.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;
import android.os.Handler;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.network.QFNetwork;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QFPaymentChannel {

    /**
     * Wait before each validation request. The first request goes after 500 ms, then retries after
     * 2, 2, 5, 10 and 20 s, so at most six requests are made over 39.5 s of waiting before a
     * timeout.
     */
    static final int[] DELAY_TIMES = {500, 2 * 1000, 2 * 1000, 5 * 1000, 10 * 1000, 20 * 1000};

    /**
     * Set in cancel() and never cleared here, so a cancelled channel instance stays silent for
     * good.
     */
    protected boolean mIsCancelled = false;
    private Handler mHandler;
    /**
     * Saved by pay so the asynchronous order callback can pass it on to onPay.
     */
    private Context mContext;

    public QFPaymentChannel() {
        mHandler = new Handler();
    }

    public final void pay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
        mContext = context;
        getOrderIdFromServer(order, listener, needValidate, isQuickly);
    }

    public final void cancel() {
        mIsCancelled = true;
        // Besides stopping requests through QFNetwork, the flag makes the pending callbacks and
        // tasks in this class return without notifying the listener.
        QFNetwork.getInstance().cancelAll();
    }

    /**
     * Called only after the server returned result 1, with order.id, serverExtraParams and
     * SMSPayType already set.
     */
    public abstract void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly);

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onCashierActivityResult(int resultCode, String data) {
    }

    private void getOrderIdFromServer(final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, final boolean isQuickly) {

        if (mIsCancelled) return;

        Logger.e("从服务器获取参数，服务器地址：");
        JSONObject body = new JSONObject();
        // A JSONException from put is swallowed, so the request is sent with whatever fields were
        // added before the failure.
        try {
            body.put("appId", order.appId);
            body.put("appKey", order.appKey);
            body.put("inSandbox", order.isInSandbox);

            body.put("paySdkVersion", order.sdkVersion);
            body.put("gameVersion", order.gameVersion);
            body.put("hallVersion", order.hallVersion);

            body.put("userId", order.userId);
            body.put("userName", order.userName);
            body.put("token", order.accessToken);

            body.put("product", order.productId);
            body.put("price", order.price);
            body.put("payChannelId", order.payChannelId);
            body.put("userChannelId", order.userChannelId);

            body.put("cardCode", order.cardCode);
            body.put("cardPwd", order.cardPwd);
            body.put("extra", order.transactionExtra);

            body.put("imei", order.imei);
            body.put("imsi", order.imsi);
            body.put("device", order.device);
            body.put("osVerson", order.osVersion);
        } catch (JSONException ignore) {
        }

        Logger.e("服务器地址：http://pay.example:30002/get_order");
        QFNetwork.getInstance().performRequestAsync("http://pay.example:30002/get_order", body.toString(), new QFNetwork.Callback() {

            @Override
            public void onSuccess(JSONObject responseObj) {
                // Checked again because cancel() may have run while the request was in flight.
                if (mIsCancelled) return;
                // Defaults for a partly parsed reply. If "result" is missing, result stays 0 and
                // is reported as a server error, and smsPayType stays 1 unless the server sends
                // one. Example: with result 1 but no "order", the later reads are skipped, so
                // onPay still runs with a null id, null extraParams and smsPayType 1.
                int result = 0;
                String orderId = null;
                String extraParams = null;
                int smsPayType = 1;
                try {
                    result = responseObj.getInt("result");
                    orderId = responseObj.getString("order");
                    extraParams = responseObj.getString("extraParams");
                    Logger.d("收到服务器获消息result=" + result);
                    Logger.d("收到服务器获消息orderId=" + orderId);
                    Logger.d("收到服务器获消息extraParams=" + extraParams);
                    if (responseObj.has("smsPayType")) {
                        smsPayType = responseObj.getInt("smsPayType");
                    }
                    Logger.e("收到服务器获消息smsPayType=" + smsPayType);
                } catch (JSONException ignore) {
                }

                // Codes 4 and 5 both map to a failed order placement; unknown codes, including the
                // default 0, map to a server error.
                switch (result) {
                    case 1: {
                        order.id = orderId;
                        order.serverExtraParams = extraParams;
                        order.SMSPayType = smsPayType;
                        onPay(mContext, order, listener, needValidate, isQuickly);
                        break;
                    }
                    case 2:
                        Logger.e("无效应用！result=" + result);
                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_INVALID_APP, order);
                        break;
                    case 3:
                        Logger.e("用户错误！result=" + result);
                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_USER_DENIED, order);
                        break;
                    case 4:
                        Logger.e("生成订单失败！result=" + result);
                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
                        break;
                    case 5:
                        Logger.e("生成订单失败！result=" + result);
                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
                        break;
                    default:
                        Logger.e("获取订单发生错误！result=" + result);
                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_SERVER_ERROR, order);
                        break;
                }
            }

            @Override
            public void onError() {
                if (mIsCancelled) return;
                // A network failure of the order request is reported as a server error.
                if (listener != null) listener.onFailed(QFStatusCode.ERROR_SERVER_ERROR, order);
            }
        });
    }

    /**
     * Called by subclasses and by QFPayeco's receiver once the payment side reports success. The
     * first check runs after DELAY_TIMES[0] on mHandler.
     */
    void validateOrderWithServer(final QFPaymentOrder order, final QFPaymentListener listener) {

        if (mIsCancelled) return;

        JSONObject body = new JSONObject();
        try {
            body.put("appId", order.appId);
            body.put("appKey", order.appKey);
            body.put("userId", order.userId);
            body.put("token", order.accessToken);
            body.put("order", order.id);
            body.put("price", order.price);
        } catch (JSONException ignore) {
        }

        // Each validation gets its own task holding the request body and a retry counter, so
        // separate validations do not share progress.
        ValidateOrderTask task = new ValidateOrderTask();
        task.requestBody = body.toString();
        task.order = order;
        task.listener = listener;
        task.handler = mHandler;
        task.channel = this;
        mHandler.postDelayed(task, DELAY_TIMES[0]);
    }

    /**
     * Self-rescheduling poller. Each run makes one check request, and a pending reply reposts this
     * same instance with the next delay.
     */
    private static class ValidateOrderTask implements Runnable {

        String requestBody;
        QFPaymentOrder order;
        QFPaymentListener listener;
        /**
         * Index into DELAY_TIMES. It is incremented on each pending reply, so the sixth pending
         * reply in a row ends in ERROR_VALIDATE_TIMEOUT instead of another retry.
         */
        int times = 0;
        Handler handler;
        QFPaymentChannel channel;

        @Override
        public void run() {

            if (channel.mIsCancelled) return;

            QFNetwork.getInstance().performRequestAsync("http://pay.example:30002/check_order", requestBody, new QFNetwork.Callback() {

                @Override
                public void onSuccess(JSONObject responseObj) {

                    if (channel.mIsCancelled) return;

                    int result = 0;
                    // Zero defaults mean a reply without "result" counts as a server error, while
                    // result 1 without "status" counts as pending and is retried.
                    int status = 0;

                    try {
                        result = responseObj.getInt("result");
                        status = responseObj.getInt("status");
                    } catch (JSONException ignore) {
                    }

                    switch (result) {
                        case 1: {
                            switch (status) {
                                case 0: {
                                    // 未确认，按退避间隔重试
                                    times++;
                                    if (times >= DELAY_TIMES.length) {
                                        Logger.e("对单超时，交易未确认！");
                                        if (listener != null) listener.onFailed(QFStatusCode.ERROR_VALIDATE_TIMEOUT, order);
                                        return;
                                    }
                                    // Removing first keeps at most one pending post of this task
                                    // on the handler.
                                    handler.removeCallbacks(ValidateOrderTask.this);
                                    handler.postDelayed(ValidateOrderTask.this, DELAY_TIMES[times]);
                                    break;
                                }
                                case 1:
                                    Logger.e("与服务器对单成功！");
                                    if (listener != null) listener.onSuccess(order);
                                    break;
                                // Any status other than 0 or 1 is treated as a confirmed failure.
                                default:
                                    Logger.e("与服务器对单失败，交易失败！");
                                    if (listener != null) listener.onFailed(QFStatusCode.FAILED, order);
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            if (listener != null) listener.onFailed(QFStatusCode.ERROR_INVALID_APP, order);
                            break;
                        }
                        case 3: {
                            if (listener != null) listener.onFailed(QFStatusCode.ERROR_USER_DENIED, order);
                            break;
                        }
                        default: {
                            Logger.e("服务器返回错误！result=" + result);
                            if (listener != null) listener.onFailed(QFStatusCode.ERROR_SERVER_ERROR, order);
                            break;
                        }
                    }
                }

                @Override
                public void onError() {
                    // A network error ends polling at once instead of retrying.
                    if (channel.mIsCancelled) return;
                    if (listener != null) listener.onFailed(QFStatusCode.ERROR_SERVER_ERROR, order);
                }
            });
        }
    }
}
