/*
 * Holds the static helpers the tests share. Some prepare the environment: dropping the
 * DatabaseHelper instance, faking a Wi-Fi connection through Robolectric shadows, inserting
 * projects, starting an IkonServer and reaching the web view inside a CordovaActivity. The rest
 * act as a user would, tapping list rows, menu items, preferences and dialog buttons. Nearly every
 * tap helper ends with idle(), so work posted by the tap runs before the caller asserts. Two
 * private fields, sInstance and appView, are read by name through reflection, so renaming either
 * one breaks these helpers.
 */
package com.belsaria.ikonclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.server.IkonServer;

/** What the tests share: a fresh database, the device's network, the server stand-in. */
final class TestSupport {
    /**
     * Written into every project createProject makes, so connectWifi(HOME_SSID) puts the device on
     * that project's network.
     */
    static final String HOME_SSID = "home";

    private TestSupport() {
    }

    /** DatabaseHelper's instance outlives a test; the next one gets a fresh database. */
    static void resetDatabase() throws Exception {
        // sInstance is private and static, hence the reflection and get(null).
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) instance.get(null);
        // The old helper is closed before the field is cleared, so its open database is released
        // and the next getInstance builds a new one.
        if (old != null) old.close();
        instance.set(null, null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences clientPrefs() {
        // This is a separate file from the default shared preferences, which ProjectsTest also
        // writes.
        return context().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The device on the Wi-Fi network ssid, with the address 127.0.0.1. */
    static void connectWifi(String ssid) throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set both as the active network and as the TYPE_WIFI entry, so code that asks
        // either way sees it connected.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** A project on the home network pointing at 127.0.0.1:port. */
    static long createProject(String label, int port) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("username", "user");
        values.put("password", "secret");
        values.put("host", "127.0.0.1");
        values.put("port", port);
        values.put("https", false);
        // The ssid column holds a JSON array as text, here ["home"].
        values.put("ssid", "[\"" + HOME_SSID + "\"]");
        values.put("remoteHost", "127.0.0.1");
        values.put("remotePort", port);
        values.put("remoteHttps", false);
        BaseProject project = DatabaseHelper.getInstance(context()).createProject(values);
        return project.getIdentifier();
    }

    static IkonServer startServer() throws Exception {
        // The site folder is a path relative to the directory the tests run in.
        IkonServer server = new IkonServer(0, new File("stubs/server/site"));
        server.start();
        return server;
    }

    static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // appView is declared on CordovaActivity itself; getDeclaredField on a subclass would not
        // find an inherited field.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static WebView webView(CordovaActivity activity) throws Exception {
        return (WebView) appView(activity).getView();
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once; past the 20000 ms deadline, an AssertionError fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post the results the next idle
            // runs.
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView projectList(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Taps row position of MainActivity's project list, as a user selects a project. */
    static void select(Activity activity, int position) {
        ListView list = projectList(activity);
        // getChildAt indexes only the visible rows, so the child at position matches adapter
        // position only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The options menu as the activity and its fragments build and prepare it. */
    static Menu optionsMenu(Activity activity) {
        // The PopupMenu only supplies an empty Menu; create and then prepare run in the
        // framework's order, so visibility set while preparing is what the caller sees.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Taps the preference in the list of the preference fragment it is in. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // The preference's row is found by identity, since the adapter may hold other rows before
        // it; the row index serves as both position and id. An absent key taps nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Opens the preference's dialog as a tap on it does. */
    static Dialog openPreference(PreferenceFragment fragment, String key) {
        clickPreference(fragment, key);
        // Returns the dialog the tap opened, or null if no tap happened.
        return ((DialogPreference) fragment.findPreference(key)).getDialog();
    }

    /** Types text into a text preference's dialog and presses OK. */
    static void enter(PreferenceFragment fragment, String key, String text) {
        AlertDialog dialog = (AlertDialog) openPreference(fragment, key);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        // Pressing OK is what commits the typed text to the preference, the same as a user
        // confirming.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The dialog of the DialogFragment that MainActivity showed under tag. */
    static androidx.appcompat.app.AlertDialog shownDialog(AppCompatActivity activity, String tag) {
        // Uses the androidx fragment manager, unlike ProjectsTest.editor, which uses the platform
        // one.
        androidx.fragment.app.DialogFragment fragment = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (androidx.appcompat.app.AlertDialog) fragment.getDialog();
    }

    static String message(Dialog dialog) {
        // Reads the alert's android.R.id.message text view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
