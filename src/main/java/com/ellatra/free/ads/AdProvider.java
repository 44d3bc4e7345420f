/*
 * Contract for an ad source: set it up with an activity, then ask it to show an ad.
 */
package com.ellatra.free.ads;

import android.app.Activity;

public interface AdProvider {
    public void init(Activity activity);
    public boolean showAd(Activity activity);
}
