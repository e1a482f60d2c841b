/*
 * Pays an order through the Alipay SDK. onPay stores the order, listener and validation flag,
 * builds a quoted key=value order string from the order and its serverExtraParams JSON, signs it
 * with SHA1WithRSA using that JSON's "key" field, and runs PayTask.pay on a new thread. The raw
 * result string is posted back to mHandler, parsed by Result and mapped to listener calls. When
 * validation was requested, a success goes through validateOrderWithServer first.
 * onCashierActivityResult is a second entry point that maps a cashier result code to the same
 * listener calls.
 */
package com.selmetix.qfsdk.payment.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.common.QFStatusCode;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class QFAliPay extends QFPaymentChannel
{
	private static final String TAG = QFCashier.class.getSimpleName();
	Context mcontext;
	ProgressDialog waitDialog;
	/**
	 * Set to this in onPay; the handler uses it to reach validateOrderWithServer from inside the
	 * anonymous Handler.
	 */
	private   QFAliPay mPayAlipay;
	private static final int SDK_PAY_FLAG      = 1;
	private static final int SDK_CHECK_FLAG    = 2;
	private QFPaymentListener mListener;
	private QFPaymentOrder mOrder;
	private boolean mNeedValidate;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * pay results reach handleMessage on that thread, not on the worker thread that called
	 * PayTask.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what)
			{
				case SDK_PAY_FLAG:
				{
					Result resultObj = new Result((String) msg.obj);
					String resultStatus = resultObj.resultStatus;
					Log.e(TAG, "resultStatus = " + resultStatus);

					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "9000"代表支付成功,具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000"))
					{
						Toast.makeText(mcontext, "支付成功", Toast.LENGTH_SHORT).show();
						// When validation is on, onSuccess is not called here; the order and
						// listener go to validateOrderWithServer instead.
						if (mNeedValidate)
						{
							mPayAlipay.validateOrderWithServer(mOrder,mListener);
						}
						else
						{
							if (null != mListener)
							{
								mListener.onSuccess(mOrder);
							}
						}
					}
					else
					{
						// 判断resultStatus 为“8000”则代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000"))
						{
							// Status 8000 only shows a toast and calls no listener method. The
							// same holds for any status other than 9000, 8000, 4000, 6001 and
							// 6002.
							Toast.makeText(mcontext, "支付结果确认中", Toast.LENGTH_SHORT).show();
						}
						else if (TextUtils.equals(resultStatus, "4000"))
						{
							// 支付失败
							if (null != mListener)
							{
								mListener.onFailed(QFStatusCode.FAILED, mOrder);
							}
						}
						else if (TextUtils.equals(resultStatus, "6001"))
						{
							if (null != mListener)
							{
								// Both cancel overloads are called: first the one without the
								// order, then the one with it.
								mListener.onCancel();
								mListener.onCancel(mOrder);
							}
						}
						else if (TextUtils.equals(resultStatus, "6002"))
						{
							if (null != mListener)
							{
								mListener.onFailed(QFStatusCode.ERROR_ACCESS_NETWORK, mOrder);
							}
						}
					}
					break;
				}
				case SDK_CHECK_FLAG: {
					Toast.makeText(mcontext, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
			}
		};
	};


	/**
	 * Copies the context, listener, order and validation flag from an SMS pay channel, so this
	 * instance can report a cashier result for that order without onPay having run.
	 */
	public QFAliPay(QFSMSPay mPayChannel)
	{
		mcontext=mPayChannel.mcontext;
		mListener=mPayChannel.mlistener;
		mOrder=mPayChannel.morder;
		mNeedValidate=mPayChannel.mneedValidate;
	}

	public QFAliPay()
	{
	}

	/**
	 * 获取参数, 可按需动态修改以及实现
	 */
	public String getOrderInfo(QFPaymentOrder order)
	{
		JSONObject extraParams = null;
		try
		{
			// serverExtraParams is expected to be JSON holding appId and notifyAddress; appId
			// fills both partner and seller_id.
			extraParams = new JSONObject(order.serverExtraParams);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		String orderInfo = null;
		try
		{
			orderInfo = "partner=" + "\"" + extraParams.getString("appId") + "\"";
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			orderInfo += "&seller_id=" + "\"" + extraParams.getString("appId") + "\"";
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		// 商户订单号
        orderInfo += "&out_trade_no=" + "\"" + order.id + "\"";
        // 商品名称
        orderInfo += "&subject=" + "\"" + order.productName + "\"";
        // 商品详情
        orderInfo += "&body=" + "\"" + order.productName + "\"";
        // 商品金额
        orderInfo += "&total_fee=" + "\"" + order.price + "\"";
        // 服务器异步通知页面路径
        try
		{
			orderInfo += "&notify_url=" + "\"" + extraParams.getString("notifyAddress") + "\"";
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";
        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";
        // 设置未付款交易的超时时间为30分钟
        orderInfo += "&it_b_pay=\"30m\"";
        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
        orderInfo += "&return_url=\"m.alipay.com\"";
		// The result is one line such as
		// partner="A"&seller_id="A"&out_trade_no="O1"&...&total_fee="600"&...&return_url="m.alipay.com".
		// The price is copied unchanged, so 600 is sent as 600.
		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content, String privateKey)
	{
		try
		{
			// The key string is Base64-decoded and read as a PKCS#8 private key. Any failure in
			// decoding, key parsing or signing is caught and returns null, which onPay reports as
			// ERROR_PLACE_ORDER_FAILED.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey));
			KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			
			java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
			
			signature.initSign(priKey);
			signature.update(content.getBytes(DEFAULT_CHARSET));
			
			byte[] signed = signature.sign();
			
			return Base64.encode(signed);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		// This pair is appended last, after the sign pair, so payInfo ends with
		// &sign="..."&sign_type="RSA".
		return "sign_type=\"RSA\"";
	}

	@Override
	public void onPay(Context context, QFPaymentOrder order, QFPaymentListener listener, boolean needValidate, boolean isQuickly) {
		// A cancelled channel returns at once and never calls the listener.
		if (mIsCancelled)
		{
			return;
		}
		// The handler and onCashierActivityResult read these fields later, so they must be set
		// before the pay thread starts.
		mPayAlipay=this;
		mOrder=order;
		mListener = listener;
		mNeedValidate = needValidate;
		mcontext=context;
		JSONObject extraParams = null;
		try
		{
			extraParams = new JSONObject(order.serverExtraParams);
			String payInfo;
			// 订单
			String orderInfo = getOrderInfo(order);
			// 对订单做RSA 签名
			String sign = sign(orderInfo,extraParams.getString("key"));
			if (sign == null)
			{
				if (null != listener)
				{
					listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
				}
				return;
			}
			
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
			
			// 完整的符合支付宝参数规范的订单信息
			payInfo = orderInfo + "&sign=" + "\"" + sign + "\"&" + getSignType();
			
			// PayTask.pay blocks until the payment ends, so it runs on a new thread and hands its
			// result string to mHandler as SDK_PAY_FLAG. mcontext is cast to Activity, so onPay
			// needs an Activity context.
			Runnable payRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// 构造PayTask 对象
					PayTask alipay = new PayTask((Activity) mcontext);
					
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);
					
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			// 必须异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
		catch (JSONException e2)
		{
			// A missing or malformed serverExtraParams, or a missing "key" field, lands here and
			// fails the order before any pay thread starts.
			e2.printStackTrace();
			if (null != listener)
			{
				listener.onFailed(QFStatusCode.ERROR_PLACE_ORDER_FAILED, order);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Parses the semicolon-separated raw result, where each part looks like name={value}; for
	 * example, resultStatus={9000};memo={};result={...} gives resultStatus "9000".
	 */
	public class Result
	{
		String resultStatus;
		String result;
		String memo;

		public Result(String rawResult)
		{

			try
			{
				String[] resultParams = rawResult.split(";");
				for (String resultParam : resultParams)
				{
					if (resultParam.startsWith("resultStatus"))
					{
						resultStatus = getValue(resultParam, "resultStatus");
					}
					if (resultParam.startsWith("result"))
					{
						result = getValue(resultParam, "result");
					}
					if (resultParam.startsWith("memo"))
					{
						memo = getValue(resultParam, "memo");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public String toString()
		{
			return "resultStatus={" + resultStatus + "};memo={" + memo
					+ "};result={" + result + "}";
		}

		/**
		 * Returns the text between the first name={ and the last }, so resultStatus={9000} yields
		 * 9000. A part without a closing brace throws; the constructor catches this, and any field
		 * not yet set stays null.
		 */
		private String getValue(String content, String key)
		{
			String prefix = key + "={";
			return content.substring(content.indexOf(prefix) + prefix.length(),
					content.lastIndexOf("}"));
		}
	}
	/**
	 * Any code other than SUCCESS is reported as FAILED; in both cases the toast shows resultStr.
	 */
	@Override
	public void onCashierActivityResult(int resultCode, String resultStr)
	{
		Log.e(TAG, "resultCode="+resultCode);
		
		if (resultCode == QFStatusCode.SUCCESS)
		{
			Toast.makeText(mcontext, resultStr, Toast.LENGTH_LONG).show();
			
			// invoke onSuccess listener
			if (mNeedValidate)
			{
			
				validateOrderWithServer(mOrder,mListener);
			}
			else
			{
				if (null != mListener)
				{
					mListener.onSuccess(mOrder);

					
				}
			}
		}
		else
		{
			Toast.makeText(mcontext, resultStr, Toast.LENGTH_LONG).show();
			
			if (null != mListener)
			{
				mListener.onFailed(QFStatusCode.FAILED, mOrder);
			}
		}
	}
	/**
	 * Constants used by sign: the key factory algorithm, the signature algorithm and the charset
	 * for the signed bytes.
	 */
	private static final String ALGORITHM = "RSA";

	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	private static final String DEFAULT_CHARSET = "UTF-8";

}
