/*
 * Tracks whether the premium upgrade is owned by driving an IabHelper. setupBilling creates the
 * helper and starts its setup. On success it queries the inventory, whose listener sets
 * premiumOwned from either of two SKUs and pushes the result to the screen. launchPurchase starts
 * a flow that reports back through purchaseListener, and the hosting screen must pass its activity
 * results to handleActivityResult for that flow to finish. A null iabHelper means the helper was
 * disposed, and every listener then returns without touching any state.
 */
package com.oblazo.wandcam.util;

import android.content.Intent;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.billing.IabHelper;
import com.oblazo.wandcam.billing.IabResult;
import com.oblazo.wandcam.billing.Inventory;
import com.oblazo.wandcam.billing.Purchase;

public class BillingManager {
	
	IabHelper iabHelper;
	boolean setupComplete;
	/**
	 * These codes are passed to launchPurchaseFlow and come back with the activity result, so the
	 * two flows can be told apart.
	 */
	public int requestCodePremium = 1001;
	public int requestCodeOffer = 1002;
	boolean premiumOwned = false;

	public String getPremiumSku() { return "sku_premium"; }
	public String getOfferSku() { return "sku_premium_offer"; }
	
	IabHelper.QueryInventoryListener inventoryListener =
		new IabHelper.QueryInventoryListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				// If the helper has been disposed, return
				if (iabHelper == null) { return; }
				
				if (result.isFailure()) {
					AppState.getScreen().showShortToast("ERROR: Failed to query inventory: " + result);
					return;
				}
				
				Purchase premiumPurchaseP = inventory.getPurchase(getPremiumSku());
				Purchase premiumPurchaseO = inventory.getPurchase(getOfferSku());
				// Premium counts as owned if either the regular or the offer SKU is present and
				// passes verifyPurchase. The short-circuit turns a missing purchase into false
				// without dereferencing null.
				premiumOwned = 
						(premiumPurchaseP != null
							&& verifyPurchase(premiumPurchaseP))
						|| (premiumPurchaseO != null
							&& verifyPurchase(premiumPurchaseO));
				AppState.getScreen().setPremium(premiumOwned);
			}
		};
		
	IabHelper.PurchaseFinishedListener purchaseListener =
		new IabHelper.PurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {

				// If the helper has been disposed, return
				if (iabHelper == null) { return; }					
					
				if (result.isFailure()) {
					// A failure whose text mentions cancellation is treated as the user backing
					// out and stays silent; every other failure is shown.
					if (!result.toString().contains("canceled")) { 
						AppState.getScreen().showLongToast("Error: " + result);
					}
					return;
				} else if (!verifyPurchase(purchase)) {
					AppState.getScreen().showLongToast("Error: Authenticity verification failed.");
					return;
				}
				
				if (purchase.getSku().equals(getPremiumSku())
					|| purchase.getSku().equals(getOfferSku())) {
					
					// bought the premium
					premiumOwned = true;
					AppState.getScreen().onPurchaseSucceeded();
				}
			}
		};

	public void launchPurchase(String sku, int requestCode) {
		
		// Nothing is launched once premium is known to be owned, so a repeated tap cannot start a
		// second purchase.
		if (premiumOwned) { return; }
		
		try {
			iabHelper.launchPurchaseFlow(AppState.getScreen(),
					sku, requestCode, purchaseListener, "com.oblazo.wandcam");
		} catch (Exception e) {
			// If launching throws, for example before setup has produced a helper, the helper is
			// disposed and billing is set up afresh. The current attempt is dropped and the next
			// call uses the new helper.
			if (iabHelper!=null) {
				iabHelper.dispose();
				iabHelper = null;
			}
			setupBilling();
		}
	}

	public void setupBilling() {
		
		// create a new IabHelper
		
		try {
			iabHelper = new IabHelper(AppState.getContext(), getPublicKey());
			if (iabHelper == null) { return; }
			iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						AppState.getScreen().showShortToast("Problem setting up In-app Billing: " + result);
						return;
					} else {
						setupComplete = true;
						AppState.getScreen().showShortToast("setting up In-app Billing... Ok");
					}
					
					// The inventory is queried only after a successful setup, so premiumOwned
					// stays false until this asynchronous query returns.
					iabHelper.queryInventoryAsync(inventoryListener);
				}
			});
			
		} catch (Exception e) {
		}
	}

	String getPublicKey() {
		
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}
	
	public boolean handleActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Returns false when no helper exists, so the caller handles the result itself.
		if (iabHelper == null) { return false; }
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	boolean verifyPurchase(Purchase p) {
		return true;
	}
}
