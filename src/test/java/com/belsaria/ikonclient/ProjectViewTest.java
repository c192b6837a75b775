/*
 * Runs projects end to end under Robolectric: MainActivity's start button launches
 * IkonCordovaActivity against a local IkonServer, and results are handed back to MainActivity by
 * hand. The helpers chain together: tapStart taps the button, start builds the launched activity
 * from the captured intent, load waits for the loading message, and errorShownByMain waits for an
 * error finish and replays the result into MainActivity. Tests then drive the web view client, the
 * communication plugin, toolbar menus, key events and connectivity broadcasts, and check URLs,
 * results, dialogs and files.
 */
package com.belsaria.ikonclient;

import static com.belsaria.ikonclient.TestSupport.idle;
import static com.belsaria.ikonclient.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.server.IkonServer;

/** Starting a project from MainActivity, and the project view against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewTest {
    /**
     * A fresh server per test, started in setUp and stopped in tearDown; some tests stop it early
     * to show the project works without it.
     */
    private IkonServer server;
    private MainActivity main;
    /**
     * The intent MainActivity launched, kept so the project activity's result can be delivered
     * back against it.
     */
    private Intent started;
    /**
     * Lets a test pause, stop and destroy the project activity before starting it again.
     */
    private ActivityController<IkonCordovaActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = TestSupport.startServer();
        // The project's saved network is home, so its status starts out local, as the plugin test
        // asserts.
        TestSupport.connectWifi(TestSupport.HOME_SSID);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static BaseProject project(long id) {
        return DatabaseHelper.getInstance(TestSupport.context()).getProject(id);
    }

    /** Launches MainActivity, selects the only project and taps its start button. */
    private void tapStart() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.select(main, 1);
        // Child 0 is the tutorial, so the created project is child 1; action is its start button.
        TestSupport.projectList(main).getChildAt(1).findViewById(R.id.action).performClick();
    }

    /** Taps the only project's start button and opens what it started. */
    private IkonCordovaActivity start() {
        tapStart();
        // Robolectric records the start instead of running it; the intent is replayed to build the
        // project activity.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(IkonCordovaActivity.class, started).setup();
        return controller.get();
    }

    /** Starts the project and waits until its page is being loaded. */
    private IkonCordovaActivity load() throws Exception {
        final IkonCordovaActivity activity = start();
        final TextView progress = (TextView) activity.findViewById(R.id.progressText);
        // Loading happens off the main thread, so the test idles until the progress text switches
        // to the loading message.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getText().toString().equals(activity.getString(R.string.message_loading_project));
            }
        });
        assertFalse(activity.isFinishing());
        return activity;
    }

    /** The project view ends with an error: MainActivity shows it. */
    private String errorShownByMain(final IkonCordovaActivity activity) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        });
        // The activity reports failure through RESULT_ERROR; MainActivity shows the message only
        // after it gets that result, as the platform would deliver it.
        assertEquals(IkonCordovaActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        // The dialog tagged error is the one MainActivity shows.
        return TestSupport.message(TestSupport.shownDialog(main, "error"));
    }

    private static String lastUrl(IkonCordovaActivity activity) throws Exception {
        return shadowOf(TestSupport.webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void anInvalidProjectShowsItsFirstProblem() {
        TestSupport.createProject("Home", server.getPort());
        ContentValues values = new ContentValues();
        values.put("password", "");
        // An empty password fails the project's checks before anything is started.
        DatabaseHelper.getInstance(TestSupport.context()).updateCurrentProject(values);
        tapStart();
        idle();

        // No activity was started; the first problem found is shown in MainActivity instead.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.invalid_project_password),
                TestSupport.message(TestSupport.shownDialog(main, "error")));
    }

    @Test
    public void startLoadsFromTheServerThenFromTheProjectsFiles() throws Exception {
        long id = TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = load();
        assertEquals(id, started.getLongExtra("project_id", -1));
        // Starting a project also makes it the default for autostart.
        assertEquals(id, TestSupport.clientPrefs().getLong("pref_default_project", -1));
        File index = new File(project(id).getPath(), "www/suite/index.html");
        // The page comes from the copied files under the project's path, not from the server's
        // URL.
        assertEquals("file://" + index.getAbsolutePath(), lastUrl(activity));
        assertTrue(project(id).getConfigurationFile().exists());
        assertTrue(project(id).getDatabaseFile().exists());
        controller.pause().stop().destroy();

        // With the server stopped, a second start must still reach the loading stage from the
        // stored files.
        server.stop();
        load();
    }

    @Test
    public void aServerErrorAndAnUnreachableHostEndInMainActivitysErrorDialog() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        // Only the configuration is served; without the database the download fails with the
        // network error.
        Files.copy(new File("stubs/server/site/configuration.json").toPath(), new File(site, "configuration.json").toPath());
        IkonServer withoutDatabase = new IkonServer(0, site);
        withoutDatabase.start();
        long id = TestSupport.createProject("Home", withoutDatabase.getPort());
        assertEquals(TestSupport.context().getString(R.string.error_network), errorShownByMain(start()));
        withoutDatabase.stop();

        // Binding and then closing yields a port nothing listens on, so connecting fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ContentValues values = new ContentValues();
        values.put("port", closed.getLocalPort());
        // Clears what the first attempt left for the project before pointing it at the closed
        // port.
        project(id).clear();
        DatabaseHelper.getInstance(TestSupport.context()).updateCurrentProject(values);
        // Only a non-empty message is required here, since its text comes from the connection
        // failure.
        assertFalse(errorShownByMain(start()).isEmpty());
    }

    @Test
    public void toolbarClearHasMainActivityClearAndRestartTheProject() throws Exception {
        long id = TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = load();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_clear, 0);
        // Clear finishes the activity with RESULT_RELOAD; deletion and restart happen in
        // MainActivity once the result arrives.
        assertEquals(IkonCordovaActivity.RESULT_RELOAD, shadowOf(activity).getResultCode());

        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertFalse(project(id).getPath().exists());
        // MainActivity restarts the same project after removing its directory.
        assertEquals(id, shadowOf(main).getNextStartedActivityForResult().intent.getLongExtra("project_id", -1));
    }

    @Test
    public void backShowsTheToolbarThenLeaves() throws Exception {
        TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press only warns and shows the toolbar; a second one finishes.
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.warn_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        idle();
        // The about dialog is a framework DialogFragment found by its tag; its message carries the
        // version name and code.
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_about");
        assertEquals("Version 2.0.0 (20)", TestSupport.message(about.getDialog()));
    }

    @Test
    public void networkChangeReachesThePageFromACachedConfiguration() throws Exception {
        TestSupport.createProject("Home", server.getPort());
        // The first load fills the project's files; the second, after the activity is destroyed,
        // runs from the cached configuration.
        load();
        controller.pause().stop().destroy();
        IkonCordovaActivity activity = load();

        // Wi-Fi with no home networks saved is remote, as getStatus says.
        ContentValues values = new ContentValues();
        values.putNull("ssid");
        DatabaseHelper.getInstance(TestSupport.context()).updateCurrentProject(values);
        activity.sendBroadcast(wifi(NetworkInfo.State.CONNECTED));
        idle();
        // The page learns the status through a JavaScript call with the status number as its
        // argument.
        assertEquals("javascript:themeManager.changeNetworkStatus(1)", lastUrl(activity));

        // Wi-Fi leaving while another network stays is no disconnection; losing all of them is.
        activity.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED));
        idle();
        assertEquals("javascript:themeManager.changeNetworkStatus(1)", lastUrl(activity));
        activity.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertEquals("javascript:themeManager.changeNetworkStatus(2)", lastUrl(activity));
    }

    private static Intent wifi(NetworkInfo.State state) {
        // Builds the connectivity broadcast with a Wi-Fi NetworkInfo in the given state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
    }

    /** Asks the web view client for url from another thread, as the web view does. */
    private static WebResourceResponse intercept(final WebViewClient client, final WebView webView, String url)
            throws Exception {
        final WebResourceRequest request = request(url);
        // A one-element array lets the anonymous thread hand back its result, since captured
        // locals must be final.
        final WebResourceResponse[] response = new WebResourceResponse[1];
        Thread thread = new Thread() {
            @Override
            public void run() {
                response[0] = client.shouldInterceptRequest(webView, request);
            }
        };
        thread.start();
        // Joining keeps the call synchronous for the test and makes the thread's write visible to
        // the caller.
        thread.join();
        return response[0];
    }

    private static WebResourceRequest request(final String url) {
        // A plain GET for a subresource, without headers, redirect or user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void communicationPluginServesTheWebApp() throws Exception {
        long id = TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = load();
        CordovaWebView appView = TestSupport.appView(activity);
        WebView webView = TestSupport.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        final PluginResult[] answer = new PluginResult[1];
        // Calls the plugin directly; the callback stores the answer instead of sending it to the
        // page.
        appView.getPluginManager().getPlugin("CommunicationPlugin").execute("getProjectConfiguration",
                new JSONArray(), new CallbackContext("1", appView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answer[0] = result;
                    }
                });
        // The answer is a JSON object carried in the result's string message.
        JSONObject configuration = new JSONObject(answer[0].getStrMessage());
        assertEquals("127.0.0.1", configuration.getString("private_ip"));
        assertEquals(String.valueOf(server.getPort()), configuration.getString("private_port"));
        assertEquals("user", configuration.getString("username"));
        assertEquals("[\"home\"]", configuration.getJSONArray("ssid").toString());
        // LOCAL because the device is on the network saved as home.
        assertEquals(ConnectivityBroadcastReceiver.Status.LOCAL.ordinal(), configuration.getInt("status"));

        // ikonwebapp URLs are handled by the client, which returns true, so the web view never
        // loads them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ikonwebapp://show_loadingscreen?message=Wait"));
        assertEquals("Wait", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "ikonwebapp://hide_loadingscreen"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(webView, "ikonwebapp://openURL?url=https://example.org/"));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());
        // An rtsp stream is handed to an external viewer as video content.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rtsp://camera.local/stream"));
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

        String themes = project(id).getHostUrl() + "/themes/core/script/cordova/android/";
        // A versioned cordova.js path under suites is answered from a bundled copy instead of the
        // server.
        WebResourceResponse bundled = intercept(client, webView, themes + "suites/5/cordova.js");
        Scanner scanner = new Scanner(bundled.getData(), "UTF-8").useDelimiter("\\A");
        assertTrue(scanner.next().contains("PLATFORM_VERSION_BUILD_LABEL = '10.1.1'"));

        // Shown first so the later GONE check proves the intercept hid it.
        activity.findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
        // The unversioned path is left to the web view by returning null, and it switches the
        // plugin into compatibility mode.
        assertNull(intercept(client, webView, themes + "cordova.js"));
        // The intercept ran on another thread; idling runs whatever it queued for the main thread
        // before the checks.
        idle();
        assertTrue(CommunicationPlugin.compatibilityMode);
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
    }

    /** The web view's SSL error for a server presenting the test certificate name. */
    private static SslErrorHandler sslError(WebView webView, String name) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(ProjectViewTest.class.getResourceAsStream("/certificates/" + name));
        // Robolectric builds the handler so its shadow can record proceed and cancel.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), "https://server.local/"));
        return handler;
    }

    @Test
    public void sslErrorProceedsForLocalContentFromTheBundledCaElseOffersTheCa() throws Exception {
        long id = TestSupport.createProject("Home", server.getPort());
        IkonCordovaActivity activity = load();
        WebView webView = TestSupport.webView(activity);
        // With local contents, a certificate issued by the bundled root is accepted and the load
        // proceeds.
        assertTrue(shadowOf(sslError(webView, "signed-by-rootca.pem")).wasProceedCalled());
        // A self-signed certificate is refused and a dialog is shown, which is dismissed here
        // before the next case.
        assertFalse(shadowOf(sslError(webView, "self-signed.pem")).wasProceedCalled());
        ShadowDialog.getLatestDialog().dismiss();

        ContentValues values = new ContentValues();
        values.put("useLocalContents", false);
        project(id);
        DatabaseHelper.getInstance(TestSupport.context()).updateCurrentProject(values);
        // With local contents off, the same bundled-root certificate is no longer accepted on its
        // own.
        SslErrorHandler remote = sslError(webView, "signed-by-rootca.pem");
        assertFalse(shadowOf(remote).wasProceedCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers to install the bundled CA.
        assertEquals(activity.getString(R.string.ssl_error_dialog_body_install_CA), TestSupport.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(shadowOf(remote).wasProceedCalled());
        // Declining cancels the request rather than leaving it pending.
        assertTrue(shadowOf(remote).wasCancelCalled());
    }
}
