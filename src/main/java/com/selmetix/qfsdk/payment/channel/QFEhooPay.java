/*
 * Pays an order through the com.ehoo.app pay SDK. When that payment fails, it falls back to Alipay
 * through QFSDK.payByAlipay, unless the failure matches a listed cancel case. onPay reads the
 * charge point and order date from the order's serverExtraParams JSON, configures a Pay with them
 * and the order id, and starts it. The OnPayListener then maps the result to validation,
 * onSuccess, onCancel or the fallback.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;
import android.widget.Toast;

import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.ehoo.app.OnPayListener;
import com.ehoo.app.Pay;
import com.ehoo.app.PayOption;
import com.ehoo.app.PaySDK;
import com.ehoo.app.ResultBean;

import dialog.CustomUIProxy;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QFEhooPay extends QFPaymentChannel
{
	private String TAG=QFEhooPay.class.getSimpleName();
	private QFEhooPay mEhooPay;
	/**
	 * Builds a 20-character id, drawing each character uniformly from the 62 letters and digits
	 * with java.util.Random, so ids are not guaranteed to be unique.
	 */
	public static final String generateOrder()
	{
		String orderId = "";
		String orderCode = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		int maxPos = orderCode.length();
		Random newRandom = new Random();
		int curPos = 0;
		for (int i = 0; i < 20; i++)
			
		{
			curPos = newRandom.nextInt(maxPos);
			orderId += orderCode.charAt(curPos);
		}
		return orderId;
	}

	@Override
	public void onPay(final Context context, final QFPaymentOrder order, final QFPaymentListener listener, final boolean needValidate,boolean isQuickly)
	{
		if (mIsCancelled)
		{
			return;
		}
		JSONObject extraParams = null;
		try
		{
			extraParams = new JSONObject(order.serverExtraParams);
			mEhooPay=this;
			
			PaySDK.setUIProxy(new CustomUIProxy());
			Pay pay = new Pay(context);
			PayOption options = new PayOption();
			options.setOpenChargePoint(extraParams.getString("payPointNum"));// 计费点
			options.setOrderDate(extraParams.getString("date"));// 订单日期
			options.setOrderID(order.id);// 订单ID
			options.setPhone("");// 支付所使用的手机号码
			pay.setPayOptions(options);
					
			pay.setOnPayListener(new OnPayListener()
			{

				public boolean onPostPayResult(ResultBean result)
				{
					
					Logger.e("result.getDetailCode()="+result.getDetailCode());
					Logger.e("result.getType()="+result.getType());
					if (result != null&&result.isSuccess()) {
						if (needValidate)
						{
							
							// mEhooPay holds this instance, saved in onPay, because inside the
							// anonymous listener this refers to the listener.
							mEhooPay.validateOrderWithServer(order, listener);
						}
						else
						{
							if (null != listener)
							{
								listener.onSuccess(order);
							}
						}
						
					}
					else
					{
						// 这些错误码与类型组合视为用户取消，其余失败切换到支付宝
						if (((result.getDetailCode() == 65797)||(result.getDetailCode() == 65799)||(result.getDetailCode() == 65800)||(result.getDetailCode() == 65801)||(result.getDetailCode() == 65802)||(result.getDetailCode() == 65552))&&((result.getType() == 1)||(result.getType() == 2)||(result.getType() == 3)))
						{
							// A cancel needs both a listed detail code and a type of 1, 2 or 3.
							// For example, detail 65797 with type 4 is not a cancel and goes to
							// the Alipay fallback.
							if (null != listener)
							{
								listener.onCancel();
								listener.onCancel(order);
							}
						}
						else
						{
							// Both branches show the same toast and switch to Alipay, so
							// isHideMessage does not change the outcome, and no listener method is
							// called on the fallback path.
							if (result != null&&result.isHideMessage()) 
							{
								

								Toast.makeText(context,"当前短信支付失败,正在切换到支付宝，请放心支付！", Toast.LENGTH_LONG).show();
								QFSDK.payByAlipay();
							}
							else

							{
								Toast.makeText(context,"当前短信支付失败,正在切换到支付宝，请放心支付！", Toast.LENGTH_LONG).show();
								QFSDK.payByAlipay();
							}
						}
					}
					return false;
				}
			});
			pay.start();
		}
		catch (JSONException e1)
		{
			// A missing or malformed serverExtraParams, or a missing payPointNum or date, fails
			// the order before the SDK is started.
			e1.printStackTrace();
			if (null != listener)
			{
				listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
			}
		}



	}

}
