// Stand-in for the ads SDK's request (no registry serves the SDK).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Builds an empty request; the SDK's builder also takes keywords.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
