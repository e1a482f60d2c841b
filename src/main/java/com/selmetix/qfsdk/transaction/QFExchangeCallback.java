/*
 * Callback receiving an exchange result together with the exchange request.
 */
package com.selmetix.qfsdk.transaction;

public interface QFExchangeCallback extends QFTransactionCallback<QFExchangeResult, QFExchange> {
}
