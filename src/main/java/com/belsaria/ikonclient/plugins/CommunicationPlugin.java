/*
 * A Cordova plugin that links the hosted web app with the native IkonCordovaActivity. At
 * initialization it sets the WebView user agent. URL overrides then drive the loading screen,
 * video player, browser and certificate dialog. Resource remapping serves Cordova suite scripts
 * from bundled assets and, on Android KitKat, swaps externalframe pages for a locally patched
 * copy. Remapped URIs are wrapped with toPluginUri so that handleOpenForRead later opens them from
 * assets or files. A request for the server's cordova.js turns on the static compatibility flag
 * and reloads, and initialization then keeps the plain user agent.
 */
package com.belsaria.ikonclient.plugins;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.belsaria.ikonclient.IkonCordovaActivity;
import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CommunicationPlugin extends CordovaPlugin {

    private static final String TAG = CommunicationPlugin.class.getSimpleName();

    /**
     * Settings of the WebView behind this plugin. They are left null if initialization failed.
     */
    public WebSettings settings;
    /**
     * Static so the user agent is captured once per process; a later initialization, such as after
     * a reload, appends the suffix to the untouched value instead of stacking suffixes.
     */
    private static String originalUserAgent;
    /**
     * Static and set by remapUri; it decides which user agent the next pluginInitialize applies.
     */
    public static boolean compatibilityMode;

    @Override
    public void pluginInitialize() {
        try {
            settings = ((WebView) webView.getEngine().getView()).getSettings();
            if (originalUserAgent == null) {
                originalUserAgent = settings.getUserAgentString();
            }

            // In compatibility mode the web page gets the WebView's own user agent, and the
            // progress overlay is hidden on the UI thread because UI calls must not run on the
            // plugin's thread.
            if (compatibilityMode) {
                settings.setUserAgentString(originalUserAgent);
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContext().setProgressShown(false);
                    }
                });
            } else {
                String userAgent = getContext().getString(R.string.user_agent);
                // The extra token is added only when the kernel build text from
                // getFormattedKernelVersion contains DIVUS.
                if (getFormattedKernelVersion().contains("DIVUS"))
                    userAgent += " tz_a9";
                settings.setUserAgentString(originalUserAgent + " " + userAgent);
            }
        } catch (Exception e) {
            // Any failure, including a WebView engine whose view isn't an android WebView, leaves
            // settings null instead of stopping plugin startup.
            settings = null;
        }
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return True if the action was valid.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean res = false;
        // getProjectConfiguration is the only supported action; any other name returns false,
        // which Cordova reports to JavaScript as an invalid action.
        if (action.equalsIgnoreCase("getProjectConfiguration")) {
            getProjectConfiguration(callbackContext);
            res = true;
        }
        return res;
    }

    private void getProjectConfiguration(CallbackContext callbackContext) {
        // Replies with the current project's Cordova object as a JSON string, or with an error
        // when the database has no current project.
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
        if (project != null)
            callbackContext.success(project.getCordovaObject().toString());
        else
            callbackContext.error("Cannot find a current project.");
    }

    /**
     * Controls the communication between a client side web-application and
     * the Ikon client application.
     *
     * @param url    Url used as method call to the ikon client.
     * @return       true if the url belongs to the communcation protocol between the web-app and the ikon client,
     *               false otherwise.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        boolean res = false;

        Uri uri = Uri.parse(url);
        // Only the ikonwebapp and rtsp schemes are handled; any other scheme returns false and the
        // WebView loads the URL normally. Returning true stops the WebView from loading the URL.
        switch (uri.getScheme()) {
            case "ikonwebapp": {
                switch (uri.getAuthority()) {
                    case "hide_loadingscreen": {
                        res = true;
                        getContext().setProgressShown(false);
                        break;
                    }
                    case "show_loadingscreen": {
                        res = true;
                        String message = uri.getQueryParameter("message");
                        getContext().setProgressText(message);
                        break;
                    }
                    case "openCamera": {
                        res = true;
                        // The target is taken from the url query parameter of the ikonwebapp URL,
                        // while an rtsp URL below is opened as it is.
                        Uri videoUrl = Uri.parse(uri.getQueryParameter("url"));
                        openCamera(videoUrl);
                        break;
                    }
                    case "openURL": {
                        res = true;
                        Uri pageUrl = Uri.parse(uri.getQueryParameter("url"));
                        openBrowser(pageUrl);
                        break;
                    }
                    case "checkCertificate": {
                        res = true;
                        // The install dialog is shown only when the activity reports the root CA
                        // as missing, so repeated checks do nothing once it is installed.
                        if (!getContext().isRootCAInstalled()) {
                            showInstallCADialog();
                        }
                        break;
                    }
                }
                break;
            }
            case "rtsp": {
                res = true;
                openCamera(uri);
                break;
            }
        }

        return res;
    }

    @Override
    public Uri remapUri(Uri uri) {
        // Returning null tells Cordova to keep the original URI.
        Uri res = null;

        String path = uri.getPath();
        if (path != null) {
            // Only on API 19, externalframe pages are replaced by a patched local copy; on failure
            // the error is logged and the original URI stays in use.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                    (path.endsWith("externalframe.html") || path.endsWith("externalframe.php")))
                try {
                    File patched = patchExternalFrame(uri);
                    res = toPluginUri(Uri.fromFile(patched));
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }

            String suitePath = "themes/core/script/cordova/android/suites/5/";
            int position = path.indexOf(suitePath);
            if (position > -1) {
                String cordovaPath = path.substring(position + suitePath.length());
                String localPath = "file:///android_asset/www/" + cordovaPath;
                res = toPluginUri(Uri.parse(localPath));
            } else if (path.indexOf("themes/core/script/cordova/android/cordova.js") > -1) {
                Log.e(TAG, "Unsupported Cordova, falling back to compatibility mode");
                // The server's own cordova.js isn't served. The flag is set and the page reloaded
                // on the UI thread, so pluginInitialize can apply the plain user agent.
                compatibilityMode = true;
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContext().reload();
                    }
                });
            }
        }

        return res;
    }

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        // Undoes toPluginUri to recover the file or asset URI that remapUri chose.
        Uri origUri = fromPluginUri(uri);
        String origPath = origUri.getPath();

        InputStream inputStream;
        // The MIME type stays null and the length stays -1 unless an uncompressed asset descriptor
        // gives a real length.
        String mimeType = null;
        long length = -1;
        AssetFileDescriptor assetFd = null;

        // Check if there is an Asset available.
        if (origPath.startsWith("/android_asset/")) {
            AssetManager assetManager = getContext().getAssets();
            // 15 is the length of "/android_asset/", so /android_asset/www/plugins/a.js becomes
            // the asset path www/plugins/a.js.
            String assetPath = origPath.substring(15);
            try {
                assetFd = assetManager.openFd(assetPath);
                inputStream = assetFd.createInputStream();
                length = assetFd.getLength();
            } catch (FileNotFoundException e) {
                // Compressed assets can't be opened with openFd, so open them as a plain stream.
                inputStream = assetManager.open(assetPath);
            }
        } else {
            // Any other remapped URI, such as the patched externalframe.html file, is read as a
            // local file path.
            inputStream = new FileInputStream(origPath);
        }

        return new CordovaResourceApi.OpenForReadResult(origUri, inputStream, mimeType, length, assetFd);
    }

    public IkonCordovaActivity getContext() {
        return (IkonCordovaActivity) cordova.getActivity();
    }

    private void openCamera(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Setting the video MIME type lets the system offer video players; when none can open
            // it, a toast reports that no player exists.
            intent.setDataAndType(uri, "video/*");
            getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_noplayer), Toast.LENGTH_LONG).show();
        }
    }

    private void openBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_nobrowser), Toast.LENGTH_LONG).show();
        }
    }

    private void showInstallCADialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.ssl_error_dialog_title));
        builder.setMessage(getContext().getString(R.string.ssl_dialog_body_install_CA));
        builder.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getContext().installCertificates();
            }
        });
        builder.setNegativeButton(getContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private File patchExternalFrame(Uri uri) throws Exception {
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
        // The patched page is cached in the current project's folder. An existing copy is returned
        // as it is, so later changes to the source page are not picked up while that file exists.
        File patched = new File(project.getPath(), "externalframe.html");
        if (!patched.exists()) {
            String scheme = uri.getScheme();
            Document doc;
            // Web pages are downloaded with Jsoup, and any other URI is parsed as a local file in
            // UTF-8.
            if (scheme.equals("http") || scheme.equals("https")) {
                doc = Jsoup.connect(uri.toString()).get();
            } else {
                doc = Jsoup.parse(new File(uri.getPath()), "UTF-8", "");
            }
            // When there is no Content-Security-Policy meta tag, content is empty, the join below
            // gives an empty string, and setting it on no elements changes nothing.
            Elements elements = doc.head().select("meta[http-equiv=Content-Security-Policy]");
            String content = elements.attr("content");
            String[] directives = content.split(";");
            ArrayList<String> res = new ArrayList<>();
            for (String directive : directives) {
                directive = directive.trim();
                if (directive.startsWith("default-src") ||
                        directive.startsWith("child-src")) {
                    if (!directive.contains("gap:")) {
                        directive += " gap:";
                    }
                    if (!directive.contains("https://ssl.gstatic.com")) {
                        directive += " https://ssl.gstatic.com";
                    }
                    if (!directive.contains("ikonwebapp:")) {
                        directive += " ikonwebapp:";
                    }
                    if (!directive.contains("vvlc:")) {
                        directive += " vvlc:";
                    }
                    if (!directive.contains("byweb:")) {
                        directive += " byweb:";
                    }
                    if (!directive.contains("bywebdebug:")) {
                        directive += " bywebdebug:";
                    }
                }
                res.add(directive);
            }
            // The directives were trimmed above, so they are joined with a bare semicolon and no
            // space.
            String newContent = StringUtil.join(res, ";");
            elements.attr("content", newContent);

            // Writes the whole modified document as UTF-8 to the cached file that later calls
            // reuse.
            BufferedWriter htmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(patched), "UTF-8"));
            htmlWriter.write(doc.outerHtml());
            htmlWriter.flush();
            htmlWriter.close();
        }
        return patched;
    }

    private static String getFormattedKernelVersion() {
        String formattedKernelVersion = "Unavailable";
        try {
            // Only the first line of /proc/version is read.
            BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
            String procVersionStr;

            try {
                procVersionStr = br.readLine();
            } finally {
                br.close();
            }

            // The groups capture, in order, the version token, the first parenthesised build token
            // (cut at the first dot after an @), a later token and the rest of the line.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" +
                            "\\w+\\s+" +
                            "([^\\s]+)\\s+" +
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" +
                            "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" +
                            "([^\\s]+)\\s+" +
                            "(?:PREEMPT\\s+)?" +
                            "(.+)";
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            final Matcher m = p.matcher(procVersionStr);
            if (!m.matches()) {
                formattedKernelVersion = "Unavailable";
            } else if (m.groupCount() < 4) {
                formattedKernelVersion = "Unavailable";
            } else {
                // Group 2 is the build token. For example, "Linux version 3.4.0 (builder) (gcc 4.6
                // (GCC) ) #1 SMP" gives builder.
                formattedKernelVersion = m.group(2);
            }

        } catch (IOException e) {
            // A read failure gives "Unavailable", which doesn't contain DIVUS, so the extra user
            // agent token is left out.
            formattedKernelVersion = "Unavailable";
        }
        return formattedKernelVersion;
    }

}
