// Stand-in for the ads SDK's listener (no registry serves the SDK).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's listener, no onAdLoaded or onAdFailedToLoad callback exists here.
 */
public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdOpened() {}
}
