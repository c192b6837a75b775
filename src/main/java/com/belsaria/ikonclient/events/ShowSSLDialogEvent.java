package com.belsaria.ikonclient.events;

import android.webkit.SslErrorHandler;

/**
 * Carries the WebView handler so the receiver can proceed or cancel the load.
 */
public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;

    public ShowSSLDialogEvent(SslErrorHandler handler) {
        this.handler = handler;
    }

}
