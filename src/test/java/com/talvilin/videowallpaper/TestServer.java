package com.talvilin.videowallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Serves the app's fixed https addresses (cdn.example, cdn.wallpaper-ads.example; the hosts file
 * of the surefire argLine points them here) on 127.0.0.1:443 with a certificate made at run time
 * and trusted by OkHttp and HttpsURLConnection. Paths not served answer 404.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Static, so it is built once per class load: every server in the JVM presents the same key,
     * and the socket factory and trust store set by an earlier start() still match a later server.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("cdn.example")
            .addSubjectAlternativeName("cdn.wallpaper-ads.example")
            .addSubjectAlternativeName("localhost")
            .build();

    private final MockWebServer server = new MockWebServer();
    /**
     * Maps a request path to its body. It is concurrent because the dispatcher reads it on the
     * server's threads while tests call serve() on theirs. Serving a path again replaces its body.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static TestServer start() throws IOException, GeneralSecurityException {
        // The server side holds the private key; the client side below trusts only the public
        // certificate.
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(CERTIFICATE).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build();
        // This holds for every HttpsURLConnection made afterwards in this JVM, not only for those
        // that reach this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store, which then holds just this one
        // certificate entry.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("cdn", CERTIFICATE.certificate());
        File file = File.createTempFile("cdn-trust", ".p12");
        // The file is removed only when the JVM exits, not by close(), because the trust-store
        // property set below keeps pointing at it.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // These properties are set only after the store is fully written, so the path always names
        // a complete file.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TestServer testServer = new TestServer();
        // Passing false means clients talk TLS directly to the server rather than through a proxy
        // CONNECT tunnel.
        testServer.server.useHttps(serverCertificates.sslSocketFactory(), false);
        testServer.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath() includes any query string, so "/x?y" does not match a body served at
                // "/x" and gets a 404.
                byte[] body = testServer.files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        // Port 443 on loopback matches https URLs that give no port.
        testServer.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return testServer;
    }

    public TestServer serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer serve(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    /** Serves a file of the repository, such as the bundled video or a stand-in server's image. */
    public TestServer serveFile(String path, String repositoryFile) throws IOException {
        return serve(path, Files.readAllBytes(Paths.get(repositoryFile)));
    }

    /**
     * Counts every request received, including those that were answered with 404.
     */
    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
