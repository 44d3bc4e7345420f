/*
 * Stand-in for the ad service's AdListener, which no registry here serves: the ad service is not
 * rebuilt. Only the member that the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
