// Part of the billing stand-in (the store's billing service can't be reached here).
package com.oblazo.wandcam.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
