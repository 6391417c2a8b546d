package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (AdMob): ad events; only the close event is ever sent. */
public abstract class AdListener {
    public void onAdClosed() {}
}
