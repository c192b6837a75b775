package com.belsaria.ikonclient.events;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * Carries the WebView handler so the receiver can proceed or cancel the load, and the error with
 * the server's certificate.
 */
public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;
    public final SslError error;

    public ShowSSLDialogEvent(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }

}
