/*
 * Sends a Sentry envelope over HTTPS. The DSN string is parsed and the auth is derived from it. A
 * TLS socket factory is built on the platform's default trust store, and all of it goes to
 * SentryHttpSender with the DSN's capsule URL. Exceptions are caught and printed only in debug
 * mode.
 */
package com.sytalor.library.internal.sentry;

import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SentryTransport {

    /**
     * Returns at once and sends on a new thread, so the caller never sees success or failure.
     */
    public void Run(final String urlDsn, final String json, final boolean debug) {
        new Thread(() -> sendEnvelope(urlDsn, debug, json)).start();
    }

    public static void sendEnvelope(String urlDsn, boolean debug, String envelope) {
        try {

            final SentryDsn dsn = new SentryDsn(urlDsn);
            final SentryAuth auth = new SentryAuth(dsn);

            // Trust manager backed by the platform's default key store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init((KeyStore) null);

            SSLContext sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslCtx.getSocketFactory();

            URL request = dsn.capsuleUri.toURL();
            new SentryHttpSender(debug, auth, sslSocketFactory, request).send(envelope);

        } catch (Exception e) {
            // Nothing is rethrown, so sendEnvelope reports no outcome to its caller.
            if (debug) e.printStackTrace();
        }
    }
}
