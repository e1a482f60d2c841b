/*
 * Account details: user id, nickname, avatar URL, token and coin count. The no-argument
 * constructor leaves statusCode failed.
 */
package com.selmetix.qfsdk.transaction;

public class QFGetAccountInfoResult extends QFTransactionResult {

    public String userId;
    public String nickname;
    public String avatarUrl;
    public String token;
    public int qfCoinCount;

    public QFGetAccountInfoResult() {
    }

    public QFGetAccountInfoResult(int status) {
        this.statusCode = status;
    }
}
