/*
 * Tests Updater against an HttpServer on a free loopback port that serves the byte arrays in
 * served and counts each requested path in requests. instance() publishes files with an
 * instance.json giving each file's path, SHA-1 hash and size. queue() wraps that URL in a
 * DownloadJob and DownloadManager and adds it to the updater, and start() then runs the queued
 * jobs. The listener records start and finish events, noting at each finish whether the updater's
 * queue was empty, so tests can check the order of jobs and when the queue empties.
 */
package fr.evratro.launcher.updater;

import com.sun.net.httpserver.HttpServer;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.updater.utils.ProgressBarHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The updater's rules, against a small content server of the test's own that counts requests.
 */
class UpdaterTest {

    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * Concurrent maps because the server handles requests on its own threads while the test reads
     * them.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Launcher launcher = new Launcher();
    private final Updater updater = new Updater(launcher);
    private final List<String> events = new ArrayList<>();

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onDownloadJobStarted(DownloadJob job) {
            events.add("started " + job.getName());
        }

        @Override
        public void onDownloadJobProgressChanged(DownloadJob job) {
        }

        @Override
        public void onDownloadJobFinished(DownloadJob job) {
            events.add("finished " + job.getName() + " queueEmpty=" + updater.getNeedToDownload().isEmpty());
        }
    };

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system choose a free port; instance() reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests for paths that are not served are counted
            // too.
            requests.merge(path, 1, Integer::sum);
            byte[] body = served.get(path);
            // A path missing from served gets a 404, and -1 tells the server no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Serves the files under /<instance>/ with an instance.json listing them. */
    private String instance(String name, Map<String, String> files) throws Exception {
        StringBuilder json = new StringBuilder("{\"files\": [");
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
            served.put("/" + name + "/" + file.getKey(), data);
            // Adds a comma before each entry but the first, detected by the builder still ending
            // in '['.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"path\": \"").append(file.getKey()).append("\", \"hash\": \"").append(sha1(data))
                    .append("\", \"size\": ").append(data.length).append("}");
        }
        served.put("/" + name + "/instance.json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/instance.json";
    }

    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private void queue(String name, String url, File folder) {
        DownloadJob job = new DownloadJob(name, launcher, listener);
        job.setExecutorService(15);
        updater.addJobToDownload(new DownloadManager(url, job, folder));
    }

    @Test
    void missingOrChangedFilesAreDownloadedAndGoodOnesKept() throws Exception {
        // Map.of has no fixed iteration order, so the order of entries in instance.json may differ
        // between runs.
        String url = instance("A", Map.of("lib/a.jar", "served a", "libs/b.jar", "served b", "natives/c.so", "served c"));
        File root = dir.resolve("A").toFile();
        Files.createDirectories(root.toPath().resolve("lib"));
        Files.createDirectories(root.toPath().resolve("libs"));
        // a.jar's content differs from the served one, so its hash mismatches; b.jar below
        // matches, and c.so is missing.
        Files.writeString(root.toPath().resolve("lib/a.jar"), "old a");
        Files.writeString(root.toPath().resolve("libs/b.jar"), "served b");

        queue("A", url, root);
        updater.start();

        assertEquals("served a", Files.readString(root.toPath().resolve("lib/a.jar")));
        assertEquals("served c", Files.readString(root.toPath().resolve("natives/c.so")));
        // a.jar must be fetched exactly once, and b.jar never, since its hash already matched.
        assertEquals(1, requests.get("/A/lib/a.jar"));
        assertFalse(requests.containsKey("/A/libs/b.jar"));
        assertEquals(ProgressBarHelper.getTotalBytesNeedToDownload(), ProgressBarHelper.getDownloadedBytes());
        // 16 comes from "served a" (8 bytes) plus "served c" (8 bytes); the kept b.jar's 8 bytes
        // are not counted.
        assertEquals(16, ProgressBarHelper.getTotalBytesNeedToDownload());
        assertEquals(List.of("started A", "finished A queueEmpty=true"), events);
    }

    @Test
    void aHashAlreadyInCacheIsCopiedNotDownloaded() throws Exception {
        File cached = dir.resolve("cached.jar").toFile();
        Files.writeString(cached.toPath(), "shared library");
        // The cache is keyed by the SHA-1 of the content, the same hash instance.json lists for
        // shared.jar.
        launcher.getFileManager().getLibsManager().addLibsInCache(sha1("shared library".getBytes(StandardCharsets.UTF_8)), cached);
        String url = instance("B", Map.of("lib/shared.jar", "shared library"));

        queue("B", url, dir.resolve("B").toFile());
        updater.start();

        assertEquals("shared library", Files.readString(dir.resolve("B/lib/shared.jar")));
        assertFalse(requests.containsKey("/B/lib/shared.jar"));
    }

    @Test
    void queueIsEmptyOnlyWhenTheLastJobFinishes() throws Exception {
        String first = instance("C", Map.of("c.txt", "c"));
        String second = instance("D", Map.of("d.txt", "d"));
        // D's only file is already correct, so D downloads nothing, yet it still reports started
        // and finished.
        Files.createDirectories(dir.resolve("D"));
        Files.writeString(dir.resolve("D/d.txt"), "d");

        queue("C", first, dir.resolve("C").toFile());
        queue("D", second, dir.resolve("D").toFile());
        updater.start();

        // queueEmpty=false at C's finish shows D is still queued at that point.
        assertEquals(List.of("started C", "finished C queueEmpty=false", "started D", "finished D queueEmpty=true"), events);
        assertTrue(updater.getNeedToDownload().isEmpty());
    }

    @Test
    void anUnreadableInstanceOrAFileThatCannotBeFetchedStopsTheUpdateWithoutFinishing() throws Exception {
        // Nothing is served under /Gone, so fetching instance.json gets a 404.
        queue("Gone", "http://127.0.0.1:" + server.getAddress().getPort() + "/Gone/instance.json", dir.resolve("Gone").toFile());
        assertThrows(IllegalStateException.class, updater::start);
        // The instance folder must not be created when the listing cannot be read.
        assertFalse(dir.resolve("Gone").toFile().exists());

        String url = instance("F", Map.of("f.txt", "f", "lost.txt", "lost"));
        // Removed after the listing was built, so instance.json still names lost.txt but fetching
        // it gets a 404.
        served.remove("/F/lost.txt");
        queue("F", url, dir.resolve("F").toFile());
        assertThrows(IllegalStateException.class, updater::start);
        // f.txt is still written even though the job fails on lost.txt.
        assertEquals("f", Files.readString(dir.resolve("F/f.txt")));
        // Only the started event is recorded; the failing job never reports finished.
        assertEquals(List.of("started F"), events);
    }

    @Test
    void unlistedFilesAreRemovedOnlyWithTheFileDeleter() throws Exception {
        String url = instance("E", Map.of("kept.txt", "kept"));
        Path extra = dir.resolve("E/extra.txt");
        Files.createDirectories(extra.getParent());
        Files.writeString(extra, "extra");

        queue("E", url, dir.resolve("E").toFile());
        updater.start();
        // Without the file deleter, a file absent from the listing stays.
        assertTrue(Files.exists(extra));

        updater.setFileDeleter(true);
        // The same instance is queued again, now with the file deleter on.
        queue("E", url, dir.resolve("E").toFile());
        updater.start();
        assertFalse(Files.exists(extra));
        assertTrue(Files.exists(dir.resolve("E/kept.txt")));
    }
}
