/*
 * Stand-in for the beacon SDK's cloud REST API, which is not reachable here. An HTTPS server on
 * 127.0.0.1 and a free port, with a self-signed certificate that keytool makes at start; it holds
 * the JSON resources it is seeded with and sent in memory (ApiResources) and answers them in the
 * shapes the SDK reads. The SDK reaches it through its own option:
 *
 *     String baseUrl = StandInServer.start(Paths.get("stubs/standin/sample-api.json"));
 *     StandInServer.trustCertificate();
 *     ValteNorSDK.setOptions(Map.of(ValteNorSDK.BC_OPTION_API_BASE_URL, baseUrl));
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    private static final String ALIAS = "standin";

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Certificate certificate;
    private static SSLSocketFactory previousFactory;

    private StandInServer() {
    }

    /**
     * Starts the server seeded from a JSON file (path -> item array or document) and returns its
     * base URL, "https://127.0.0.1:<port>", without the trailing slash the SDK strips anyway.
     */
    public static synchronized String start(Path seedFile) throws IOException, GeneralSecurityException {
        if (server != null) {
            throw new IllegalStateException("the stand-in API is already running");
        }
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        ApiResources resources = new ApiResources(seed);

        SSLContext context = serverContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> answer(resources, exchange));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops the server and gives HttpsURLConnection back the socket factory it had before. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (previousFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            previousFactory = null;
        }
    }

    /**
     * Makes HttpsURLConnection's default socket factory, which the SDK's RestClient uses, trust the
     * running server's certificate, and only that certificate, until stop().
     */
    public static synchronized void trustCertificate() throws IOException, GeneralSecurityException {
        if (certificate == null) {
            throw new IllegalStateException("start the stand-in API first");
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        if (previousFactory == null) {
            previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /*
     * keytool makes a key pair and self-signed certificate for 127.0.0.1 in a temporary PKCS12
     * file, under a random password that lives only in this process; the file is deleted at once.
     */
    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        Path file = Files.createTempFile("standin", ".p12");
        Files.delete(file);
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        String password = new BigInteger(1, bytes).toString(36);
        ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass:env", "STANDIN_PASS", "-keypass:env", "STANDIN_PASS");
        keytool.environment().put("STANDIN_PASS", password);
        keytool.redirectErrorStream(true);
        try {
            Process process = keytool.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password.toCharArray());
            }
            certificate = keys.getCertificate(ALIAS);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static void answer(ApiResources resources, HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ApiResources.Reply reply = resources.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println("stand-in API: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
