/*
 * Robolectric tests that check ad rotation and timing through the default SharedPreferences, where
 * "lastAd" holds the index of the last ad shown and "adLastRunTime" the time it ran. Each test
 * starts from empty preferences, so the first EditorActivity start counts as the first run.
 * Results are read back through SharedPrefHelper or the raw keys once the main looper has been
 * idled.
 */
package com.ellatra.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellatra.free.activities.EditorActivity;
import com.ellatra.free.helpers.SharedPrefHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {

    /**
     * ImageLoader is a process-wide singleton, so it is torn down after every test; the guard
     * covers tests that never start an activity.
     */
    @After
    public void tearDown() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static Activity startEditor() {
        Activity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // An ad load posts its loaded callback to the main looper, so without idling here the ad
        // would not yet have shown or moved "lastAd".
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsAnAdOnlyAfterTheFirstRunAndOutsideTheTwoMinutes() {
        // First start is the first run, so no ad is shown and neither the rotation index nor the
        // timestamp is stored.
        startEditor();
        assertFalse(prefs().contains("lastAd"));
        assertFalse(SharedPrefHelper.ranUpInLastTwoMinutes(context()));

        startEditor();
        assertTrue(ShadowLog.getLogsForTag("AdMobAdProvider").stream()
                .anyMatch(log -> log.msg.equals("AdMob Loaded, show ad.")));
        assertEquals(0, prefs().getInt("lastAd", -1));
        assertTrue(SharedPrefHelper.ranUpInLastTwoMinutes(context()));

        // The third start falls inside the two-minute window, so no ad runs and the index stays at
        // 0 instead of moving to 1.
        startEditor();
        assertEquals(0, prefs().getInt("lastAd", -1));
    }

    @Test
    public void rotationMovesOnAndWrapsAround() {
        Activity activity = startEditor();
        AdsHelper adsHelper = new AdsHelper();

        // Seeding index 0 shows that the rotation has two slots: displayAd moves it to 1, then
        // wraps it back to 0.
        prefs().edit().putInt("lastAd", 0).commit();
        adsHelper.displayAd(activity);
        assertEquals(1, prefs().getInt("lastAd", -1));
        adsHelper.displayAd(activity);
        assertEquals(0, prefs().getInt("lastAd", -1));
    }

    @Test
    public void twoMinuteWindowCountsFromTheLastAd() {
        assertFalse(SharedPrefHelper.ranUpInLastTwoMinutes(context()));
        long now = System.currentTimeMillis();
        prefs().edit().putLong("adLastRunTime", now - 3 * 60 * 1000).commit();
        assertFalse(SharedPrefHelper.ranUpInLastTwoMinutes(context()));
        prefs().edit().putLong("adLastRunTime", now - 60 * 1000).commit();
        assertTrue(SharedPrefHelper.ranUpInLastTwoMinutes(context()));
        // A stored time an hour in the future also counts as recent, so a later timestamp is not
        // rejected.
        prefs().edit().putLong("adLastRunTime", now + 60 * 60 * 1000).commit();
        assertTrue(SharedPrefHelper.ranUpInLastTwoMinutes(context()));
    }

    @Test
    public void firstRunLastsUntilItIsCleared() {
        // Passing false only reads the flag; passing true reads it as still set and then clears
        // it, so the third call sees false.
        assertTrue(SharedPrefHelper.isFirstRun(context(), false));
        assertTrue(SharedPrefHelper.isFirstRun(context(), true));
        assertFalse(SharedPrefHelper.isFirstRun(context(), false));
    }
}
