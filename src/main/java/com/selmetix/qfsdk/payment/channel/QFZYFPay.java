/*
 * Runs an SMS-billed payment through SkyPayServer and maps its asynchronous results onto the
 * payment listener. onPay creates a PayHandler, initialises the SkyPayServer with it, and signs
 * the order with merchant data from serverExtraParams. It then builds a key=value&... order string
 * and starts the payment activity. Results arrive in PayHandler.handleMessage, which reads the
 * order, listener and validation flag stored by onPay, so those must be set first;
 * onCashierActivityResult is a second result path. The handler, server and order string are static
 * and shared by all instances, and each onPay call replaces them.
 */
package com.selmetix.qfsdk.payment.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.skymobi.pay.sdk.SkyPayServer;
import com.skymobi.pay.sdk.SkyPaySignerInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QFZYFPay extends QFPaymentChannel {
    private static final String TAG = QFCashier.class.getSimpleName();

    Context mcontext;

    private QFPaymentListener mListener;
    private QFPaymentOrder mOrder;
    private boolean mNeedValidate;
    /**
     * Set to this in onPay. PayHandler calls validateOrderWithServer through it, so it is null
     * until onPay has run.
     */
    private QFZYFPay mPayZyf;

    ProgressDialog waitDialog;

    private static final String ORDER_INFO_PAY_METHOD    = "payMethod";        // 统一填写sms

    private static final String ORDER_INFO_SYSTEM_ID = "systemId";

    private static final String ORDER_INFO_CHANNEL_ID        = "channelId";

    private static final String ORDER_INFO_PAY_POINT_NUM        = "payPointNum";        //计费点代码

    private static final String ORDER_INFO_ORDER_DESC        = "orderDesc";

    private static final String ORDER_INFO_PRODUCT_NAME   = "productName";

    private static final String ORDER_INFO_GAME_TYPE = "gameType";

    private static final String ORDER_INFO_NOTIFY_ADDRESS = "notifyAddress";

    /**
     * Static fields, shared by every instance; a later onPay overwrites the handler, server and
     * order string used by an earlier one.
     */
    private static String mOrderInfo = null;
    private static PayHandler mPayHandler = null;
    private static SkyPayServer mSkyPayServer = null;
    private static PackageManager packageManager = null;
    private static PackageInfo packInfo = null;

    /**
     * Takes over the context, listener, order and validation flag of an existing QFSMSPay, so this
     * channel can continue that payment.
     */
    public QFZYFPay(QFSMSPay mPayChannel) {
        this.mcontext = mPayChannel.mcontext;
        this.mListener = mPayChannel.mlistener;
        this.mOrder = mPayChannel.morder;
        this.mNeedValidate = mPayChannel.mneedValidate;
    }

    public QFZYFPay() {
    }

    @Override
    public void onPay(Context context, final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate, boolean isQuickly) {

        // A cancelled channel returns without calling the listener.
        if(mIsCancelled) {
            return;
        }

        mPayZyf = this;

        this.mOrder = order;
        this.mListener = listener;
        this.mNeedValidate = needValidate;
        this.mcontext = context;

        try {
            JSONObject jobj = new JSONObject(order.serverExtraParams);

            mPayHandler = new PayHandler(mcontext);

            mSkyPayServer = SkyPayServer.getInstance();
            // Initialising with the handler ties all later payment results to mPayHandler. A
            // non-zero return (logged as service busy or empty parameters) reports
            // ERROR_INVALID_PRARMETERS and stops before any merchant data is read.
            int ret = mSkyPayServer.init(mPayHandler);
            //准备-初始化
            if (ret != 0) {
                if (listener != null) {
                    listener.onFailed(QFStatusCode.ERROR_INVALID_PRARMETERS, order);
                }
                Log.e(TAG, "指易付服务正处于付费状态或传入参数为空");
                return;
            }

            // "key", "MerchantId", "appId", "notifyAddress" and "payPointNum" must all be present
            // in serverExtraParams; a missing one throws JSONException and leads to
            // ERROR_PLACE_ORDER_FAILED.
            String keyStr =jobj.getString("key");
            String merchantIdStr = jobj.getString("MerchantId");

            // 检查商户信息是否存在
            if (merchantIdStr == null || keyStr == null) {
                return;
            }

            Logger.e("appId"+jobj.getString("appId"));
            final String appId = jobj.getString("appId");
            final String payMethod = "sms";
            final String gorderId =order.id;
            final String productName = "示例应用";
            final String gameType = "1";
            final String gorderInfo = "流畅的操作体验，劲爆的超控性能，无与伦比的超级必杀，化身斩妖除魔的英雄，开启你不平凡的游戏人生！！需花费N.NN元。";
            final String systemId = "300024";
            // The order price is multiplied by 100 before being turned into the string passed to
            // the signer.
            final String gprice = String.valueOf(order.price*100);
            final String channelId = "YOUR_CHANNEL_ID";
            final String payType = "1";
            final String notifyAddress_u = jobj.getString("notifyAddress");
            SkyPaySignerInfo skyPaySignerInfo = new SkyPaySignerInfo();
            skyPaySignerInfo.setMerchantPasswd(keyStr);
            skyPaySignerInfo.setMerchantId(merchantIdStr);
            skyPaySignerInfo.setAppId(appId);
            skyPaySignerInfo.setNotifyAddress(notifyAddress_u);
            skyPaySignerInfo.setAppName(productName);
            skyPaySignerInfo.setAppVersion("100");
            skyPaySignerInfo.setPayType(payType);
            skyPaySignerInfo.setPrice(gprice);
            skyPaySignerInfo.setOrderId(gorderId);
            // 设置保留字段
            String RESERVED_1_STR = "1";
            String RESERVED_2_STR = "2";
            String RESERVED_3_STR = "3";
            // 判断是否需要签名。
            boolean sign1 = false;
            boolean sign2 = false;
            boolean sign3 = true;
            // Only the third reserved field has its sign flag set, so it alone is included in the
            // signature.
            skyPaySignerInfo.setReserved1(RESERVED_1_STR, sign1);
            skyPaySignerInfo.setReserved2(RESERVED_2_STR, sign2);
            skyPaySignerInfo.setReserved3(RESERVED_3_STR, sign3);
            // 在代码中传入支付信息
            Logger.e("payPointNum"+jobj.getString("payPointNum"));
            final String payPointNum = jobj.getString("payPointNum");
            // The signature string is appended as the last segment, giving
            // payMethod=sms&systemId=300024&channelId=...&payPointNum=<value>&gameType=1&orderDesc=...&<sign>.
            String sign = mSkyPayServer.getSignOrderString(skyPaySignerInfo);
            mOrderInfo = ORDER_INFO_PAY_METHOD + "=" + payMethod
                    + "&" + ORDER_INFO_SYSTEM_ID + "=" + systemId
                    + "&" + ORDER_INFO_CHANNEL_ID + "=" + channelId
                    + "&" + ORDER_INFO_PAY_POINT_NUM + "=" + payPointNum
                    + "&" + ORDER_INFO_GAME_TYPE + "=" + gameType
                    + "&" + ORDER_INFO_ORDER_DESC + "=" + gorderInfo
                    + "&" + sign;


            //准备完成后调用支付
            int startpayret = mSkyPayServer.startActivityAndPay((Activity)context, mOrderInfo);
            // A failed start only shows a toast with the code; the listener gets no callback on
            // this path.
            if (startpayret != 0) {
                Toast.makeText(mcontext,"调用接口失败"+startpayret, Toast.LENGTH_LONG).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
            }
        }

    }

    @Override
    public void onCashierActivityResult(int resultCode, String resultMessage) {
        Log.e(TAG, "resultCode=" + resultCode);

        // A result code of 0 counts as success; validation, when requested, replaces the direct
        // onSuccess call.
        if (resultCode == 0) { // 成功
            if (mNeedValidate) {
                validateOrderWithServer(mOrder, mListener);
            }
            else if (mListener != null) {
                mListener.onSuccess(mOrder);
            }
        }
        else {// 失败
            // Any non-zero code is shown to the user and reported as QFStatusCode.FAILED.
            Toast.makeText(mcontext,resultMessage, Toast.LENGTH_LONG).show();
            if (mListener != null) {
                mListener.onFailed(QFStatusCode.FAILED, mOrder);
            }
        }

    }

    /**
     * Receives SkyPayServer results as messages. It uses the no-argument Handler constructor, so
     * messages run on the looper of the thread that created it in onPay. The context argument is
     * not kept; the handler reads the outer instance's fields instead.
     */
    public class PayHandler extends Handler {
        public static final String STRING_MSG_CODE = "msg_code";  // 返回值编码
        public static final String STRING_ERROR_CODE = "error_code"; // 返回值错误编码
        public static final String STRING_PAY_STATUS = "pay_status";  // 支付状态
        public static final String STRING_PAY_PRICE = "pay_price";// 支付金额

        public static final String STRING_CHARGE_STATUS = "3rdpay_status"; // 客户端计费状态

        public PayHandler(Context context) {
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 结果为 key=value&key=value 形式的字符串
                case 1000: {
                    String str = (String) msg.obj;
                    Map<String, String> map = new HashMap<String, String>();
                    // Splitting on either & or = gives keys and values in turn; for example,
                    // "msg_code=100&pay_status=102&pay_price=600" becomes six tokens, stored as
                    // three map entries. The loop expects an even token count.
                    String[] info = str.split("&|=");
                    for (int i = 0; i < info.length; i = i + 2) {
                        map.put(info[i], info[i + 1]);
                    }
                    // msg_code must be present and numeric, otherwise parseInt throws.
                    int msgCode = Integer.parseInt(map.get(STRING_MSG_CODE));
                    switch (msgCode) {
                        // msg_code为100，表示返回结果正确
                        case 100: {
                            // Without pay_status nothing is reported for a msg_code of 100.
                            if (map.get(STRING_PAY_STATUS) != null) {
                                int payStatus = Integer.parseInt(map
                                        .get(STRING_PAY_STATUS));
                                int payPrice = Integer
                                        .parseInt(map.get(STRING_PAY_PRICE));
                                int errorCode = 0;
                                if (map.get(STRING_ERROR_CODE) != null) {
                                    errorCode = Integer.parseInt(map.get(STRING_ERROR_CODE));
                                }

                                switch (payStatus) {
                                    // Status 101 is treated as a failed SMS payment: the listener
                                    // is not told, and payment switches to QFSDK.payByAlipay().
                                    case 101:
                                        Toast.makeText(mcontext,"当前短信支付失败,正在切换到支付宝，请放心支付！", Toast.LENGTH_LONG).show();
                                        QFSDK.payByAlipay();
                                        break;
                                    // Status 102 succeeds, through mPayZyf's server validation
                                    // when requested; other statuses are ignored.
                                    case 102: //已支付成功
                                        if (mNeedValidate) {
                                            mPayZyf.validateOrderWithServer(mOrder, mListener);
                                        }
                                        else if (mListener != null) {
                                            mListener.onSuccess(mOrder);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // msg_code不为100时需要获取error_code
                        default: {
                            // Here error_code is required, unlike the 100 branch where it is
                            // optional.
                            int errorCode = Integer.parseInt(map.get(STRING_ERROR_CODE));
                            // Error 503 counts as a user cancel and fires both onCancel overloads;
                            // every other error code falls back to QFSDK.payByAlipay() without a
                            // failure callback.
                            if(errorCode== 503){
                                if (mListener != null) {
                                    mListener.onCancel();
                                    mListener.onCancel(mOrder);
                                    return;
                                }

                            }else{
                                Toast.makeText(mcontext,"当前短信支付失败,正在切换到支付宝，请放心支付！", Toast.LENGTH_LONG).show();
                                QFSDK.payByAlipay();
                            }

                            break;
                        }
                    }

                    break;
                }
            }

        }

    }

}
