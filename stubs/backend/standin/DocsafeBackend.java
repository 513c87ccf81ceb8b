/*
 * Backend stand-in: a small working replacement for the DocSafe backend, which cannot be had here.
 * Serves the endpoints DocsafeApiService calls (under /docsafe/api), the web sign-in pages and the static pages
 * over HTTPS on localhost, from the state in seed.json. This class is the entry point: start, stop, TLS,
 * and read-only views of the side effects (SMS, faxes, secure links, forwards) tests may check.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocsafeBackend {

    public static final int DEFAULT_PORT = 8443;
    /** Created with the JDK's keytool on first start; relative to the working directory, never committed. */
    public static final Path KEYSTORE = Path.of("target", "standin", "keystore.p12");
    private static final String KEYSTORE_PASSWORD = "standin";

    /** An SMS that would have been sent. */
    public record Sms(String mobileNumber, String code) {
    }

    /** A fax order that would have been sent. */
    public record Fax(String faxOrderId, String documentId, String faxProviderBUID, String senderFaxNumber,
                      String destinationFaxNumber) {
    }

    /** A secure-link e-mail that would have been sent. */
    public record SecureLink(String documentId, String addressee, String link) {
    }

    /** A document copied into another party's safe. */
    public record Forward(String documentId, String targetSafeId, String newDocumentId) {
    }

    private final Path seedFile;
    private final int port;
    private State state;
    private HttpsServer server;
    private ExecutorService executor;

    public DocsafeBackend(Path seedFile, int port) {
        this.seedFile = seedFile;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        DocsafeBackend backend = new DocsafeBackend(seed, port);
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
    }

    /** Loads the seed (a fresh state each time) and starts serving. */
    public synchronized void start() throws IOException {
        state = new State(seedFile);
        Api api = new Api(state, port);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", exchange -> serve(api, exchange));
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        System.out.println("Backend stand-in listening on https://localhost:" + port + Api.CONTEXT);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            System.out.println("Backend stand-in stopped");
        }
    }

    private void serve(Api api, HttpExchange exchange) throws IOException {
        try {
            Call.Response response;
            synchronized (state) {
                response = api.handle(new Call(exchange));
            }
            response.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            if (response.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType());
            }
            byte[] body = response.body();
            exchange.sendResponseHeaders(response.status(), body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- side effects, read-only

    /** The last SMS code "sent" (printed to the log), or null. */
    public String lastSmsCode() {
        synchronized (state) {
            return state.sms.isEmpty() ? null : state.sms.get(state.sms.size() - 1).code();
        }
    }

    public List<Sms> sentSms() {
        synchronized (state) {
            return List.copyOf(state.sms);
        }
    }

    public List<Fax> sentFaxes() {
        synchronized (state) {
            return List.copyOf(state.faxes);
        }
    }

    public List<SecureLink> sentSecureLinks() {
        synchronized (state) {
            return List.copyOf(state.secureLinks);
        }
    }

    public List<Forward> forwardedDocuments() {
        synchronized (state) {
            return List.copyOf(state.forwards);
        }
    }

    // ---- TLS

    /** Makes this JVM's HttpsURLConnection trust the stand-in's self-signed certificate (call after start). */
    public static void trustCertificate() throws IOException, GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keyStore.getCertificate(keyStore.aliases().nextElement()));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(loadKeyStore(), KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up TLS from " + KEYSTORE, e);
        }
    }

    private static synchronized KeyStore loadKeyStore() throws IOException {
        if (!Files.exists(KEYSTORE)) {
            createKeyStore();
        }
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read " + KEYSTORE, e);
        }
    }

    /** A self-signed certificate for localhost (SAN dns:localhost, ip:127.0.0.1), made by keytool. */
    private static void createKeyStore() throws IOException {
        Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "825", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
    }
}
