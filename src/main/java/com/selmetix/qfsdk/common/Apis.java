/*
 * Holds the endpoint URLs the SDK posts to: the order, order-check, coin balance and coin-spend
 * paths are built on BASE_URL, and the user info, user id and app token paths are built on
 * USER_USR, so changing either base moves every URL derived from it.
 */
package com.selmetix.qfsdk.common;

public interface Apis {

	public static final String BASE_URL = "http://pay.sdkservice.example:30002/";
	public static final String USER_USR = "http://user.sdkservice.example:30002/";
 
	public static final String GET_PAYMENT_CHANNELS_URL = "";     // 获取支付渠道
	public static final String GET_ORDER_URL = BASE_URL + "get_order";          // 获取订单
	public static final String VALIDATE_ORDER_URL = BASE_URL + "check_order";   // 验证订单
	public static final String QUERY_COINS_URL = BASE_URL + "get_coins";        // 查询智币
	public static final String PURCHASE_WITH_COIN_URL = BASE_URL + "spend";     // 智币支付

	public static final String GET_USER_INFO = USER_USR + "get_userinfo";		// 用户信息
	public static final String GET_USER_ID = USER_USR + "get_userid"; 			// 通过token获取userid
	public static final String GET_APP_TOKEN = USER_USR + "get_app_token";      // 第三方获取appToken
}
