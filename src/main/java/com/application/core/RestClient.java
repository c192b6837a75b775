/*
 * Runs four asynchronous HTTP GET operations (a configuration fetch, two file downloads and a
 * logout) over one shared OkHttp client, and hands every outcome to a caller-supplied handler
 * interface on the main thread. The constructor builds that client once, trusting the certificates
 * bundled in a raw resource alongside the platform defaults through a CompositeX509TrustManager.
 * trustAllCertificates can later replace the stored client, and each later request uses whichever
 * client is stored at that moment. The request methods dereference the client, so either the
 * constructor's build or trustAllCertificates must have succeeded first. Transport errors from all
 * callbacks go through getExceptionMessage, which turns them into localized text.
 */
package com.application.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.application.core.objects.Configuration;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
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

    private static final String TAG = "RestClient";

    /**
     * Read timeout in seconds, applied by both client builders; the connect timeout comes from the
     * constructor instead.
     */
    private static final int READ_TIMEOUT = 10;

    private final Context context;

    /**
     * Connect timeout in seconds, given by the caller.
     */
    private final int connectTimeout;

    /**
     * OkHttp runs enqueue callbacks on its own worker threads, so every handler call is posted
     * through this main-looper Handler, and handlers may touch UI directly.
     */
    private final Handler mainHandler;

    /**
     * Not final because trustAllCertificates swaps it; it stays null if getOkHttpClient throws
     * during construction.
     */
    private OkHttpClient client;

    public RestClient(Context context, int connectTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;
        mainHandler = new Handler(context.getMainLooper());

        // A failure here is only logged, so the object is still created, but without a client.
        try {
            client = getOkHttpClient();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Loads the bundled certificates into an in-memory keystore under the aliases ca0, ca1 and so
     * on, then builds a TLS context whose only trust manager is a composite of the platform
     * default and two keystore-based managers. The returned client uses that context with the
     * configured connect timeout and READ_TIMEOUT.
     */
    private OkHttpClient getOkHttpClient() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initializes an empty keystore, which must happen before any
        // setCertificateEntry call.
        keyStore.load(null, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ArrayList<InputStream> allCertificatesInputStreams = getAllCertificates();
        // getAllCertificates returns null when reading the resource failed; the keystore then
        // stays empty and the method carries on.
        if (allCertificatesInputStreams != null) {
            int i = 0;
            for (InputStream in : allCertificatesInputStreams) {
                Certificate certificate = certificateFactory.generateCertificate(in);
                // Aliases follow the order of the certificates in the resource; a certificate that
                // fails to parse throws out of this method and into the constructor's catch.
                keyStore.setCertificateEntry("ca" + i, certificate);
                i += 1;
            }
        }
        // A second keystore, also initialized empty, is turned into its own trust manager below.
        KeyStore keyStoreDefault = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStoreDefault.load(null, null);

        // Create an SSLContext that uses our TrustManager
        final ImmutableList<X509TrustManager> trustManagers = ImmutableList.of(
                CompositeX509TrustManager.getDefaultTrustManager(),
                CompositeX509TrustManager.getTrustManager(keyStore),
                CompositeX509TrustManager.getTrustManager(keyStoreDefault)
        );
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The SSL context receives one trust manager, the composite, so the array has exactly one
        // element.
        TrustManager[] trustManagersArray = new TrustManager[]{new CompositeX509TrustManager(trustManagers)};
        sslContext.init(null, trustManagersArray, null);

        // OkHttp needs the same X509TrustManager that the context uses, which is why element 0 of
        // the one-element array is cast and passed here.
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustManagersArray[0])
                .build();
    }

    /**
     * Splits the PEM bundle on the BEGIN marker and returns one stream per certificate. Text
     * before the first marker is dropped by starting at index 1; for example, a file holding two
     * certificates splits into an empty string followed by two pieces, which gives two streams.
     * Returns null if opening or reading the resource throws.
     */
    private ArrayList<InputStream> getAllCertificates() {
        try {
            InputStream inStream = this.context.getResources().openRawResource(R.raw.rootca_v2);
            String concatenatedCertificates = readString(inStream);
            inStream.close();
            String[] certArrayConcatenated = concatenatedCertificates.split("-----BEGIN CERTIFICATE-----");
            ArrayList<InputStream> inputStreamArrayList = new ArrayList<>();
            for (int i = 1; i < certArrayConcatenated.length; i += 1) {
                // split removes the delimiter, so it is put back so that each piece is a complete
                // PEM block the certificate factory can parse.
                certArrayConcatenated[i] = "-----BEGIN CERTIFICATE-----" + certArrayConcatenated[i];
                inputStreamArrayList.add(new ByteArrayInputStream(certArrayConcatenated[i]
                        .getBytes(StandardCharsets.UTF_8)));
            }
            return inputStreamArrayList;
        } catch (Exception e) {
            e.getCause();
        }

        return null;
    }

    /**
     * Copies the stream in 4096-byte chunks and decodes the bytes as UTF-8; the loop stops when
     * read returns -1 at end of stream (or 0), and closing the input stream is left to the caller.
     */
    private String readString(InputStream in) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[4096];
        while ((nRead = in.read(data)) > 0) {
            byteArrayOutputStream.write(data, 0, nRead);
        }
        byteArrayOutputStream.close();
        return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
    }

    private OkHttpClient getUnsafeOkHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                    }
                }
        };

        // Install the all-trusting trust manager
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());

        // Create an ssl socket factory with our all-trusting manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Accept every host name
                        Log.d(TAG, "Approving certificate for " + hostname);
                        return true;
                    }
                })
                .build();
    }

    /**
     * Replaces the stored client for requests made after this call; if building the new client
     * throws, the error is logged and the previous client is kept.
     */
    public void trustAllCertificates() {
        try {
            client = getUnsafeOkHttpClient();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Cancels the queued and running calls of the currently stored client only.
     */
    public void cancelAllRequests() {
        client.dispatcher().cancelAll();
    }

    /**
     * Reports one of three outcomes: a transport failure goes to onLoadConfigurationFailed with an
     * SSL flag; a 2xx body that parses as a JSON object becomes a Configuration; a body that is
     * not valid JSON, or any non-2xx status, goes to onLoadConfigurationUnsupported with the
     * requested url.
     */
    void loadConfiguration(String url, LoadConfigurationHandler handler) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The SSL flag lets the handler tell certificate errors apart from other
                        // transport errors.
                        handler.onLoadConfigurationFailed(
                                e instanceof SSLException,
                                getExceptionMessage(e)
                        );
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it.
                        String jsonString = response.body().string();
                        final JSONObject json = new JSONObject(jsonString);
                        final Configuration configuration = new Configuration(json);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationSucceeded(configuration);
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON object or when building the
                        // Configuration throws JSONException.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadConfigurationUnsupported(url);
                            }
                        });
                    }
                } else {
                    // The body is never read on this path, so it is closed to release the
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
     * Streams a 2xx body into a new temporary file in the cache directory, posting a progress
     * value after each chunk and then the finished file. Transport failures and errors while
     * copying report a code of 500; a non-2xx status reports that status with the generic network
     * message.
     */
    public void loadDatabase(String url, LoadDatabaseHandler handler) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No HTTP status exists when the transport fails, so a fixed 500 is passed
                        // along with the SSL flag.
                        handler.onLoadDatabaseFailed(
                                500,
                                e instanceof SSLException,
                                false,
                                getExceptionMessage(e)
                        );
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    InputStream input;
                    BufferedInputStream originalInput;
                    try {
                        input = response.body().byteStream();
                        originalInput = new BufferedInputStream(input);

                        // createTempFile picks a unique name each call, so parallel downloads
                        // never share a file.
                        final File handledFile = File.createTempFile(
                                "temp_", "_handled", context.getCacheDir());
                        final OutputStream output = new FileOutputStream(handledFile);
                        byte data[] = new byte[1024];
                        long handledTotal = 0;
                        // contentLength is -1 when the server sends no length; progress is then
                        // reported as 0 throughout.
                        long size = response.body().contentLength();
                        int count;
                        while ((count = originalInput.read(data)) != -1) {
                            handledTotal += count;
                            output.write(data, 0, count);
                            // Example: with size 4096, after the first 1024-byte chunk
                            // handledTotal is 1024 and progress is 0.25; one Runnable is posted
                            // for each chunk read.
                            final double progress = size > 0 ? (double)handledTotal / size : 0;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadDatabaseProgress(progress);
                                }
                            });
                        }

                        // The file is flushed and closed before success is posted, so it is
                        // complete when the handler opens it.
                        output.flush();
                        output.close();
                        originalInput.close();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadDatabaseSucceeded(handledFile);
                            }
                        });
                    } catch (final Exception e) {
                        // Covers errors while reading the body or writing the file, such as a read
                        // timeout mid-transfer; the SSL flag is always false here and the timeout
                        // flag marks SocketTimeoutException.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadDatabaseFailed(
                                        500, false, e instanceof SocketTimeoutException, getExceptionMessage(e));
                            }
                        });
                    }
                } else {
                    response.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Status code, SSL flag false, timeout flag false, and the generic
                            // network message.
                            handler.onLoadDatabaseFailed(
                                    response.code(), false, false, context.getString(R.string.error_network)
                            );
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like loadDatabase except for the URL; uri must parse as an http or https URL, because
     * the result of HttpUrl.parse is dereferenced directly.
     */
    public void loadSuite(boolean isFinalUri, String uri, LoadSuiteHandler handler) {
        HttpUrl url;
        // A final URI is requested exactly as given.
        if (isFinalUri) {
            url = HttpUrl.parse(uri).newBuilder().build();
        } else {
            url = HttpUrl.parse(uri).newBuilder()
                    .addQueryParameter("op", "suiteDownload")
                    .build();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport failure: fixed code 500 plus SSL flag, as in loadDatabase.
                        handler.onLoadSuiteFailed(
                                500,
                                e instanceof SSLException,
                                false,
                                getExceptionMessage(e)
                        );
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");
                if (response.isSuccessful()) {
                    InputStream input;
                    BufferedInputStream originalInput;
                    try {
                        input = response.body().byteStream();
                        originalInput = new BufferedInputStream(input);

                        // Each call gets a new uniquely named temporary file in the cache
                        // directory.
                        final File handledFile = File.createTempFile(
                                "temp_", "_handled", context.getCacheDir());
                        final OutputStream output = new FileOutputStream(handledFile);
                        byte data[] = new byte[1024];
                        long handledTotal = 0;
                        long size = response.body().contentLength();
                        int count;
                        while ((count = originalInput.read(data)) != -1) {
                            handledTotal += count;
                            output.write(data, 0, count);
                            // Same ratio as in loadDatabase; 0 when the length is unknown.
                            final double progress = size > 0 ? (double)handledTotal / size : 0;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onLoadSuiteProgress(progress);
                                }
                            });
                        }

                        // The file is closed before success is posted, so the handler sees
                        // complete contents.
                        output.flush();
                        output.close();
                        originalInput.close();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLoadSuiteSucceeded(handledFile);
                            }
                        });
                    } catch (final Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Copy errors report 500, with the timeout flag marking
                                // SocketTimeoutException.
                                handler.onLoadSuiteFailed(
                                        500, false, e instanceof SocketTimeoutException, getExceptionMessage(e));
                            }
                        });
                    }
                } else {
                    response.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-2xx status is passed through as the error code.
                            handler.onLoadSuiteFailed(
                                    response.code(), false, false, context.getString(R.string.error_network)
                            );
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends op=logout-from-app together with the token as query parameters; any 2xx status counts
     * as success whatever the body says.
     */
    public void logout(String baseUrl, final String authToken, final LogoutHandler handler) {
        HttpUrl url = HttpUrl.parse(baseUrl).newBuilder()
                .addQueryParameter("op", "logout-from-app")
                .addQueryParameter("authToken", authToken)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure(" + call + ", " + e + ")");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport failure: fixed code 500 with the SSL flag; the timeout flag is
                        // always false here.
                        handler.onLogoutFailed(
                                500, e instanceof SSLException, false, getExceptionMessage(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The response URL carries the auth token, so only the status code is logged
                Log.d(TAG, "onResponse(" + call + ", " + response.code() + ")");
                if (response.isSuccessful()) {
                    // The body is read only so that it can be logged; string() also closes it.
                    Log.d(TAG, response.body().string());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLogoutSucceded();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The HTTP status becomes errorCode, with the generic network message.
                            handler.onLogoutFailed(response.code(), false, false, context.getString(R.string.error_network));
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps an exception to user-facing text. SSLException, SocketTimeoutException and
     * UnknownHostException are all IOException subclasses, so they must be checked before the
     * general IOException branch. Other IOExceptions are classified by their message text, and
     * anything that is not an IOException falls back to its own localized message, which can be
     * null.
     */
    private String getExceptionMessage(Exception e) {
        String message;

        if (e instanceof SSLException) {
            message = context.getString(R.string.error_ssl_certificate);
        } else if (e instanceof SocketTimeoutException) {
            message = context.getString(R.string.error_timed_out);
        } else if (e instanceof UnknownHostException) {
            message = context.getString(R.string.error_unknown_host);
        } else if (e instanceof IOException) {
            if (e.getMessage() != null) {
                // Catches IOExceptions whose message text names an unknown host or a timeout even
                // though their type is plain IOException.
                if (e.getMessage().contains("UnknownHostException")) {
                    message = context.getString(R.string.error_unknown_host);
                } else if (e.getMessage().contains("timed out")) {
                    message = context.getString(R.string.error_timed_out);
                } else {
                    message = context.getString(R.string.error_network);
                }
            } else {
                message = context.getString(R.string.error_network);
            }
        } else {
            message = e.getLocalizedMessage();
        }

        return  message;
    }

    /**
     * Every method of these handler interfaces is invoked on the main thread through mainHandler.
     */
    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);
        void onLoadConfigurationFailed(boolean SSLError, String errorMessage);
        void onLoadConfigurationUnsupported(String url);
    }

    public interface LoadDatabaseHandler {
        void onLoadDatabaseProgress(double progress);
        /**
         * errorCode is the HTTP status for a non-2xx reply and 500 otherwise; timeout is set only
         * when the failure happens while copying the body.
         */
        void onLoadDatabaseFailed(int errorCode, boolean SSLError, boolean timeout, String errorMessage);
        void onLoadDatabaseSucceeded(File file);
    }

    public interface LoadSuiteHandler {
        void onLoadSuiteProgress(double progress);
        void onLoadSuiteFailed(int errorCode, boolean SSLError, boolean timeout, String errorMessage);
        void onLoadSuiteSucceeded(File file);
    }

    public interface LogoutHandler {
        void onLogoutSucceded();
        /**
         * Same meaning as in LoadDatabaseHandler, except that timeout is always false.
         */
        void onLogoutFailed(int errorCode, boolean SSLError, boolean timeout, String errorMessage);
    }

}
