// Stand-in for Google Mobile Ads (play-services-ads, not served): initialising does nothing, no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
