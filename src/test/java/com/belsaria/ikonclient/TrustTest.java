/*
 * Checks CompositeX509TrustManager: a KeyStore holding only the bundled CA is passed in, and the
 * first returned manager must accept a certificate signed by that CA but reject a self-signed one
 * with a CertificateException.
 */
package com.belsaria.ikonclient;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RestClient trusts the system's CAs and the bundled one (res/raw/rootca_v2), and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {

    private static X509Certificate certificate(InputStream in) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    @Test
    public void bundledCaChainIsTrustedAndAnUnknownOneRefused() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) starts an empty store, needed before any entry is set.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", certificate(TestSupport.context().getResources().openRawResource(R.raw.rootca_v2)));
        X509TrustManager trustManager = (X509TrustManager) CompositeX509TrustManager.getTrustManagers(keyStore)[0];

        // The chain holds only the leaf certificate, with authType "RSA".
        trustManager.checkServerTrusted(new X509Certificate[]{
                certificate(getClass().getResourceAsStream("/certificates/signed-by-rootca.pem"))}, "RSA");
        try {
            trustManager.checkServerTrusted(new X509Certificate[]{
                    certificate(getClass().getResourceAsStream("/certificates/self-signed.pem"))}, "RSA");
            // Reached only if the self-signed certificate was accepted.
            fail("an unknown self-signed certificate was trusted");
        } catch (CertificateException expected) {
        }
    }
}
