/*
 * Watches the source folder for new files and passes each one through a chain of folders. A new
 * file is moved to processing. If its name contains .gz, its lines are decompressed and turned
 * into JSON records built from a template resource. The records are bulk-indexed into
 * Elasticsearch in batches of at most 100. The file then moves to success, or to failure on any
 * read, parse or indexing error. All state is static: paths taken from the working directory, one
 * shared JSON parser, the logger, and the Elasticsearch client created once at start. The hostname
 * verifier given to the client accepts a TLS peer only when a subject alternative name on its
 * first certificate matches the host.
 */
import elasticsearch.ElasticsearchCustomClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import logger.LogFormatter;
import logger.ProcessingHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class main {

    /**
     * Milliseconds to wait after a failed move. The wait also follows the last failed attempt, so
     * a move that never succeeds blocks the watch loop for about 5 × 15 s = 75 s.
     */
    final static int RETRY_TIME = 15000;
    final static int MOVE_FILE_ATTEMPTS = 5;
    final static String INDEX = "log-2023";
    /**
     * Used both as the record key filled from &queryId= and as the key name passed to the bulk
     * request.
     */
    final static String ID_KEY = "query_id";
    final static String ES_HOST = System.getProperty("es.host", "10.20.245.55");
    final static int ES_PORT = 9200;
    final static String ES_USERNAME = "elastic";
    final static String ES_PASS = "<ES_PASSWORD>";
    /**
     * Absolute working directory with every occurrence of processing-program removed. For example,
     * /x/processing-program becomes /x/, so the source folder resolves to /x//source, which Paths
     * accepts.
     */
    final static String CURRENT_PATH = Paths.get("").toAbsolutePath().toString().replaceAll(
            "processing-program", "");

    /**
     * Loads request-body.json and logging.properties as resource streams.
     */
    final static SourceFileReader FILE_READER = new SourceFileReader();
    /**
     * Shared by every readLogs call; all parsing runs on the single main thread.
     */
    final static JSONParser parser = new JSONParser();

    /* Logging */
    final static Logger LOGGER = Logger.getLogger(main.class.getName());
    static ElasticsearchCustomClient elasticsearchCustomClient; // Elasticsearch Client (Java)

    /* Files */
    final static String REQUEST_BODY_FORMAT_FILE = "request-body.json";
    final static String LOGGING_PROPERTIES_FILE = "logging.properties";
    final static String PROCESSING_LOGS_FILE = "processing-logs";

    /* Folders */
    final static String SOURCE_FOLDER = CURRENT_PATH + "/source";

    /* File paths */
    final static String SOURCE_FILE_PATH = CURRENT_PATH + "/source/%s";
    /**
     * Each folder path is a format with %s replaced by the bare file name, so a file keeps its
     * name as it moves between folders.
     */
    final static String SUCCESS_FILE_PATH = CURRENT_PATH + "/success/%s";
    final static String PROCESSING_FILE_PATH = CURRENT_PATH + "/processing/%s";
    final static String FAILURE_FILE_PATH = CURRENT_PATH + "/failure/%s";

    /* Logger Messages */
    final static String LOGGER_INITIALIZED = "Logger Initialized";
    final static String FAILED_MOVE_FILE = "Failed to move the file: %s, from %s to %s, moving attempt: %s\t" +
            "MESSAGE: %s";
    final static String FAILED_MOVE_FILE_TO_PROCESSING = "Failed to move the file:  %s";
    final static String FAILED_READ_FILE = "Failed to read the file: %s\t" +
            "MESSAGE: %s";
    final static String FAILED_INDEX_LOG = "Failed to index log, id: %s\t" +
            "ERROR CODE: %s";
    final static String FAILED_ES_CONNECTION = "Failed ES connection\t" +
            "MESSAGE: %s";
    final static String PROCESSING_COMPRESSED_FILE = "Processing zip file: %s";
    final static String PROCESSING_PROGRAM_INITIALIZED = "Processing program initialized";
    final static String FILE_PROCESSED_SUCCESSFULLY = "File processed successfully: %s";
    final static String UNSUPPORTED_ZIP_FILE = "Unsupported .zip file: %s";

    public static void main(String[] args) throws IOException, ParseException, InterruptedException {
        try {
            // The client is created before the logger is configured. On failure only a warning is
            // logged and the client stays null, so every later file fails in indexLog and goes to
            // failure.
            elasticsearchCustomClient = new ElasticsearchCustomClient(ES_USERNAME, ES_PASS, ES_HOST, ES_PORT,
                    getHostnameVerifier());
        } catch (KeyManagementException | NoSuchAlgorithmException createESClientException) {
            LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, createESClientException.getMessage()));
        }
        loggerSetup();

        LOGGER.log(Level.INFO, PROCESSING_PROGRAM_INITIALIZED);

        WatchService watchService = FileSystems.getDefault().newWatchService(); // Java Utility to monitor specific folder
        Path directory = Path.of(SOURCE_FOLDER); // Set the monitored folder
        WatchKey watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE); // Register the Event that is going to be monitored

        // The loop never exits. Only exceptions not caught in readFile or moveFile, such as
        // InterruptedException, end the program.
        while (true) {
            // pollEvents returns at once with whatever events are pending, possibly none.
            List<WatchEvent<?>> events = watchKey.pollEvents(); // Fetch pending events
            for (WatchEvent<?> event : events) { // Handles each create event in the order they come
                String fileName = event.context().toString(); // Gets file name created by the event
                WatchEvent.Kind<?> kind = event.kind();
                if (kind == StandardWatchEventKinds.ENTRY_CREATE) { // Only Create events
                    // Moving the file out of source first means each created file is read from
                    // processing, not where it was dropped.
                    boolean fileMoved = moveFile(fileName, SOURCE_FILE_PATH, PROCESSING_FILE_PATH); // Attempt to move the file to "processing" folder
                    if (fileMoved) readFile(fileName);
                    else LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE_TO_PROCESSING, fileName));
                }
            }
        }
    }

    public static void readFile(String fileName) throws InterruptedException, ParseException {
        // A name containing .gz anywhere passes this check, not only one ending in it.
        if (fileName.lastIndexOf(".gz") == -1) {
            LOGGER.log(Level.WARNING, String.format(UNSUPPORTED_ZIP_FILE, fileName));
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
            return;
        }
        LOGGER.log(Level.FINE, String.format(PROCESSING_COMPRESSED_FILE, fileName));

        // The three resources are closed in reverse order when the block ends.
        try (InputStream fileStream = new FileInputStream(String.format(PROCESSING_FILE_PATH, fileName));
             InputStream gzipStream = new GZIPInputStream(fileStream);
             BufferedReader logs = new BufferedReader(new InputStreamReader(gzipStream))) {

            readLogs(logs);

            // The streams are closed before the move so the file is no longer held open while it
            // is moved to success.
            logs.close();
            gzipStream.close();

            if (moveFile(fileName, PROCESSING_FILE_PATH, SUCCESS_FILE_PATH))
                LOGGER.log(Level.FINE, String.format(FILE_PROCESSED_SUCCESSFULLY, fileName));
        } catch (IOException | RuntimeException exception) {
            // This catch handles indexing failures that indexLog wraps in IOException, and runtime
            // errors from parsing such as NumberFormatException, StringIndexOutOfBoundsException
            // or ArrayIndexOutOfBoundsException. One bad line sends the whole file to failure,
            // even if earlier batches were already indexed.
            LOGGER.log(Level.WARNING, String.format(FAILED_READ_FILE, fileName, exception.getMessage()));
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
        }
    }

    public static void readLogs(BufferedReader logs) throws IOException, ParseException {
        String log;
        ArrayList<JSONObject> bulkLogs = new ArrayList<>(); // List of JSONObject to Bulk Index
        int bulkSize = 0;

        while ((log = logs.readLine()) != null) { // Read next line
            // The template is parsed again for each line, so every record in bulkLogs is a
            // separate object. Reusing one object would fill the batch with copies of the last
            // line.
            JSONObject requestJSONBody = (JSONObject) parser.parse(new InputStreamReader(FILE_READER.getResourceAsStream(REQUEST_BODY_FORMAT_FILE))); // Get request body format

            // For example, ...&q=red+shoes&rows=10 gives query[1] = red+shoes&rows=10, and then
            // the query text red shoes.
            String[] query = log.split("&q=");

            if (query.length < 2) continue;

            String queryStringText = query[1].split("&")[0].replaceAll("\\+", " ");
            // Lines are skipped if their query text is still URL-encoded (%), is a {!terms query,
            // or contains undefined, and also if the line has no queryId.
            if (queryStringText.contains("{!terms") || queryStringText.contains("%") ||
                    queryStringText.contains("undefined") || !log.contains("queryId")) continue;

            // JSONObject is a HashMap, so replace only changes keys already present in the
            // template. Fields the template lacks are dropped.
            requestJSONBody.replace("query_string_text", queryStringText);

            // Assumes each line starts with a 23-character timestamp, e.g. "2023-05-01
            // 12:34:56.789" becomes "2023-05-01T12:34:56.789". A shorter line throws
            // StringIndexOutOfBoundsException, and readFile moves the file to the failure folder.
            String queryTimestamp = log.substring(0, 23).replace(" ", "T"); // ISO 8601
            requestJSONBody.replace("query_timestamp", queryTimestamp);

            // Fields whose marker is missing from the line keep the template's default value.
            replaceField(requestJSONBody, "query_sort_parameter", "&sort=", "&", log);
            replaceField(requestJSONBody, ID_KEY, "&queryId=", "&", log);
            // Overload code 1 stores an int. For example, QTime=42&... gives 42, while a
            // non-number throws and fails the file.
            replaceField(requestJSONBody, "query_time", "QTime=", "&", log, 1);
            replaceField(requestJSONBody, "query_hits", "hits=", " ", log, 1);
            replaceField(requestJSONBody, "query_status", "status=", " ", log, 1);
            replaceField(requestJSONBody, "query_type", "searchType=", "&", log);
            replaceField(requestJSONBody, "user_agent", "&userAgent=", "&", log);
            replaceField(requestJSONBody, "initial_query", "&initialSearch=", "&", log, 2);
            // The second splitter is a regex, so the value ends at either & or }.
            replaceField(requestJSONBody, "config_id", "&version=", "&|}", log);
            replaceField(requestJSONBody, "page_uri", "&pageUri=", "&", log);
            replaceField(requestJSONBody, "user_session_id", "&userSession=", "&", log);
            replaceField(requestJSONBody, "app_type", "&appType=", "&", log);

            // For example, &fq=%2B(brand:acme)&... gives segment brand:acme)&..., which stores
            // filter.brand = acme and adds brand to query_filters. A segment without a colon
            // throws. These keys use put, so they are added even though the template lacks them.
            String[] tempFilters = log.split("&fq=%2B\\(");
            ArrayList<Object> filterValues = new ArrayList<>();
            if (tempFilters.length > 1) {
                for (int i = 1; tempFilters.length > i; i++) {
                    String[] filterElements = tempFilters[i].split(":");
                    requestJSONBody.put("filter." + filterElements[0], filterElements[1].split("\\)")[0]);
                    filterValues.add(filterElements[0]);
                }
                requestJSONBody.replace("query_filters", filterValues);
            }

            // For example, facet.field={!ex%3Dcollapse}color&... adds color to facets_field.
            String[] tempFacetFields = log.split("facet.field=\\{!ex%3Dcollapse}");
            ArrayList<Object> facetFields = new ArrayList<>();
            if (tempFacetFields.length > 1) {
                for (int i = 1; tempFacetFields.length > i; i++) {
                    facetFields.add(tempFacetFields[i].split("&")[0]);
                }

                requestJSONBody.replace("facets_field", facetFields);
            }

            bulkSize++;
            bulkLogs.add(requestJSONBody);

            // bulkSize always equals bulkLogs.size(). A full batch of 100 is indexed and the list
            // is reused.
            if (bulkSize == 100) {
                bulkSize = 0;
                indexLog(bulkLogs);
                bulkLogs.clear();
            }
        }

        // Index the remaining logs of the last, incomplete bulk
        if (!bulkLogs.isEmpty()) {
            indexLog(bulkLogs);
            bulkLogs.clear();
        }
    }

    // Method to get value for specific fields in the log
    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter,
                                    String log) {
        // firstSplitter is a regex. Only the text after its first match is used, up to the next
        // secondSplitter, or to the end of the line if that is absent.
        String[] field = log.split(firstSplitter);
        if (field.length > 1) {
            jsonObject.replace(key, field[1].split(secondSplitter)[0]);

        }
    }

    public static void replaceField(JSONObject jsonObject, String key, String firstSplitter, String secondSplitter,
                                    String log, int toConvert) {
        String[] field = log.split(firstSplitter);
        if (field.length > 1) {
            // Code 1 parses an int and code 2 a boolean. Any other code leaves the field
            // unchanged.
            if (toConvert == 1)
                jsonObject.replace(key, Integer.parseInt(field[1].split(secondSplitter)[0]));
            else if (toConvert == 2)
                jsonObject.replace(key, Boolean.parseBoolean(field[1].split(secondSplitter)[0]));
        }
    }

    public static void indexLog(ArrayList<JSONObject> logs) throws IOException {
        try {
            // If client creation failed in main, the client is null. The resulting exception is
            // logged here and passed on, so that readFile moves the file to the failure folder.
            elasticsearchCustomClient.createBulkRequest(logs, INDEX, ID_KEY);
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, exception.getMessage()));
            // Wrapping the error in IOException lets readFile's catch move the file to failure.
            throw new IOException(exception);
        }
    }

    /**
     * Makes up to MOVE_FILE_ATTEMPTS tries. It returns true on the first success and false after
     * the fifth failure.
     */
    public static boolean moveFile(String fileName, String source, String target) throws InterruptedException {
        int attempts = 0;
        while (attempts < MOVE_FILE_ATTEMPTS) {
            attempts++;
            try {
                // REPLACE_EXISTING overwrites a file of the same name already in the target
                // folder.
                Files.move(Paths.get(String.format(source, fileName)), Paths.get(String.format(target, fileName)),
                        StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE, fileName, source, target, attempts,
                        exception.getMessage()));
                Thread.sleep(RETRY_TIME);
            }
        }
        return false;
    }

    public static void loggerSetup() throws IOException {
        // readConfiguration resets the LogManager, so the level and handlers below are set after
        // it, or they would be lost.
        LogManager.getLogManager().readConfiguration(FILE_READER.getResourceAsStream(LOGGING_PROPERTIES_FILE));
        LOGGER.setLevel(Level.FINE);
        LOGGER.addHandler(new ConsoleHandler()); // ConsoleHandler to display logs in the console
        LOGGER.addHandler(new ProcessingHandler()); // Custom handler
        // Opened in append mode, so restarts add to the same log file.
        Handler fileHandler = new FileHandler(PROCESSING_LOGS_FILE, true);
        fileHandler.setFormatter(new LogFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.log(Level.INFO, LOGGER_INITIALIZED);
    }

    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                try {
                    Certificate[] certificates = sslSession.getPeerCertificates();
                    // The first certificate is the peer's own. An empty chain or a non-X.509
                    // certificate is rejected.
                    if (certificates.length == 0 || !(certificates[0] instanceof X509Certificate)) return false;
                    Collection<List<?>> names = ((X509Certificate) certificates[0]).getSubjectAlternativeNames();
                    // getSubjectAlternativeNames returns null when the certificate has no such
                    // extension, which is rejected.
                    if (names == null) return false;
                    for (List<?> name : names) {
                        // Entries without an Integer type and a String value, such as binary
                        // forms, are skipped.
                        if (name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
                            continue;
                        int type = (Integer) name.get(0);
                        String value = (String) name.get(1);
                        if (type == 7 && value.equalsIgnoreCase(hostname)) return true; // IP address entry
                        if (type == 2 && matchesHostName(hostname, value)) return true; // DNS name entry
                    }
                } catch (SSLPeerUnverifiedException | CertificateParsingException exception) {
                    return false;
                }
                return false;
            }
        };
    }

    /**
     * Compares host and pattern case-insensitively. A *. pattern covers exactly one leading label:
     * *.x.y matches a.x.y, since both give .x.y after the first dot. It does not match a.b.x.y,
     * and it does not match x.y, whose first dot does not leave .x.y.
     */
    private static boolean matchesHostName(String host, String pattern) {
        String hostName = host.toLowerCase(Locale.ROOT);
        String patternName = pattern.toLowerCase(Locale.ROOT);
        if (patternName.startsWith("*.")) {
            int dot = hostName.indexOf('.');
            // dot > 0 rejects a host with no dot and one that starts with a dot.
            return dot > 0 && hostName.substring(dot).equals(patternName.substring(1));
        }
        return hostName.equals(patternName);
    }
}
