/*
 * Robolectric tests for the rate prompt that an EditorActivity start may show. launched() adds
 * launches through SharedPrefHelper and moves the stored first-launch date back a given number of
 * days. Each start also counts as a launch, so a test builds up the count and age before starting
 * the editor. ShadowDialog keeps every dialog shown during the test, so its size counts prompts
 * cumulatively, and click() presses a button on the newest one.
 */
package com.ellatra.free.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ellatra.free.activities.EditorActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    /** Counts more launches and stores a first launch that many days back. */
    private static void launched(int launches, long daysAgo) {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < launches; i++) {
            SharedPrefHelper.addLaunchCount(context);
        }
        // The date is overwritten, not added to, so launched(0, 2) simply makes the first launch
        // two days old.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("launchDate", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    private static Activity startEditor() {
        return Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promptNeedsSevenLaunchesAndThreeDaysAndLaterOrNeverAnswerIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Five launches plus this start make six at three days, one short; the next start makes
        // seven but only two days back, so neither start prompts.
        launched(5, 3);
        startEditor();
        launched(0, 2);
        startEditor();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        launched(0, 3);
        startEditor();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Later resets the count to 0 and the first-launch date to now, which restarts both
        // thresholds.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, SharedPrefHelper.getLaunchCount(context));
        assertTrue(System.currentTimeMillis() - SharedPrefHelper.getFirstLaunchDate(context) < DAY);

        // Six launches plus the start reach seven again, giving the second prompt; after Never, a
        // start with eight launches shows none.
        launched(6, 3);
        startEditor();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click(AlertDialog.BUTTON_NEGATIVE);
        startEditor();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateOpensTheStorePageAndStopsThePrompt() {
        launched(6, 3);
        Activity activity = startEditor();
        click(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.caronfire.free", store.getDataString());
        assertTrue(SharedPrefHelper.dontShowRateMeAgain(RuntimeEnvironment.getApplication()));
    }
}
