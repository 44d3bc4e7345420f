/*
 * Static accessors over the app's default shared preferences. They track first run, launch count
 * and first launch date, the rate-me and how-to-blend flags, the AdMob flag, and the time of the
 * last ad. Every setter writes with commit(), which saves synchronously.
 */
package com.ellatra.free.helpers;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

public class SharedPrefHelper {
    private static final String IS_FIRST_RUN = "isFirstRun";
    private static final String LAUNCH_DATE = "launchDate";
    private static final String LAUNCH_COUNT = "launchCount";
    private static final String DONT_SHOW_RATE_ME = "dontShowRateMe";
    private static final String IS_AD_MOB = "isAdMob";
    private static final String AD_LAST_RUN_TIME = "adLastRunTime";
    private static final String SHOW_HOWTO_BLEND = "showHowtoBlend";


    /**
     * Returns true until the flag has been stored as false. Passing setWasFirstRun=true stores
     * false, so only the first such call gets true.
     */
    public static boolean isFirstRun(Context context, boolean setWasFirstRun) {
        boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_FIRST_RUN, true);
        if (setWasFirstRun) {
            if (isFirstRun)  {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_FIRST_RUN, false).commit();
            }
        }
        return isFirstRun;
    }

    /**
     * Defaults to false when the flag has never been set.
     */
    public static boolean isAdMob(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_AD_MOB, false);
    }
    public static void setIsAdMob(Context context, boolean isAdMob) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_AD_MOB, isAdMob).commit();
    }

    public static void setImageUri(Context context, Uri imageUri) {
    }

    /**
     * 0 means no ad time has been recorded yet, so the result is false. For example, a time stored
     * 90,000 ms ago is below 120,000 ms and gives true, while 150,000 ms ago gives false.
     */
    public static boolean ranUpInLastTwoMinutes(Context context) {
        long lastRun = PreferenceManager.getDefaultSharedPreferences(context).getLong(AD_LAST_RUN_TIME, 0);
        if (lastRun != 0) {
            Date lastRunDate = new Date(lastRun);
            Date currentDate = new Date();
            long diff = currentDate.getTime() - lastRunDate.getTime();
            if (diff < 2 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }
    /**
     * Stores the current time in epoch milliseconds, which is the value ranUpInLastTwoMinutes
     * compares against.
     */
    public static void setLastAdRunTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(AD_LAST_RUN_TIME, new Date().getTime()).commit();
    }

    public static boolean dontShowRateMeAgain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DONT_SHOW_RATE_ME, false);
    }

    public static long getLaunchCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAUNCH_COUNT, 0);
    }
    /**
     * This read and write are separate steps, so two concurrent callers can both read the same
     * count and store the same count + 1.
     */
    public static void addLaunchCount(Context context) {
        long count = getLaunchCount(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAUNCH_COUNT, count + 1).commit();
    }

    /**
     * Returns 0 until setFirstLaunchDate has stored a time.
     */
    public static long getFirstLaunchDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAUNCH_DATE, 0);
    }
    /**
     * Overwrites any earlier value on each call, so the stored date is the first launch only if
     * the caller calls this once.
     */
    public static void setFirstLaunchDate(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAUNCH_DATE, System.currentTimeMillis()).commit();
    }

    public static void setDontShowRateMeAgain(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DONT_SHOW_RATE_ME, true).commit();
    }
    /**
     * Sets the counter back to 0, the same value getLaunchCount returns when the key is absent.
     */
    public static void resetLaunchCount(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LAUNCH_COUNT, 0).commit();
    }
    /**
     * The key stores "show" rather than "don't show", so this method writes false.
     */
    public static void setDontShowHowToBlendAgain(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHOW_HOWTO_BLEND, false).commit();
    }
    /**
     * Defaults to true, so the hint counts as showable until setDontShowHowToBlendAgain runs.
     */
    public static boolean showHowToBlend(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_HOWTO_BLEND, true);
    }
}
