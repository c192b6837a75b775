/*
 * Loads a project's Configuration, first from its cached JSON file and, if that fails in any way,
 * from the project's host through RestClient. The network path tries the newer endpoint, then the
 * older one if the newer is reported unsupported, and uses an empty Configuration if both are
 * unsupported. Every configuration that comes from the network path, including that empty one, is
 * written to the cache file before it is passed on. The handler saved by loadConfiguration is the
 * one the RestClient callbacks forward to.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import androidx.annotation.NonNull;

import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ConfigurationLoader implements RestClient.LoadConfigurationHandler {

    private static final String TAG = ConfigurationLoader.class.getSimpleName();

    private final RestClient restClient;
    private final BaseProject project;

    private LoadConfigurationHandler handler;

    public ConfigurationLoader(@NonNull final Context context, @NonNull final BaseProject project) {
        restClient = new RestClient(context, 3);
        this.project = project;
    }

    /**
     * Stores the handler first because the RestClient callbacks below forward to it. A readable
     * cache answers the handler before this method returns; otherwise the answer comes later
     * through this object's callbacks.
     */
    public void loadConfiguration(@NonNull final LoadConfigurationHandler handler) {

        try {

            this.handler = handler;

            final File configurationFile = project.getConfigurationFile();

            final FileInputStream fileInputStream = new FileInputStream(configurationFile);

            try {

                final FileChannel fileChannel = fileInputStream.getChannel();
                // Maps the whole file read-only, with its length taken from the channel.
                final MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                // Decodes with the platform default charset, so the file must be in that charset.
                final String json = Charset.defaultCharset().decode(mappedByteBuffer).toString();
                final JSONObject response = new JSONObject(json);
                final Configuration configuration = new Configuration(response);

                // Still inside the try, so an exception thrown by the handler also reaches the
                // catch and starts a network load.
                handler.onLoadConfigurationSucceeded(configuration);

            } finally {
                // Closing the stream also closes the channel obtained from it.
                fileInputStream.close();
            }

        } catch (final Exception e) {

            // Any exception, such as a missing file, an I/O error or invalid JSON, lands here and
            // starts with the newer endpoint.
            restClient.loadConfiguration(newEndpoint(), this);

        }

    }

    public void trustAllCertificates() {
        restClient.trustAllCertificates();
    }

    public void cancelAllRequests() {
        restClient.cancelAllRequests();
    }

    // ****************************************************************************************************
    // region RestClient.LoadConfigurationHandler implementation
    // ****************************************************************************************************

    @Override public void onLoadConfigurationSucceeded(final Configuration configuration) {
        // Writing first means the next loadConfiguration finds this result on disk.
        persistConfiguration(configuration);
        handler.onLoadConfigurationSucceeded(configuration);
    }

    @Override public void onLoadConfigurationUnsupported(@NonNull final String url) {

        if (newEndpoint().equals(url)) {
            restClient.loadConfiguration(oldEndpoint(), this);
        } else {

            // The empty default is cached as well, so later loads read it from disk without going
            // to the network.
            final Configuration configuration = new Configuration();

            persistConfiguration(configuration);

            handler.onLoadConfigurationSucceeded(configuration);
        }

    }

    @Override public void onLoadConfigurationFailed(final boolean isSslCertificateError, final String error) {
        // Failures write nothing, so any cached file is left as it was.
        handler.onLoadConfigurationFailed(isSslCertificateError, error);
    }

    // ****************************************************************************************************
    // endregion RestClient.LoadConfigurationHandler implementation
    // ****************************************************************************************************

    @NonNull private String newEndpoint() {
        return project.getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON";
    }

    @NonNull private String oldEndpoint() {
        return project.getHostUrl() + "/smartdomuspad/webappconfig.json";
    }

    private void persistConfiguration(final Configuration configuration) {

        try {

            final File configurationFile = project.getConfigurationFile();

            final File directory = configurationFile.getParentFile();

            // mkdirs returns false when the directory already exists, so isDirectory lets an
            // existing directory through. If both are false, nothing is written.
            if (directory.mkdirs() || directory.isDirectory()) {

                final FileWriter fileWriter = new FileWriter(configurationFile);

                try {
                    // loadConfiguration parses this text as JSON, so toString must produce JSON
                    // that the Configuration constructor accepts.
                    fileWriter.write(configuration.toString());
                } finally {
                    try {
                        // The nested finally makes close run even when flush throws.
                        fileWriter.flush();
                    } finally {
                        fileWriter.close();
                    }
                }

            }

        } catch (final IOException e) {
        }

    }

    public interface LoadConfigurationHandler {

        void onLoadConfigurationSucceeded(Configuration configuration);

        void onLoadConfigurationFailed(boolean isSslCertificateError, String error);

    }

}
