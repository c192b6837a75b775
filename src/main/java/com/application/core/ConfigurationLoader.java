/*
 * Loads a project's configuration, preferring the JSON cached in the project's configuration file
 * and otherwise fetching it through RestClient, which reports back via the callbacks this class
 * implements. A remote fetch first tries the newer endpoint; if that one is reported unsupported
 * it retries the older endpoint, and if that too is unsupported an empty Configuration is used.
 * Each configuration obtained remotely is written back to the same file before the caller's
 * handler is told, so the next load can be served from disk. loadConfiguration must run before any
 * callback, because the callbacks forward to the handler it stores.
 */
package com.application.core;

import android.content.Context;

import com.application.core.objects.BaseProject;
import com.application.core.objects.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ConfigurationLoader implements RestClient.LoadConfigurationHandler {
    private static final String TAG = "ConfigurationLoader";

    private final RestClient restClient;

    private final Context context;
    private final BaseProject project;

    private ConfigurationLoader.LoadConfigurationHandler handler;

    public ConfigurationLoader(Context context, BaseProject project) {
        this.restClient = new RestClient(context, 3);

        this.context = context;
        this.project = project;
    }

    public void loadConfiguration(final ConfigurationLoader.LoadConfigurationHandler handler) {
        try {
            // Stored first because both the cached path below and every RestClient callback report
            // through this field.
            this.handler = handler;

            File file = this.project.getConfigurationFile();
            FileInputStream in = new FileInputStream(file);
            try {
                // The whole file is mapped read-only and decoded with the platform default
                // charset, the same charset FileWriter uses in persistConfiguration, so a cached
                // file reads back as it was written.
                MappedByteBuffer buffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, in.getChannel().size());
                String configurationJsonString = Charset.defaultCharset().decode(buffer).toString();

                JSONObject json = new JSONObject(configurationJsonString);

                this.handler.onLoadConfigurationSucceeded(new Configuration(json));
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            // No usable cached configuration, fetch it from the host instead
            this.restClient.loadConfiguration(this.newEndpoint(), this);
        }
    }

    public void trustAllCertificates() {
        this.restClient.trustAllCertificates();
    }

    public void cancelAllRequests() {
        this.restClient.cancelAllRequests();
    }

    @Override
    public void onLoadConfigurationSucceeded(Configuration configuration) {
        this.persistConfiguration(configuration);

        this.handler.onLoadConfigurationSucceeded(configuration);
    }

    @Override
    public void onLoadConfigurationUnsupported(String endpoint) {
        // Only a rejection of the new endpoint triggers the fallback; a rejection of the old one
        // ends the chain with an empty configuration, so a load makes at most two remote
        // configuration requests.
        if (this.newEndpoint().equals(endpoint)) {
            this.restClient.loadConfiguration(this.oldEndpoint(), this);
        } else {
            Configuration configuration = new Configuration();

            this.persistConfiguration(configuration);

            this.handler.onLoadConfigurationSucceeded(configuration);
        }
    }

    @Override
    public void onLoadConfigurationFailed(boolean hasInternetConnectivity, String errorMessage) {
        this.handler.onLoadConfigurationFailed(hasInternetConnectivity, errorMessage);
    }

    private String newEndpoint() {
        return this.project.isLocalDemo() ? this.project.getHostUrl() + this.context.getResources().getString(R.string.tutorial_local_demo_json_configuration)
                                          : this.project.getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON";
    }

    private String oldEndpoint() {
        return this.project.getHostUrl() + "/smartdomuspad/webappconfig.json";
    }

    /**
     * Write failures are swallowed, so a missing cache only means the next load goes back to the
     * host.
     */
    private void persistConfiguration(Configuration configuration) {
        try {
            File file = this.project.getConfigurationFile();

            File directory = file.getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case; if neither holds, the write is skipped without error.
            if (directory.mkdirs() || directory.isDirectory()) {
                FileWriter out = new FileWriter(file);
                try {
                    out.write(configuration.toString());
                } finally {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);

        void onLoadConfigurationFailed(boolean hasInternetConnectivity, String errorMessage);
    }
}
