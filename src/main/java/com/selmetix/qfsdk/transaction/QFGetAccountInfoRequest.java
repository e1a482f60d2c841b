/*
 * Account info request; adds nothing beyond the inherited productId field.
 */
package com.selmetix.qfsdk.transaction;

public class QFGetAccountInfoRequest extends QFTransactionRequest {

    public QFGetAccountInfoRequest() {
    }
}
