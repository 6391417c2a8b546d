package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK (AdMob) interstitial: shows no ad. show() counts as an ad
 * that was opened and closed at once, so the listener's onAdClosed runs.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void loadAd(AdRequest request) { loaded = request != null; }

    public boolean isLoaded() { return loaded; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /**
     * Calls onAdClosed at once even when nothing was loaded, where the SDK shows nothing.
     */
    public void show() {
        loaded = false;
        if (adListener != null) adListener.onAdClosed();
    }
}
