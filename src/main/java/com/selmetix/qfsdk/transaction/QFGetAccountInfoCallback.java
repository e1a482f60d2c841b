/*
 * Callback receiving an account info result together with its account info request.
 */
package com.selmetix.qfsdk.transaction;

public interface QFGetAccountInfoCallback extends QFTransactionCallback<QFGetAccountInfoResult, QFGetAccountInfoRequest> {
}
