package com.selmetix.qfsdk.transaction;

import com.selmetix.qfsdk.common.QFStatusCode;

/**
 * Base for result types: statusCode starts as QFStatusCode.FAILED, and isSuccess is true only when
 * it equals QFStatusCode.SUCCESS, so any other code counts as failure.
 */
public abstract class QFTransactionResult {

    public int statusCode;

    public QFTransactionResult() {
        this.statusCode = QFStatusCode.FAILED;
    }

    public QFTransactionResult(int status) {
        this.statusCode = status;
    }

    public boolean isSuccess() {
        return this.statusCode == QFStatusCode.SUCCESS;
    }
}
