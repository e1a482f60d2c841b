/*
 * Hands the payment to another component over broadcasts. onPay registers an anonymous receiver
 * for the result action, then broadcasts a pay request carrying the order as JSON. The receiver
 * unregisters itself on the first result and ignores it if the channel was cancelled. Otherwise
 * the "result" extra decides between success (with optional server validation), cancel, or
 * failure, and a failure passes that same code to the listener.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.JsonUtils;

public class QFRemotePay extends QFPaymentChannel{

	/**
	 * Taken from QFSDK's class name, so these logs share the SDK's tag.
	 */
	private static final String TAG = QFSDK.class.getSimpleName();
	//支付请求广播
	private static final String ACTION_REMOTE_PAY_REQUEST = "com.selmetix.cashier.pay_request";
	//支付结果广播
	private static final String ACTION_REMOTE_WX_RESULT = "com.selmetix.cashier.wx_result";

	@Override
	public void onPay(Context context, final QFPaymentOrder order,final QFPaymentListener listener,final boolean needValidate,boolean isQuickly) {
		IntentFilter filter = new IntentFilter(ACTION_REMOTE_WX_RESULT);
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);

				if (mIsCancelled) return;

				// A missing "result" extra reads as -1.
				int result = intent.getIntExtra("result", -1);
				String tip = intent.hasExtra("tip") ? intent.getStringExtra("tip") : "";
				if (result == QFStatusCode.SUCCESS) {
					Log.e(TAG, "远程支付成功！payChannelId=" + order.payChannelId);
					if (needValidate) validateOrderWithServer(order, listener);
					else if (listener != null) listener.onSuccess(order);
				} else if (QFStatusCode.CANCEL == result) {
					Log.e(TAG, "远程支付取消！payChannelId=" + order.payChannelId);
					if (listener != null) listener.onCancel();
				} else {
					Log.e(TAG, "远程支付失败！payChannelId=" + order.payChannelId + ", result=" + result + "reason=" + tip);
					// The tip is shown even when the extra was absent and it is empty.
					Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
					if (listener != null) listener.onFailed(result, order);
				}
			}
		};
		// 注册广播接收微信支付结果
		context.registerReceiver(broadcastReceiver, filter);
		// 发送消息，向大厅发送微信支付消息
		Intent intentRequest = new Intent(ACTION_REMOTE_PAY_REQUEST);
		// The whole order, including the server-assigned id and params, is serialised into the
		// request.
		intentRequest.putExtra("order", JsonUtils.toJson(order));
		context.sendBroadcast(intentRequest);
		Log.i(TAG, "向大厅发送微信支付消息");
	}
}
