/*
 * Cordova plugin that sets the WebView user agent, answers JavaScript requests for the current
 * project's configuration, intercepts custom-scheme links and remaps script URLs to bundled
 * assets. pluginInitialize chooses the user agent from the static compatibilityMode flag. remapUri
 * can turn that flag on and reload the activity, so the next initialization uses the plain agent.
 * Remapped URIs are wrapped as plugin URIs, which Cordova hands back to handleOpenForRead to open
 * the asset or file stream. Link handling reaches the host activity through getContext for
 * progress, certificates and intents.
 */
package com.application.core.plugins;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.application.core.ProjectCordovaActivity;
import com.application.core.R;
import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;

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
import java.nio.charset.StandardCharsets;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommunicationPlugin extends CordovaPlugin {
    /**
     * Static so it survives the reload triggered in remapUri; once true, later initializations
     * keep the unmodified user agent.
     */
    public static boolean compatibilityMode;
    /**
     * Captured from the first WebView only, so repeated initializations build on the untouched
     * agent instead of appending the suffix again.
     */
    private static String originalUserAgent;
    private static final String TAG = "CommunicationPlugin";

    /**
     * @see CordovaPlugin#pluginInitialize()
     */
    @Override
    public void pluginInitialize() {
        try {
            // Assumes the engine view is an Android WebView; any failure in this block, including
            // a failed cast, leaves settings null rather than aborting plugin setup.
            this.settings = ((WebView) this.webView.getEngine().getView()).getSettings();
            if (originalUserAgent == null) {
                originalUserAgent = this.settings.getUserAgentString();
            }
            // In compatibility mode the progress overlay is hidden, posted to the UI thread
            // because view changes must run there.
            if (compatibilityMode) {
                this.settings.setUserAgentString(originalUserAgent);
                this.getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContext().setProgressShown(false);
                    }
                });
            } else {
                String ua = this.getContext().getString(R.string.user_agent);
                String version = getFormattedKernelVersion();
                // When the kernel build text contains a specific marker, an extra device tag is
                // appended to the agent.
                if (version.contains("DIVUS")) {
                    ua += " " + "tz_a9";
                }

                // The original agent and the resource text are joined by a space, so "A" and "B"
                // give "A B".
                this.settings.setUserAgentString(originalUserAgent + " " + ua);
            }
        } catch (Exception e) {
            this.settings = null;
        }
    }

    /**
     * Null when initialization failed.
     */
    public WebSettings settings;

    /**
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return                Whether the action was valid.
     * @see                   CordovaPlugin#execute(String, JSONArray, CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only this one action is recognised, matched without regard to case; returning false for
        // anything else lets Cordova report an invalid action to JavaScript.
        if (action.equalsIgnoreCase("getProjectConfiguration")) {
            this.getProjectConfiguration(callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Sends the current project's Cordova object as a JSON string on success, or an error when no
     * project is selected.
     */
    private void getProjectConfiguration(CallbackContext cb) {
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();

        if (project != null) {
            cb.success(project.getCordovaObject().toString());
        } else {
            cb.error("Cannot find a current project.");
        }
    }

    /**
     * @see CordovaPlugin#onOverrideUrlLoading(String)
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        // Returning true tells Cordova the plugin has handled the URL, so the WebView does not
        // navigate; false lets normal loading continue.
        Uri uri = Uri.parse(url);

        switch (uri.getScheme()) {
            // rtsp links go straight to an external video player.
            case "rtsp": {
                this.openCamera(uri);
                return true;
            }
            case "ikonwebapp": {
                switch (uri.getAuthority()) {
                    case "checkCertificate": {
                        // Only prompts when the root certificate is missing; the link is consumed
                        // either way.
                        if (!this.getContext().isRootCAInstalled()) {
                            this.showInstallCADialog();
                        }

                        return true;
                    }
                    case "openURL": {
                        // The target address travels in the url query parameter.
                        String pageUrl = uri.getQueryParameter("url");
                        Uri pageUri = Uri.parse(pageUrl);
                        this.openBrowser(pageUri);

                        return true;
                    }
                    case "openCamera": {
                        String videoUrl = uri.getQueryParameter("url");
                        Uri videoUri = Uri.parse(videoUrl);
                        this.openCamera(videoUri);

                        return true;
                    }
                    case "show_loadingscreen": {
                        String message = uri.getQueryParameter("message");
                        this.getContext().setProgressText(message);
                        return true;
                    }
                    case "hide_loadingscreen": {
                        this.getContext().setProgressShown(false);

                        // Once the loading screen hides, the page's access token is read through
                        // JavaScript and saved as the current project's session id. The callback
                        // receives a JSON-encoded result, which is why it goes through
                        // unescapeJsonString.
                        webView.getEngine().evaluateJavascript("rM.getAccessToken()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                BaseProject currentProject = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
                                if (currentProject != null) {
                                    currentProject.setSessionId(unescapeJsonString(value));
                                }
                            }
                        });

                        return true;
                    }
                    // Unknown commands fall through to normal loading.
                    default: {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @see CordovaPlugin#remapUri(Uri)
     */
    @Override
    public Uri remapUri(Uri uri) {
        // A null return leaves the URI unchanged.
        Uri ruri = null;
        String path = uri.getPath();

        if (path != null) {
            //Monkey patching for jsDpadPushManager.js
            if(path.contains("jsDpadPushManager.js")){
                ruri = Uri.parse("file:///android_asset/custom/jsDpadPushManager.js");
                ruri = this.toPluginUri(ruri);
            }

            String pathPrefix = "themes/core/script/cordova/android/suites/5/";
            int index = path.indexOf(pathPrefix);
            if (index > -1) {
                index += pathPrefix.length();
                ruri = Uri.parse("file:///android_asset/www/" + path.substring(index));
                ruri = this.toPluginUri(ruri);
            } else {
                // A request for the generic cordova.js sets compatibility mode and reloads the
                // activity on the UI thread. The requested URI itself is not remapped.
                index = path.indexOf("themes/core/script/cordova/android/cordova.js");
                if (index > -1) {
                    Log.e(TAG, "Unsupported Cordova, falling back to compatibility mode");
                    compatibilityMode = true;
                    this.getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getContext().reload();
                        }
                    });
                }
            }
        }

        return ruri;
    }

    /**
     * @see CordovaPlugin#handleOpenForRead(Uri)
     */
    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        // Removes the plugin wrapping added in remapUri to recover the file URI.
        uri = this.fromPluginUri(uri);
        String path = uri.getPath();
        InputStream stream;
        long length = -1;
        AssetFileDescriptor assetFd = null;

        if (path.startsWith("/android_asset/")) {
            AssetManager assets = this.getContext().getAssets();
            // Strips the 15-character "/android_asset/" prefix to get the asset name.
            path = path.substring(15);
            try {
                // openFd fails for assets stored compressed, so the fallback opens a plain stream
                // and the length stays -1, meaning unknown.
                assetFd = assets.openFd(path);
                stream = assetFd.createInputStream();
                length = assetFd.getLength();
            } catch (FileNotFoundException ex) {
                stream = assets.open(path);
            }
        } else {
            // Any other path is read directly from the filesystem.
            stream = new FileInputStream(path);
        }

        // The MIME type is passed as null, and the asset descriptor, when one was opened, is
        // handed over along with the stream.
        return new CordovaResourceApi.OpenForReadResult(uri, stream, null, length, assetFd);
    }

    /**
     * Casts the host activity, so the plugin works only when hosted by ProjectCordovaActivity; any
     * other host throws ClassCastException.
     */
    public ProjectCordovaActivity getContext() {
        return ((ProjectCordovaActivity) this.cordova.getActivity());
    }

    private void openCamera(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Typed as video so the system offers a video player; when no player can be started, a
            // toast reports the error instead.
            intent.setDataAndType(uri, "video/*");
            this.getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_noplayer), Toast.LENGTH_LONG).show();
        }
    }

    private void openBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves resolution to the system by action,
            // category and data, so a browsable app handles the link.
            intent.setComponent(null);
            intent.setSelector(null);
            this.getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_nobrowser), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yes starts certificate installation on the activity, while No just closes the dialog.
     */
    private void showInstallCADialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        builder.setTitle(this.getContext().getString(R.string.ssl_error_dialog_title));
        builder.setMessage(this.getContext().getString(R.string.ssl_dialog_body_install_CA));
        builder.setPositiveButton(this.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getContext().installCertificates();
            }
        });
        builder.setNegativeButton(this.getContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.create().show();
    }

    private File patchExternalFrame(Uri uri) throws Exception {
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
        File externalFrame = new File(project.getPath(), "externalframe.html");
        if (externalFrame.exists()) {
            return externalFrame;
        }

        Document doc;
        String scheme = uri.getScheme();

        if ("http".equals(scheme) || "https".equals(scheme)) {
            doc = Jsoup.connect(uri.toString()).get();
        } else {
            doc = Jsoup.parse(new File(uri.getPath()), "UTF-8", "");
        }

        Element head = doc.head();
        Elements metaTags = head.select("meta[http-equiv=Content-Security-Policy]");
        String [] policies = metaTags.attr("content").split(";");
        ArrayList<String> newPolicies = new ArrayList<>();

        for (String i : policies) {
            String policy = i.trim();
            if (policy.startsWith("default-src") || policy.startsWith("child-src")) {
                if (!policy.contains("gap:")) {
                    policy += " gap:";
                }
                if (!policy.contains("https://ssl.gstatic.com")) {
                    policy += " https://ssl.gstatic.com";
                }
                if (!policy.contains("ikonwebapp:")) {
                    policy += " ikonwebapp:";
                }
                if (!policy.contains("vvlc:")) {
                    policy += " vvlc:";
                }
                if (!policy.contains("byweb:")) {
                    policy += " byweb:";
                }
                if (!policy.contains("bywebdebug:")) {
                    policy += " bywebdebug:";
                }
            }
            newPolicies.add(policy);
        }

        metaTags.attr("content", StringUtil.join(newPolicies, ";"));

        BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(externalFrame), StandardCharsets.UTF_8)
        );
        out.write(doc.outerHtml());
        out.flush();
        out.close();

        return externalFrame;
    }

    /**
     * Reads the first line of /proc/version and returns the second capture group, the text just
     * inside the first parentheses after the version. It returns "Unavailable" when the file
     * cannot be read or the line does not match.
     */
    private static String getFormattedKernelVersion() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            String line;

            try {
                line = reader.readLine();
            } finally {
                // Closed in finally so the reader is released even if readLine throws.
                reader.close();
            }

            Pattern pattern = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\(.*?(?:\\(.*?\\)).*?\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)");
            Matcher m = pattern.matcher(line);
            if (!m.matches()) {
                return "Unavailable";
            }
            if (m.groupCount() < 4) {
                return "Unavailable";
            }
            return m.group(2);
        } catch (IOException e) {
            return "Unavailable";
        }
    }

    /**
     * evaluateJavascript delivers results JSON-encoded, so a missing value arrives as the text
     * null and a string arrives wrapped in quotes with escapes. For example, the quoted input
     * "x\"y" becomes x"y.
     */
    private String unescapeJsonString(String value) {
        if ("null".equals(value)) {
            return null;
        }
        // Drops the surrounding quotes, which expects a quoted string of at least two characters.
        String ret = value.substring(1, value.length() - 1);
        ret = ret.replace("\\\\", "\\");
        ret = ret.replace("\\\"", "\"");
        return ret;
    }
}
