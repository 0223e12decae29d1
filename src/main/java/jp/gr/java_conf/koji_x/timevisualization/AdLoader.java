/*
 * Initializes the Mobile Ads SDK with the given app id, then loads a banner into the given view
 * using a default ad request.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdLoader {

    public static void loadBannerAd(Context context, String apliId, AdView adView) {
        MobileAds.initialize(context, apliId);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }
}
