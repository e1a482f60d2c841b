/*
 * Exchange outcome: order, user and product ids, game order, coins spent and coins left. The
 * no-argument form keeps statusCode failed.
 */
package com.selmetix.qfsdk.transaction;

public class QFExchangeResult extends QFTransactionResult {

    public String orderId;
    public String userId;
    public String productId;
    public String gameOrder;
    public int costCoins;
    public int remainCoins;

    public QFExchangeResult() {
    }

    public QFExchangeResult(int status) {
        this.statusCode = status;
    }
}
