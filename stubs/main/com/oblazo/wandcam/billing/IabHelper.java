// Billing stand-in for the in-app billing helper (the store's billing service can't be reached
// here). It answers unpaid: setup succeeds, the inventory owns nothing and every purchase fails.
// Only a test's own call to setOwnedSkuForTest makes the inventory report an owned SKU.
package com.oblazo.wandcam.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    private static String ownedSku = null;

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {}

    public static void setOwnedSkuForTest(String sku) {
        ownedSku = sku;
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    /**
     * Despite its name, this calls the listener at once on the calling thread, before returning.
     */
    public void queryInventoryAsync(QueryInventoryListener listener) {
        Inventory inventory = new Inventory();
        if (ownedSku != null) inventory.purchases.put(ownedSku, new Purchase(ownedSku));
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE,
                "Billing service unavailable on this device"), null);
    }

    /** No purchase activity is ever started here, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {}
}
