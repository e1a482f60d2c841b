// Stand-in for the Unicom Wo payment SDK (a billing service that can't be had here): its request code.
package com.unicom.woopenchannelpayment.utiltools;

public final class ResourceTool {
    /** The request code the payment screen is started with; the cashier's prepaid card screen uses 200. */
    public static final int SDK_DATA_REQ = 0x5701;

    private ResourceTool() {
    }
}
