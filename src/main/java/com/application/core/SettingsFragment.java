/*
 * Shows the settings screen from an XML resource and reacts to a few preferences, while static
 * getters let other code read the same values from the default SharedPreferences. The change
 * listener is registered in onResume and unregistered in onPause, so changes are handled only
 * while the screen is visible. Changing the orientation updates that row's summary and posts
 * RequestOrientationEvent, and changing the tutorial preference clears the default project when it
 * is the tutorial project. Clicking the install-CA row posts InstallCertificationAuthorityEvent
 * for some other component to handle.
 */
package com.application.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.ActionBar;

import com.application.core.events.InstallCertificationAuthorityEvent;
import com.application.core.events.RequestOrientationEvent;
import com.application.core.objects.LocalTutorialProject;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Prefs file.
    public static final String PREFS_NAME = "ClientPrefs";

    // Keys.
    public static final String KEY_PREF_GENERAL = "pref_general";
    /**
     * Stored as a long in the PREFS_NAME file, not in the default preferences used by the other
     * keys.
     */
    public static final String KEY_PREF_DEFAULT_PROJECT = "pref_default_project";
    public static final String KEY_PREF_AUTOSTART_PROJECT = "pref_autostart_project";
    public static final String KEY_PREF_ORIENTATION = "pref_orientation";
    public static final String KEY_PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public static final String KEY_PREF_FULLSCREEN = "pref_fullscreen";
    public static final String KEY_PREF_TUTORIAL = "pref_tutorial";
    public static final String KEY_PREF_INSTALL_CA = "pref_install_ca";

    public static final String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Must run before any findPreference call, since those look up entries created from this
        // resource.
        addPreferencesFromResource(R.xml.preferences);

        Preference installCa = findPreference(KEY_PREF_INSTALL_CA);
        installCa.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EventBus.getDefault().post(new InstallCertificationAuthorityEvent());
                return true;
            }
        });

        // Without a tutorial, its row is removed so that it cannot be toggled.
        if (!MainApplication.hasTutorial()) {
            PreferenceCategory general = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            Preference tutorial = findPreference(KEY_PREF_TUTORIAL);
            general.removePreference(tutorial);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListPreference listPreference =
            (ListPreference) findPreference(KEY_PREF_ORIENTATION);
        // An unset or unknown value gives index -1, and the summary is then left unchanged.
        String orientation = getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_ORIENTATION, "");
        int index = listPreference.findIndexOfValue(orientation);
        if (index >= 0) {
            listPreference.setSummary(listPreference.getEntries()[index]);
        }

        // The orientation list is shown only on devices that can rotate or on tablets.
        if (!(MainApplication.canRotate() || MainApplication.isTablet())) {
            PreferenceCategory general = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            general.removePreference(listPreference);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getActionBar casts the host activity to MainActivity, so this fragment must be attached
        // to one.
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.settings_title);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored.
        switch (key) {
            case KEY_PREF_ORIENTATION:
                ListPreference listPreference = (ListPreference) findPreference(key);
                int index = listPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
                if (index >= 0) {
                    listPreference.setSummary(listPreference.getEntries()[index]);
                    // The event is posted only for values found in the list, together with the new
                    // summary.
                    EventBus.getDefault().post(new RequestOrientationEvent());
                }
                break;

            case KEY_PREF_TUTORIAL:
                SharedPreferences clientPrefs = getActivity().getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
                // -1 is used when no default project is stored, so nothing is removed then.
                long pid = clientPrefs.getLong(KEY_PREF_DEFAULT_PROJECT, -1);
                if (pid == LocalTutorialProject.TUTORIAL_ID) {
                    clientPrefs.edit().remove(KEY_PREF_DEFAULT_PROJECT).apply();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the adapter refresh redraws rows whose summaries
        // may have changed while the screen was paused.
        getPreferenceScreen().getSharedPreferences().
            registerOnSharedPreferenceChangeListener(this);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().
            unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Falls back to the default_orientation string resource when no value is stored.
     */
    public static String getOrientation(Context context) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(KEY_PREF_ORIENTATION,
                context.getString(R.string.default_orientation));
    }

    public static boolean getAutostartProject(Context context) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        // Autostart defaults to true, while keep-screen-on and fullscreen default to false.
        return sharedPreferences.getBoolean(KEY_PREF_AUTOSTART_PROJECT, true);
    }

    public static boolean getKeepScreenOn(Context context) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_PREF_KEEP_SCREEN_ON, false);
    }

    public static boolean getFullscreen(Context context) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(KEY_PREF_FULLSCREEN, false);
    }

    private ActionBar getActionBar() {
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

}
