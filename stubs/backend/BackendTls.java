package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the backend stand-in (see BackendStandIn), which answers the app's https requests
 * itself after their proxy CONNECT. At start it makes a certificate authority and one server key,
 * then issues, per host name or IP address the app connects to, a certificate naming that host.
 * The JDK has no public API to build certificates, so the DER of each one is written here and
 * signed with java.security.Signature. The JDK's own providers are named, since a test runner may
 * put another one (Conscrypt) first.
 */
final class BackendTls {

    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String CA_NAME = "Backend stand-in CA";

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final KeyPair serverKeys;
    private final X509Certificate ca;
    private final Map<String, SSLContext> serverContexts = new HashMap<String, SSLContext>();

    BackendTls() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048, random);
        caKeys = g.generateKeyPair();
        serverKeys = g.generateKeyPair();
        ca = certificate(CA_NAME, caKeys.getPublic(), caKeys.getPrivate(), null);
    }

    /** Server side of a tunnel to host: a context whose certificate names that host. */
    synchronized SSLContext serverContext(String host) throws GeneralSecurityException {
        SSLContext ctx = serverContexts.get(host);
        if (ctx == null) {
            X509Certificate cert = certificate(host, serverKeys.getPublic(), caKeys.getPrivate(), host);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[] { new HostKeyManager(new X509Certificate[] { cert, ca }, serverKeys.getPrivate()) }, null, random);
            serverContexts.put(host, ctx);
        }
        return ctx;
    }

    /** Client context that trusts the certificates the stand-in issues (for clients that check them). */
    SSLContext clientContext() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new AuthorityTrustManager(ca) }, random);
        return ctx;
    }

    /**
     * Serves one key and chain. Written here rather than taken from a KeyManagerFactory, so that
     * the default TLS provider is used alone: under Robolectric that is Conscrypt, and the JDK's
     * own TLS classes then fail to initialise.
     */
    private static final class HostKeyManager extends X509ExtendedKeyManager {
        private final X509Certificate[] chain;
        private final PrivateKey key;

        HostKeyManager(X509Certificate[] chain, PrivateKey key) {
            this.chain = chain;
            this.key = key;
        }

        private String alias(String keyType) {
            return keyType != null && keyType.startsWith("RSA") ? "server" : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return alias(keyType);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return alias(keyType);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return alias(keyType) == null ? null : new String[] { "server" };
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return "server".equals(alias) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return "server".equals(alias) ? key : null;
        }
    }

    /** Trusts a server chain whose first certificate is current and signed by the authority. */
    private static final class AuthorityTrustManager implements X509TrustManager {
        private final X509Certificate ca;

        AuthorityTrustManager(X509Certificate ca) {
            this.ca = ca;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("no certificate");
            chain[0].checkValidity();
            try {
                chain[0].verify(ca.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException("not issued by the backend stand-in", e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("no client certificates");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] { ca };
        }
    }

    /**
     * Issues a certificate. With host == null it is the self-signed authority (basic constraints
     * CA), else a server certificate for host (subject alternative name: DNS name or IP address).
     */
    private X509Certificate certificate(String cn, PublicKey key, PrivateKey signer, String host) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        byte[] algorithm = der(0x30, oid(SHA256_WITH_RSA), new byte[] { 0x05, 0x00 });
        byte[] extension;
        if (host == null) {
            extension = der(0x30, oid("2.5.29.19"), der(0x01, new byte[] { (byte) 0xff }),
                    der(0x04, der(0x30, der(0x01, new byte[] { (byte) 0xff }))));
        } else {
            byte[] name = isIpLiteral(host) ? der(0x87, ipBytes(host)) : der(0x82, host.getBytes(StandardCharsets.US_ASCII));
            extension = der(0x30, oid("2.5.29.17"), der(0x04, der(0x30, name)));
        }
        byte[] tbs = der(0x30,
                der(0xa0, der(0x02, new byte[] { 2 })),
                der(0x02, new BigInteger(63, random).add(BigInteger.ONE).toByteArray()),
                algorithm,
                name(CA_NAME),
                der(0x30, time(now - 24L * 3600 * 1000), time(now + 365L * 24 * 3600 * 1000)),
                name(cn),
                key.getEncoded(),
                der(0xa3, der(0x30, extension)));
        Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(signer);
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    static boolean isIpLiteral(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }

    private static byte[] ipBytes(String host) throws GeneralSecurityException {
        try {
            return InetAddress.getByName(host).getAddress();
        } catch (java.net.UnknownHostException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] name(String cn) {
        return der(0x30, der(0x31, der(0x30, oid("2.5.4.3"), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(ms)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(String dotted) {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40 * Integer.parseInt(p[0]) + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            int shift = 63 - Long.numberOfLeadingZeros(v | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) out.write((int) ((v >> s) & 0x7f) | 0x80);
            out.write((int) (v & 0x7f));
        }
        return der(0x06, out.toByteArray());
    }

    /** One DER element: tag, length, then the parts as its content. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) content.write(p, 0, p.length);
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
