// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): what is to be paid.
package com.ehoo.app;

public class PayOption {
    String chargePoint;
    String orderDate;
    String orderId;
    String phone;

    public void setOpenChargePoint(String chargePoint) {
        this.chargePoint = chargePoint;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public void setOrderID(String orderId) {
        this.orderId = orderId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
