// Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads, not served): only used as the key of the
// network extras bundle in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
