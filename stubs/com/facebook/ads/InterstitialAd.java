// Stand-in for the Audience Network SDK (com.facebook.ads), an ad service that no registry here
// serves: only what imgview calls, so that its ad code runs with no network and no account.
package com.facebook.ads;

import android.content.Context;

/** Loads at once: loadAd() reports onAdLoaded, and show() reports onInterstitialDisplayed. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null)
            listener.onAdLoaded(this);
    }

    /**
     * Never reports onInterstitialDismissed, which the SDK does once the user closes the ad.
     */
    public void show() {
        if (listener != null)
            listener.onInterstitialDisplayed(this);
    }

    public void destroy() {
        listener = null;
    }
}
