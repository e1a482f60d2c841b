/*
 * Generic callback that hands back a result together with the request it answers.
 */
package com.selmetix.qfsdk.transaction;

public interface QFTransactionCallback<Result extends QFTransactionResult, Request extends QFTransactionRequest> {
    void onCallback(Result result, Request request);
}
