/*
 * Payment outcome with order, user, game order and product ids plus price. statusCode stays failed
 * unless set.
 */
package com.selmetix.qfsdk.transaction;

public class QFPayResult extends QFTransactionResult {

    public String orderId;
    public String userId;
    public String gameOrder;
    public String productId;
    public int price;

    public QFPayResult() {
    }

    public QFPayResult(int status) {
        this.statusCode = status;
    }
}
