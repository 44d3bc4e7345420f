package com.ellatra.free.activities;

import android.app.Activity;

/**
 * Base class of the app's screens.
 */
public abstract class AbstractActivity extends Activity {
}
