/*
 * User info request; adds nothing beyond the inherited productId field.
 */
package com.selmetix.qfsdk.transaction;

public class QFGetUserInfoRequest extends QFTransactionRequest {

    public QFGetUserInfoRequest() {
    }
}
