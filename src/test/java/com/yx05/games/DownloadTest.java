/*
 * Runs the Download plugin and its service against a local HTTP server. The tests check whole
 * downloads, failures, refused paths, pause and resume, cancel, retry, and a server that ignores
 * Range. The server records every Range header and serves BODY from the requested offset. /slow
 * sends one CHUNK of a whole-file request and then waits on the gate, which keeps a download in
 * progress while the test pauses or cancels it. Replies and listener events arrive as scripts
 * through AppHost, which also pumps the looper until a state or a file size is reached.
 */
package com.yx05.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Download plugin and its service against a local HTTP server that honours Range, but on /whole. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The bytes /slow sends before waiting, and so the part size that pause, resume and cancel see
     * on disk.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * 300 KiB, 307200 bytes in total.
     */
    private static final byte[] BODY = new byte[300 * 1024];

    static {
        // The i / 251 term breaks the 256-byte period of i * 31, so bytes written at a wrong
        // offset fail the array comparison.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + i / 251);
    }

    /**
     * One entry per request, "null" when it had no Range. It is copy-on-write because server
     * threads add while the test reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** /slow sends CHUNK bytes of a whole-file request, then waits for this gate. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private String progress;
    private String completed;
    private String failed;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port; url() reads the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A pool, so a /slow handler held at the gate does not block the next request, such as a
        // resume.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
        // start is called before the listeners are added; the last test shows it also pauses tasks
        // left running.
        host.call("Download", "start", "{}");
        // send, not call: the listener's callback id is kept, and its events carry that id.
        progress = host.send("Download", "addListener", "{\"eventName\":\"progress\"}");
        completed = host.send("Download", "addListener", "{\"eventName\":\"downloadCompleted\"}");
        failed = host.send("Download", "addListener", "{\"eventName\":\"downloadFailed\"}");
    }

    @After
    public void stop() {
        // Releases any /slow handler still waiting, so it returns before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Recorded before /whole drops it, so ranges shows what the app asked for.
        ranges.add(String.valueOf(range));
        if (exchange.getRequestURI().getPath().equals("/whole")) range = null;
        if (exchange.getRequestURI().getPath().equals("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Keeps only the digits, so "bytes=65536-" gives 65536; only open-ended ranges are
        // expected.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
        }
        // For from = 65536 this is a 206 with 307200 - 65536 = 241664 bytes; without a Range it is
        // a 200 with all 307200.
        exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only whole-file requests wait; a ranged resume of /slow is served straight away.
            if (range == null && exchange.getRequestURI().getPath().equals("/slow")) {
                out.write(BODY, 0, CHUNK);
                out.flush();
                gate.await(20, TimeUnit.SECONDS);
                // After the gate opens, the rest of the body follows from CHUNK.
                from = CHUNK;
            }
            out.write(BODY, from, BODY.length - from);
        } catch (IOException | InterruptedException e) {
            // The app dropped the connection: a pause or a cancel.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private JSONObject call(String methodName, String options) throws Exception {
        return AppHost.message(host.call("Download", methodName, options));
    }

    private File download(String path, String file) throws Exception {
        JSONObject reply = call("downloadFile", "{\"url\":\"" + url(path) + "\",\"path\":\"" + file + "\"}");
        // The service reports where it saved the file, under the app's files folder.
        return new File(reply.getJSONObject("data").getString("path"));
    }

    private JSONObject task(String path) throws Exception {
        // Tasks are keyed by URL; null when the plugin holds no task for it.
        return call("getAllTasks", "{}").getJSONObject("data").optJSONObject(url(path));
    }

    /** The service saves a task's end just after it reports it. */
    private void awaitState(String path, String state) throws Exception {
        // Polls for up to 5 s, pumping 20 ms at a time.
        long end = System.currentTimeMillis() + 5000;
        while (!state.equals(task(path).getString("state")) && System.currentTimeMillis() < end) {
            host.pump(script -> false, 20);
        }
        assertEquals(state, task(path).getString("state"));
    }

    /** The data of the listener's last event, waiting for one if none came yet. */
    private JSONObject awaitEvent(String listener) throws Exception {
        String event = null;
        // The last event already collected wins; it waits only when none came yet.
        for (String script : host.scripts) if (AppHost.isFor(listener, script)) event = script;
        if (event == null) event = host.pump(script -> AppHost.isFor(listener, script), 20000);
        assertNotNull(event);
        return AppHost.message(event).getJSONObject("data");
    }

    private void awaitBytes(File file, long bytes) {
        long end = System.currentTimeMillis() + 20000;
        while (file.length() < bytes && System.currentTimeMillis() < end) host.pump(script -> false, 20);
        assertEquals(bytes, file.length());
    }

    @Test
    public void downloadEndsWithTheServedBytesAndADoneTask() throws Exception {
        File file = download("/file", "a.bin");
        // The completed event names the same path the download call returned.
        assertEquals(file.getPath(), awaitEvent(completed).getString("path"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        awaitState("/file", "DONE");
        JSONObject last = awaitEvent(progress);
        assertEquals(BODY.length, last.getLong("bytes"));
        assertEquals(BODY.length, last.getLong("contentLength"));
    }

    @Test
    public void failuresAndPathsLeavingTheFolderAreReported() throws Exception {
        // The 404 ends in a downloadFailed event and an ERROR task.
        download("/missing", "b.bin");
        awaitEvent(failed);
        awaitState("/missing", "ERROR");

        // A path leaving the folder is rejected in the reply itself, before any request.
        JSONObject refused = call("downloadFile", "{\"url\":\"" + url("/file") + "\",\"path\":\"../x\"}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Download failed: Invalid path: ../x", refused.getJSONObject("error").getString("message"));
    }

    @Test
    public void resumeAsksForTheRestFromTheBytesOnDisk() throws Exception {
        File file = download("/slow", "c.bin");
        // The server now holds the connection at the gate with CHUNK bytes sent.
        awaitBytes(file, CHUNK);
        call("pauseDownload", "{\"url\":\"" + url("/slow") + "\"}");
        // The task reads PAUSED as soon as the pause call returns.
        assertEquals("PAUSED", task("/slow").getString("state"));

        assertTrue(call("resumeDownload", "{\"url\":\"" + url("/slow") + "\"}").getBoolean("success"));
        awaitEvent(completed);
        // The second request asks for the rest from the 65536 bytes already on disk.
        assertEquals("bytes=" + CHUNK + "-", ranges.get(1));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        awaitState("/slow", "DONE");
        // Exactly two requests: the first and the resume.
        assertEquals(2, ranges.size());
    }

    @Test
    public void aServerIgnoringRangeReplacesThePartOnDisk() throws Exception {
        File part = new File(host.activity.getFilesDir(), "f.bin");
        // A CHUNK-byte part is left on disk before the download starts.
        Files.write(part.toPath(), Arrays.copyOf(BODY, CHUNK));
        download("/whole", "f.bin");
        awaitEvent(completed);
        // The app asks for the rest, but /whole answers 200 with the full body. The file must then
        // equal BODY and not 65536 + 307200 bytes.
        assertEquals("bytes=" + CHUNK + "-", ranges.get(0));
        assertArrayEquals(BODY, Files.readAllBytes(part.toPath()));
        assertEquals(BODY.length, awaitEvent(progress).getLong("contentLength"));
    }

    @Test
    public void cancelDeletesThePartAndDropsTheTask() throws Exception {
        File file = download("/slow", "d.bin");
        awaitBytes(file, CHUNK);
        call("cancelDownload", "{\"url\":\"" + url("/slow") + "\"}");
        // Cancel removes both the partial file and the task.
        assertFalse(file.exists());
        assertEquals(null, task("/slow"));
    }

    @Test
    public void retryStartsAgainFromNothing() throws Exception {
        File file = download("/slow", "e.bin");
        awaitBytes(file, CHUNK);
        call("pauseDownload", "{\"url\":\"" + url("/slow") + "\"}");
        // Opened first, since the retry is a whole-file request that would otherwise wait at the
        // gate too.
        gate.countDown();
        call("retryDownload", "{\"url\":\"" + url("/slow") + "\",\"path\":\"e.bin\"}");
        awaitEvent(completed);
        // The retry sent no Range, even though bytes were on disk.
        assertEquals("null", ranges.get(1));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startPausesTasksLeftRunning() throws Exception {
        // Seeds stored tasks as if the app had stopped mid-download.
        host.activity.getSharedPreferences("DownloadPrefs", Context.MODE_PRIVATE).edit()
                .putString("r", "{\"state\":\"RUNNING\"}").putString("p", "{\"state\":\"PENDING\"}")
                .putString("d", "{\"state\":\"DONE\"}").commit();
        // A second start, since the first ran in setup before these were stored.
        call("start", "{}");
        JSONObject tasks = call("getAllTasks", "{}").getJSONObject("data");
        assertEquals("PAUSED", tasks.getJSONObject("r").getString("state"));
        assertEquals("PAUSED", tasks.getJSONObject("p").getString("state"));
        assertEquals("DONE", tasks.getJSONObject("d").getString("state"));
    }
}
