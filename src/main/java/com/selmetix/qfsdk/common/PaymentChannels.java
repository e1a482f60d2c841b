/*
 * Integer ids for the payment channels an order can use, with 0 meaning unknown and distinct
 * values from 1 to 11, so a channel can be picked by comparing or switching on the id.
 */
package com.selmetix.qfsdk.common;

public interface PaymentChannels {

	public static final int UNKNOWN = 0;

	public static final int CMCC_SMS = 1; // 移动短信
	public static final int CUCC_SMS = 2; // 联通短信
	public static final int CTCC_SMS = 3; // 电信短信

	public static final int CMCC_PREPAID_CARD = 4; // 移动神州行卡
	public static final int CUCC_PREPAID_CARD = 5; // 联通一卡充
	public static final int CTCC_PREPAID_CARD = 6; // 电信点卡

	public static final int ALI_PAY = 7;   // 支付宝
	public static final int UNIY_PAY = 8;  // 银联
	public static final int QIFAN_COIN = 9; // 智币

	public static final int WX_PAY = 10; // 微信
	public static final int PP_PAY = 11; // PP币

}
