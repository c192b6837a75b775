/*
 * Models a saved connection to a server and manages its local files. For each URL it chooses the
 * local or remote scheme, host and port according to ConnectivityBroadcastReceiver.isLocal for the
 * project's SSIDs. It then fetches a configuration, a database file and a gzipped tar suite of web
 * content. Subclasses supply the stored settings through abstract getters, while this class owns
 * the cached Configuration and lazily created network and extraction helpers. Many URL and file
 * methods read mConfiguration, so loadConfiguration should complete before loadDatabase or
 * loadSuite. Files live under the app files directory in projects/<identifier>, with downloaded
 * archives in projects/archives.
 */
package com.application.core.objects;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.application.core.ConfigurationLoader;
import com.application.core.ConnectivityBroadcastReceiver;
import com.application.core.R;
import com.application.core.RestClient;
import com.application.core.UnTarGzAsyncTask;
import com.application.core.events.SaveOnSharedStorageEvent;
import com.application.core.utils.AESCrypt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProject {
    private static final String TAG = BaseProject.class.getSimpleName();

    public interface OnPermissionRequest {
        void onPermissionResult(boolean isGranted);
    }

    public class InvalidAttributeException extends Exception {
        InvalidAttributeException(String message) {
            super(message);
        }
    }

    /**
     * Picks the subclass by identifier. The tutorial id yields LocalTutorialProject when the
     * tutorial_use_local_demo resource is true and TutorialProject otherwise; any other id gives a
     * Project whose settings come from DatabaseHelper.
     */
    public static BaseProject newInstance(Context context, long identifier) {
        if (identifier == LocalTutorialProject.TUTORIAL_ID) {
            if (context.getResources().getBoolean(R.bool.tutorial_use_local_demo)) {
                return new LocalTutorialProject(context);
            } else {
                return new TutorialProject(context);
            }
        } else return new Project(context, identifier);
    }

    public BaseProject(Context context, long id) {
        mContext = context;
        mIdentifier = id;
    }

    /**
     * Reads the shape written by getObject: id through getInt plus a required configuration
     * object; either key missing throws JSONException.
     */
    public BaseProject(Context context, JSONObject object) throws JSONException {
        this(context, object.getInt("id"));
        JSONObject configurationObject = object.getJSONObject("configuration");
        mConfiguration = new Configuration(configurationObject);
    }

    /**
     * Checks run in a fixed order and the first failure throws with a localized message. Host, URL
     * and port use whichever side the current network selects, so one project can pass on one
     * network and fail on another. SSIDs are required only when the device is not on Ethernet.
     */
    public void validate() throws InvalidAttributeException {
        if (getUsername() == null || getUsername().isEmpty())
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_username));
        if (getPassword() == null || getPassword().isEmpty())
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_password));
        if (!ConnectivityBroadcastReceiver.isEthernet(mContext) &&
                (getSSIDs() == null || getSSIDs().isEmpty()))
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_home_network));
        if (getHost() == null || getHost().isEmpty())
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_address));
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, for example
        // a host containing spaces.
        if (HttpUrl.parse(getHostUrl()) == null)
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_address));
        // Port 0 passes; getAuthority then leaves the port out, so the scheme's default port
        // applies.
        if (getPort() < 0 || getPort() > 65535)
            throw new InvalidAttributeException(mContext.getString(R.string.invalid_project_port));
    }

    /**
     * Joins SSID names with a comma and space, e.g. names A and B give "A, B"; null gives an empty
     * string.
     */
    public static String printableSSIDs(SSIDs ssids) {
        StringBuilder builder = new StringBuilder();
        if (ssids != null) {
            for (int index = 0; index < ssids.size(); index++) {
                if (index > 0) builder.append(", ");
                builder.append(ssids.get(index).getName());
            }
        }
        return builder.toString();
    }

    /**
     * A JSON array string becomes a list and null stays null. Any other text is not a JSON array
     * and is taken as one SSID name, e.g. Home becomes a one-item list.
     */
    public static SSIDs toSSIDs(String value) {
        SSIDs ssids;
        try {
            ssids = value != null ? new SSIDs(new JSONArray(value)) : null;
        } catch (JSONException exception) {
            ssids = new SSIDs(new SSID(value));
        }
        return ssids;
    }

    private String getLocalScheme() {
        return isLocalHttps() ? "https" : "http";
    }

    private String getRemoteScheme() {
        return isRemoteHttps() ? "https" : "http";
    }

    /**
     * All project data sits under the app's private files directory.
     */
    private static File getProjectsPath(Context context) {
        return new File(context.getFilesDir(), "projects");
    }

    private static File getArchivesPath(Context context) {
        return new File(getProjectsPath(context), "archives");
    }

    /**
     * Per-project directory, e.g. identifier 7 gives files/projects/7 and the tutorial id gives
     * files/projects/-2.
     */
    public File getPath() {
        return new File(getProjectsPath(mContext), String.valueOf(getIdentifier()));
    }

    private File getLocalContentsPath() {
        return new File(getPath(), "www");
    }

    private File getLocalContentPath(String label) {
        return new File(getLocalContentsPath(), label);
    }

    public File getConfigurationFile() {
        return new File(getPath(), "configuration.json");
    }

    /**
     * The name comes from the download tag, so a loaded configuration with a download entry is
     * required; tag v1 gives projects/archives/v1.tar.gz.
     */
    private File getArchiveFile() {
        return new File(getArchivesPath(mContext), mConfiguration.getDownloadHTML().getTag() + ".tar.gz");
    }

    /**
     * Extracted suite at projects/<identifier>/www/<tag>; loadSuite treats the existence of this
     * directory as proof that extraction already ran.
     */
    private File getSuiteDirectory() {
        return getLocalContentPath(mConfiguration.getDownloadHTML().getTag());
    }

    /**
     * The local or remote side is chosen on each call from current connectivity and the project's
     * SSIDs; getHost and getPort make the same choice.
     */
    private String getScheme() {
        return ConnectivityBroadcastReceiver.isLocal(mContext, getSSIDs()) ?
                getLocalScheme() : getRemoteScheme();
    }

    private String getHost() {
        return ConnectivityBroadcastReceiver.isLocal(mContext, getSSIDs()) ?
                getLocalHost() : getRemoteHost();
    }

    private int getPort() {
        return ConnectivityBroadcastReceiver.isLocal(mContext, getSSIDs()) ?
                getLocalPort() : getRemotePort();
    }

    /**
     * Returns the local host; getCordovaObject compares it with the localhost string resource.
     */
    public String getDemoUrl() {
        return getLocalHost();
    }

    private String getAuthority() {
        int port = getPort();
        String host = getHost();
        return host.length() > 0 && port > 0 ? host + ":" + port : host;
    }

    private String getInternalUrl() {
        return Uri.fromFile(new File(getSuiteDirectory(), "index.html")).toString();
    }

    public String getHostUrl() {
        return getScheme() + "://" + getAuthority();
    }

    /**
     * Without a configuration the page is blank. Otherwise extracted local content is used instead
     * of the server whenever usingLocalContent is true.
     */
    public String getUrl() {
        if (mConfiguration != null) return usingLocalContent() ? getInternalUrl() : getHostUrl();
        else return "about:blank";
    }

    /**
     * True only when the project setting is on, the configuration has a downloadHTML entry, and
     * that entry is enabled.
     */
    public boolean usingLocalContent() {
        boolean usingLocalContent = false;
        if (mConfiguration != null) {
            LocalContent downloadHTML = mConfiguration.getDownloadHTML();
            usingLocalContent = useLocalContents() && downloadHTML != null && downloadHTML.isEnabled();
        }
        return usingLocalContent;
    }

    public interface LoadConfigurationHandler {
        void onConfigurationReady(Configuration configuration);

        void onConfigurationFailed(String description, boolean retryable);
    }

    /**
     * A cached configuration is returned synchronously. Otherwise it is loaded and stored before
     * the handler is told, so later URL and file methods can see it. On failure mConfiguration
     * stays null, so the next call loads again.
     */
    public void loadConfiguration(LoadConfigurationHandler handler) {
        if (mConfiguration != null) handler.onConfigurationReady(mConfiguration);
        else
            getConfigurationLoader().loadConfiguration(new ConfigurationLoader.LoadConfigurationHandler() {
                @Override
                public void onLoadConfigurationSucceeded(Configuration configuration) {
                    setConfiguration(configuration);
                    handler.onConfigurationReady(configuration);
                }

                @Override
                public void onLoadConfigurationFailed(boolean retryable, String description) {
                    // The two handler interfaces take their arguments in different orders;
                    // description comes first here.
                    handler.onConfigurationFailed(description, retryable);
                }
            });
    }

    public interface LoadDatabaseHandler {
        void onDatabaseReady(File database);

        void onDatabaseProgress(double progress);

        void onDatabaseFailed(String description, boolean retryable, boolean conflict);
    }

    /**
     * An existing database.db is reused without downloading. Otherwise RestClient downloads to a
     * temporary file that is renamed into place on success. The local demo takes its path from a
     * resource; other projects use dbRelativePath from the configuration, which must already be
     * loaded.
     */
    public void loadDatabase(LoadDatabaseHandler handler) {
        File database = getDatabaseFile();
        if (database.exists()) handler.onDatabaseReady(database);
        else
            getRestClient().loadDatabase((isLocalDemo() ? getHostUrl()
                    + mContext.getResources().getString(R.string.tutorial_local_demo_database)
                    : getHostUrl() + mConfiguration.getDbRelativePath()), new RestClient.LoadDatabaseHandler() {
                @Override
                public void onLoadDatabaseSucceeded(File tmp) {
                    // A failed rename is reported as neither retryable nor a conflict.
                    if (tmp.renameTo(database)) handler.onDatabaseReady(database);
                    else
                        handler.onDatabaseFailed(mContext.getString(R.string.error_saving_database), false, false);
                }

                @Override
                public void onLoadDatabaseProgress(double progress) {
                    handler.onDatabaseProgress(progress);
                }

                @Override
                public void onLoadDatabaseFailed(int responseCode, boolean connectivity, boolean conflict, String description) {
                    // The client's connectivity flag is passed on as the retryable argument, and
                    // the response code is dropped.
                    handler.onDatabaseFailed(description, connectivity, conflict);
                }
            });
    }

    public interface LoadSuiteHandler {
        void onLoadSuiteSucceeded(File directory);

        void onLoadSuiteProgress(double progress);

        void onLoadSuiteFailed(int responseCode, boolean retryable, boolean connectivity, String description);

        void onExtractSuiteProgress(int progress);
    }

    /**
     * Three stages, each skipped when its output already exists: the extracted directory, then the
     * downloaded archive, then the download itself. Extraction uses one lazily created AsyncTask,
     * which can execute only once. The PENDING check prevents the IllegalStateException a second
     * execute would raise, but a later call then gets no callback.
     */
    public void loadSuite(LoadSuiteHandler handler) {
        File suiteDirectory = getSuiteDirectory();
        if (suiteDirectory.exists()) handler.onLoadSuiteSucceeded(suiteDirectory);
        else {
            File archive = getArchiveFile();
            if (archive.exists()) {
                if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING))
                    getUnTarGzAsyncTask().execute(archive, suiteDirectory, handler);
            } else
                getRestClient().loadSuite(isLocalDemo(),
                        isLocalDemo() ? (getHostUrl() + mContext.getResources().getString(R.string.tutorial_local_demo_tar_gz))
                                : getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php", new RestClient.LoadSuiteHandler() {
                            @Override
                            public void onLoadSuiteSucceeded(File tmp) {
                                // rename creates projects/archives first. If it fails, HTTP 500 is
                                // reported as not retryable and not a connectivity problem.
                                if (rename(tmp, archive)) {
                                    if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING))
                                        getUnTarGzAsyncTask().execute(archive, suiteDirectory, handler);
                                } else
                                    handler.onLoadSuiteFailed(HttpsURLConnection.HTTP_INTERNAL_ERROR, false, false, mContext.getString(R.string.error_saving_suite));
                            }

                            @Override
                            public void onLoadSuiteProgress(double progress) {
                                handler.onLoadSuiteProgress(progress);
                            }

                            @Override
                            public void onLoadSuiteFailed(int responseCode, boolean retryable, boolean connectivity, String description) {
                                handler.onLoadSuiteFailed(responseCode, retryable, connectivity, description);
                            }
                        });
        }
    }

    /**
     * Acts only when a session id exists and validate passes. Any exception, including a
     * validation failure, is swallowed. Both result callbacks are empty, so the stored session id
     * is not cleared here.
     */
    public void logout() {
        if (getSessionId() != null) {
            try {
                validate();
                getRestClient().logout(getHostUrl() + "/smartdomuspad/modules/system/user_login.php", getSessionId(),
                        new RestClient.LogoutHandler() {
                            @Override
                            public void onLogoutSucceded() {

                            }

                            @Override
                            public void onLogoutFailed(int responseCode, boolean retryable, boolean tryLater, String description) {

                            }

                        });
            } catch (Exception exception) {
            }
        }
    }

    /**
     * mkdirs returns false when the directories already exist, hence the isDirectory check. The
     * result is true only if the rename itself succeeded.
     */
    private boolean rename(File tmp, File file) {
        return (file.getParentFile().mkdirs() || file.getParentFile().isDirectory()) &&
                tmp.renameTo(file);
    }

    /**
     * Null until it is set by the JSON constructor or by a successful loadConfiguration.
     */
    private Configuration mConfiguration;

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    private void setConfiguration(Configuration configuration) {
        mConfiguration = configuration;
    }

    public File getDatabaseFile() {
        return new File(getPath(), "database.db");
    }

    /**
     * True when there is nothing to delete or when the whole project directory was removed.
     * Deletion stops at the first file that cannot be deleted, leaving the rest in place.
     */
    public boolean clear() {
        return !(getPath().exists()) || deleteRecursive(getPath());
    }

    /**
     * Depth-first: children go before their directory because File.delete fails on a non-empty
     * directory.
     */
    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) for (File child : file.listFiles())
            if (!deleteRecursive(child)) return false;

        return file.delete();
    }

    /**
     * Removes the downloaded archives of every project at once and leaves extracted suites in
     * place.
     */
    public static boolean deleteArchives(Context context) {
        return !(getArchivesPath(context).exists()) || deleteRecursive(getArchivesPath(context));
    }

    public abstract boolean isLocalDemo();

    public abstract long getId();

    public abstract String getLabel();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getSessionId();

    public abstract void setSessionId(String sessionId);

    public abstract boolean isLocalHttps();

    public abstract String getLocalHost();

    public abstract int getLocalPort();

    public abstract SSIDs getSSIDs();

    public abstract boolean isRemoteHttps();

    public abstract String getRemoteHost();

    public abstract int getRemotePort();

    public abstract boolean useLocalContents();

    /**
     * Settings object handed to the web layer. A port of 0 is replaced by the scheme default, e.g.
     * 0 with https gives 443 and 0 with http gives 80, and ports are sent as strings. Status is 1
     * when the local host equals the localhost resource; otherwise it is the ordinal of the
     * connectivity status. JSON failure gives null.
     */
    public JSONObject getCordovaObject() {
        try {
            JSONObject object = new JSONObject();
            int localPort = getLocalPort() == 0 ? (isLocalHttps() ? 443 : 80)
                    : getLocalPort();
            int remotePort = getRemotePort() == 0 ? (isRemoteHttps() ? 443 : 80)
                    : getRemotePort();
            object.put("protocol", getLocalScheme());
            object.put("private_ip", getLocalHost());
            object.put("private_port", String.valueOf(localPort));
            object.put("public_ip", getRemoteHost());
            object.put("public_port", String.valueOf(remotePort));
            object.put("username", getUsername());
            object.put("password", getPassword());
            if (getSSIDs() != null) object.put("ssid", getSSIDs().getArray());
            if (getDemoUrl() != null) {
                if (getDemoUrl().equals(mContext.getString(R.string.localhost)))
                    object.put("status", 1);
                else
                    object.put("status", ConnectivityBroadcastReceiver.getStatus(mContext, getSSIDs()).ordinal());
            } else
                object.put("status", ConnectivityBroadcastReceiver.getStatus(mContext, getSSIDs()).ordinal());
            // The version fields are fixed literals, not read from the package.
            object.put("version_code", 55);
            object.put("version_name", "2.0.55");
            return object;
        } catch (JSONException exception) {
            return null;
        }
    }

    public abstract boolean isWriteable();

    /**
     * Only the identifier and the configuration are included, which is the shape the JSON
     * constructor reads back.
     */
    public JSONObject getObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("id", mIdentifier);
            if (mConfiguration != null) object.put("configuration", mConfiguration.getObject());
            return object;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Encrypts the getJson export with the app_secret string, writes it to the cache directory and
     * returns a FileProvider content URI for sharing. Each character of the label other than a
     * letter, digit, dot or hyphen becomes an underscore, e.g. "My Home 1" gives
     * My_Home_1.project. Any failure, including a null label, yields null.
     */
    public Uri getFileUri() {
        Uri uri = null;
        try {
            JSONObject object = getJson();
            if (object != null) {
                String cipher = AESCrypt.encrypt(object.toString(), getString(R.string.app_secret));
                File file = new File(getContext().getCacheDir(),
                        getLabel().replaceAll("[^a-zA-Z0-9.\\-]", "_") + ".project");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(cipher);
                writer.close();
                uri = FileProvider.getUriForFile(getContext(),
                        "eu.divus.optimav2.provider", file);
            }
        } catch (Exception exception) {
        }
        return uri;
    }

    /**
     * Builds the same encrypted export and names a file in the public Downloads folder, but does
     * not write it. Instead it posts a SaveOnSharedStorageEvent carrying the file, the text and
     * the value 3 for a subscriber to handle. Errors are only logged.
     */
    public void downloadProject() {
        try {
            JSONObject object = getJson();
            if (object != null) {
                String cipher = AESCrypt.encrypt(object.toString(), getString(R.string.app_secret));
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        getLabel().replaceAll("[^a-zA-Z0-9.\\-]", "_") + ".project");
                EventBus.getDefault().post(new SaveOnSharedStorageEvent(file, cipher, 3));
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * Export form of the settings with credentials and both endpoints. Unlike getCordovaObject, it
     * keeps raw ports, including 0, and the https flags as booleans. It returns null on JSON
     * failure, which both callers treat as nothing to export.
     */
    private JSONObject getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("label", getLabel());
            object.put("username", getUsername());
            object.put("password", getPassword());
            object.put("private_ip", getLocalHost());
            object.put("private_port", getLocalPort());
            object.put("private_https", isLocalHttps());
            if (getSSIDs() != null) object.put("ssid", getSSIDs().getStringArray());
            object.put("public_ip", getRemoteHost());
            object.put("public_port", getRemotePort());
            object.put("public_https", isRemoteHttps());
            object.put("local_content", useLocalContents());
            return object;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * The helpers are created on first use by their getters and kept for the object's lifetime.
     */
    private RestClient mRestClient;

    private ConfigurationLoader mConfigurationLoader;

    private UnTarGzAsyncTask mUnTarGzAsyncTask;

    /**
     * Creates both clients if needed before configuring them; the extraction task is not affected.
     */
    public void trustAllCertificates() {
        getRestClient().trustAllCertificates();
        getConfigurationLoader().trustAllCertificates();
    }

    /**
     * Reads the fields instead of the getters, so cancelling never creates a helper. An already
     * executed task is never replaced, so after cancelling, loadSuite on this object will not
     * start extraction again.
     */
    public void cancelAllRequests() {
        if (mConfigurationLoader != null) mConfigurationLoader.cancelAllRequests();
        if (mRestClient != null) mRestClient.cancelAllRequests();
        if (mUnTarGzAsyncTask != null) mUnTarGzAsyncTask.cancel(true);
    }

    private ConfigurationLoader getConfigurationLoader() {
        if (mConfigurationLoader == null) mConfigurationLoader = new ConfigurationLoader(mContext, this);
        return mConfigurationLoader;
    }

    private RestClient getRestClient() {
        if (mRestClient == null)
            mRestClient = new RestClient(mContext, 30);
        return mRestClient;
    }

    private UnTarGzAsyncTask getUnTarGzAsyncTask() {
        if (mUnTarGzAsyncTask == null) mUnTarGzAsyncTask = new UnTarGzAsyncTask();
        return mUnTarGzAsyncTask;
    }

    private final Context mContext;

    public Context getContext() {
        return mContext;
    }

    private final long mIdentifier;

    public long getIdentifier() {
        return mIdentifier;
    }

    /**
     * Id and label, e.g. "7, Home".
     */
    @Override
    public String toString() {
        return getId() + ", " + getLabel();
    }

    /**
     * Resource helpers for subclasses; each throws Resources.NotFoundException for an unknown id.
     */
    String getString(int resourceId) throws Resources.NotFoundException {
        return getContext().getResources().getString(resourceId);
    }

    int getInteger(int resourceId) throws Resources.NotFoundException {
        return getContext().getResources().getInteger(resourceId);
    }

    boolean getBoolean(int resourceId) throws Resources.NotFoundException {
        return getContext().getResources().getBoolean(resourceId);
    }
}
