// Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served): no ad loads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
