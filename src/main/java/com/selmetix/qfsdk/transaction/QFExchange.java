/*
 * Exchange request with the game's order reference and required coin count.
 */
package com.selmetix.qfsdk.transaction;

public class QFExchange extends QFTransactionRequest {

    public String gameOrder;
    public int requiredCoins;

    public QFExchange() {
    }
}
