/*
 * Drives MainActivity under Robolectric the way a user reaches the project list: each test
 * launches the activity, taps list rows and menu items through TestSupport, answers dialogs, then
 * checks the database, project files and preferences. setUp drops the DatabaseHelper instance so
 * every test starts with no stored projects. launch fills the activity field that editor and
 * answer read, so it must run before either. Created projects sit at list row 1, because row 0 is
 * a fixed entry that offers clear but neither edit nor delete.
 */
package com.belsaria.ikonclient;

import static com.belsaria.ikonclient.TestSupport.clickMenu;
import static com.belsaria.ikonclient.TestSupport.context;
import static com.belsaria.ikonclient.TestSupport.idle;
import static com.belsaria.ikonclient.TestSupport.optionsMenu;
import static com.belsaria.ikonclient.TestSupport.projectList;
import static com.belsaria.ikonclient.TestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The project list's actions, through MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without this, projects from an earlier test would remain, and getProject(1) below could
        // return one of them.
        TestSupport.resetDatabase();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its list and menu exist
        // before the test taps anything.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private DatabaseHelper database() {
        return DatabaseHelper.getInstance(context());
    }

    private ProjectFragment editor() {
        // The project editor lives in the platform FragmentManager, while dialogs are looked up
        // through the support one in answer; this returns null if no editor is shown.
        return (ProjectFragment) activity.getFragmentManager().findFragmentByTag("tag_project");
    }

    private void answer(String tag, int button) {
        // button is a DialogInterface BUTTON_* constant; idling afterwards lets the work posted by
        // the click finish before the caller asserts.
        TestSupport.shownDialog(activity, tag).getButton(button).performClick();
        idle();
    }

    @Test
    public void addCreatesANumberedProjectAndStoresEachField() {
        launch();
        clickMenu(activity, R.id.projects_add);
        // Identifier 1 is the first row of a fresh database, and the default label is numbered
        // from it, giving "Project 1".
        BaseProject project = database().getProject(1);
        assertEquals("Project 1", project.getLabel());

        // The padded host checks trimming: " server.local " is stored as "server.local".
        TestSupport.enter(editor(), "host", " server.local ");
        TestSupport.enter(editor(), "port", "8080");
        assertEquals("server.local", project.getLocalHost());
        assertEquals(8080, project.getLocalPort());
        // The port text "8080" is stored as the int 8080 and also becomes the preference's
        // summary.
        assertEquals("8080", editor().findPreference("port").getSummary());
    }

    @Test
    public void validatorsMarkBadValuesAndClearTheMarkOnGoodOnes() {
        launch();
        clickMenu(activity, R.id.projects_add);
        EditText label = ((EditTextPreference) editor().findPreference("label")).getEditText();
        EditText host = ((EditTextPreference) editor().findPreference("host")).getEditText();
        EditText port = ((EditTextPreference) editor().findPreference("port")).getEditText();

        // Errors appear as the text changes, before OK is pressed, so validation runs on each edit
        // of the dialog's field.
        label.setText("");
        assertNotNull(label.getError());
        label.setText("Home");
        assertNull(label.getError());

        host.setText("not a host!");
        assertNotNull(host.getError());
        host.setText("server.local");
        assertNull(host.getError());

        // 0, 70000 and "abc" are each marked, while an empty port clears the mark.
        port.setText("0");
        assertNotNull(port.getError());
        port.setText("70000");
        assertNotNull(port.getError());
        port.setText("abc");
        assertNotNull(port.getError());
        port.setText("");
        assertNull(port.getError());
    }

    @Test
    public void editChangesTheSelectedProject() {
        // The project is created before launch so the list shows it at row 1 without a refresh.
        long id = TestSupport.createProject("Home", 80);
        launch();
        select(activity, 1);
        clickMenu(activity, R.id.edit);
        TestSupport.enter(editor(), "label", "Cabin");
        assertEquals("Cabin", database().getProject(id).getLabel());
        // The summary follows the new label as well as the stored row.
        assertEquals("Cabin", editor().findPreference("label").getSummary());
    }

    @Test
    public void deleteAsksThenRemovesRowFilesAndDefault() {
        long id = TestSupport.createProject("Home", 80);
        // The project's folder is created so the test can see delete remove it from disk.
        File folder = database().getProject(id).getPath();
        assertTrue(folder.mkdirs());
        // Storing this project as the default lets the test check that delete also removes that
        // preference.
        TestSupport.clientPrefs().edit().putLong("pref_default_project", id).apply();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("pref_autostart_project", false).apply();
        launch();

        select(activity, 1);
        clickMenu(activity, R.id.delete);
        // Cancelling keeps the row, so the count stays 1.
        answer("delete", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, database().getProjectsCount());

        // The row is selected again before the second delete.
        select(activity, 1);
        clickMenu(activity, R.id.delete);
        answer("delete", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, database().getProjectsCount());
        assertFalse(folder.exists());
        assertFalse(TestSupport.clientPrefs().contains("pref_default_project"));
        // One row remains after the only created project is gone: the fixed entry at row 0.
        assertEquals(1, projectList(activity).getCount());
    }

    @Test
    public void clearRemovesTheProjectsFolder() throws Exception {
        long id = TestSupport.createProject("Home", 80);
        File file = database().getProject(id).getConfigurationFile();
        // && means the empty configuration file is created only if its folder was made.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        launch();
        select(activity, 1);
        clickMenu(activity, R.id.clear);
        // The whole parent folder is gone, not only the file inside it.
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void tutorialHasNoEditOrDelete() {
        launch();
        select(activity, 0);
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.clear).isVisible());
        assertFalse(menu.findItem(R.id.edit).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        // A project created after launch appears in the list only after the fragment in
        // content_frame refreshes and the looper idles.
        long id = TestSupport.createProject("Home", 80);
        ((ProjectsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        idle();
        select(activity, 1);
        assertTrue(optionsMenu(activity).findItem(R.id.edit).isVisible());
    }

    private Intent scanResult(String contents) {
        // Builds the result data a scan returns, with the scanned text under SCAN_RESULT.
        return new Intent().putExtra("SCAN_RESULT", contents);
    }

    @Test
    public void qrCodeImportCreatesAProjectFromItsJson() {
        launch();
        // Camera permission is granted first, so the menu click starts the scan directly (compare
        // deniedCameraShowsAToast, where it asks).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        clickMenu(activity, R.id.projects_qrcode);
        // The started intent is reused in receiveResult so each result is routed back to the
        // request that started the scan.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // Text that is not JSON creates no project.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanResult("not json"));
        assertEquals(0, database().getProjectsCount());

        // private_* fields map to the local host, port and https, public_* to the remote ones, and
        // the ssid array is joined as "home, garden".
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanResult("{\"label\":\"Villa\","
                + "\"username\":\"u\",\"password\":\"p\",\"private_ip\":\"server.local\",\"private_port\":8080,"
                + "\"private_https\":true,\"public_ip\":\"example.org\",\"public_port\":8443,"
                + "\"public_https\":true,\"ssid\":[\"home\",\"garden\"],\"local_content\":false}"));
        BaseProject project = database().getProject(1);
        assertEquals("Villa", project.getLabel());
        assertEquals("u", project.getUsername());
        assertEquals("p", project.getPassword());
        assertEquals("server.local", project.getLocalHost());
        assertEquals(8080, project.getLocalPort());
        assertTrue(project.isLocalHttps());
        assertEquals("example.org", project.getRemoteHost());
        assertEquals(8443, project.getRemotePort());
        assertEquals("home, garden", BaseProject.printableSSIDs(project.getSSIDs()));
        assertFalse(project.useLocalContents());
    }

    @Test
    public void deniedCameraShowsAToast() {
        launch();
        clickMenu(activity, R.id.projects_qrcode);
        // Without a grant, the click requests the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains the queue of started activities, so the assertNull below only sees a scan started
        // after the denial.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_camera_permissions), ShadowToast.getTextOfLatestToast());
        // A denial starts no scan.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void version3DatabaseUpgradesAndMovesTheDefaultToPreferences() throws Exception {
        // The version-3 file is built by hand under the database name before any DatabaseHelper
        // exists (setUp cleared it), so database() below opens it and runs the upgrade.
        File file = context().getDatabasePath("User_Data.sqlite");
        file.delete();
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR, username VARCHAR,"
                + " password VARCHAR, private_ip VARCHAR, ssid VARCHAR, public_ip VARCHAR, public_port INTEGER,"
                + " is_default INTEGER)");
        old.execSQL("INSERT INTO projects VALUES (1, 'Home', 'u', 'p', 'server.local', 'home', 'example.org', 8443, 0)");
        // Office carries is_default = 1, so the upgrade should move its id, 2, into
        // pref_default_project.
        old.execSQL("INSERT INTO projects VALUES (2, 'Office', 'u', 'p', 'office.local', 'work', 'example.com', 9443, 1)");
        old.setVersion(3);
        old.close();

        assertEquals(2, database().getProjectsCount());
        // The -1 fallback makes the check fail if the preference was never written.
        assertEquals(2, TestSupport.clientPrefs().getLong("pref_default_project", -1));
        BaseProject office = database().getProject(2);
        assertEquals("office.local", office.getLocalHost());
        assertEquals("example.com", office.getRemoteHost());
        assertEquals(9443, office.getRemotePort());
        // The plain ssid text "work" comes back as a one-entry list.
        assertEquals("work", BaseProject.printableSSIDs(office.getSSIDs()));
    }
}
