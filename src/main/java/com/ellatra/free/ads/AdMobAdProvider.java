/*
 * A single AdMob interstitial provider, created on first request. init builds the InterstitialAd
 * for an activity and sets its ad unit id. showAd then starts a load and shows the ad from the
 * load callback. init must run before showAd, because showAd uses the interstitial field that init
 * fills.
 */
package com.ellatra.free.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobAdProvider implements AdProvider {
    private static final String TAG = AdMobAdProvider.class.getSimpleName();
    private static AdMobAdProvider instance;

    private static final String KEY = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;

    private AdMobAdProvider() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AdMobAdProvider getInstance() {
        if (instance == null) {
            instance = new AdMobAdProvider();
        }
        return instance;

    }

    @Override
    public void init(final Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(KEY);

    }

    @Override
    public boolean showAd(Activity activity) {

        // Begin loading your interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // The ad can only be shown once loading finishes, so show() is called from this callback
        // rather than right after loadAd.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (interstitial.isLoaded()) {
                    Log.v(TAG, "AdMob Loaded, show ad.");
                    interstitial.show();
                } else {
                    Log.w(TAG, "AdMob NOT loaded");
                }

            }
        });
        // Always returns true, even when no ad loads later, because loading finishes
        // asynchronously after this method returns.
        return true;
    }
}
