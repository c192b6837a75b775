/*
 * Keeps a static reference to the running application so static helpers can read boolean resource
 * flags without a context; at launch it starts the analytics agent when a key is set and opens the
 * database.
 */
package com.belsaria.ikonclient;

import android.app.Application;
import android.content.res.Resources;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.flurry.android.FlurryAgent;

public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        // Set first so the static helpers work from here on; they need onCreate to have run.
        instance = this;
        super.onCreate();

        String flurryKey = getString(R.string.flurry_key);
        // An empty key skips the analytics agent.
        if (!flurryKey.isEmpty())
            new FlurryAgent.Builder().build(this, flurryKey);

        DatabaseHelper.getInstance(this).getReadableDatabase();
    }

    public static boolean canRotate() {
        Resources resources = instance.getResources();
        return resources != null && resources.getBoolean(R.bool.canRotate);
    }

    public static boolean isTablet() {
        Resources resources = instance.getResources();
        return resources != null && resources.getBoolean(R.bool.isTablet);
    }

    public static boolean hasTutorial() {
        Resources resources = instance.getResources();
        return resources != null && resources.getBoolean(R.bool.tutorial_enable);
    }
}
