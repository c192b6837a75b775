/*
 * Launches MainActivity under Robolectric from a reset database to check the project list, the
 * drawer's settings screen and the effects of several settings. Most tests reach settings through
 * openSettings, act on a preference, and then check the activity, the stored preferences or the
 * started intent.
 */
package com.belsaria.ikonclient;

import static com.belsaria.ikonclient.TestSupport.context;
import static com.belsaria.ikonclient.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.ikonclient.objects.TutorialProject;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch, the drawer, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    private void launch() {
        // setup() drives the activity through create, start and resume, so the list and drawer
        // exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SettingsFragment openSettings() {
        ListView drawer = (ListView) activity.findViewById(com.delitestudio.drawer.R.id.drawer_list);
        // Position 1 of the drawer is settings; idle() lets the fragment transaction complete
        // before the lookup below.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void launchListsTheTutorialFirstAndTheDrawerOpensSettings() {
        TestSupport.createProject("Alpha", 80);
        launch();
        ListView list = TestSupport.projectList(activity);
        // The tutorial is listed at position 0, ahead of projects created in the database.
        assertEquals("Tutorial", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("Alpha", ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());
        assertEquals("Projects", activity.getSupportActionBar().getTitle());

        SettingsFragment settings = openSettings();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        for (String key : Arrays.asList("pref_orientation", "pref_autostart_project", "pref_keep_screen_on",
                "pref_fullscreen", "pref_tutorial", "pref_install_ca", "pref_clear_archives")) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void freshLaunchStartsTheDefaultProjectOnlyWithAutostart() {
        // Autostart is not set here, so an unset preference counts as on: the first launch still
        // starts the default project.
        TestSupport.clientPrefs().edit().putLong("pref_default_project", TutorialProject.TUTORIAL_ID).apply();
        launch();
        // The project is started for a result, with its id in project_id.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TutorialProject.TUTORIAL_ID, started.getLongExtra("project_id", 0));

        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_autostart_project", false).apply();
        launch();
        // The second launch sees the stored default but autostart off, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void orientationSettingAppliesAtOnce() {
        launch();
        SettingsFragment settings = openSettings();
        android.app.AlertDialog dialog = (android.app.AlertDialog) TestSupport.openPreference(settings, "pref_orientation");
        // Item 2 of the orientation list is landscape; the requested orientation changes without a
        // relaunch.
        dialog.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Landscape", settings.findPreference("pref_orientation").getSummary());
    }

    @Test
    public void turningTheTutorialOffDropsItAsDefault() {
        launch();
        TestSupport.clientPrefs().edit().putLong("pref_default_project", TutorialProject.TUTORIAL_ID).apply();
        SettingsFragment settings = openSettings();
        TestSupport.clickPreference(settings, "pref_tutorial");
        // Switching the tutorial off while it is the default removes the key rather than pointing
        // it at another project.
        assertFalse(TestSupport.clientPrefs().contains("pref_default_project"));
    }

    @Test
    public void installCaHandsTheBundledCertificateToTheSystem() throws Exception {
        launch();
        TestSupport.clickPreference(openSettings(), "pref_install_ca");
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        InputStream bundled = context().getResources().openRawResource(R.raw.rootca_v2);
        // Compares DER encodings, so the intent must carry the bundled certificate's exact bytes.
        byte[] expected = CertificateFactory.getInstance("X.509").generateCertificate(bundled).getEncoded();
        assertTrue(Arrays.equals(expected, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE)));
        assertEquals(context().getString(R.string.ca_name), install.getStringExtra(KeyChain.EXTRA_NAME));

        // The installer's answer carries no data, and is no scan result.
        shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearArchivesAsksThenDeletesThem() throws Exception {
        File archive = new File(context().getCacheDir(), "archives/suite.tar.gz");
        // Both steps must succeed for there to be an archive to delete; the file sits in its own
        // archives directory.
        assertTrue(archive.getParentFile().mkdirs() && archive.createNewFile());
        launch();
        TestSupport.clickPreference(openSettings(), "pref_clear_archives");
        // Nothing is deleted until the dialog tagged delete is confirmed.
        TestSupport.shownDialog(activity, "delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The whole archives directory is gone, not only the file in it.
        assertFalse(archive.getParentFile().exists());
    }
}
