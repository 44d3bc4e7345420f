/*
 * Rotates through ad sources by index. The last used index is kept in default shared preferences
 * under "lastAd". Each call picks the next index, shows that source, then stores the index and the
 * current time through SharedPrefHelper.
 */
package com.ellatra.free.ads;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ellatra.free.helpers.SharedPrefHelper;

public class AdsHelper {
    private static final String TAG = AdsHelper.class.getSimpleName();
    AdsEnum[] adsList = {AdsEnum.AdMob};

    public void displayAd(Activity activity) {
        int lastAd = PreferenceManager.getDefaultSharedPreferences(activity).getInt("lastAd", -1);
        Log.v(TAG, "LastAd: " + lastAd);
        int nextAdToShow = lastAd + 1;
        // The reset checks lastAd, not nextAdToShow. With one source, -1 gives index 0, 0 gives
        // index 1, and 1 wraps back to 0.
        if (lastAd >= adsList.length) {
            nextAdToShow = 0;
        }

        int i = 0;
        AdsEnum adsToShowNext = null;
        for (AdsEnum ads : AdsEnum.values()) {
            if (i == nextAdToShow) {
                adsToShowNext = ads;
                break;
            }
            i++;
        }
        // An index past the enum, such as 1 in the trace above, finds no entry, so AdMob is used
        // instead.
        if (adsToShowNext == null) {
            adsToShowNext = AdsEnum.AdMob;
        }

        Log.v(TAG, "Ads to show: " + adsToShowNext);
         switch (adsToShowNext) {
             case AdMob:
                 if (AdMobAdProvider.getInstance().showAd(activity)) {
                     break;
                 }
         }

        // The chosen index is saved even when it was out of range, and the next call resets it to
        // 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("lastAd", nextAdToShow).commit();
        SharedPrefHelper.setLastAdRunTime(activity);
    }

    enum AdsEnum {
        AdMob
    }
}
