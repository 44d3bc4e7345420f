/*
 * Stand-in for the analytics tracking library's EasyTracker, which was never published to a
 * registry: the analytics service is not rebuilt. Hits are logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = EasyTracker.class.getSimpleName();
    private static EasyTracker instance;

    /**
     * Context is ignored; the library's EasyTracker reads its resource settings through it.
     */
    public static EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "Hit: " + params);
    }
}
