/*
 * Builds a TLS socket factory whose trust decisions come from a given KeyStore, then passes every
 * call on to it. The constructor loads the store into a TrustManagerFactory using the platform's
 * default algorithm, puts the resulting trust managers into a new "TLS" SSLContext, and keeps that
 * context's socket factory. Each override forwards its arguments unchanged, so cipher suites and
 * socket behaviour are those of that context.
 */
package com.vallenex.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An {@link SSLSocketFactory} that trusts the certificate authorities of the given trust store.
 */
public class UrlSslCertificateFactory extends SSLSocketFactory {
    /**
     * The factory built in the constructor; it is the only state, and every method of this class
     * delegates to it.
     */
    private final SSLSocketFactory factory;

    public UrlSslCertificateFactory(KeyStore trustStore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trustStore makes the factory fall back to its default trust source instead of
        // trusting nothing.
        tmf.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers and random source leave those choices to the installed providers'
        // defaults.
        sslContext.init(null, tmf.getTrustManagers(), null);
        factory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
