/*
 * Sends asynchronous HTTP requests through one shared OkHttp client and reports each result on the
 * main thread through three handler interfaces. The constructor builds that client with a key
 * store holding a bundled root certificate and the given connect timeout. Each request uses
 * whichever client the field holds when the call is made. loadConfiguration parses the response
 * body as JSON into a Configuration. loadDatabase and loadSuite instead stream the body into a
 * temporary file in the cache directory and post fractional progress as bytes arrive. Every
 * outcome is posted through mainHandler, and getExceptionMessage turns exceptions into localized
 * error strings.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.NonNull;
import android.util.Log;

import com.belsaria.ikonclient.objects.Configuration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * Callbacks for loadConfiguration, always invoked on the main thread.
     */
    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);

        /**
         * Called with the requested URL when the server answers with a non-2xx status, or when its
         * body throws a JSONException while being parsed into a Configuration.
         */
        void onLoadConfigurationUnsupported(String url);

        /**
         * sslCertificateError is true when the transport failure was an SSLException; message
         * comes from getExceptionMessage.
         */
        void onLoadConfigurationFailed(boolean sslCertificateError, String message);
    }

    public interface LoadDatabaseHandler {
        /**
         * progress is the fraction of the announced content length received so far, for example
         * 0.5 at half; it stays 0 throughout when the server sends no length.
         */
        void onLoadDatabaseProgress(double progress);

        /**
         * file is a temporary file in the app cache directory holding the complete response body;
         * nothing in this class deletes it afterwards.
         */
        void onLoadDatabaseSucceeded(File file);

        /**
         * code is the HTTP status for non-2xx replies and HTTP_INTERNAL_ERROR (500) for transport
         * or body-copy errors; timeout is true only for a SocketTimeoutException.
         */
        void onLoadDatabaseFailed(int code, boolean sslCertificateError, boolean timeout, String message);
    }

    /**
     * Same contract as LoadDatabaseHandler, used by loadSuite.
     */
    public interface LoadSuiteHandler {
        void onLoadSuiteProgress(double progress);

        void onLoadSuiteSucceeded(File file);

        void onLoadSuiteFailed(int code, boolean sslCertificateError, boolean timeout, String message);
    }

    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Read timeout in seconds, given to both client builders; the connect timeout comes from the
     * constructor instead.
     */
    private static final int READ_TIMEOUT = 10;

    private final Context context;
    /**
     * OkHttp runs Callback methods on its own background threads, so every handler callback is
     * posted through this main-looper Handler and can touch UI code directly.
     */
    private final Handler mainHandler;
    private final int connectTimeout;
    /**
     * Not final because trustAllCertificates replaces it; it is left null if getOkHttpClient
     * throws in the constructor, where only the error is logged.
     */
    private OkHttpClient client;

    /**
     * connectTimeout is in seconds.
     */
    public RestClient(@NonNull Context context, int connectTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;

        mainHandler = new Handler(context.getMainLooper());

        try {
            client = getOkHttpClient();
        } catch (Exception exception) {
            Log.e(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * Builds the default client from trust managers that
     * CompositeX509TrustManager.getTrustManagers derives from a key store holding only the bundled
     * rootca_v2 certificate under the alias "ca". OkHttp's sslSocketFactory overload needs the
     * X509TrustManager alongside the socket factory. The first returned manager is therefore cast
     * to that type, and the cast throws if it is any other kind.
     */
    @NonNull
    private OkHttpClient getOkHttpClient() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getResources().openRawResource(R.raw.rootca_v2);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty key store; a KeyStore must be loaded before
        // setCertificateEntry may be called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = CompositeX509TrustManager.getTrustManagers(keyStore);
        sslContext.init(null, trustManagers, null);

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                .build();
    }

    @NonNull
    private OkHttpClient getUnsafeOkHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                })
                .build();
    }

    /**
     * Replaces the shared client for all later requests; calls already enqueued keep running on
     * the client that created them.
     */
    public void trustAllCertificates() {
        try {
            client = getUnsafeOkHttpClient();
        } catch (Exception exception) {
            Log.e(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * Cancels queued and running calls on the current client's dispatcher. OkHttp then reports
     * them through onFailure with an IOException, whose "Canceled" message getExceptionMessage
     * maps to error_network.
     */
    public void cancelAllRequests() {
        client.dispatcher().cancelAll();
    }

    /**
     * A 2xx reply goes to Configuration and then onLoadConfigurationSucceeded. A non-2xx reply, or
     * a JSONException during parsing, is reported as unsupported rather than failed. Only
     * transport errors reach onLoadConfigurationFailed.
     */
    void loadConfiguration(String url, LoadConfigurationHandler handler) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLoadConfigurationFailed(e instanceof SSLException, getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body into memory and closes it, so this branch
                        // needs no explicit close.
                        String json = response.body().string();
                        final JSONObject object = new JSONObject(json);
                        final Configuration configuration = new Configuration(object);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationSucceeded(configuration);
                            }
                        });
                    } catch (JSONException ignored) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationUnsupported(url);
                            }
                        });
                    }
                } else {
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoadConfigurationUnsupported(url);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads url into a new temporary file, copying 1024 bytes at a time and posting progress
     * after every chunk before the final success or failure.
     */
    public void loadDatabase(String url, LoadDatabaseHandler handler) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLoadDatabaseFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, e instanceof SSLException, e instanceof SocketTimeoutException, getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        InputStream is = response.body().byteStream();
                        BufferedInputStream input = new BufferedInputStream(is);
                        // createTempFile adds a unique random part between "temp_" and "_handled",
                        // so concurrent downloads never write to the same file.
                        File file = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        OutputStream output = new FileOutputStream(file);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        // contentLength is -1 when the length is unknown, and the fileLength > 0
                        // test below maps that to progress 0.
                        long fileLength = response.body().contentLength();
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // For example, 3072 bytes read of a 10240-byte body gives 0.3.
                            final double progress = fileLength > 0 ? (double) total / fileLength : 0;
                            // One runnable is posted per read, so a 1 MB body queues at least 1024
                            // progress updates on the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadDatabaseProgress(progress);
                                }
                            });
                        }

                        // The file is flushed and closed before success is posted, so the receiver
                        // sees the complete contents.
                        output.flush();
                        output.close();
                        input.close();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadDatabaseSucceeded(file);
                            }
                        });
                    } catch (final Exception e) {
                        // Errors while reading or writing the body, including a read timeout
                        // mid-transfer, are reported with code 500 and sslCertificateError false.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadDatabaseFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, e instanceof SocketTimeoutException, getExceptionMessage(e));
                            }
                        });
                    }
                } else {
                    response.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // response.code() is still readable after close because the status
                            // line was already parsed; only the body is released.
                            handler.onLoadDatabaseFailed(response.code(), false, false, context.getString(R.string.error_network));
                        }
                    });
                }
            }
        });
    }

    public void loadSuite(String url, LoadSuiteHandler handler) {
        HttpUrl httpUrl = HttpUrl.parse(url).newBuilder()
                .addQueryParameter("op", "suiteDownload")
                .build();
        Request request = new Request.Builder()
                .url(httpUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, e instanceof SSLException, e instanceof SocketTimeoutException, getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        InputStream is = response.body().byteStream();
                        BufferedInputStream input = new BufferedInputStream(is);
                        File file = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        OutputStream output = new FileOutputStream(file);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        long fileLength = response.body().contentLength();
                        // Progress follows the loadDatabase rule: the fraction of contentLength
                        // received, or 0 when the length is unknown.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            final double progress = fileLength > 0 ? (double) total / fileLength : 0;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadSuiteProgress(progress);
                                }
                            });
                        }

                        output.flush();
                        output.close();
                        input.close();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadSuiteSucceeded(file);
                            }
                        });
                    } catch (final Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, e instanceof SocketTimeoutException, getExceptionMessage(e));
                            }
                        });
                    }
                } else {
                    response.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLoadSuiteFailed(response.code(), false, false, context.getString(R.string.error_network));
                        }
                    });
                }
            }
        });
    }

    /**
     * SSLException, SocketTimeoutException and UnknownHostException are all IOException
     * subclasses, so they must be tested before the generic IOException branch or that branch
     * would capture them.
     */
    private String getExceptionMessage(Exception exception) {
        String message;
        if (exception instanceof SSLException) {
            message = context.getString(R.string.error_ssl_certificate);
        } else if (exception instanceof SocketTimeoutException) {
            message = context.getString(R.string.error_timed_out);
        } else if (exception instanceof UnknownHostException) {
            message = context.getString(R.string.error_unknown_host);
        } else if (exception instanceof IOException) {
            // Other IOExceptions are classified by message text. For example, "failed to connect:
            // timed out" yields error_timed_out, while a null or unmatched message yields
            // error_network.
            if (exception.getMessage() != null) {
                message = exception.getMessage().contains("UnknownHostException") ? context.getString(R.string.error_unknown_host)
                        : exception.getMessage().contains("timed out") ? context.getString(R.string.error_timed_out) : context.getString(R.string.error_network);
            } else {
                message = context.getString(R.string.error_network);
            }
        } else {
            // Non-IO exceptions, such as a runtime error caught on the download paths, pass their
            // own localized message through, which may be null.
            message = exception.getLocalizedMessage();
        }
        return message;
    }
}
