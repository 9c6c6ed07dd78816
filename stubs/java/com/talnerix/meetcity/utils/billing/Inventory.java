// Stand-in for the Play In-app Billing v3 helper's Inventory (billing service, plain): the products a query listed.
package com.talnerix.meetcity.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
