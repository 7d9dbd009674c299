/*
 * Sends GET, POST and PUT requests over HttpURLConnection and can retry a failed request with
 * changed connection settings. Each request looks up an SSLPolicy kept per host and port, lets
 * that policy rewrite the URL, and applies timeouts. For HTTPS to a host whose policy is not
 * VALID, it also installs the permissive verifier and a socket factory built from a bundled
 * certificate. When an IOException occurs, shouldRetry either allows one repeat after an EOF (only
 * below KitKat) or moves the policy to its next state, stores it and drops the cached factory
 * before the call repeats. Cookies live in one static CompositeCookieManager, which the
 * constructor installs as the process-wide CookieHandler.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RawRes;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AbsUrlCommunicator implements Communicator {
    private static final String TAG = "AbsUrlCommunicator";

    /**
     * Evaluated once per process: EOF retries are enabled only when running below API 19, so on
     * newer platforms an EOFException fails immediately unless the policy asks to retry.
     */
    private static final boolean RETRY_ON_EOF = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    /**
     * Static, so every instance shares one cookie store; each constructor sets it as the default
     * handler again.
     */
    private static final CookieHandler COOKIE_MANAGER = new CompositeCookieManager();
    /**
     * Keyed by SSLPolicy.getKey, for example "host:4446". A policy can be stored under both its
     * original key and its tunnelled key, so both URLs share the same state object.
     */
    private final Map<String, SSLPolicy> sslPolicyMap;

    /**
     * Cached factory together with the certificate type it was built for. getSocketFactory
     * rebuilds it when the type no longer matches, and shouldRetry clears it after any policy
     * change.
     */
    private SSLSocketFactory socketFactory;
    private SSLPolicy.CertificateType socketFactoryType;
    @RawRes
    private final int mOldCertRes;
    private final Context mContext;

    protected AbsUrlCommunicator(final Context context, @RawRes final int oldCertRes) {
        sslPolicyMap = new ConcurrentHashMap<>(2);
        CookieHandler.setDefault(COOKIE_MANAGER);
        mOldCertRes = oldCertRes;
        mContext = context;
    }

    /**
     * Creates a default policy for an unseen host and port as a side effect, then returns the URL
     * that policy would actually connect to.
     */
    public URL resolve(URL url) {
        return getPolicy(url).resolve(url);
    }

    @Override
    public final HttpResponse get(final URL url, final Map<String, String> headers) throws IOException {
        return get(url, headers, true);
    }

    public final HttpResponse get(final URL url, final Map<String, String> headers, final boolean gzip) throws IOException {
        return tryGet(url, headers, RETRY_ON_EOF, gzip);
    }

    @Override
    public final HttpResponse post(final URL url, final Map<String, String> headers, final String data) throws IOException {
        return tryPost(url, headers, data, RETRY_ON_EOF);
    }

    @Override
    public final HttpResponse put(final URL url, final Map<String, String> headers, final String data) throws IOException {
        return tryPut(url, headers, data, RETRY_ON_EOF);
    }

    /**
     * 60 seconds expressed in milliseconds (60000), used for both connect and read. It is read
     * each time a connection is set up, so a change by a subclass only affects later requests.
     */
    protected int mTimeout = (int) TimeUnit.SECONDS.toMillis(60);

    private void setupConnection(HttpURLConnection conn, SSLPolicy policy) {
        // set connection timeout to 60 seconds (default in API is infinite!)
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
        // A VALID policy keeps the platform's default verifier and factory; plain HTTP connections
        // are never touched here.
        if (policy.certificateType != SSLPolicy.CertificateType.VALID && conn instanceof HttpsURLConnection) {
            final HttpsURLConnection secureConnection = (HttpsURLConnection) conn;
            secureConnection.setHostnameVerifier(verifier);
            secureConnection.setSSLSocketFactory(getSocketFactory(policy));
        }
    }

    /**
     * Synchronized because the cached factory and its type are shared by all requests. Example:
     * the cache holds a VALID factory and a SELF_SIGNED_NEW policy arrives, so the types differ
     * and a new factory is built and cached.
     */
    private synchronized SSLSocketFactory getSocketFactory(SSLPolicy policy) {
        if (socketFactory == null || socketFactoryType != policy.certificateType) {
            socketFactory = getSslSocketFactory(mContext, policy);
            socketFactoryType = policy.certificateType;
        }
        return socketFactory;
    }

    private HttpResponse tryGet(URL url, final Map<String, String> headers, final boolean mightRetry, boolean gzip) throws IOException {
        final SSLPolicy policy = getPolicy(url);
        final URL resolved = policy.resolve(url);
        HttpURLConnection conn = null;
        try {
            System.currentTimeMillis();
            conn = (HttpURLConnection) resolved.openConnection();
            setupConnection(conn, policy);
            if (!gzip) {
                // When gzip is false, the Accept-Encoding header is set explicitly here; when it
                // is true, the header is left to the connection.
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            conn.setRequestMethod("GET");
            setHeaders(conn, headers);
            conn.connect();
            // Blocks until the status line arrives; the body stream is picked afterwards by
            // getStream based on this code.
            final int code = conn.getResponseCode();
            InputStream in = null;
            try {
                in = getStream(code, conn);
            } catch (Exception e) {
                // a response without a readable body is returned with a null stream
            }
            return new HttpResponse(code, in, conn);
        } catch (IOException e) {
            // The decision is made before disconnecting, because it may change the policy that the
            // recursive call will look up.
            final boolean retry = shouldRetry(policy, e, mightRetry, resolved);
            closeConnection(conn);
            if (retry) {
                // Repeats with mightRetry false, so an EOF can cause at most one extra attempt.
                // Certificate and tunnel changes can still lead to further attempts while the
                // policy keeps moving to a new state.
                return tryGet(resolved, headers, false, gzip);
            }
            throw e;
        }
    }

    private HttpResponse tryPost(URL url, final Map<String, String> headers, final String data, final boolean mightRetry) throws IOException {
        final SSLPolicy policy = getPolicy(url);
        final URL resolved = policy.resolve(url);
        HttpURLConnection conn = null;
        try {
            System.currentTimeMillis();
            conn = (HttpURLConnection) resolved.openConnection();
            setupConnection(conn, policy);
            conn.setRequestMethod("POST");
            setHeaders(conn, headers);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Encoded before streaming, because fixed-length mode needs the exact byte count (not
            // the character count) before anything is written.
            final byte[] contentBytes = data.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(contentBytes.length);
            // Asks the server not to keep the connection open after this request.
            conn.setRequestProperty("Connection", "close");
            final OutputStream out = conn.getOutputStream();
            out.write(contentBytes);
            out.flush();
            final int code = conn.getResponseCode();

            InputStream in = null;
            try {
                in = getStream(code, conn);
            } catch (Exception e) {
                // a response without a readable body is returned with a null stream
            }

            return new HttpResponse(code, in, conn);
        } catch (IOException e) {
            final boolean retry = shouldRetry(policy, e, mightRetry, resolved);
            closeConnection(conn);
            if (retry) {
                return tryPost(resolved, headers, data, false);
            }

            final String message = e.getMessage();
            // An IOException whose message mentions authentication becomes a synthetic 401 with no
            // stream and no connection, so callers see a status instead of an exception. Only POST
            // does this; GET and PUT rethrow.
            if (message != null && message.contains("authentication")) {
                return new HttpResponse(401, null, null);
            }
            throw e;
        }
    }

    /**
     * Same sequence as tryPost with the PUT method, but without the authentication-to-401 mapping.
     */
    private HttpResponse tryPut(URL url, final Map<String, String> headers, final String data, final boolean mightRetry) throws IOException {
        final SSLPolicy policy = getPolicy(url);
        final URL resolved = policy.resolve(url);
        HttpURLConnection conn = null;
        try {
            System.currentTimeMillis();
            conn = (HttpURLConnection) resolved.openConnection();
            setupConnection(conn, policy);
            conn.setRequestMethod("PUT");
            setHeaders(conn, headers);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            final byte[] contentBytes = data.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(contentBytes.length);
            conn.setRequestProperty("Connection", "close");
            final OutputStream out = conn.getOutputStream();
            out.write(contentBytes);
            out.flush();
            final int code = conn.getResponseCode();

            InputStream in = null;
            try {
                in = getStream(code, conn);
            } catch (Exception e) {
                // a response without a readable body is returned with a null stream
            }

            return new HttpResponse(code, in, conn);
        } catch (IOException e) {
            final boolean retry = shouldRetry(policy, e, mightRetry, resolved);
            closeConnection(conn);
            if (retry) {
                return tryPut(resolved, headers, data, false);
            }
            throw e;
        }
    }

    private void closeConnection(HttpURLConnection conn) {
        // conn is null when openConnection itself threw, so there is nothing to disconnect.
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void addGeoHeader(final HttpURLConnection connection, final String key, final String value) {
        connection.setRequestProperty(key, (TextUtils.isEmpty(value) ? "Unknown" : value));
    }

    /**
     * IDs are read only when session data exists and has an account id. In every other case, each
     * of the three headers is sent as "Unknown" by addGeoHeader, which also replaces empty values.
     */
    private void addGeoHeaders(final HttpURLConnection connection) {
        String deviceId = null, customerId = null, regionId = null;
        if (ItvSession.getInstance().getSessionData() != null) {
            if(ItvSession.getInstance().getSessionData().getAccountId() != null) {
                deviceId = ItvSession.getInstance().getSessionData().getDeviceId();
                customerId = ItvSession.getInstance().getSessionData().getCustomerId();
                regionId = ItvSession.getInstance().getSessionData().getResgionId();
            }
        }

        addGeoHeader(connection, "MN-DeviceID", deviceId);
        addGeoHeader(connection, "MN-CustomerID", customerId);
        addGeoHeader(connection, "MN-RegionID", regionId);
    }

    private void setHeaders(final HttpURLConnection connection, final Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        // Added after the caller's headers, so these three names override any caller-supplied
        // values with the same name.
        addGeoHeaders(connection);
    }


    /**
     * For 2xx and 3xx the normal stream is preferred and the error stream is the fallback; for
     * other codes the order is reversed. Example: a 404 with no body gives a null error stream,
     * and getInputStream then throws, which the callers turn into a null stream.
     */
    private InputStream getStream(int code, HttpURLConnection conn) throws IOException {
        InputStream in = null;
        if ((code >= 200) && (code < 400)) {
            in = conn.getInputStream();
            if (in == null) {
                in = conn.getErrorStream();
            }
        } else {
            in = conn.getErrorStream();
            if (in == null) {
                in = conn.getInputStream();
            }
        }
        return in;
    }

    /**
     * retrieve/ store per domain ssl/channel policies and data
     */
    private static class SSLPolicy {
        /**
         * Declared in the order the fallback moves: VALID, then SELF_SIGNED_NEW, then
         * SELF_SIGNED_OLD.
         */
        enum CertificateType {VALID, SELF_SIGNED_NEW, SELF_SIGNED_OLD}

        boolean useSSLTunnel;
        CertificateType certificateType;

        /**
         * Example: host "api.test" with port 4446 gives "api.test:4446"; a URL with no explicit
         * port gives port -1, for example "api.test:-1".
         */
        public static String getKey(URL url) {
            return String.format(Locale.US, "%s:%d", url.getHost(), url.getPort());
        }

        public SSLPolicy() {
            reset();
        }

        private void reset() {
            certificateType = CertificateType.VALID;
            useSSLTunnel = false;
        }

        /**
         * A handshake failing with a CertificateException cause moves the type one step, VALID to
         * NEW to OLD, and stops at OLD. On port 4446 a handshake failing with an
         * SSLProtocolException switches on the tunnel once and resets the type to VALID. Returning
         * false means nothing changed.
         */
        public boolean shouldRetry(URL url, Exception e) {
            if (certificateType != CertificateType.SELF_SIGNED_OLD &&
                    e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException) {
                if (certificateType == CertificateType.VALID) {
                    certificateType = CertificateType.SELF_SIGNED_NEW;
                } else {
                    certificateType = CertificateType.SELF_SIGNED_OLD;
                }
            } else if (!useSSLTunnel && url.getPort() == 4446 && e instanceof SSLHandshakeException && e.getCause() instanceof SSLProtocolException) {
                reset();
                useSSLTunnel = true;
            } else {
                return false;
            }
            return true;
        }

        public URL resolve(URL url) {
            // Only a tunnelled policy with port 4446 is rewritten to port 4447; protocol, host and
            // file (path plus query) are kept. If the new URL cannot be built, the warning is
            // logged and the original URL is returned.
            if (useSSLTunnel && url.getPort() == 4446) {
                try {
                    url = new URL(url.getProtocol(), url.getHost(), 4447, url.getFile());
                } catch (MalformedURLException e) {
                    ItvLog.w(TAG, "Can't set SSL tunnel port!", e);
                }
            }
            return url;
        }

        /**
         * Example output: "(certificateType: VALID) (useSSLTunnel: false)".
         */
        public Object getState() {
            return String.format(Locale.ROOT, "(certificateType: %s)" +
                    " (useSSLTunnel: %s)", certificateType, useSSLTunnel);
        }
    }

    /**
     * Using the Trust Store, create a SSLSocketFactory to validate certificates from the appropriate CA.
     *
     * @param resId resource ID for our trusted certificate.
     * @return socket factory
     */
    private static SSLSocketFactory caSslSocketFactory(final Context context, final @RawRes int resId) {
        UrlSslCertificateFactory socketFactory = null;
        try {
            final KeyStore trustStore = KeyStore.getInstance("BKS");
            // Resource ID of the BKS file
            @SuppressWarnings("ResourceType") final InputStream trustStoreStream = context.getResources().openRawResource(resId);
            // Password used when creating the Trust Store file.
            final String trustStorePassword = "M1nerVa";
            try {
                trustStore.load(trustStoreStream, trustStorePassword.toCharArray());
                // If the store is empty, nextElement throws; the outer catch then logs the error
                // and the method returns null.
                ItvLog.d(TAG, "caSslSocketFactory() alias=" + trustStore.aliases().nextElement());
            } finally {
                // Closed in finally, so the resource stream is released even when loading fails.
                trustStoreStream.close();
            }
            socketFactory = new UrlSslCertificateFactory(trustStore);
        } catch (Exception e) {
            ItvLog.e(TAG, "Can't create socket factory", e);
        }
        // Null whenever any step above threw.
        return socketFactory;
    }

    /**
     * Using the certificate, create a SSLSocketFactory to validate self sign certificate
     *
     * @param resId resource ID for our trusted certificate.
     * @return socket factory
     */
    private static SSLSocketFactory xtvFusionSslSocketFactory(final Context context, final @RawRes int resId) {
        SSLSocketFactory socketFactory = null;
        try {
            // Load CAs from an InputStream
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            @SuppressWarnings("ResourceType") final InputStream stream = context.getResources().openRawResource(resId);

            final Certificate ca;
            try {
                ca = cf.generateCertificate(stream);
                ItvLog.d(TAG, "xtvFusionSslSocketFactory() ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                stream.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null initialises an empty store, which must happen before the
            // certificate entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null randomness uses the
            // default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            ItvLog.e(TAG, "Can't create socket factory", e);
        }
        return socketFactory;
    }

    private SSLSocketFactory getSslSocketFactory(final Context context, final SSLPolicy policy) {
        SSLSocketFactory socketFactory = null;
        switch (policy.certificateType) {
            case SELF_SIGNED_NEW:
                socketFactory = xtvFusionSslSocketFactory(context, R.raw.xtvfusion10ca);
                break;
            case SELF_SIGNED_OLD:
                // From API 29 onward the old type uses an X.509 certificate resource; below that
                // it uses the BKS store passed to the constructor.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    socketFactory = xtvFusionSslSocketFactory(context, R.raw.xtvfusion5);
                } else {
                    socketFactory = caSslSocketFactory(context, mOldCertRes);
                }
                break;
            default:
                socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        return socketFactory;
    }

    /**
     * An EOF with mightRetry set returns true without consulting or changing the policy. Otherwise
     * the policy decides. If it changed, it is stored under the key of the URL it now resolves to,
     * and the cached factory is dropped so the next setup builds one for the new type.
     */
    private boolean shouldRetry(final SSLPolicy policy, final IOException e, final boolean mightRetry, final URL resolved) {
        final boolean connectionClosed = (e instanceof EOFException);
        boolean retry = (connectionClosed && mightRetry);
        if (!retry) {
            retry = policy.shouldRetry(resolved, e);
            if (retry) {
                final String key = SSLPolicy.getKey(policy.resolve(resolved));
                sslPolicyMap.put(key, policy);
                socketFactory = null;
            }
        }
        return retry;
    }

    /**
     * A first request to a host and port stores a fresh VALID policy, so state changed by retries
     * persists for later requests to the same key.
     */
    private SSLPolicy getPolicy(URL url) {
        final String key = SSLPolicy.getKey(url);
        SSLPolicy policy = sslPolicyMap.get(key);
        if (policy == null) {
            policy = new SSLPolicy();
            sslPolicyMap.put(key, policy);
        }
        return policy;
    }

    private final PermissiveHostnameVerifier verifier = new PermissiveHostnameVerifier();

    /**
     * Returns true for every host name and session; installed only for connections whose policy is
     * not VALID.
     */
    private static final class PermissiveHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Keeps two separate CookieManager stores and picks one by URI scheme. A scheme starting with
     * "https" uses one store and all other schemes use the other, so cookies received over one are
     * not sent over the other.
     */
    public static class CompositeCookieManager extends CookieHandler {
        private static final String TAG = "CompositeCookieManager";
        private final CookieManager https = new CookieManager();
        private final CookieManager nonHttps = new CookieManager();

        @Override
        public Map<String, List<String>> get(final URI uri, final Map<String, List<String>> requestHeaders) throws IOException {
            return getStore(uri).get(uri, requestHeaders);
        }

        @Override
        public void put(final URI uri, final Map<String, List<String>> responseHeaders) throws IOException {
            getStore(uri).put(uri, responseHeaders);
        }

        private CookieHandler getStore(URI uri) {
            return (uri.getScheme().startsWith("https") ? https : nonHttps);
        }

        /**
         * Clears both stores; clearing only one would leave the cookies of the other scheme in
         * place.
         */
        public void removeAllCookies() {
            https.getCookieStore().removeAll();
            nonHttps.getCookieStore().removeAll();
        }
    }
}
