/*
 * Hosts one project's web app in a Cordova web view and drives a staged load before the page
 * appears. loadProject asks the project for its configuration; the result callbacks then fetch a
 * database when the configuration requires one, fetch a suite for local content, and finally load
 * the project URL, updating a progress overlay along the way. The loading flag is shared by all of
 * these stages and stops a second chain from starting while one runs. Failures either end the
 * activity with a result intent or open a dialog that restarts the chain. SSL problems reported on
 * the EventBus are handled by proceeding silently, installing a CA, or asking the user.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.dialogs.AboutDialogFragment;
import com.belsaria.ikonclient.events.ShowSSLDialogEvent;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is the handler for every configuration, database and suite callback, so the methods
 * below are steps of one load sequence, not independent entry points.
 */
public class IkonCordovaActivity extends CordovaActivity implements BaseProject.LoadConfigurationHandler, BaseProject.LoadDatabaseHandler, BaseProject.LoadSuiteHandler, View.OnTouchListener {
    /**
     * Result codes returned to the caller; both are offset from RESULT_FIRST_USER so they cannot
     * collide with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;
    public static final int RESULT_RELOAD = RESULT_FIRST_USER + 1;
    private static final String TAG = IkonCordovaActivity.class.getSimpleName();
    /**
     * Starts null, so the first status the receiver reports always counts as a change.
     */
    private ConnectivityBroadcastReceiver.Status connectivityStatus;
    private View progressContainer;
    private Toolbar toolbar;
    private BaseProject project;
    private boolean toolbarShown;
    /**
     * True from loadProject until the final page URL is handed to the web view or a dialog resets
     * it; while true, loadProject does nothing.
     */
    private boolean loading;
    /**
     * Zero means the first back press is always older than the two-second window and only shows
     * the exit warning.
     */
    private long lastBackPressTime = 0;
    private ConnectivityBroadcastReceiver connectivityChange = new ConnectivityBroadcastReceiver(this, new ConnectivityBroadcastReceiver.ConnectivityChangeListener() {
        @Override
        public void connectivityChanged(ConnectivityBroadcastReceiver.Status status) {
            // Repeated broadcasts with the same status are ignored, so a project is not reloaded
            // on every duplicate connectivity event.
            if (connectivityStatus != status) {
                connectivityStatus = status;
                // No configuration yet means the load chain has not got that far, so the change is
                // ignored.
                Configuration config = project.getConfiguration();
                if (config != null) {
                    if (config.isJsReloadSupported()) {
                        // When the page can handle it, the status ordinal is passed into
                        // JavaScript instead of reloading, for example 0 for the enum's first
                        // constant.
                        appView.loadUrl("javascript:themeManager.changeNetworkStatus(" + status.ordinal() + ")");
                    } else if (status != ConnectivityBroadcastReceiver.Status.DISCONNECTED) {
                        // Without JavaScript support, only a return to a connected state restarts
                        // the load; going offline leaves the current page alone.
                        loadProject();
                    }
                }
            }
        }
    });

    @Override
    public void onStart() {
        super.onStart();
        // Registration must stay paired with onStop, otherwise the @Subscribe method below would
        // keep receiving events after the activity is no longer visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the web view hides the toolbar; returning false lets the web view still
        // handle the touch itself.
        setToolbarShown(false);
        v.performClick();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is requested before any views are built so the first layout already uses it.
        doRequestedOrientation();
        // Saved state takes precedence over the launch intent; -1 is passed on to getProject when
        // neither holds an id.
        long id = -1;
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("project_id");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                id = extras.getLong("project_id");
            }
        }

        project = DatabaseHelper.getInstance(this).getProject(id);

        // Setup Cordova
        if (appView == null) {
            // init creates appView; the Cordova web view client is then replaced so certificate
            // errors go through CertificatesCordovaWebViewClient.
            init();
            SystemWebView webView = (SystemWebView) appView.getView();

            // Setup client.
            CertificatesCordovaWebViewClient client = new CertificatesCordovaWebViewClient((SystemWebViewEngine) appView.getEngine());
            webView.setWebViewClient(client);
        }

        appView.getView().setOnTouchListener(this);
        // Cookies are set before loadProject so the credentials are in place before the first
        // request.
        injectLoginCookies();
        loadProject();
    }

    @Override
    public void onDestroy() {
        // Pending project requests are cancelled first so their callbacks do not run on a
        // destroyed activity.
        project.cancelAllRequests();
        super.onDestroy();
    }

    @Subscribe
    public void onShowSSLDialogEvent(ShowSSLDialogEvent event) {
        // Local content signed by the bundled CA is accepted without asking; every other case goes
        // to a dialog whose buttons call proceed or cancel on the same handler.
        if (project.usingLocalContent() && isIssuedByBundledCA(event.error)) {
            event.handler.proceed();
        } else {
            showInstallCADialog(event.handler);
        }
    }

    /**
     * True when the only fault of the server's certificate is an issuer the system does not know,
     * and that issuer is the bundled CA.
     */
    private boolean isIssuedByBundledCA(SslError error) {
        // Requires Android Q because SslCertificate.getX509Certificate exists only from that
        // level. The primary error must be an unknown issuer, and a host-name mismatch is rejected
        // separately because it can be present alongside.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || error.getPrimaryError() != SslError.SSL_UNTRUSTED
                || error.hasError(SslError.SSL_IDMISMATCH)) return false;
        try (InputStream caInput = getResources().openRawResource(R.raw.rootca_v2)) {
            X509Certificate certificate = error.getCertificate().getX509Certificate();
            // Expired or not-yet-valid certificates throw here and are caught, so the result is
            // false.
            certificate.checkValidity();
            // verify throws unless the server certificate was signed with the bundled CA's key;
            // the resource stream is closed by try-with-resources either way.
            certificate.verify(CertificateFactory.getInstance("X.509").generateCertificate(caInput).getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void doRequestedOrientation() {
        // An explicit landscape or portrait setting wins; any other value picks by device type:
        // tablets rotate freely when allowed or stay landscape, phones stay portrait.
        switch (SettingsFragment.getOrientation(this)) {
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                if (MainApplication.isTablet()) {
                    if (MainApplication.canRotate()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }
    }

    @Override
    protected void createViews() {
        super.createViews();

        ViewGroup parent = (ViewGroup) appView.getView().getParent();
        // inflate with a non-null root attaches the layout to the web view's parent and returns
        // that parent, so the lookups below search the whole parent group.
        View custom = getLayoutInflater().inflate(R.layout.view_custom, parent);
        progressContainer = custom.findViewById(R.id.progressContainer);
        toolbar = custom.findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;

                switch (item.getItemId()) {
                    case R.id.menu_refresh:
                        // Refresh restarts the whole chain through loadProject, which does nothing
                        // while a load is still running.
                        loadProject();
                        setToolbarShown(false);
                        break;
                    case R.id.menu_home:
                        appView.loadUrl("javascript:themeManager.homeLoad();");
                        setToolbarShown(false);
                        break;
                    case R.id.menu_favorite:
                        appView.loadUrl("javascript:themeManager.favouriteLoad();");
                        setToolbarShown(false);
                        break;
                    // Clearing wipes cache, history, cookies (including the injected login
                    // cookies) and web storage. It then sets RESULT_RELOAD with the project id so
                    // the caller can reopen the project, and blanks the page without finishing the
                    // activity.
                    case R.id.menu_clear:
                        appView.clearCache();
                        appView.clearHistory();
                        removeAllCookies();
                        WebStorage.getInstance().deleteAllData();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("project_id", project.getId());
                        setResult(RESULT_RELOAD, returnIntent);
                        loadUrl("about:blank");
                        // Reset so a later refresh or connectivity change can start a new load.
                        loading = false;
                        break;
                    case R.id.menu_about:
                        AboutDialogFragment.newInstance().show(getFragmentManager(), "tag_about");
                        break;
                    default:
                        // Unknown items are reported as unhandled so other listeners still get
                        // them.
                        handled = false;
                }

                return handled;
            }
        });

        Menu menu = toolbar.getMenu();
        // Cleared before inflating so repeated createViews calls do not duplicate menu items.
        menu.clear();
        SupportMenuInflater inflater = new SupportMenuInflater(toolbar.getContext());
        inflater.inflate(R.menu.toolbar, menu);
        toolbar.setTitle(project.getLabel());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The keep-screen-on flag is set or cleared each time views are created, so it follows the
        // current setting.
        if (SettingsFragment.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key onCreate reads back, so a recreated activity reopens the same
        // project.
        outState.putLong("project_id", project.getId());
        WebView webview = (WebView) appView.getView();
        // The web view is a SystemWebView, which extends WebView, so its history survives
        // recreation via saveState/restoreState.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        WebView webview = (WebView) appView.getView();
        webview.restoreState(savedInstanceState);
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        // Set after super.loadConfig so the user's fullscreen setting overrides the value from the
        // Cordova configuration.
        preferences.set("Fullscreen", SettingsFragment.getFullscreen(this));
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered would throw IllegalArgumentException.
        unregisterReceiver(connectivityChange);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // On resume the page either re-enables object change requests and schedules idle work on
        // objM, or reloads itself if objM was never defined.
        appView.loadUrl("javascript:if(typeof(objM) != 'undefined'){" +
                "if(objM && objM.setEnableRequestChanges4Objects){" +
                    "objM.setEnableRequestChanges4Objects(true,true);}" +
                "if(objM && objM.requestGESAScheduleIdle){" +
                    "objM.requestGESAScheduleIdle();}" +
                "}else{" +
                    "console.error('onResume: objM is undefined... we need to reload!!');" +
                    "location.reload();" +
                "}");
    }

    @Override
    public File getDatabasePath(String name) {
        // The name is ignored: every database the web view opens resolves to the project's single
        // database file.
        return project.getDatabaseFile();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The translated text is passed to Cordova and also returned to the caller as the error
        // message before the activity finishes.
        description = humanFriendlyDescription(errorCode, description);
        super.onReceivedError(errorCode, description, failingUrl);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("message", description);
        setResult(RESULT_ERROR, returnIntent);
        finish();
    }

    private String humanFriendlyDescription(int errorCode, String originalDescription) {
        String description;
        // Four common network errors get their own strings; any other code uses the generic string
        // with the original description as its format argument. The toolbar must already exist,
        // which createViews ensures.
        switch (errorCode) {
            case WebViewClient.ERROR_TIMEOUT:
                description = toolbar.getContext().getString(R.string.net_error_timeout);
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                description = toolbar.getContext().getString(R.string.net_error_host_lookup);
                break;
            case WebViewClient.ERROR_CONNECT:
                description = toolbar.getContext().getString(R.string.net_error_connect);
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                description = toolbar.getContext().getString(R.string.net_error_file_not_found);
                break;
            default:
                description = String.format(toolbar.getContext().getString(R.string.net_error_generic), originalDescription);
        }
        return description;
    }

    @Override
    public void onConfigurationReady(Configuration config) {
        // The favourites item follows the configuration on each successful load.
        toolbar.getMenu().findItem(R.id.menu_favorite).setVisible(config.showFavouritesInContextMenu());
        // Next step: database if required, otherwise the suite for local content, otherwise the
        // remote URL directly.
        if (config.dbIsRequired()) {
            project.loadDatabase(this);
        } else {
            if (project.usingLocalContent()) {
                project.loadSuite(this);
            } else {
                setProgressText(R.string.message_loading_project);
                loadUrl(project.getUrl());
                // The chain ends here for remote projects, so loading is reset to allow a later
                // refresh.
                loading = false;
            }
        }
    }

    @Override
    public void onConfigurationFailed(String errorMessage, boolean isSslCertificateError) {
        // Certificate failures ask the user; other failures return RESULT_ERROR with the message
        // and close.
        if (isSslCertificateError) {
            showAcceptOrDeclineCertificateDialog();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("message", errorMessage);
            setResult(RESULT_ERROR, returnIntent);
            finish();
        }
    }

    @Override
    public void onDatabaseReady(File file) {
        if (project.usingLocalContent()) {
            project.loadSuite(this);
        } else {
            // Show dialog for warning the user that an update of the server types will
            // occur and he should take account about that. Not a problem as normal operation.
            showUpgradeServerDialog();
        }
    }

    @Override
    public void onDatabaseProgress(double progress) {
        // Progress arrives as a fraction and is shown as a rounded percentage, for example 0.256
        // becomes 26.
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_database), Math.round(progress * 100)));
    }

    @Override
    public void onDatabaseFailed(String errorMessage, boolean isSslCertificateError, boolean retry) {
        // Checked in order: certificate error first, then a retryable failure, and only then
        // RESULT_ERROR and finish.
        if (isSslCertificateError) {
            showAcceptOrDeclineCertificateDialog();
        } else if (retry) {
            showRetryDialog();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("message", errorMessage);
            setResult(RESULT_ERROR, returnIntent);
            finish();
        }
    }

    @Override
    public void onLoadSuiteSucceeded(File file) {
        setProgressText(R.string.message_loading_project);
        loadUrl(project.getUrl());
        // Last step of the chain for local content; loading is reset so later reloads can run.
        loading = false;
    }

    @Override
    public void onLoadSuiteProgress(double progress) {
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_suite), Math.round(progress * 100)));
    }

    @Override
    public void onLoadSuiteFailed(int httpStatusCode, boolean isSslCertificateError, boolean retry, String errorMessage) {
        // A non-retryable suite failure does not finish the activity; the regenerate dialog loads
        // the host URL instead.
        if (isSslCertificateError) {
            showAcceptOrDeclineCertificateDialog();
        } else if (retry) {
            showRetryDialog();
        } else {
            showRegenerateSuiteDialog();
        }
    }

    @Override
    public void onExtractSuiteProgress(int progress) {
        // Unlike the download callbacks, extraction progress is already an integer percentage and
        // is shown as is.
        setProgressText(String.format(Locale.US, getString(R.string.message_unarchiving_suite), progress));
    }

    @SuppressWarnings("deprecation")
    private void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        // Before Lollipop a CookieSyncManager instance must exist before cookies are changed;
        // later versions remove them asynchronously with no callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            cookieManager.removeAllCookie();
        } else {
            cookieManager.removeAllCookies(null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;

        // Only the key-up of back is intercepted; its key-down still goes to super. A press more
        // than 2000 ms after the previous one only warns and shows the toolbar. For example,
        // presses at 10000 and 11500 ms leave on the second, while presses at 10000 and 12500 ms
        // warn twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (lastBackPressTime < System.currentTimeMillis() - 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.warn_exit), Toast.LENGTH_SHORT).show();
                setToolbarShown(true);
                handled = true;
            } else {
                onBackPressed();
                handled = true;
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    public void setProgressShown(boolean shown) {
        progressContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setProgressText(CharSequence text) {
        // The progress text is looked up inside the container on each call rather than cached.
        TextView progressText = progressContainer.findViewById(R.id.progressText);
        progressText.setText(text);
    }

    public void setProgressText(int resid) {
        TextView progressText = progressContainer.findViewById(R.id.progressText);
        progressText.setText(resid);
    }

    private void setToolbarShown(boolean shown) {
        // Skips repeated calls with the same state so the fade animation is not replayed.
        if (toolbarShown != shown) {
            toolbarShown = shown;
            if (shown) {
                toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    private void loadProject() {
        // Guard against overlapping loads, such as a connectivity change arriving while
        // configuration is still downloading.
        if (!loading) {
            loading = true;
            setProgressShown(true);
            setProgressText(R.string.message_downloading_configuration);
            project.loadConfiguration(this);
        }
    }

    /**
     * Reloads only the page; configuration, database and suite are not fetched again.
     */
    public void reload() {
        loadUrl(project.getUrl());
    }

    public void showRetryDialog() {
        // Skipped when the activity is already finishing, because showing a dialog then would
        // fail.
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_retry_title)
                    .setMessage(R.string.error_retry_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // loading must be cleared first, otherwise loadProject would return
                            // without doing anything.
                            loading = false;
                            loadProject();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent returnIntent = new Intent();
                            // Declining ends the activity with RESULT_CANCELED and an empty
                            // intent.
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                            finish();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    public void showRegenerateSuiteDialog() {
        if (!isFinishing()) {
            // Not cancelable, so the only way out is continue, which loads the host URL rather
            // than the project URL.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_suite_title)
                    .setMessage(R.string.error_suite_message)
                    .setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setProgressText(R.string.message_loading_project);
                            loadUrl(project.getHostUrl());
                            loading = false;
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    public void showUpgradeServerDialog() {
        if (!isFinishing()) {
            // Shown after a database download for remote projects; continuing loads the host URL
            // and ends the chain.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.warning_upgrade_message)
                    .setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setProgressText(R.string.message_loading_project);
                            loadUrl(project.getHostUrl());
                            loading = false;
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Unlike the other dialogs this one has no isFinishing check.
     */
    public void showAcceptOrDeclineCertificateDialog() {
        // Confirm.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ssl_error_dialog_title)
                .setMessage(R.string.ssl_dialog_body_certificate_invalid)
                .setPositiveButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loading = false;
                        // The project's trustAllCertificates is called before the whole chain
                        // restarts from the configuration step.
                        project.trustAllCertificates();
                        loadProject();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                        finish();
                    }
                })
                .create();
        alertDialog.show();
    }

    public void showInstallCADialog(final SslErrorHandler handler) {
        // Step 1. Show dialog to report possible problem with HTTP server certificate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ssl_error_dialog_title));

        // The choice depends on whether a CA whose issuer matches ca_issuer is already in the
        // device store.
        if (isRootCAInstalled()) {
            // Step 2.a. CA already installed, if the user continue, will be no more certificate problems.
            builder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_update_server_crt));
            builder.setPositiveButton(getResources().getString(R.string.ssl_error_dialog_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
        } else {
            // Step 2.b. CA is not installed: warn the user about CA installation. Yes installs it and
            // continues; no refuses the certificate.
            builder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_install_CA));
            builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Checked again at click time in case the CA was installed while the dialog
                    // was open. proceed then runs at once, without waiting for the installer
                    // activity to return.
                    if (!isRootCAInstalled()) {
                        installCertificates();
                    }

                    handler.proceed();
                }
            });
            builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the handler refuses the connection that raised the SSL error.
                    handler.cancel();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean isRootCAInstalled() {
        try {
            // AndroidCAStore lists system and user-installed CAs. A match is any certificate whose
            // issuer name contains the ca_issuer string; any exception during the scan ends it
            // with false.
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

                    if (cert.getIssuerDN().getName().contains(getString(R.string.ca_issuer)))
                        return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public void installCertificates() {
        Intent intent = KeyChain.createInstallIntent();

        try {
            // Load ikon server certificate.
            InputStream certIs = getResources().openRawResource(R.raw.rootca_v2);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;

            while ((count = certIs.read(data)) != -1) {
                bos.write(data, 0, count);
            }

            bos.flush();
            bos.close();
            certIs.close();

            byte[] cert = bos.toByteArray();
            // The bytes are parsed and re-encoded so the system installer receives the encoded
            // certificate, named with the ca_name string.
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, javax.security.cert.X509Certificate.getInstance(cert).getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, getString(R.string.ca_name));
            startActivityForResult(intent, 0);
        } catch (Exception e) { }
    }

    @SuppressWarnings("deprecation")
    private void injectLoginCookies() {
        // As in removeAllCookies, pre-Lollipop devices need a CookieSyncManager before cookies are
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // Both credentials are stored as cookies scoped to the project's host URL, so every
        // request the web view makes to that host carries them.
        cookieManager.setCookie(project.getHostUrl(), "PASSWORD=" + project.getPassword());
        cookieManager.setCookie(project.getHostUrl(), "USERNAME=" + project.getUsername());
    }
}
