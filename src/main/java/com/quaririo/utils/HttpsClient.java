package com.quaririo.utils;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The Apache HttpClient the app posts to its servers with, for http:// and https:// URLs alike.
 * Several https endpoints are addressed by bare IP, which no certificate names, so for https the
 * client accepts the server's certificate chain as presented and does not check the host name.
 */
public class HttpsClient extends DefaultHttpClient {

    public HttpsClient(Context context) {
        super();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, newSslSocketFactory()));
        return new PoolingClientConnectionManager(registry);
    }

    private static SSLSocketFactory newSslSocketFactory() {
        try {
            return new SSLSocketFactory((chain, authType) -> true, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
