// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): its set-up.
package com.ehoo.app;

import android.content.Context;

public final class PaySDK {
    static String merId;
    static String openAppId;
    static String feeType;
    static boolean initialised;
    static DialogProxy uiProxy;

    private PaySDK() {
    }

    public static void setMerID(String id) {
        merId = id;
    }

    public static void setOpenAppID(String id) {
        openAppId = id;
    }

    public static void setFeetype(String type) {
        feeType = type;
    }

    public static void setUIProxy(DialogProxy proxy) {
        uiProxy = proxy;
    }

    /** Answers "0000" when the merchant, the app and the fee type are given, else "0001". */
    public static void init(Context context, OnInitListener listener) {
        initialised = context != null && !isEmpty(merId) && !isEmpty(openAppId) && !isEmpty(feeType);
        if (listener != null) {
            listener.onInitResult(initialised ? "0000" : "0001");
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
