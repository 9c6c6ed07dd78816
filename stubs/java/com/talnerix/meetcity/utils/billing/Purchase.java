// Stand-in for the Play In-app Billing v3 helper's Purchase (billing service, plain): exists only for a purchase a test paid.
package com.talnerix.meetcity.utils.billing;

public class Purchase {
    private final String orderId;
    private final String sku;

    Purchase(String orderId, String sku) {
        this.orderId = orderId;
        this.sku = sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:inapp):{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\"}";
    }
}
