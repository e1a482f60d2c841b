/*
 * Result codes handed to payment listeners such as QFPaymentListener.onFailed. Zero is success,
 * and -1 to -3 are the general outcomes. The remaining codes fall into bands: -1xx is unknown,
 * -2xx covers order and SMS payment problems, and -3xx covers server, app, SDK-state, network and
 * parameter problems. QFAliPay reports FAILED for a failed pay or cashier result and
 * ERROR_ACCESS_NETWORK for status 6002. Both channels report ERROR_PLACE_ORDER_FAILED when the
 * order's extra parameters can't be read.
 */
package com.selmetix.qfsdk.common;

public interface QFStatusCode {

	public static final int SUCCESS = 0; // 支付成功

	public static final int FAILED = -1;    // 以下由业务层传递的错误，统一为-1,不传达具体错误码
	public static final int CANCEL = -2;	// 取消支付
	public static final int HIDEMESSAGE = -3; // 跳转

	public static final int ERROR_UNKOWN = -101;	 					// 未知错误
	public static final int ERROR_VALIDATE_TIMEOUT = -201;  			// 验证超时
	public static final int ERROR_NO_ENOUGH_COINS = -202;   			// 余额不足
	public static final int ERROR_PLACE_ORDER_FAILED = -203;			// 下单失败
	public static final int ERROR_INVALIDATE_PRICE = -204;				// 不合法的金额

	public static final int ERROR_SMS_CONNECT_FAILED = -210;  			// 连接SMS Server失败
	public static final int ERROR_SMS_NO_AVAILABLE_CHANNEL = -211;  	// SMS Server找不到可用的通道
	public static final int ERROR_SMS_NOT_FOUND_UPAYKEY = -212;  		// 找不到UPayKey
	public static final int ERROR_SMS_BAD_SIM = -213; 					// 不正确的SIM卡
	public static final int ERROR_SMS_SEND_FAILED = -214; 				// 发送短信息失败
	public static final int ERROR_SMS_APP_CLOSED = -215; 				// SMSSDK关闭
	public static final int ERROR_SMS_INVALID_PRARMETERS = -216; 		// 短信支付参数不合法
	public static final int ERROR_SMS_NOT_FOUND_PHONE_NUMBER = -217;	// SIM未注册

	public static final int ERROR_SERVER_ERROR = -300; 					// 服务器错误
	public static final int ERROR_USER_DENIED = -301;					// 被拒绝登入
	public static final int ERROR_INVALID_APP = -302;					// 不合法的App
	public static final int ERROR_SDK_NOT_INITIALIZED = -303;			// SDK未初始化
	public static final int ERROR_IPC_WITH_HALL_FAILED = -304;			// 与大厅进程通信失败
	public static final int ERROR_ACCESS_NETWORK = -305;				// 联网失败，请检查网络连接
	public static final int ERROR_INVALID_PRARMETERS = -306; 			// 不合法的参数
	public static final int ERROR_USER_NOT_LOGIN = -307;				// 未登录

}
