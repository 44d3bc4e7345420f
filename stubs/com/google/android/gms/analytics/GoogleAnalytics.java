/*
 * Stand-in for the analytics service's GoogleAnalytics, which no registry here serves: the
 * analytics service is not rebuilt. Reports are logged.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = GoogleAnalytics.class.getSimpleName();
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The library starts automatic screen tracking for the activity here; this stub sends nothing.
     */
    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "Activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "Activity stop: " + activity.getClass().getName());
    }
}
