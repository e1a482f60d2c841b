/*
 * Payment request: product name, game order and price, plus flags for order validation and quick
 * pay.
 */
package com.selmetix.qfsdk.transaction;

public class QFPay extends QFTransactionRequest {

    public String productName;
    public String gameOrder;
    public int price;
    public boolean needValidateOrder;
    public boolean isQuickPay;

    public QFPay() {
    }
}
