/*
 * Shows the hint on blending a dent into the photo. OK only closes it, while the negative button
 * records the never-again choice through SharedPrefHelper. Nothing here reads that choice back, so
 * the caller decides whether to show the dialog at all.
 */
package com.ellatra.free.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.carprank.free.R;
import com.ellatra.free.helpers.SharedPrefHelper;

public class HowToDialogsHelper {

    /**
     * Tells how to blend a dent into the photo. "Don't show again" stops the hint for good.
     */
    public static void showHowToBlendDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.how_to_blend_title)
                .setMessage(R.string.how_to_blend_message)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPrefHelper.setDontShowHowToBlendAgain(activity);
                    }
                })
                .show();
    }
}
