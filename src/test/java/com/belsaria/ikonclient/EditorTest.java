/*
 * Drives MainActivity under Robolectric to check the project editor's Wi-Fi network dialog and its
 * server search. Each test starts from a reset database with the device on the home network,
 * launches the activity, and opens the editor through menu clicks. It then checks what the dialog
 * or the search stored in the database and showed on screen.
 */
package com.belsaria.ikonclient;

import static com.belsaria.ikonclient.TestSupport.clickMenu;
import static com.belsaria.ikonclient.TestSupport.context;
import static com.belsaria.ikonclient.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.preferences.DatabaseEditTextPreference;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The project editor's own dialogs: home Wi-Fi networks, and the server search. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        // The current network is the one the SSID dialog lists first and pre-checks.
        TestSupport.connectWifi(TestSupport.HOME_SSID);
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ProjectFragment editor() {
        // Looked up by tag each time, since the search takes the content frame and the editor must
        // be back there afterwards.
        return (ProjectFragment) activity.getFragmentManager().findFragmentByTag("tag_project");
    }

    @Test
    public void ssidDialogStoresCheckedAndTypedNetworks() {
        WifiConfiguration office = new WifiConfiguration();
        // Configured networks carry their name in quotes, as WifiConfiguration stores it; the
        // saved name comes out without them.
        office.SSID = "\"office\"";
        ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).addNetwork(office);
        launch();
        clickMenu(activity, R.id.projects_add);

        AlertDialog dialog = (AlertDialog) TestSupport.openPreference(editor(), "ssid");
        ListView networks = (ListView) dialog.findViewById(R.id.lstssid);
        // Two rows: the current network, checked, then the configured one, unchecked.
        assertEquals(2, networks.getChildCount());
        assertEquals("home", ((TextView) networks.getChildAt(0).findViewById(R.id.home_network)).getText().toString());
        assertTrue(((CheckBox) networks.getChildAt(0).findViewById(R.id.chkselect)).isChecked());
        CheckBox officeBox = (CheckBox) networks.getChildAt(1).findViewById(R.id.chkselect);
        assertFalse(officeBox.isChecked());
        officeBox.performClick();
        ((EditText) dialog.findViewById(R.id.txtmanualssid)).setText("cabin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Saved as one JSON array of names, checked rows followed by the typed name; the summary
        // joins the same names with commas.
        assertEquals("[\"home\",\"office\",\"cabin\"]",
                DatabaseHelper.getInstance(context()).getProjectString(1, "ssid", null));
        assertEquals("home, office, cabin", editor().findPreference("ssid").getSummary());

        // A typed network is neither current nor configured; it stays chosen the next time.
        dialog = (AlertDialog) TestSupport.openPreference(editor(), "ssid");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[\"home\",\"office\",\"cabin\"]",
                DatabaseHelper.getInstance(context()).getProjectString(1, "ssid", null));
    }

    @Test
    public void searchFillsTheHostWithAServerFoundOnTheNetwork() throws Exception {
        // Port 0 picks a free port; binding to loopback keeps the listener off other interfaces.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        long id = TestSupport.createProject("Home", server.getLocalPort());
        ContentValues values = new ContentValues();
        // A different host beforehand, so the final checks prove the search overwrote it.
        values.put("host", "server.local");
        DatabaseHelper.getInstance(context()).updateCurrentProject(values);
        launch();
        TestSupport.select(activity, 1);
        clickMenu(activity, R.id.edit);
        clickMenu(activity, R.id.menu_search);

        final AddressListFragment search = (AddressListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_frame);
        final ListAdapter found = search.getListAdapter();
        // Probes run on background threads, so the test idles the main looper until a posted
        // result adds a row.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return found.getCount() > 0; }
        });
        // Exactly one address of the scanned range answers on that port.
        assertEquals(1, found.getCount());
        search.getListView().performItemClick(null, 0, 0);
        idle();
        // Closed only after the click, so the listener exists for the whole search.
        server.close();

        assertEquals(editor(), activity.getFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("127.0.0.1", ((DatabaseEditTextPreference) editor().findPreference("host")).getText());
        assertEquals("127.0.0.1", DatabaseHelper.getInstance(context()).getProject(id).getLocalHost());
    }
}
