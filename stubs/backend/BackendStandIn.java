package backend;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the app's web backend, which the first commit does not hold: the ini/info JSON
 * files, login, sign-up and caller-id checks, balance, call history, message send and fetch (the
 * SMS gateway), my-info, caller-id type, call forwarding, client/push-token info, push feedback,
 * push-record and database uploads, error history, server update, the travel service on port 4001,
 * the web pages WebClient and PayClient open, Facebook's Graph API /me and Naver's local search
 * (openapi.naver.com, the places held in the state). Every answer is computed from the request and
 * the in-memory BackendState.
 *
 * One process, loopback only. The app's URLs name *.example hosts and 203.0.113.x addresses; no
 * run contacts them. Instead the stand-in is an HTTP proxy: pointJvmAt() sets http(s).proxyHost/
 * proxyPort to it, so every request arrives here and is dispatched by path (and host where
 * needed). A plain http request comes with an absolute URI; an https one comes as CONNECT
 * host:443, after which the stand-in speaks TLS itself with a certificate it issues for that host
 * (BackendTls). Behind the proxy front end a com.sun.net.httpserver server does the HTTP work
 * (BackendApi). A DNS stand-in on UDP port 53 of a loopback address answers the app's server
 * lookup (ServicePrefs.DNSLookUp / eDNS), whose server is the preference url_open_dns_sever.
 */
public final class BackendStandIn {

    private static final String LOOPBACK = "127.0.0.1";
    private static final String[] DNS_ADDRESSES = { "127.0.0.1", "127.0.53.1", "127.0.53.2" };
    private static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };

    private static BackendState state = new BackendState();
    private static BackendTls tls;
    private static ServerSocket proxy;
    private static HttpServer http;
    private static DatagramSocket dns;
    private static ExecutorService pool;
    private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private static Map<String, String> savedProperties;
    private static SSLContext savedDefaultContext;
    private static SSLSocketFactory savedHttpsFactory;

    private BackendStandIn() {
    }

    /** Starts on a free loopback port with a fresh state; returns the port. */
    public static int start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0 = any free one) with a fresh state; returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (proxy != null) stop();
        state = new BackendState();
        try {
            tls = new BackendTls();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the TLS keys", e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
        http.createContext("/", exchange -> BackendApi.handle(exchange, state));
        http.setExecutor(pool);
        http.start();

        proxy = new ServerSocket();
        proxy.bind(new InetSocketAddress(LOOPBACK, port), 50);
        final ServerSocket listening = proxy;
        Thread accept = new Thread(() -> acceptLoop(listening), "backend-stand-in-proxy");
        accept.setDaemon(true);
        accept.start();

        dns = null;
        for (String address : DNS_ADDRESSES) {
            try {
                dns = new DatagramSocket(new InetSocketAddress(address, 53));
                break;
            } catch (IOException e) {
                // port 53 taken or not allowed here: try the next loopback address
            }
        }
        if (dns != null) {
            final DatagramSocket socket = dns;
            Thread t = new Thread(() -> dnsLoop(socket), "backend-stand-in-dns");
            t.setDaemon(true);
            t.start();
        }
        return proxy.getLocalPort();
    }

    /** Stops everything and undoes pointJvmAt(). */
    public static synchronized void stop() {
        restoreJvm();
        if (proxy != null) {
            try {
                proxy.close();
            } catch (IOException e) {
                // closing anyway
            }
            proxy = null;
        }
        synchronized (open) {
            for (Socket s : open) close(s);
            open.clear();
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (dns != null) {
            dns.close();
            dns = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    /** The proxy port, or -1 when stopped. */
    public static synchronized int port() {
        return proxy == null ? -1 : proxy.getLocalPort();
    }

    /** The loopback address whose UDP port 53 answers DNS queries, or null if none could be bound. */
    public static synchronized String dnsAddress() {
        return dns == null ? null : dns.getLocalAddress().getHostAddress();
    }

    public static BackendState state() {
        return state;
    }

    public static BackendState.Account addAccount(String id, String pwd, String number, int balance) {
        return state.addAccount(id, pwd, number, balance);
    }

    /**
     * Points this JVM at the stand-in: http.proxyHost/http.proxyPort and https.proxyHost/
     * https.proxyPort name it, and the default SSL context (also HttpsURLConnection's) trusts the
     * certificates it issues, for clients that check them. stop() undoes this.
     */
    public static synchronized void pointJvmAt() {
        if (proxy == null) throw new IllegalStateException("not started");
        if (savedProperties == null) {
            savedProperties = new HashMap<String, String>();
            for (String p : PROXY_PROPERTIES) savedProperties.put(p, System.getProperty(p));
            try {
                savedDefaultContext = SSLContext.getDefault();
            } catch (GeneralSecurityException e) {
                savedDefaultContext = null;
            }
            savedHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        String port = String.valueOf(proxy.getLocalPort());
        System.setProperty("http.proxyHost", LOOPBACK);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", LOOPBACK);
        System.setProperty("https.proxyPort", port);
        try {
            SSLContext trusting = tls.clientContext();
            SSLContext.setDefault(trusting);
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void restoreJvm() {
        if (savedProperties == null) return;
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        }
        if (savedDefaultContext != null) SSLContext.setDefault(savedDefaultContext);
        if (savedHttpsFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(savedHttpsFactory);
        savedProperties = null;
    }

    /**
     * Start command: BackendStandIn [port] [id:password:number:balance ...]. Prints the port and
     * the JVM options that point an app process at it, then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        List<String> accounts = new ArrayList<String>();
        for (String a : args) {
            if (a.matches("\\d+")) port = Integer.parseInt(a);
            else accounts.add(a);
        }
        int bound = start(port);
        for (String a : accounts) {
            String[] f = a.split(":", -1);
            if (f.length != 4) throw new IllegalArgumentException("account must be id:password:number:balance: " + a);
            addAccount(f[0], f[1], f[2], Integer.parseInt(f[3]));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(BackendStandIn::stop));
        System.out.println("backend stand-in: proxy " + LOOPBACK + ":" + bound + ", DNS "
                + (dnsAddress() == null ? "not bound (port 53 unavailable)" : dnsAddress() + ":53"));
        System.out.println("JVM options: -Dhttp.proxyHost=" + LOOPBACK + " -Dhttp.proxyPort=" + bound
                + " -Dhttps.proxyHost=" + LOOPBACK + " -Dhttps.proxyPort=" + bound);
        Thread.currentThread().join();
    }

    // ---- proxy front end

    private static void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket client = listening.accept();
                open.add(client);
                ExecutorService p = pool;
                if (p == null) {
                    close(client);
                    return;
                }
                p.execute(() -> serveConnection(client));
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // pool shut down while accepting
                return;
            }
        }
    }

    /**
     * Reads the first request line: CONNECT host:port gets "200", then TLS with a certificate for
     * host; anything else (an absolute-URI proxy request or a direct one) goes to the HTTP server
     * as it is.
     */
    private static void serveConnection(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String first = readLine(in);
            if (first == null || first.isEmpty()) return;
            if (first.regionMatches(true, 0, "CONNECT ", 0, 8)) {
                String target = first.split(" ")[1];
                String host;
                if (target.startsWith("[")) host = target.substring(1, target.indexOf(']'));
                else host = target.lastIndexOf(':') < 0 ? target : target.substring(0, target.lastIndexOf(':'));
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    // proxy headers are not needed
                }
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.serverContext(host.toLowerCase()).getSocketFactory()
                        .createSocket(client, host, client.getPort(), true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                relay(secure.getInputStream(), secure.getOutputStream(), null);
            } else {
                relay(in, client.getOutputStream(), (first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception e) {
            // the client went away or the handshake failed
        } finally {
            open.remove(client);
            close(client);
        }
    }

    /** Copies the client's bytes to the HTTP server and its answers back, until either side closes. */
    private static void relay(final InputStream fromClient, OutputStream toClient, final byte[] prefix) throws IOException {
        HttpServer server = http;
        ExecutorService p = pool;
        if (server == null || p == null) return;
        final Socket inner = new Socket(InetAddress.getByName(LOOPBACK), server.getAddress().getPort());
        open.add(inner);
        try {
            final OutputStream toServer = inner.getOutputStream();
            p.execute(() -> {
                try {
                    if (prefix != null) toServer.write(prefix);
                    copy(fromClient, toServer);
                    inner.shutdownOutput();
                } catch (IOException e) {
                    close(inner);
                }
            });
            copy(inner.getInputStream(), toClient);
        } finally {
            open.remove(inner);
            close(inner);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0;) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** One header line read byte by byte (nothing past it is consumed), or null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (line.size() > 16384) throw new IOException("header line too long");
            line.write(c);
        }
        if (c < 0 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- DNS

    private static void dnsLoop(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] reply = dnsReply(Arrays.copyOf(p.getData(), p.getLength()), state);
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /**
     * Answers an A query for a name in the state's DNS records (NXDOMAIN otherwise). The app's
     * query (ServicePrefs.buildRequestData) carries the question name right after the 2-byte id,
     * its header and type/class bytes being blank in the code; a standard query has it at offset 12.
     * The reply is a standard one: header, the question, one answer with a name pointer.
     */
    static byte[] dnsReply(byte[] query, BackendState st) {
        if (query.length < 4) return null;
        List<String> labels = new ArrayList<String>();
        int end = -1;
        if (query.length > 17 && query[4] == 0 && query[5] == 1) end = readName(query, 12, labels);
        if (end < 0) {
            labels.clear();
            end = readName(query, 2, labels);
        }
        if (end < 0 || labels.isEmpty()) return null;
        String ip = st.dnsRecord(String.join(".", labels));
        byte[] address = null;
        if (ip != null) {
            try {
                address = InetAddress.getByName(ip).getAddress();
            } catch (IOException e) {
                address = null;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x81);
        out.write(address == null ? 0x83 : 0x80);
        short16(out, 1);
        short16(out, address == null ? 0 : 1);
        short16(out, 0);
        short16(out, 0);
        for (String label : labels) {
            out.write(label.length());
            out.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        out.write(0);
        short16(out, 1);
        short16(out, 1);
        if (address != null) {
            out.write(0xc0);
            out.write(0x0c);
            short16(out, 1);
            short16(out, 1);
            short16(out, 0);
            short16(out, 60);
            short16(out, address.length);
            out.write(address, 0, address.length);
        }
        return out.toByteArray();
    }

    private static int readName(byte[] q, int pos, List<String> labels) {
        while (pos < q.length) {
            int len = q[pos] & 0xff;
            if (len == 0) return pos + 1;
            if (len > 63 || pos + 1 + len > q.length) return -1;
            String label = new String(q, pos + 1, len, StandardCharsets.US_ASCII);
            if (!label.matches("[A-Za-z0-9_-]+")) return -1;
            labels.add(label);
            pos += 1 + len;
        }
        return -1;
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }
}
