package com.selmetix.qfsdk.transaction;

public abstract class QFTransactionResult {

    public int statusCode;

    /**
     * -1 keeps a new result unsuccessful until a real status is set.
     */
    public QFTransactionResult() {
        this.statusCode = -1;
    }

    public QFTransactionResult(int status) {
        this.statusCode = status;
    }

    /**
     * Only 0 counts as success. Every other code, negative included, is failure.
     */
    public boolean isSuccess() {
        return this.statusCode == 0;
    }
}
