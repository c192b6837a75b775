package com.belsaria.ikonclient;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.belsaria.ikonclient.events.ShowSSLDialogEvent;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;

public class CertificatesCordovaWebViewClient extends SystemWebViewClient {

    public CertificatesCordovaWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EventBus.getDefault().post(new ShowSSLDialogEvent(handler));
    }

}
