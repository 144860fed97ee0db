/*
 * Opens HttpURLConnection objects with fixed 30-second timeouts and starts file downloads. init
 * picks the connection type by URL scheme. For HTTPS it goes through createHttpsConnection, which
 * first installs a process-wide default socket factory and hostname verifier built from the nested
 * classes and then opens the connection. Both nested classes hand every check to the platform
 * defaults, so certificate and hostname checking follow the system rules. downloadOnlineFile does
 * not use the connection code here: it creates a DownloadOnlineFileTask with the headers, target
 * path and callback and starts it with the URL.
 */
package com.elrario.uniplugin.reader.download;

import android.content.Context;
import android.net.Uri;

import io.dcloud.plugin.reader.utils.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RequestUtil {

    // 连接超时
    private static final int CONNECT_TIME_OUT = 30 * 1000;
    // socket读取超时
    private static final int READ_TIME_OUT = 30 * 1000;

    public static HttpURLConnection init(Context context, String url, String requestMethod)
            throws Exception {
        HttpURLConnection connection;
        // Parsed up front for every scheme, so a malformed URL throws MalformedURLException here
        // even on the HTTPS path, which builds its own URL afterwards.
        URL parsedUrl = new URL(url);
        if (StringUtil.getNoNullStr(url).toLowerCase().startsWith("https")) {
            // HTTPS连接
            connection = createHttpsConnection(context, url, requestMethod);
        } else {
            // HTTP连接
            connection = (HttpURLConnection) parsedUrl.openConnection();
        }
        connection.setConnectTimeout(CONNECT_TIME_OUT);
        connection.setReadTimeout(READ_TIME_OUT);
        // Only POST enables output, so only POST callers can write a request body.
        if ("post".equalsIgnoreCase(requestMethod)) {
            connection.setDoInput(true);
            connection.setDoOutput(true);
        }
        // setRequestMethod throws ProtocolException for a method name the connection does not
        // accept, and that propagates to the caller.
        connection.setRequestMethod(requestMethod);
        connection.setUseCaches(false);
        return connection;
    }


    public static HttpsURLConnection createHttpsConnection(Context context, String targetUrl, String requestMethod) throws Exception {
        if ("POST".equalsIgnoreCase(requestMethod)) {
            // For POST the whole URL is percent-encoded, leaving letters, digits and the listed
            // characters untouched. A space becomes %20 and non-ASCII text becomes UTF-8 escapes,
            // while existing % escapes survive because % is in the allowed list.
            targetUrl = Uri.encode(targetUrl, "@#&=*+-_.,:!?()/~'%");
        }
        // Must run before openConnection, because an HttpsURLConnection takes the default socket
        // factory and hostname verifier current when it is created.
        initNoCertHttps();

        URL url = new URL(targetUrl);
        return (HttpsURLConnection) url.openConnection();
    }


    /**
     * Rebuilds and reinstalls the defaults on every HTTPS call, changing them for all
     * HttpsURLConnection users in the process. If building the trust manager or context fails, the
     * error is only printed and the previous defaults stay in place.
     */
    public static void initNoCertHttps() {
        try {
            HttpsX509TrustManager httpsX509TrustManager = new HttpsX509TrustManager();
            HttpsHostnameVerifier hostnameVerifier = new HttpsHostnameVerifier();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{httpsX509TrustManager}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());//创建SocketFactory
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);   //域名认证
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class HttpsX509TrustManager implements X509TrustManager {
        // 系统默认的证书校验
        private final X509TrustManager defaultTrustManager;

        /**
         * Takes the first X509TrustManager from a factory initialised with a null KeyStore, which
         * yields the system trust store. If there is none, the constructor throws and
         * initNoCertHttps installs nothing.
         */
        HttpsX509TrustManager() throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    found = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalStateException("No default X509TrustManager");
            }
            defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    public static class HttpsHostnameVerifier implements HostnameVerifier {
        // 替换默认校验器之前取得的系统域名校验
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        HttpsHostnameVerifier() {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_VERIFIER.verify(hostname, session);
        }

    }

    public static DownloadOnlineFileTask downloadOnlineFile(Context context, String url, String filePath,
                                                            Map<String, String> headers, DownloadOnlineFileCallback callback) {

        DownloadOnlineFileTask task = new DownloadOnlineFileTask(context, headers, filePath, callback);
        // Returned right after starting, so the caller keeps a handle to the running task.
        task.execute(url);
        return task;
    }
}
