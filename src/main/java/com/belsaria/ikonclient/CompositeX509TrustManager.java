/*
 * Builds a single X509TrustManager from the platform's default trust managers followed by those
 * built from a supplied key store, and accepts a certificate chain when any of them does.
 * getTrustManagers assembles the list in that order, both check methods walk it until one manager
 * passes, and getAcceptedIssuers merges the issuers of every manager.
 */
package com.belsaria.ikonclient;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain that the system's default trust store or a given key store trusts.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    /**
     * Order matters: the default managers come first, so a chain the system trusts never reaches
     * the key store's managers.
     */
    private final List<X509TrustManager> trustManagers;

    private CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * The first, and only, trust manager joins the system's trust with keyStore's.
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        List<X509TrustManager> managers = new ArrayList<>();
        // A null store makes the factory use the platform's default trust store.
        managers.addAll(getX509TrustManagers(null));
        managers.addAll(getX509TrustManagers(keyStore));
        return new TrustManager[]{new CompositeX509TrustManager(managers)};
    }

    private static List<X509TrustManager> getX509TrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        List<X509TrustManager> managers = new ArrayList<>();
        for (TrustManager manager : factory.getTrustManagers()) {
            // Only X509 managers are kept; other kinds the factory may return are skipped.
            if (manager instanceof X509TrustManager) managers.add((X509TrustManager) manager);
        }
        return managers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    /**
     * Passes when any one trust manager accepts the chain; otherwise throws the last refusal.
     */
    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        // Thrown as is when the list is empty, so an empty composite trusts nothing.
        CertificateException last = new CertificateException("No trust manager");
        for (X509TrustManager manager : trustManagers) {
            try {
                if (server) {
                    manager.checkServerTrusted(chain, authType);
                } else {
                    manager.checkClientTrusted(chain, authType);
                }
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager manager : trustManagers) {
            for (X509Certificate issuer : manager.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        // The same issuer can appear twice when both stores contain it.
        return issuers.toArray(new X509Certificate[0]);
    }
}
