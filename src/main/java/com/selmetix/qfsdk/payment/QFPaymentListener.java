package com.selmetix.qfsdk.payment;

import java.io.Serializable;

public interface QFPaymentListener extends Serializable {
	
	 /**
     * 支付成功回调
     * @param 		order
     */
    public void onSuccess(final QFPaymentOrder order);
    
    /**
	 * 支付失败回调
	 * @param code		错误码
	 * @param order		订单
	 */
	public void onFailed(int code, final QFPaymentOrder order);
	
	/**
     * 用户取消支付回调
     */
    public void onCancel();
    
    /**
     * 用户取消支付回调
     */
    public void onCancel(final QFPaymentOrder order);
}
