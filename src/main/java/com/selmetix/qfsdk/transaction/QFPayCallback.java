/*
 * Callback receiving a pay result together with the pay request.
 */
package com.selmetix.qfsdk.transaction;

public interface QFPayCallback extends QFTransactionCallback<QFPayResult, QFPay> {
}
