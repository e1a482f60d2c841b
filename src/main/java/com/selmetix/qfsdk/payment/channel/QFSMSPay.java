/*
 * Dispatches SMS payments by the order's SMSPayType, which the base class set from the order
 * reply. Type 3 goes to QFWoPay directly or, when isQuickly is set, through QFWoActivity with the
 * order as JSON. Types 4 and 5 go to QFZYFPay and QFEhooPay. Any other type, such as the base
 * class's default of 1, is only logged and the listener is never called.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;
import android.content.Intent;

import com.selmetix.qfsdk.QFWoActivity;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.JsonUtils;

public class QFSMSPay extends QFPaymentChannel{

	@Override
	public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate,boolean isQuickly) {
		// These fields are filled before the cancellation check, so they are set even when the
		// call then returns early.
		mcontext = context;
		morder = order;
		mlistener = listener;
		mneedValidate = needValidate;
		
		if (mIsCancelled) return;
		
		switch(order.SMSPayType){
		
		case 3:{//联通支付
			if (!isQuickly){
				new QFWoPay().onPay(context, order, listener, needValidate, isQuickly);
			} else {
				Intent intent = new Intent(context, QFWoActivity.class);
				intent.putExtra("order", JsonUtils.toJson(order));
				intent.putExtra("listener", listener);
				intent.putExtra("needValidate", needValidate);
				context.startActivity(intent);
			}
			break;
		}
		case 4:{
			new QFZYFPay().onPay(context, order, listener, needValidate, isQuickly);
			break;
		}
		case 5:{
			new QFEhooPay().onPay(context, order, listener, needValidate, isQuickly);
			break;
		}
		default:{
			Logger.e("获取到错误的短信支付方式！");
			break;
		}
		}
	}
	
	
	public Context mcontext;
	public QFPaymentOrder morder;
	public QFPaymentListener mlistener;
	public boolean mneedValidate;
	
}
