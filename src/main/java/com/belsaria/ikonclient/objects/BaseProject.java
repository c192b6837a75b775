/*
 * Holds one project's connection settings, supplied by subclasses, and turns them into URLs by
 * choosing the local or remote host each time the current network is checked against the project's
 * SSIDs. It loads the project configuration once and caches it, then uses it to download a
 * database file and a web suite archive. The archive is extracted under the app files directory at
 * projects/<id>, while downloaded archives wait in cache/archives. Network and extraction helpers
 * are created on first use, and cancelAllRequests stops any that exist. getObject and the
 * JSONObject constructor round-trip the id and any loaded configuration.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.annotation.NonNull;

import com.belsaria.ikonclient.BuildConfig;
import com.belsaria.ikonclient.ConfigurationLoader;
import com.belsaria.ikonclient.ConnectivityBroadcastReceiver;
import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.RestClient;
import com.belsaria.ikonclient.UnTarGzAsyncTask;

import java.io.File;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProject {
    private static final String TAG = BaseProject.class.getSimpleName();

    private final Context context;

    private final long identifier;

    /**
     * Null until loadConfiguration succeeds or it is restored from JSON. getArchiveFile,
     * getSuiteDirectory and loadDatabase's download path read it without a check, so they need it
     * loaded first.
     */
    private Configuration configuration;

    /**
     * These three helpers are created on first use. cancelAllRequests skips any that are still
     * null.
     */
    private ConfigurationLoader configurationLoader;
    private RestClient restClient;
    private UnTarGzAsyncTask unTarGzAsyncTask;

    public BaseProject(@NonNull Context context, long identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * The id is read with getInt, so it passes through int before becoming the long identifier.
     */
    public BaseProject(@NonNull Context context, JSONObject object) throws JSONException {
        this(context, object.getInt("id"));

        // getObject leaves "configuration" out while none is loaded.
        JSONObject configurationObject = object.optJSONObject("configuration");
        if (configurationObject != null) this.configuration = new Configuration(configurationObject);
    }

    /**
     * The id TutorialProject.TUTORIAL_ID is reserved for the tutorial project; every other id is
     * treated as a database row.
     */
    public static BaseProject newInstance(@NonNull Context context, long identifier) {
        BaseProject project;
        if (identifier == TutorialProject.TUTORIAL_ID) {
            project = new TutorialProject(context);
        } else {
            project = new Project(context, identifier);
        }
        return project;
    }

    public class InvalidAttributeException extends Exception {
        InvalidAttributeException(String message) {
            super(message);
        }
    }

    /**
     * The checks run in this order, and the first failure's message is thrown. An SSID is required
     * only when not on ethernet. Host and port come from getHost and getPort, which follow the
     * current network, so the same project can pass on one network and fail on another. A port of
     * 0 passes, and getAuthority then omits it.
     */
    public void validate() throws InvalidAttributeException {
        if (getUsername() == null || getUsername().isEmpty())
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_username));

        if (getPassword() == null || getPassword().isEmpty())
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_password));

        if (!ConnectivityBroadcastReceiver.isEthernet(context) && (getSSIDs() == null || getSSIDs().isEmpty()))
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_home_network));

        if (getHost() == null || getHost().isEmpty())
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_address));
        else if (HttpUrl.parse(getHostUrl()) == null)
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_address));

        if (getPort() < 0 || getPort() > 65535)
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_port));
    }

    /**
     * For SSIDs named "Home" and "Office", this returns "Home, Office". Null gives an empty
     * string.
     */
    public static String printableSSIDs(SSIDs ssids) {
        StringBuilder res = new StringBuilder();

        if (ssids != null) {
            for (int i = 0; i < ssids.size(); i++) {
                if (i > 0) res.append(", ");
                res.append(ssids.get(i).getName());
            }
        }

        return res.toString();
    }

    /**
     * Text that parses as a JSON array becomes a list of SSIDs. Any other text, such as a plain
     * network name, is wrapped as a single SSID. Null stays null.
     */
    public static SSIDs toSSIDs(String ssid) {
        SSIDs ssids = null;

        if (ssid != null) {
            try {
                ssids = new SSIDs(new JSONArray(ssid));
            } catch (JSONException e) {
                ssids = new SSIDs(new SSID(ssid));
            }
        }

        return ssids;
    }

    public abstract boolean isWriteable();

    public abstract long getId();

    public abstract String getLabel();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract SSIDs getSSIDs();

    public abstract boolean isLocalHttps();

    public abstract boolean isRemoteHttps();

    private String getLocalScheme() {
        return isLocalHttps() ? "https" : "http";
    }

    private String getRemoteScheme() {
        return isRemoteHttps() ? "https" : "http";
    }

    public abstract String getLocalHost();

    public abstract String getRemoteHost();

    public abstract int getLocalPort();

    public abstract int getRemotePort();

    public abstract boolean useLocalContents();

    @NonNull
    private static File getProjectsPath(@NonNull Context context) {
        return new File(context.getFilesDir(), "projects");
    }

    @NonNull
    private static File getArchivesPath(@NonNull Context context) {
        return new File(context.getCacheDir(), "archives");
    }

    @NonNull
    public File getPath() {
        return new File(getProjectsPath(context), String.valueOf(identifier));
    }

    @NonNull
    private File getLocalContentsPath() {
        return new File(getPath(), "www");
    }

    @NonNull
    private File getLocalContentPath(String tag) {
        return new File(getLocalContentsPath(), tag);
    }

    @NonNull
    public File getConfigurationFile() {
        return new File(getPath(), "configuration.json");
    }

    private File getArchiveFile() {
        return new File(getArchivesPath(context), configuration.getDownloadHTML().getTag() + ".tar.gz");
    }

    private File getSuiteDirectory() {
        return getLocalContentPath(configuration.getDownloadHTML().getTag());
    }

    /**
     * getScheme, getHost and getPort each ask isLocal again, so one URL is built from three
     * separate checks of the network.
     */
    private String getScheme() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalScheme() : getRemoteScheme();
    }

    private String getHost() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalHost() : getRemoteHost();
    }

    private int getPort() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalPort() : getRemotePort();
    }

    private String getAuthority() {
        int port = getPort();
        String host = getHost();

        if (host.length() > 0 && port > 0) {
            host += (":" + port);
        }

        return host;
    }

    private String getInternalUrl() {
        return Uri.fromFile(new File(getSuiteDirectory(), "index.html")).toString();
    }

    public String getHostUrl() {
        return getScheme() + "://" + getAuthority();
    }

    /**
     * With no configuration this gives "about:blank". Otherwise it gives the extracted suite's
     * index.html when local content is in use, or the live host URL when it is not.
     */
    public String getUrl() {
        return configuration != null ? usingLocalContent() ? getInternalUrl() : getHostUrl() : "about:blank";
    }

    /**
     * True only when the project allows local contents, a configuration is loaded, and that
     * configuration has an enabled download entry.
     */
    public boolean usingLocalContent() {
        boolean usingLocalContents = false;

        if (configuration != null) {
            LocalContent downloadHTML = configuration.getDownloadHTML();

            usingLocalContents = useLocalContents() && downloadHTML != null && downloadHTML.isEnabled();
        }

        return usingLocalContents;
    }

    public interface LoadConfigurationHandler {
        void onConfigurationReady(Configuration configuration);
        void onConfigurationFailed(String message, boolean sslCertificateError);
    }

    /**
     * A cached configuration is handed back synchronously. Otherwise the loader runs and stores
     * its result only on success, so after a failure the next call tries again.
     */
    public void loadConfiguration(final LoadConfigurationHandler handler) {
        if (configuration != null) {
            handler.onConfigurationReady(configuration);
        } else {
            getConfigurationLoader().loadConfiguration(new ConfigurationLoader.LoadConfigurationHandler() {

                @Override
                public void onLoadConfigurationSucceeded(Configuration cfg) {
                    setConfiguration(cfg);

                    handler.onConfigurationReady(cfg);
                }

                @Override
                public void onLoadConfigurationFailed(boolean sslCertificateError, String message) {
                    // The loader reports the SSL flag first and the message second; the two are
                    // swapped to fit this handler's order.
                    handler.onConfigurationFailed(message, sslCertificateError);
                }

            });
        }
    }

    public interface LoadDatabaseHandler {
        void onDatabaseReady(File databaseFile);
        void onDatabaseProgress(double progress);
        void onDatabaseFailed(String message, boolean sslCertificateError, boolean retry);
    }

    /**
     * An existing database.db is returned as is. Otherwise the download lands in a temporary file
     * that is renamed into place, so database.db appears only after a complete download. A failed
     * rename is reported with retry set to false.
     */
    public void loadDatabase(final LoadDatabaseHandler handler) {
        final File databaseFile = getDatabaseFile();

        if (databaseFile.exists()) {
            handler.onDatabaseReady(databaseFile);
        } else {
            getRestClient().loadDatabase(getHostUrl() + configuration.getDbRelativePath(), new RestClient.LoadDatabaseHandler() {

                @Override
                public void onLoadDatabaseSucceeded(File file) {
                    if (file.renameTo(databaseFile)) {
                        handler.onDatabaseReady(databaseFile);
                    } else {
                        handler.onDatabaseFailed(context.getString(R.string.error_saving_database), false, false);
                    }
                }

                @Override
                public void onLoadDatabaseProgress(double progress) {
                    handler.onDatabaseProgress(progress);
                }

                @Override
                public void onLoadDatabaseFailed(int statusCode, boolean sslCertificateError, boolean retry, String message) {
                    handler.onDatabaseFailed(message, sslCertificateError, retry);
                }

            });
        }
    }

    public interface LoadSuiteHandler {
        void onLoadSuiteSucceeded(File file);
        void onLoadSuiteProgress(double progress);
        void onExtractSuiteProgress(int progress);
        void onLoadSuiteFailed(int status, boolean sslCertificateError, boolean retry, String message);
    }

    /**
     * Tries three sources in turn: the already-extracted suite directory, then a cached archive,
     * then a download. Both paths are named after the configuration's download tag, so a new tag
     * leads to a new download and extraction.
     */
    public void loadSuite(final LoadSuiteHandler handler) {
        final File suiteDirectory = getSuiteDirectory();

        if (suiteDirectory.exists()) {
            handler.onLoadSuiteSucceeded(suiteDirectory);
        } else {
            final File archiveFile = getArchiveFile();

            if (archiveFile.exists()) {
                // An AsyncTask can run only once, so extraction starts only while the task is
                // still PENDING. A call that arrives after that gets no callback from this path.
                if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                    getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                }
            } else {
                getRestClient().loadSuite(getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php", new RestClient.LoadSuiteHandler() {

                    @Override
                    public void onLoadSuiteSucceeded(File file) {
                        if (rename(file, archiveFile)) {
                            if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                                getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                            }
                        } else {
                            // The status 500 is set locally for a failed move of the archive. It
                            // is not a server response.
                            handler.onLoadSuiteFailed(500, false, false, context.getString(R.string.error_saving_suite));
                        }
                    }

                    @Override
                    public void onLoadSuiteProgress(double progress) {
                        handler.onLoadSuiteProgress(progress);
                    }

                    @Override
                    public void onLoadSuiteFailed(int statusCode, boolean sslCertificateError, boolean retry, String message) {
                        handler.onLoadSuiteFailed(statusCode, sslCertificateError, retry, message);
                    }

                });
            }
        }
    }

    /**
     * mkdirs returns false when the directory already exists, so isDirectory covers that case
     * before the rename is tried.
     */
    private boolean rename(File srcFile, File dstFile) {
        return (dstFile.getParentFile().mkdirs() || dstFile.getParentFile().isDirectory()) && srcFile.renameTo(dstFile);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private void setConfiguration(Configuration cfg) {
        this.configuration = cfg;
    }

    public File getDatabaseFile() {
        return new File(getPath(), "database.db");
    }

    /**
     * Also returns true when there is nothing to delete.
     */
    public boolean clear() {
        return !getPath().exists() || deleteRecursive(getPath());
    }

    /**
     * Deletes children before their directory, since a directory must be empty to be deleted. It
     * stops and returns false at the first failed deletion.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (!deleteRecursive(child)) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    public static boolean deleteArchives(Context context) {
        return !getArchivesPath(context).exists() || deleteRecursive(getArchivesPath(context));
    }

    /**
     * A port of 0 becomes the scheme's default. For example, local https with port 0 gives
     * private_port "443". Ports are written as strings, "protocol" always follows the local
     * scheme, and "status" is the ordinal of the connectivity state. A JSON error returns null.
     */
    public JSONObject getCordovaObject() {
        JSONObject object;

        try {
            object = new JSONObject();

            int localPort = getLocalPort() == 0 ? (isLocalHttps() ? 443 : 80) : getLocalPort();
            int remotePort = getRemotePort() == 0 ? (isRemoteHttps() ? 443 : 80) : getRemotePort();

            object.put("protocol", getLocalScheme());
            object.put("private_ip", getLocalHost());
            object.put("private_port", String.valueOf(localPort));
            object.put("public_ip", getRemoteHost());
            object.put("public_port", String.valueOf(remotePort));
            object.put("username", getUsername());
            object.put("password", getPassword());
            if (getSSIDs() != null) object.put("ssid", getSSIDs().getArray());
            object.put("status", ConnectivityBroadcastReceiver.getStatus(context, getSSIDs()).ordinal());
            object.put("version_code", BuildConfig.VERSION_CODE);
            object.put("version_name", BuildConfig.VERSION_NAME);
        } catch (JSONException e) {
            object = null;
        }

        return object;
    }

    /**
     * Produces the same id and optional configuration keys that the JSONObject constructor reads
     * back.
     */
    public JSONObject getObject() {
        JSONObject object;

        try {
            object = new JSONObject();

            object.put("id", identifier);

            if (configuration != null) object.put("configuration", configuration.getObject());
        } catch (JSONException e) {
            object = null;
        }

        return object;
    }

    /**
     * Creates the rest client and the configuration loader if needed, so the setting also applies
     * to requests made later.
     */
    public void trustAllCertificates() {
        getRestClient().trustAllCertificates();
        getConfigurationLoader().trustAllCertificates();
    }

    public void cancelAllRequests() {
        if (configurationLoader != null) configurationLoader.cancelAllRequests();
        if (restClient != null) restClient.cancelAllRequests();
        // cancel(true) also allows the extraction thread to be interrupted.
        if (unTarGzAsyncTask != null) unTarGzAsyncTask.cancel(true);
    }

    private ConfigurationLoader getConfigurationLoader() {
        if (configurationLoader == null) {
            configurationLoader = new ConfigurationLoader(context, this);
        }

        return configurationLoader;
    }

    private RestClient getRestClient() {
        if (restClient == null) {
            restClient = new RestClient(context, 30);
        }

        return restClient;
    }

    private UnTarGzAsyncTask getUnTarGzAsyncTask() {
        if (unTarGzAsyncTask == null) {
            unTarGzAsyncTask = new UnTarGzAsyncTask();
        }

        return unTarGzAsyncTask;
    }

    public Context getContext() {
        return context;
    }

    public long getIdentifier() {
        return identifier;
    }

    /**
     * Uses getId from the subclass, which may differ from the identifier held here.
     */
    public String toString() {
        return getId() + ", " + getLabel();
    }

    /**
     * Resource helpers for subclasses; each throws NotFoundException when the id is missing.
     */
    @NonNull
    String getString(int resId) throws Resources.NotFoundException {
        return getContext().getResources().getString(resId);
    }

    int getInteger(int resId) throws Resources.NotFoundException {
        return getContext().getResources().getInteger(resId);
    }

    boolean getBoolean(int resId) throws Resources.NotFoundException {
        return getContext().getResources().getBoolean(resId);
    }

}
