/*
 * Stand-in for Elasticsearch, for runs and tests on a machine without it; it is not Elasticsearch.
 * It keeps documents in memory and serves only what the processing program needs: POST /_bulk
 * (index operations) and GET /{index}/_doc/{id} to check a run by hand. It listens with HTTPS on
 * 127.0.0.1:9200, with a self-signed certificate made with keytool at start (subject alternative
 * names DNS localhost and IP 127.0.0.1), and every request must carry the user and password as
 * basic auth.
 *
 * Start: java stubs/ElasticsearchStub.java [user] [password]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ElasticsearchStub {

    static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>(); // "index/id" -> document
    static final Pattern ACTION_FIELD = Pattern.compile("\"(_index|_id)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "elastic";
        String password = args.length > 1 ? args[1] : "<ES_PASSWORD>";
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9200), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\"");
                respond(exchange, 401, "{\"error\":{\"type\":\"security_exception\","
                        + "\"reason\":\"unable to authenticate\"},\"status\":401}");
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/_bulk")) {
                respond(exchange, 200, bulk(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            } else if (exchange.getRequestMethod().equals("GET") && parts.length == 4 && parts[2].equals("_doc")) {
                // An unknown index gives 404 with found false here, whereas Elasticsearch answers
                // a missing index with an index_not_found_exception error.
                String document = DOCUMENTS.get(parts[1] + "/" + parts[3]);
                String head = String.format("{\"_index\":\"%s\",\"_id\":\"%s\",\"found\":%s", parts[1], parts[3],
                        document != null);
                respond(exchange, document != null ? 200 : 404,
                        document != null ? head + ",\"_source\":" + document + "}" : head + "}");
            } else {
                respond(exchange, 404, "{\"error\":\"not served by the stand-in\",\"status\":404}");
            }
        });
        server.start();
        System.out.println("Elasticsearch stand-in listening on https://127.0.0.1:9200");
    }

    // Stores each document of the NDJSON body under its index and id, answering an item for each
    static String bulk(String body) {
        long start = System.currentTimeMillis();
        List<String> lines = body.lines().filter(line -> !line.isBlank()).toList();
        StringJoiner items = new StringJoiner(",");
        // Lines are taken in action and source pairs, so a delete action, which Elasticsearch
        // accepts without a source line, would shift every later pair here.
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            String index = null;
            String id = UUID.randomUUID().toString();
            Matcher field = ACTION_FIELD.matcher(lines.get(i));
            while (field.find()) {
                if (field.group(1).equals("_index")) index = field.group(2);
                else id = field.group(2);
            }
            // Each source line is stored as text without parsing and the reply always says errors
            // false, whereas Elasticsearch reports an item error for a document that is not valid
            // JSON.
            boolean replaced = DOCUMENTS.put(index + "/" + id, lines.get(i + 1)) != null;
            items.add(String.format("{\"index\":{\"_index\":\"%s\",\"_id\":\"%s\",\"result\":\"%s\",\"status\":%d}}",
                    index, id, replaced ? "updated" : "created", replaced ? 200 : 201));
        }
        return String.format("{\"took\":%d,\"errors\":false,\"items\":[%s]}", System.currentTimeMillis() - start,
                items);
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static SSLContext selfSignedContext() throws Exception {
        Path keystore = Files.createTempDirectory("elasticsearch-stub").resolve("stub.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make the certificate");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
