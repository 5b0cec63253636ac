/*
 * Runs the program on a background thread against the HTTPS stub, which is started as a separate
 * JVM, and judges the program only by its effects. Those effects are the files moved between
 * folders, the documents the stub stored, and the captured console, progress and log-file output.
 * The tests run in @Order and build on each other: the third reads output left by the first two,
 * and the fourth stops the stub for the rest of the run. The program reacts on its own thread, so
 * each check first polls with await.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Runs the program as main starts it, in surefire's working directory under target/, against the stand-in from stubs/.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /**
     * The stub keeps its key and each document, as <index>/<id>.json, in this folder.
     */
    static final Path ES_DATA = Path.of("es-data").toAbsolutePath();
    /**
     * Setup waits on this file for listening, and the fourth test checks it for updated.
     */
    static final Path STUB_OUTPUT = Path.of("es-stub.out").toAbsolutePath();
    static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    static final ByteArrayOutputStream PROGRESS = new ByteArrayOutputStream();
    /**
     * Both sides are parsed before they are compared, so key order and the line breaks in this
     * text don't matter.
     */
    static final String EXPECTED_Q1 = """
            {"query_string_text":"red shoes","query_timestamp":"2024-03-05T10:15:30.123",
             "query_sort_parameter":"price+asc","query_id":"q1","query_time":7,"query_hits":42,"query_status":0,
             "query_type":"keyword","filter_type":"shoe","user_agent":"Mozilla","initial_query":true,
             "config_id":"3","page_uri":"/shop","user_session_id":"u1","app_type":"web",
             "facets_field":["type","brand"]}""";
    static Process stub;
    /**
     * Holds requests.log split at blank lines; the tests use the first three sections.
     */
    static String[] logFiles;

    @BeforeAll
    static void startStubAndProgram() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and the socket is closed again so the stub can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("es.url", "https://localhost:" + port);
        // Each path constant takes the file name through one %s, so an empty name gives the folder
        // itself.
        for (String folder : new String[]{main.SOURCE_FILE_PATH, main.PROCESSING_FILE_PATH, main.SUCCESS_FILE_PATH,
                main.FAILURE_FILE_PATH}) {
            Path path = Path.of(String.format(folder, ""));
            delete(path);
            Files.createDirectories(path);
        }
        delete(ES_DATA);
        // The third test counts records in this file, so a copy left from an earlier run must be
        // removed.
        delete(Path.of("logs"));
        logFiles = new String(MainTest.class.getResourceAsStream("/requests.log").readAllBytes(), UTF_8).split("\n\n");

        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "ElasticsearchStub.java").toString(),
                String.valueOf(port), ES_DATA.toString())
                .redirectErrorStream(true).redirectOutput(STUB_OUTPUT.toFile()).start();
        // The stub prints listening only once its key exists and the server runs.
        await(() -> Files.readString(STUB_OUTPUT).contains("listening"));
        trustStub();

        // Redirected before main starts, since handlers that take the stream when they are created
        // would otherwise keep the real one.
        System.setOut(new PrintStream(PROGRESS, true));
        System.setErr(new PrintStream(CONSOLE, true));
        // main keeps watching the source folder, so it runs on its own daemon thread.
        Thread program = new Thread(() -> {
            try {
                main.main(new String[0]);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        program.setDaemon(true);
        program.start();
        await(() -> CONSOLE.toString().contains(main.PROCESSING_PROGRAM_INITIALIZED));
        Thread.sleep(500);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    @Order(1)
    void movesAFileThatIsNotAZipToFailure() throws Exception {
        Files.writeString(Path.of(String.format(main.SOURCE_FILE_PATH, "note.txt")), "not a zip");

        await(() -> Files.exists(Path.of(String.format(main.FAILURE_FILE_PATH, "note.txt"))));
        assertTrue(CONSOLE.toString().contains("Unsupported .zip file: note.txt"));
    }

    @Test
    @Order(2)
    void indexesEveryKeptLineOfZipsDroppedTogether() throws Exception {
        // The zips are built outside the source folder and only then moved in, so the program
        // never sees a half-written zip.
        Path first = zip("first.zip", Map.of("one.log", logFiles[0], "two.log", logFiles[1]));
        Path second = zip("second.zip", Map.of("three.log", logFiles[2]));
        Files.move(first, Path.of(String.format(main.SOURCE_FILE_PATH, "first.zip")));
        Files.move(second, Path.of(String.format(main.SOURCE_FILE_PATH, "second.zip")));

        await(() -> Files.exists(Path.of(String.format(main.SUCCESS_FILE_PATH, "first.zip")))
                && Files.exists(Path.of(String.format(main.SUCCESS_FILE_PATH, "second.zip"))));
        // Exactly these five names, in index log and named by query id, show that no other line
        // was indexed.
        try (Stream<Path> stored = Files.list(ES_DATA.resolve("log"))) {
            assertEquals(Set.of("q1.json", "q2.json", "q3.json", "q4.json", "q5.json"),
                    stored.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
        JSONParser parser = new JSONParser();
        assertEquals(parser.parse(EXPECTED_Q1), parser.parse(Files.readString(ES_DATA.resolve("log/q1.json"))));
        JSONObject q2 = (JSONObject) parser.parse(Files.readString(ES_DATA.resolve("log/q2.json")));
        assertNull(q2.get("query_sort_parameter"));
        assertNull(q2.get("facets_field"));
        JSONObject q5 = (JSONObject) parser.parse(Files.readString(ES_DATA.resolve("log/q5.json")));
        assertNull(q5.get("query_time"));
        // json-simple parses whole numbers as Long, and assertNull also passes for a key that is
        // absent.
        assertEquals(3L, q5.get("query_hits"));
    }

    @Test
    @Order(3)
    void logsEachRecordOnceOnTheConsoleTheProgressAndTheFile() throws Exception {
        String console = CONSOLE.toString();
        String progress = PROGRESS.toString();
        String file = Files.readString(Path.of("logs"));

        // A count of one shows that each record reaches each destination once. The console shows
        // INFO and WARNING but not FINE, while the file shows all three, with a space rather than
        // a colon after the level.
        assertEquals(1, count(console, "INFO: Logger Initialized"));
        assertEquals(1, count(console, "INFO: Processing program initialized"));
        assertEquals(1, count(console, "WARNING: Unsupported .zip file: note.txt"));
        assertFalse(console.contains("Processing zip file"));
        assertTrue(progress.contains(" FINE Processing zip file: first.zip"));
        assertFalse(progress.contains("Processing program initialized"));
        assertEquals(1, count(file, " INFO Processing program initialized"));
        assertTrue(file.contains(" WARNING Unsupported .zip file: note.txt"));
        assertTrue(file.contains(" FINE File processed successfully: second.zip"));
    }

    @Test
    @Order(4)
    void movesAZipToFailureWhenElasticsearchIsUntrustedOrCannotBeReached() throws Exception {
        // one.log was already indexed in the second test, so any post that reached the stub now
        // would print updated; none may.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        Files.move(zip("untrusted.zip", Map.of("one.log", logFiles[0])),
                Path.of(String.format(main.SOURCE_FILE_PATH, "untrusted.zip")));
        await(() -> Files.exists(Path.of(String.format(main.FAILURE_FILE_PATH, "untrusted.zip"))));
        assertFalse(Files.readString(STUB_OUTPUT).contains("updated"));

        // waitFor makes sure the port is closed, and trust is restored so that only the
        // unreachable stub can fail the next zip.
        stub.destroy();
        stub.waitFor();
        trustStub();
        Files.move(zip("offline.zip", Map.of("one.log", logFiles[0])),
                Path.of(String.format(main.SOURCE_FILE_PATH, "offline.zip")));

        await(() -> Files.exists(Path.of(String.format(main.FAILURE_FILE_PATH, "offline.zip"))));
        assertEquals(4, count(CONSOLE.toString(), "WARNING: Failed ES connection"));
    }

    @Test
    @Order(5)
    void leavesAFileThatCannotBeMovedAfterSixTries() throws Exception {
        // A non-empty folder named stuck in the processing folder blocks moving the file there,
        // even for a move that replaces existing targets.
        Files.createDirectories(Path.of(String.format(main.PROCESSING_FILE_PATH, "stuck"), "full"));
        Path stuck = Files.writeString(Path.of(String.format(main.SOURCE_FILE_PATH, "stuck")), "");

        // The final message has two spaces before the name; the six per-try messages have one
        // space and a from part.
        await(() -> CONSOLE.toString().contains("Failed to move the file:  stuck"));
        assertEquals(6, count(CONSOLE.toString(), "Failed to move the file: stuck, from"));
        assertTrue(Files.exists(stuck));
    }

    static void trustStub() {
        System.setProperty("javax.net.ssl.trustStore", ES_DATA.resolve("stub-key.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-key");
    }

    static void await(final Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms up to 1200 times, about two minutes, before failing.
        for (int tries = 0; tries < 1200; tries++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    static int count(final String text, final String part) {
        // The -1 limit keeps trailing empty pieces, so the number of pieces is the number of
        // occurrences plus one: "a;b;" split on ";" gives 3 pieces, so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    static Path zip(final String name, final Map<String, String> entries) throws IOException {
        Path zip = Path.of(name).toAbsolutePath();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(UTF_8));
            }
        }
        return zip;
    }

    /**
     * Reverse order deletes children before their parents, so each folder is empty by the time it
     * is deleted; walk also yields a plain file as itself.
     */
    static void delete(final Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(each -> each.toFile().delete());
            }
        }
    }
}
