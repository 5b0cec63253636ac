// A stand-in for Elasticsearch, for runs and tests on machines that have none: it answers the one call that main
// makes, POST /<index>/_doc/<id> over HTTPS with Basic auth, and stores each body as <data folder>/<index>/<id>.json.
// Start: java stubs/ElasticsearchStub.java <port> <data folder>
// On first start it makes its own self-signed key in the data folder with the JDK's keytool.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ElasticsearchStub {
    static final String KEY_FILE = "stub-key.p12";
    static final char[] KEY_PASSWORD = "stub-key".toCharArray();
    static final String STORED_DOCUMENT = "%s %s/%s%n";

    public static void main(final String[] args) throws Exception {
        Path data = Files.createDirectories(Path.of(args[1]));
        Path key = data.resolve(KEY_FILE);

        if (!Files.exists(key)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", new String(KEY_PASSWORD))
                    .inheritIO().start().waitFor();
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(key.toFile())) {
            keyStore.load(input, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> handle(exchange, data));
        server.start();
        System.out.println("Elasticsearch stand-in listening on port " + args[0]);
    }

    static void handle(final HttpExchange exchange, final Path data) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");

        // Any credentials after "Basic " are accepted without a check, unlike Elasticsearch, which
        // answers 401 for a wrong user or password.
        if (auth == null || !auth.startsWith("Basic ")) {
            answer(exchange, 401, "{\"error\":\"missing authentication credentials\"}");
        } else if (!exchange.getRequestMethod().equals("POST") || path.length != 4 || !path[2].equals("_doc")) {
            answer(exchange, 404, "{\"error\":\"no handler found\"}");
        } else {
            Path document = Files.createDirectories(data.resolve(path[1])).resolve(path[3] + ".json");
            boolean created = !Files.exists(document);
            // The body is stored as sent, without parsing, while Elasticsearch rejects a body that
            // is not valid JSON with 400.
            Files.write(document, exchange.getRequestBody().readAllBytes());
            System.out.printf(STORED_DOCUMENT, created ? "created" : "updated", path[1], path[3]);
            // The reply holds only the result field, while Elasticsearch's reply also includes
            // _index, _id, _version and _shards.
            answer(exchange, created ? 201 : 200, created ? "{\"result\":\"created\"}" : "{\"result\":\"updated\"}");
        }
    }

    static void answer(final HttpExchange exchange, final int status, final String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
