// Part of the billing stand-in (the store's billing service can't be reached here).
package com.oblazo.wandcam.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
