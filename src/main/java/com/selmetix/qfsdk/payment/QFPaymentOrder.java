package com.selmetix.qfsdk.payment;

import com.selmetix.qfsdk.common.UserChannels;

public class QFPaymentOrder {

	// 订单号，必填
	public String id;

	// 渠道ID，必填
	public int payChannelId;

	// 用户渠道ID，必填
	public int userChannelId = UserChannels.DEFAULT;

	// 价格，单位:分，必填
	public int price;

	// 商品ID，必填
	public String productId;

	// 商品名称，必填
	public String productName;

	// APPID，必填
	public String appId;
	
	// 密钥，必填
	public String appKey;

	// 用户ID，必填
	public String userId;
	
	// 用户名称，必填
	public String userName;
		
	// 设备IMEI号，必填
	public String imei;
		
	// 设备IMSI号，必填
	public String imsi;
		
	// 设备机型，必填
	public String device;
		
	// 设备操作系统版本，必填
	public String osVersion;
	
	// 游戏版本号，必填
	public String gameVersion;
	
	// 大厅版本号，必填
	public String hallVersion;
	
	// SDK版本号，必填
	public String sdkVersion;

	// S-User-Token，用于智币支付，选填
	public String accessToken;

	// 短信支付方式，1:普通扣费,2:指定 16155，选填
	public int SMSPayType = 1;
	
	// 神州行卡号
	public String cardCode;
	
	// 神州行卡密码
	public String cardPwd;
	
	// 是否为沙盒环境
	public boolean isInSandbox;   
	
	// 交易订单附加信息、智币支付时可以用来传递游戏内的透传参数
	public String transactionExtra; 
		
	// 服务端扩展参数（json格式）
	public String serverExtraParams;
	
	// 是否需要验证以便确保付费结果确实有效
	public boolean needValidate;
	

}
