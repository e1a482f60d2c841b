/*
 * Base for request types, giving each subclass a public productId field.
 */
package com.selmetix.qfsdk.transaction;

public abstract class QFTransactionRequest {

    public String productId;
}
