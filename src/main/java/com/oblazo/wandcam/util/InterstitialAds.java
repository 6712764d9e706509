package com.oblazo.wandcam.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.oblazo.wandcam.CameraActivity;
import com.oblazo.wandcam.app.AppState;

/**
 * Holds one interstitial for the whole process; all state is static and is built on the first
 * loadAd call.
 */
public class InterstitialAds {

    static InterstitialAd interstitial;
    static int shownCount;

    public static void loadAd ()
    {
        if (interstitial == null) {
            AppState.getScreen().onSaveState("Initializing Interstitial...");
            // Reset only when the interstitial is first built, so shownCount counts every show
            // since then.
            shownCount = 0;
            interstitial = new InterstitialAd(AppState.getScreen().getApplicationContext());
            interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    ((CameraActivity) AppState.getScreen()).hideProgress();
                    // A new request goes out straight from this callback, so another load is
                    // started each time an ad is closed.
                    InterstitialAds.requestAd();
                }
                @Override
                public void onAdOpened() {
                    AppState.logAnalyticsEvent("ad_interstitial");
                }
            });
        }

        if (interstitial != null && !interstitial.isLoaded()  && !interstitial.isLoading()) {
            requestAd();
        }

    }

    static void requestAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    public static boolean showAd ()
    {
        // Returns false and shows nothing when no interstitial exists or none is loaded; shownCount
        // rises only on a show.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            shownCount++;
            return true;
        }
        return false;
    }

}
