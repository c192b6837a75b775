package com.belsaria.ikonclient;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.belsaria.ikonclient.events.ShowSSLDialogEvent;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;

/**
 * Routes SSL errors to an EventBus dialog and lets the URL-based intercept handle requests the
 * asset loader leaves unanswered.
 */
public class CertificatesCordovaWebViewClient extends SystemWebViewClient {

    public CertificatesCordovaWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    /**
     * SSL errors are neither proceeded nor cancelled here. The handler travels inside the event,
     * so whichever subscriber shows the dialog must answer it, or the load stays pending.
     */
    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EventBus.getDefault().post(new ShowSSLDialogEvent(handler, error));
    }

    /**
     * Cordova 10 answers this form from its asset loader alone; what that leaves goes through the
     * URL form, where plugins remap the server's Cordova suite to the bundled one.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        return response != null ? response : shouldInterceptRequest(view, request.getUrl().toString());
    }

}
