/*
 * Shows the preference screen from R.xml.preferences and turns some preference clicks into
 * EventBus events for other components to handle. onCreate wires the install-CA and clear-archives
 * entries and drops the tutorial entry when the app has no tutorial. onCreateView fills the
 * orientation summary and hides that entry on devices that neither rotate nor are tablets. Between
 * onResume and onPause the fragment listens for preference changes, refreshing the orientation
 * summary or clearing a tutorial default project. Static getters read the same default
 * SharedPreferences for other classes and supply fallbacks for keys never written.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belsaria.ikonclient.events.ClearArchivesEvent;
import com.belsaria.ikonclient.events.InstallCertificationAuthorityEvent;
import com.belsaria.ikonclient.events.RequestOrientationEvent;
import com.belsaria.ikonclient.objects.TutorialProject;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";
    public static final String KEY_PREF_GENERAL = "pref_general";
    public static final String KEY_PREF_FULLSCREEN = "pref_fullscreen";
    public static final String KEY_PREF_AUTOSTART_PROJECT = "pref_autostart_project";
    public static final String KEY_PREF_INSTALL_CA = "pref_install_ca";
    public static final String KEY_PREF_CLEAR_ARCHIVES = "pref_clear_archives";
    /**
     * Name of a separate SharedPreferences file, distinct from the default preferences behind this
     * screen; KEY_PREF_DEFAULT_PROJECT is stored there.
     */
    public static final String PREFS_NAME = "ClientPrefs";
    public static final String KEY_PREF_DEFAULT_PROJECT = "pref_default_project";
    public static final String KEY_PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public static final String KEY_PREF_ORIENTATION = "pref_orientation";
    public static final String KEY_PREF_TUTORIAL = "pref_tutorial";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.preferences);

        Preference installCertificationAuthority = findPreference(KEY_PREF_INSTALL_CA);
        installCertificationAuthority.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                EventBus.getDefault().post(new InstallCertificationAuthorityEvent());
                // Returning true marks the click as handled, so no further click processing runs.
                return true;
            }
        });

        Preference clearArchives = findPreference(KEY_PREF_CLEAR_ARCHIVES);
        clearArchives.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                EventBus.getDefault().post(new ClearArchivesEvent());
                return true;
            }
        });

        if (!MainApplication.hasTutorial()) {
            PreferenceCategory general = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            general.removePreference(findPreference(KEY_PREF_TUTORIAL));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListPreference orientationPreference = (ListPreference) findPreference(KEY_PREF_ORIENTATION);
        // A ListPreference summary is set here from the stored value. findIndexOfValue returns -1
        // when nothing is stored (the "" fallback), which leaves the summary from the XML.
        int index = orientationPreference.findIndexOfValue(getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_ORIENTATION, ""));
        if (index >= 0) {
            orientationPreference.setSummary(orientationPreference.getEntries()[index]);
        }

        // Orientation stays available if the device can rotate or is a tablet; it is hidden only
        // when both are false.
        if (!MainApplication.canRotate() && !MainApplication.isTablet()) {
            PreferenceCategory general = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            general.removePreference(orientationPreference);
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

    /**
     * Runs only while registered, between onResume and onPause. An orientation value not found
     * among the entries neither updates the summary nor posts RequestOrientationEvent.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_PREF_ORIENTATION: {
                ListPreference orientationPreference = (ListPreference) findPreference(key);
                int index = orientationPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
                if (index >= 0) {
                    orientationPreference.setSummary(orientationPreference.getEntries()[index]);
                    EventBus.getDefault().post(new RequestOrientationEvent());
                }
                break;
            }
            case KEY_PREF_TUTORIAL: {
                // The default project is read from the PREFS_NAME file, not the default
                // preferences this screen edits. Any change to the tutorial preference, whatever
                // its new value, removes the default project only when it equals
                // TutorialProject.TUTORIAL_ID. -1 is the fallback when none is stored.
                SharedPreferences preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                long defaultProject = preferences.getLong(KEY_PREF_DEFAULT_PROJECT, -1L);
                if (defaultProject == TutorialProject.TUTORIAL_ID) {
                    preferences.edit().remove(KEY_PREF_DEFAULT_PROJECT).apply();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairing this registration with the unregistration in onPause keeps the listener from
        // firing while the fragment is paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @NonNull
    public static String getOrientation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the R.string.default_orientation resource when no orientation has been
        // chosen.
        return preferences.getString(KEY_PREF_ORIENTATION, context.getString(R.string.default_orientation));
    }

    public static boolean getAutostartProject(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Autostart defaults to true, while keep-screen-on and fullscreen below default to false.
        return preferences.getBoolean(KEY_PREF_AUTOSTART_PROJECT, true);
    }

    public static boolean getKeepScreenOn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(KEY_PREF_KEEP_SCREEN_ON, false);
    }

    public static boolean getFullscreen(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(KEY_PREF_FULLSCREEN, false);
    }

    private ActionBar getActionBar() {
        return ((MainActivity) getActivity()).getSupportActionBar();
    }
}
