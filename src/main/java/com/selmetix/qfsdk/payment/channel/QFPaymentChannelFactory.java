/*
 * Maps a payment channel id to a new channel object. The three carrier SMS ids share QFSMSPay and
 * the three prepaid card ids share QFPrepaidCard. ALI_PAY and UNIY_PAY get their own classes, and
 * any other id falls back to QFRemotePay.
 */
package com.selmetix.qfsdk.payment.channel;

import com.selmetix.qfsdk.common.PaymentChannels;

public class QFPaymentChannelFactory {

    public static QFPaymentChannel getPaymentChannelById(int channelId) {
        switch (channelId) {
            case PaymentChannels.CMCC_SMS:
            case PaymentChannels.CUCC_SMS:
            case PaymentChannels.CTCC_SMS:
                return new QFSMSPay();
            case PaymentChannels.CMCC_PREPAID_CARD:
            case PaymentChannels.CUCC_PREPAID_CARD:
            case PaymentChannels.CTCC_PREPAID_CARD:
                return new QFPrepaidCard();
            case PaymentChannels.ALI_PAY:
                return new QFAliPay();
            case PaymentChannels.UNIY_PAY:
                return new QFPayeco();
            default:
                return new QFRemotePay();
        }
    }
}
