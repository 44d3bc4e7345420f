/*
 * Decides at each launch whether to ask for a rating, using a launch count, a first-launch time
 * and a never-again flag kept through SharedPrefHelper. appLaunched updates the count and time,
 * then shows the dialog once both the launch threshold and the day threshold are met. The dialog's
 * three buttons stop the prompts for good, restart both thresholds, or open the store page through
 * rateApp.
 */
package com.ellatra.free.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.carprank.free.R;

/**
 * Counts the launches and, once the app has been used for a while, asks the user to rate it.
 */
public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAYS_UNTIL_PROMPT = 3;

    /**
     * Once the never-again flag is set this returns at once, so the count stops growing. The count
     * is raised before the check, so the seventh launch is the first that can qualify, and only
     * once three days have also passed. At launch seven on day two nothing shows; at launch eight
     * on day four the dialog appears.
     */
    public static void appLaunched(Activity activity) {
        if (SharedPrefHelper.dontShowRateMeAgain(activity)) {
            return;
        }
        SharedPrefHelper.addLaunchCount(activity);
        if (SharedPrefHelper.getFirstLaunchDate(activity) == 0) {
            SharedPrefHelper.setFirstLaunchDate(activity);
        }

        // DAYS_UNTIL_PROMPT is a long, so the product is computed in long arithmetic without
        // overflow: 3 × 86,400,000 = 259,200,000 ms is added to the stored first-launch time.
        long promptDate = SharedPrefHelper.getFirstLaunchDate(activity)
                + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000;
        if (SharedPrefHelper.getLaunchCount(activity) >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= promptDate) {
            showRateDialog(activity);
        }
    }

    /** Opens the app's store page, in the market app when there is one. */
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.caronfire.free")));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.caronfire.free")));
        }
    }

    private static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp(activity);
                        // The flag is set right after the store page is started, so the prompt
                        // stops whether or not the user actually rates.
                        SharedPrefHelper.setDontShowRateMeAgain(activity);
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count and the first-launch time makes both thresholds
                        // start over, so another seven launches and three days must pass before
                        // the next prompt.
                        SharedPrefHelper.resetLaunchCount(activity);
                        SharedPrefHelper.setFirstLaunchDate(activity);
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPrefHelper.setDontShowRateMeAgain(activity);
                    }
                })
                .show();
    }
}
