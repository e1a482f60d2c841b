/*
 * Callback for user info, typed with the base result and base request classes.
 */
package com.selmetix.qfsdk.transaction;

public interface QFGetUserInfoCallback extends QFTransactionCallback<QFTransactionResult, QFTransactionRequest> {
}
