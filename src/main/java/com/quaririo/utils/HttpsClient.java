package com.quaririo.utils;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The Apache HttpClient the app posts to its servers with, for http:// and https:// URLs alike.
 * For https the server's certificate chain must be trusted by the platform and name the host (or
 * IP address) the URL gives.
 * Requests go through the system's proxy settings (ProxySelector), like the platform's other clients.
 */
public class HttpsClient extends DefaultHttpClient {

    public HttpsClient(Context context) {
        super();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new VerifyingSslSocketFactory()));
        return new PoolingClientConnectionManager(registry);
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
    }

    /** TLS sockets that check the server certificate against the platform's trust and the host name. */
    private static class VerifyingSslSocketFactory implements SchemeLayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory factory;

        VerifyingSslSocketFactory() {
            try {
                factory = SSLContext.getDefault().getSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        }

        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpParams params) throws IOException {
            Socket socket = sock != null ? sock : new Socket();
            if (localAddress != null) socket.bind(localAddress);
            socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return createLayeredSocket(socket, remoteAddress.getHostName(), remoteAddress.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            ssl.startHandshake();
            if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not name " + target);
            }
            return ssl;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return sock instanceof SSLSocket;
        }
    }
}
