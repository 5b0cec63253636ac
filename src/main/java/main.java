/*
 * Watches the source folder for newly created files and runs each through a pipeline. The file is
 * moved into the processing folder and opened as a zip archive. Each line of each entry becomes a
 * JSON document built from a template resource and is posted to an Elasticsearch index over HTTPS.
 * moveFile handles every folder change and retries on failure. The archive ends in the success
 * folder only if every indexing request succeeded, otherwise in the failure folder. loggerSetup
 * must run before anything is logged, because every method logs through the shared LOGGER.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class main {
    /**
     * Every occurrence of "processing-program" is removed from the working directory, so running
     * from /app/processing-program gives /app/ and the source, processing, success and failure
     * folders resolve as siblings of the program folder.
     */
    static final String CURRENT_PATH = Paths.get("").toAbsolutePath().toString()
            .replaceAll("processing-program", "");
    static final SourceFileReader FILE_READER = new SourceFileReader();
    static final JSONParser parser = new JSONParser();
    /**
     * The trailing %s is filled with the log's query_id, so each query becomes a document with
     * that id, and a repeated id replaces the earlier document.
     */
    static final String ES_URL = System.getProperty("es.url", "https://203.0.113.10:9200") + "/log/_doc/%s";
    static final Logger LOGGER = Logger.getLogger(main.class.getName());

    static final String REQUEST_BODY_FORMAT_FILE = "request-body.json";
    static final String LOGGING_PROPERTIES_FILE = "logging.properties";
    // paths
    static final String SOURCE_FOLDER = CURRENT_PATH + "/source";
    /**
     * These are format patterns whose %s takes a bare file name; moveFile fills its source and
     * target patterns this way.
     */
    static final String SOURCE_FILE_PATH = CURRENT_PATH + "/source/%s";
    static final String SUCCESS_FILE_PATH = CURRENT_PATH + "/success/%s";
    static final String PROCESSING_FILE_PATH = CURRENT_PATH + "/processing/%s";
    static final String FAILURE_FILE_PATH = CURRENT_PATH + "/failure/%s";
    // Logger messages
    static final String LOGGER_INITIALIZED = "Logger Initialized";
    static final String FAILED_MOVE_FILE = "Failed to move the file: %s, from %s to %s, moving "
            + "attempt: %s\tMESSAGE: %s";
    static final String FAILED_MOVE_FILE_2 = "Failed to move the file:  %s";
    static final String FAILED_READ_FILE = "Failed to read the file: %s\tMESSAGE: %s";
    static final String FAILED_INDEX_LOG = "Failed to index log, id: %s\tERROR CODE: %s";
    static final String FAILED_ES_CONNECTION = "Failed ES connection\tMESSAGE: %s";
    static final String PROCESSING_LOG_ENTRY = "Processing log entry: %s";
    static final String PROCESSING_ZIP_FILE = "Processing zip file: %s";
    static final String PROCESSING_PROGRAM_INITIALIZED = "Processing program initialized";
    static final String FILE_PROCESSED_SUCCESSFULLY = "File processed successfully: %s";
    static final String ENTRY_PROCESSED_SUCCESSFULLY = "Entry processed successfully: %s";
    static final String UNSUPPORTED_ZIP_FILE = "Unsupported .zip file: %s";

    /**
     * indexLog Base64-encodes this value into the Basic Authorization header of every request.
     */
    static final String AUTH_CREDENTIALS = "USERNAME:PASSWORD";
    /**
     * With a 15 second pause after each failed attempt, including the last, a move that never
     * succeeds blocks for 6 × 15 = 90 seconds before returning false.
     */
    static final int MOVE_FILE_ATTEMPTS = 6;
    static final int RETRY_TIME = 15_000;

    public static void main(final String[] args) throws IOException, ParseException, InterruptedException,
            URISyntaxException {
        // Logging is configured first so that the start-up message and every later message reach
        // the added handlers.
        loggerSetup();
        LOGGER.log(Level.INFO, PROCESSING_PROGRAM_INITIALIZED);
        WatchService watchService = FileSystems.getDefault().newWatchService();
        Path directory = Path.of(SOURCE_FOLDER);
        // Only creation events are registered, so files that are modified or renamed inside the
        // source folder are not picked up.
        WatchKey watchKey = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
        String fileName = "";

        while (true) {
            // pollEvents does not block, so the loop keeps polling, and each pass handles whatever
            // events have queued since the last one.
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                boolean fileCreated = false;
                fileName = event.context().toString();

                WatchEvent.Kind<?> kind = event.kind();

                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    fileCreated = true;
                }

                if (fileCreated) {
                    // The file is moved out of source before it is read, so readFile and every
                    // later move work on the processing copy.
                    var fileMoved = moveFile(fileName, SOURCE_FILE_PATH, PROCESSING_FILE_PATH);

                    if (fileMoved) {
                        // start reading the logs inside of the file
                        readFile(fileName);
                    } else {
                        LOGGER.log(Level.WARNING, String.format(FAILED_MOVE_FILE_2, fileName));
                    }
                }
            }
        }
    }

    public static void readFile(final String fileName) throws InterruptedException, ParseException {
        // The check only asks whether ".zip" appears anywhere in the name. A name like "a.zip.txt"
        // passes, and any name without it is logged and sent straight to failure.
        if (fileName.lastIndexOf(".zip") == -1) {
            LOGGER.log(Level.WARNING, String.format(UNSUPPORTED_ZIP_FILE, fileName));
            moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
        } else {
            LOGGER.log(Level.FINE, String.format(PROCESSING_ZIP_FILE, fileName));

            try (InputStream input = new FileInputStream(String.format(PROCESSING_FILE_PATH, fileName));
                 var zip = new ZipInputStream(input)) {
                ZipEntry entry;
                boolean indexed = true;

                while ((entry = zip.getNextEntry()) != null) {
                    LOGGER.log(Level.FINE, String.format(PROCESSING_LOG_ENTRY, entry.getName()));
                    // Each entry is read fully into memory and decoded with the platform default
                    // charset before it is split into lines.
                    var reader = new StringReader(new String(zip.readAllBytes()));
                    var logs = new BufferedReader(reader);

                    // The non-short-circuit &= still processes every remaining entry after one
                    // fails, while remembering the failure for the final move.
                    indexed &= readLogs(logs);
                    logs.close();
                    LOGGER.log(Level.FINE, String.format(ENTRY_PROCESSED_SUCCESSFULLY, entry.getName()));
                }

                zip.close();
                if (!indexed) {
                    moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
                } else if (moveFile(fileName, PROCESSING_FILE_PATH, SUCCESS_FILE_PATH)) {
                    LOGGER.log(Level.FINE, String.format(FILE_PROCESSED_SUCCESSFULLY, fileName));
                }
            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, String.format(FAILED_READ_FILE, fileName, exception.getMessage()));
                moveFile(fileName, PROCESSING_FILE_PATH, FAILURE_FILE_PATH);
            }
        }
    }

    /**
     * Returns false if any line's indexing request failed. Lines that are skipped by the filters
     * below do not count as failures.
     */
    public static boolean readLogs(final BufferedReader logs) throws IOException, ParseException {
        String log = "";
        boolean indexed = true;
        while (log != null) {
            log = logs.readLine();
            Object requestBody;
            // The template is parsed again for each line, so values written into one document
            // never carry over into the next.
            try (var template = new InputStreamReader(FILE_READER.getResourcePath(REQUEST_BODY_FORMAT_FILE))) {
                requestBody = parser.parse(template);
            }
            JSONObject requestJSONBody = (JSONObject) requestBody;

            if (log == null) {
                break;
            }

            // Lines without an "&q=" parameter are not search requests and are skipped.
            String[] query = log.split("&q=");

            if (query.length < 2) {
                continue;
            }

            // The value runs up to the next '&', with '+' turned back into spaces, so
            // "&q=red+shoes&rows=10" gives "red shoes".
            var queryStringText = query[1].split("&")[0].replaceAll("\\+", " ");

            // Query text containing a percent sign is skipped, so percent-encoded text is never
            // decoded. Lines without a queryId parameter are also skipped, since query_id becomes
            // the document id.
            if (queryStringText.contains("{!terms") || queryStringText.contains("%")
                    || queryStringText.contains("undefined") || !log.contains("queryId")) {
                continue;
            }

            requestJSONBody.replace("query_string_text", queryStringText);
            // The first 23 characters are taken as the timestamp, with the space between date and
            // time replaced by 'T'.
            var queryTimestamp = log.substring(0, 23).replace(" ", "T");
            requestJSONBody.replace("query_timestamp", queryTimestamp);
            replaceField(requestJSONBody, "query_sort_parameter", "&sort=", "&", log);
            replaceField(requestJSONBody, "query_id", "&queryId=", "&", log);
            // Mode 1 stores the value as an int; a value such as "QTime=12&" gives 12.
            replaceField(requestJSONBody, "query_time", "QTime=", "&", log, 1);
            replaceField(requestJSONBody, "query_hits", "hits=", " ", log, 1);
            replaceField(requestJSONBody, "query_status", "status=", " ", log, 1);
            replaceField(requestJSONBody, "query_type", "searchType=", "&", log);
            replaceField(requestJSONBody, "filter_type", "\"filter\":\"type:", "\"", log);
            replaceField(requestJSONBody, "user_agent", "&userAgent=", "&", log);
            // Mode 2 stores a boolean.
            replaceField(requestJSONBody, "initial_query", "&initialSearch=", "&", log, 2);
            // The second splitter is a regex alternation, so the version value ends at whichever
            // comes first, '&' or '}'.
            replaceField(requestJSONBody, "config_id", "&version=", "&|}", log);
            replaceField(requestJSONBody, "page_uri", "&pageUri=", "&", log);
            replaceField(requestJSONBody, "user_session_id", "&userSession=", "&", log);
            replaceField(requestJSONBody, "app_type", "&appType=", "&", log);
            // For each "&facet.field={" segment the text after the first '}' up to the next '&' is
            // kept, so "{tag}type&rows" gives "type". A segment without a '}' adds nothing.
            String[] tempFacetFields = log.split("&facet.field=\\{");
            ArrayList<String> facetFields = new ArrayList<>();

            if (tempFacetFields.length > 1) {
                for (int i = 1; tempFacetFields.length > i; i++) {
                    if (tempFacetFields[i].split("}").length > 1) {
                        facetFields.add(tempFacetFields[i].split("}")[1].split("&")[0]);
                    }
                }

                // The field is replaced only when at least one facet parameter exists, and it may
                // then be an empty list.
                requestJSONBody.replace("facets_field", facetFields);
            }

            indexed &= indexLog(requestJSONBody);
        }

        return indexed;
    }

    /**
     * Takes the text after the first match of firstSplitter, up to the first match of
     * secondSplitter; both are regexes. With "&sort=", "&" and a line containing "&sort=score
     * desc&rows=10", the value is "score desc". If firstSplitter is absent, the template value
     * stays.
     */
    public static void replaceField(final JSONObject jsonObject, final String key, final String firstSplitter,
                                    final String secondSplitter, final String log) {
        String[] field = log.split(firstSplitter);

        if (field.length > 1) {
            jsonObject.replace(key, field[1].split(secondSplitter)[0]);
        }
    }

    /**
     * toConvert values other than 1 and 2 leave the field unchanged even when the parameter is
     * present.
     */
    public static void replaceField(final JSONObject jsonObject, final String key, final String firstSplitter,
                                    final String secondSplitter, final String log, final int toConvert) {
        String[] field = log.split(firstSplitter);

        if (field.length > 1) {
            if (toConvert == 1) {
                try {
                    jsonObject.replace(key, Integer.parseInt(field[1].split(secondSplitter)[0]));
                } catch (NumberFormatException exception) {
                    // not a number: the field keeps the template's value
                }
            } else if (toConvert == 2) {
                // Boolean.parseBoolean yields true only for "true" in any case; every other value,
                // including an empty one, gives false.
                jsonObject.replace(key, Boolean.parseBoolean(field[1].split(secondSplitter)[0]));
            }
        }
    }

    /**
     * Returns true only when the request completes with status 200 or 201. Any exception,
     * including URL, TLS and I/O errors, is logged and yields false.
     */
    public static boolean indexLog(final JSONObject log) {
        try {
            URL url = new URL(String.format(ES_URL, log.get("query_id")));
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            // This sets the default socket factory for every HttpsURLConnection in the JVM, and it
            // is reset on each call.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            String encodedAuth = Base64.getEncoder().encodeToString(AUTH_CREDENTIALS.getBytes(
                    StandardCharsets.UTF_8));

            HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
            httpsCon.setDoOutput(true);
            httpsCon.setRequestMethod("POST");
            httpsCon.setRequestProperty("Content-Type", "application/json");
            httpsCon.setRequestProperty("Authorization", "Basic " + encodedAuth);
            httpsCon.setHostnameVerifier(getHostnameVerifier());
            OutputStreamWriter out = new OutputStreamWriter(httpsCon.getOutputStream());

            out.write(log.toJSONString());
            out.close();
            // getInputStream throws an IOException for HTTP error statuses. Those end in the catch
            // block, so the status check below only sees non-error codes.
            httpsCon.getInputStream();

            // Elasticsearch answers 201 when it creates a new document and 200 when it replaces
            // one with the same id.
            if (httpsCon.getResponseCode() != 201 && httpsCon.getResponseCode() != 200) {
                LOGGER.log(Level.WARNING, String.format(FAILED_INDEX_LOG, log.get("query_id"),
                        httpsCon.getResponseCode()));
                return false;
            }

            // Each successful request is followed by a 3 millisecond pause before the next line is
            // processed.
            Thread.sleep(3);
            return true;
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, String.format(FAILED_ES_CONNECTION, exception.getMessage()));
            return false;
        }
    }

    /**
     * Returns true on the first successful move, or false after MOVE_FILE_ATTEMPTS failures. The
     * calling thread sleeps between attempts.
     */
    public static boolean moveFile(final String fileName,
                                   final String source,
                                   final String target) throws InterruptedException {
        int attempts = 0;

        while (attempts < MOVE_FILE_ATTEMPTS) {
            attempts++;

            try {
                Files.move(Paths.get(String.format(source, fileName)),
                        Paths.get(String.format(target, fileName)),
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

    /**
     * The logging.properties resource is loaded before the handlers are added, and LOGGER is then
     * set to FINE so the per-entry messages reach its handlers.
     */
    public static void loggerSetup() throws IOException {
        LogManager.getLogManager().readConfiguration(FILE_READER.getResourcePath(LOGGING_PROPERTIES_FILE));
        LOGGER.setLevel(Level.FINE);
        LOGGER.addHandler(new ConsoleHandler());
        LOGGER.addHandler(new ProcessingHandler());
        // Appends to a file named "logs" in the working directory instead of overwriting it on
        // each start.
        Handler fileHandler = new FileHandler("logs", true);
        fileHandler.setFormatter(new LogFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.log(Level.INFO, LOGGER_INITIALIZED);
    }

    /**
     * The returned verifier delegates to whatever default hostname verifier HttpsURLConnection
     * holds at the moment of each check.
     */
    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

}
