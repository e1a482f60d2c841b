package com.selmetix.qfsdk.payment.channel;

public class QFPaymentChannelFactory {

    public static QFPaymentChannel getPaymentChannelById(int channelId) {
        switch (channelId) {
            case 1:
            case 2:
            case 3:
                return new QFSMSPay();
            case 4:
            case 5:
            case 6:
                return new QFPrepaidCard();
            case 7:
                return new QFAliPay();
            case 8:
                return new QFPayeco();
            default:
                return new QFRemotePay();
        }
    }
}
