/*
 * Drives the whole program end to end. Setup starts the stub server as a separate java process,
 * empties the program's folders and processing log, runs main.main on a background thread and
 * waits for its start message. Each test moves files into the source folder, polls until they
 * reach the success or failure folder, and queries the stub. All tests share one stub, one running
 * program and main's static fields, so each test uses its own document ids.
 */
import elasticsearch.ElasticsearchCustomClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs main as the program runs, against the Elasticsearch stand-in in stubs/, in the folders beside
// Surefire's working directory
class MainTest {

    /**
     * A format string: %s takes the query id, and each %% becomes a single % after String.format.
     * The first test's values come from here, such as QTime=5 giving query_time 5.
     */
    static final String LINE = "2023-05-01 12:34:56.789 INFO [products] webapp=/solr path=/select params={df=text"
            + "&q=red+shoes&sort=price+asc&queryId=%s&searchType=keyword&userAgent=Mozilla&initialSearch=true"
            + "&pageUri=/search&userSession=s1&appType=web&fq=%%2B(brand:nike)&fq=%%2B(size:42)"
            + "&facet.field={!ex%%3Dcollapse}color&version=7} hits=42 status=0 QTime=5";
    /**
     * The stub is started without arguments and compares this header verbatim, so its default user
     * and password must equal main.ES_USERNAME and main.ES_PASS for any request to pass.
     */
    static final String AUTHORIZATION = "Basic " + Base64.getEncoder()
            .encodeToString((main.ES_USERNAME + ":" + main.ES_PASS).getBytes(StandardCharsets.UTF_8));
    static final Path JAVA_BIN = Path.of(System.getProperty("java.home"), "bin");

    static Process stub;
    static HttpClient http;

    @BeforeAll
    static void startStubAndProgram() throws Exception {
        // The stub.file system property must name the stub's source, which java runs in
        // single-file source mode; inheritIO puts its output in the test output.
        stub = new ProcessBuilder(JAVA_BIN.resolve("java").toString(), System.getProperty("stub.file"))
                .inheritIO().start();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        http = HttpClient.newBuilder().sslContext(trustAll).build();
        // A 404 proves the stub is listening and accepts the credentials, since a wrong header
        // gives 401; a refused connection throws, which waitFor counts as not yet.
        waitFor(() -> get("log-2023", "none").statusCode() == 404);

        // String.format with an empty name turns each path pattern into its folder; old files go
        // so a leftover cannot satisfy a later wait. Files.delete fails on a non-empty subfolder.
        for (String folder : List.of(main.SOURCE_FILE_PATH, main.PROCESSING_FILE_PATH, main.SUCCESS_FILE_PATH,
                main.FAILURE_FILE_PATH)) {
            Path path = Files.createDirectories(Path.of(String.format(folder, "")));
            try (Stream<Path> files = Files.list(path)) {
                for (Path file : files.toList()) Files.delete(file);
            }
        }
        // Removed so that the start message awaited below comes from this run.
        Files.deleteIfExists(Path.of(main.PROCESSING_LOGS_FILE));
        Thread program = new Thread(() -> {
            try {
                main.main(new String[0]);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        // A daemon thread lets the JVM exit after the tests; an exception only ends this thread,
        // so tests then fail by timing out.
        program.setDaemon(true);
        program.start();
        waitFor(() -> processingLogs().contains(main.PROCESSING_PROGRAM_INITIALIZED));
        Thread.sleep(1000); // the folder is watched right after that message
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void indexesEveryLineOfGzipLogsMovedInTogether() throws Exception {
        Path a = stage("a.gz", gzip(String.format(LINE, "a1") + "\n" + String.format(LINE, "a2") + "\n"));
        Path b = stage("b.gz", gzip(String.format(LINE, "b1") + "\n" + String.format(LINE, "b2") + "\n"));
        Path c = stage("c.gz", gzip(String.format(LINE, "c1") + "\n"));
        // Staged first, then moved one after another, so the program sees three files arrive close
        // together.
        for (Path file : List.of(a, b, c)) moveIntoSource(file);

        for (String name : List.of("a.gz", "b.gz", "c.gz"))
            waitFor(() -> Files.exists(Path.of(String.format(main.SUCCESS_FILE_PATH, name))));
        // Each line's queryId becomes its document id: five ids from three files.
        for (String id : List.of("a1", "a2", "b1", "b2", "c1"))
            assertEquals(200, get(main.INDEX, id).statusCode(), id);

        JSONObject document = (JSONObject) ((JSONObject) new JSONParser().parse(get(main.INDEX, "a1").body()))
                .get("_source");
        assertEquals("a1", document.get("query_id"));
        assertEquals("red shoes", document.get("query_string_text"));
        assertEquals("2023-05-01T12:34:56.789", document.get("query_timestamp"));
        assertEquals("price+asc", document.get("query_sort_parameter"));
        // json-simple parses whole numbers as Long, hence 5L, 42L and 0L.
        assertEquals(5L, document.get("query_time"));
        assertEquals(42L, document.get("query_hits"));
        assertEquals(0L, document.get("query_status"));
        assertEquals(true, document.get("initial_query"));
        assertEquals("7", document.get("config_id"));
        assertEquals("Mozilla", document.get("user_agent"));
        // The two fq parameters give the filter names in order and one filter.<name> field each.
        assertEquals(List.of("brand", "size"), document.get("query_filters"));
        assertEquals("nike", document.get("filter.brand"));
        assertEquals("42", document.get("filter.size"));
        // The {!ex...} prefix is dropped from the facet field, leaving color.
        assertEquals(List.of("color"), document.get("facets_field"));
    }

    @Test
    void movesFilesThatAreNotGzipLogsToFailure() throws Exception {
        // Three ways to fail: a name without .gz, a .gz that is not compressed, and a valid gzip
        // whose line lacks most fields of LINE.
        moveIntoSource(stage("notes.txt", String.format(LINE, "n1").getBytes(StandardCharsets.UTF_8)));
        moveIntoSource(stage("broken.gz", "not compressed".getBytes(StandardCharsets.UTF_8)));
        moveIntoSource(stage("short.gz", gzip("x&q=a&queryId=s1\n")));

        for (String name : List.of("notes.txt", "broken.gz", "short.gz"))
            waitFor(() -> Files.exists(Path.of(String.format(main.FAILURE_FILE_PATH, name))));
        // The .txt file's line is never indexed even though its content is a valid log line.
        assertEquals(404, get(main.INDEX, "n1").statusCode());
    }

    @Test
    void movesTheFileToFailureWhenElasticsearchRefusesTheCredentials() throws Exception {
        ElasticsearchCustomClient client = main.elasticsearchCustomClient;
        // The program thread reads this static field, so the stub answers 401 while it is swapped;
        // finally restores it even on timeout so later tests index normally.
        main.elasticsearchCustomClient = new ElasticsearchCustomClient(main.ES_USERNAME, "wrong", main.ES_HOST,
                main.ES_PORT, main.getHostnameVerifier());
        try {
            moveIntoSource(stage("denied.gz", gzip(String.format(LINE, "d1") + "\n")));
            waitFor(() -> Files.exists(Path.of(String.format(main.FAILURE_FILE_PATH, "denied.gz"))));
        } finally {
            main.elasticsearchCustomClient = client;
        }
        // LogFormatter puts the level name and message side by side, so the warning appears as
        // this one substring.
        assertTrue(processingLogs().contains("WARNING Failed ES connection"));
        assertEquals(404, get(main.INDEX, "d1").statusCode());
    }

    @Test
    void hostnameVerifierMatchesTheSubjectAlternativeNames() throws Exception {
        Path keystore = Files.createTempDirectory("names").resolve("names.p12");
        // A certificate whose CN differs from every SAN, with a wildcard DNS name, a plain DNS
        // name and an IP; exit code 0 proves keytool made it.
        Process keytool = new ProcessBuilder(JAVA_BIN.resolve("keytool").toString(), "-genkeypair", "-alias", "names",
                "-keyalg", "RSA", "-dname", "CN=other.example.org", "-ext",
                "SAN=dns:*.example.com,dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Certificate certificate = KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray())
                .getCertificate("names");
        // Every method of this proxy returns the certificate array, so it serves only
        // getPeerCertificates; any other call would fail on the wrong return type.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> new Certificate[]{certificate});
        HostnameVerifier verifier = main.getHostnameVerifier();

        assertTrue(verifier.verify("127.0.0.1", session));
        assertTrue(verifier.verify("localhost", session));
        assertTrue(verifier.verify("a.example.com", session));
        // A wildcard covers exactly one label, not deeper names or the bare domain; the CN is not
        // matched when SANs exist, and IPs match exactly.
        assertFalse(verifier.verify("a.b.example.com", session));
        assertFalse(verifier.verify("example.com", session));
        assertFalse(verifier.verify("other.example.org", session));
        assertFalse(verifier.verify("127.0.0.2", session));
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of try writes the gzip trailer, so the bytes are read only
        // after it.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    // Written in the working directory first, so that the file appears in source/ whole
    static Path stage(String name, byte[] content) throws IOException {
        return Files.write(Path.of(name), content);
    }

    static void moveIntoSource(Path file) throws IOException {
        // ATOMIC_MOVE needs the working directory and the source folder on one file system, else
        // it throws AtomicMoveNotSupportedException.
        Files.move(file, Path.of(String.format(main.SOURCE_FILE_PATH, file.getFileName())),
                StandardCopyOption.ATOMIC_MOVE);
    }

    static HttpResponse<String> get(String index, String id) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create("https://localhost:9200/" + index + "/_doc/" + id))
                .header("Authorization", AUTHORIZATION).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String processingLogs() throws IOException {
        Path logs = Path.of(main.PROCESSING_LOGS_FILE);
        return Files.exists(logs) ? Files.readString(logs) : "";
    }

    static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        // Up to 100 tries 200 ms apart, about 20 seconds; an exception from the condition counts
        // as not yet.
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return;
            } catch (Exception notYet) {
                // not there yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }
}
