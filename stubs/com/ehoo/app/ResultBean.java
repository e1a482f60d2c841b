// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): a payment's outcome.
package com.ehoo.app;

public class ResultBean {
    /** The user cancelled on the confirm dialog. */
    public static final int CODE_USER_CANCEL = 65797;
    /** The SMS charge was refused or not sent. */
    public static final int CODE_PAY_FAILED = 65540;
    /** The SDK was not initialised, or the order lacks its charge point or id. */
    public static final int CODE_BAD_REQUEST = 65536;
    public static final int TYPE_SMS = 1;

    private final boolean success;
    private final int detailCode;

    ResultBean(boolean success, int detailCode) {
        this.success = success;
        this.detailCode = detailCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public int getType() {
        return TYPE_SMS;
    }

    /** Whether the SDK showed no message of its own. */
    public boolean isHideMessage() {
        return false;
    }
}
