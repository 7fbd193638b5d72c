/*
 * Tests the background track-info lookups. FileInfoTask and AssetFetchTask read tags through
 * Robolectric's ShadowMediaMetadataRetriever and hand a TrackInfo, or null, to a listener.
 * HtmlFetchTask fetches a status page from a local HttpServer and reports a ShoutcastInfo or an
 * error code. Both listeners append what they receive to delivered, so each test checks the order
 * of the callbacks. run executes a task, waits for its background result, then idles the main
 * looper so the delivery reaches the listener.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private final List<Object> delivered = new ArrayList<>();
    /**
     * Records every delivered value in order, null included.
     */
    private final TrackInfoListener tags = delivered::add;
    private final HtmlFetchTask.ResultCallback status = new HtmlFetchTask.ResultCallback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            delivered.add(info);
        }

        @Override
        public void onError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };

    /** Runs the task's background part, then its main-thread delivery. */
    private void run(MetadataTask task, Object param) throws Exception {
        // get() waits for the background work to finish; the result reaches a listener only once
        // the main looper is idled afterwards.
        task.execute(param);
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Dawn Call");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
    }

    private void assertTags(int index) {
        TrackInfo info = (TrackInfo) delivered.get(index);
        assertEquals("Dawn Call", info.title);
        assertEquals("Jungle Fowl", info.artist);
        assertEquals("Forest", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void tagsAreReadFromAFileAndFromAnAsset() throws Exception {
        // The shadow retriever returns the tags registered for a source when a task reads that
        // same source.
        addTags(DataSource.toDataSource("/music/call.mp3"));
        run(new FileInfoTask(tags), "/music/call.mp3");

        File file = File.createTempFile("call", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        // An asset descriptor over offset 2, length 3 of a six-byte temp file. The tags are
        // registered for that same descriptor, offset and length, so the task must pass all three
        // to the retriever.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 2, 3);
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 2, 3));
        run(new AssetFetchTask(tags), asset);

        assertEquals(2, delivered.size());
        assertTags(0);
        assertTags(1);
    }

    @Test
    public void noTagsOrAnUnreadableSourceGiveNull() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException());
        // Nothing is registered for untagged.mp3, and bad.mp3 throws when it is set as the source.
        // Both deliver null.
        run(new FileInfoTask(tags), "/music/untagged.mp3");
        run(new FileInfoTask(tags), "/music/bad.mp3");
        assertEquals(2, delivered.size());
        assertNull(delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // Seven comma-separated fields: current listeners, status, peak, maximum, unique
        // listeners, bitrate, then the song title, which keeps its own comma.
        HttpServer server = serve("<html><body>12,1,30,100,9,128,Kokok, live</body></html>");
        try {
            // The server only answers paths under /7.html. The task is given /stream, so it must
            // ask for the status page on the same host and port instead.
            run(new HtmlFetchTask(status), "http://localhost:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        assertEquals(1, delivered.size());
        ShoutcastInfo info = (ShoutcastInfo) delivered.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Kokok, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeThenDeliverEmpty() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://localhost:" + closedPort + "/";
        run(new HtmlFetchTask(status), refused);

        HttpServer server = serve("<html><body>Stream moved</body></html>");
        String unparsed = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            run(new HtmlFetchTask(status), unparsed);
        } finally {
            server.stop(0);
        }

        // Each failure gives two callbacks: first onError with its code, -1 for the refused
        // connection and -3 for the page without fields, then onResult with the shared
        // ShoutcastInfo.empty() instance.
        assertEquals(4, delivered.size());
        assertEquals(refused + " -1", delivered.get(0));
        assertSame(ShoutcastInfo.empty(), delivered.get(1));
        assertEquals(unparsed + " -3", delivered.get(2));
        assertSame(ShoutcastInfo.empty(), delivered.get(3));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        addTags(DataSource.toDataSource("/music/call.mp3"));
        FileInfoTask task = new FileInfoTask(tags);
        task.execute("/music/call.mp3");
        task.get();
        // The result is already waiting for the main thread when the task is cancelled.
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        // The result was computed before cancel(true), yet nothing reaches the listener once the
        // main looper runs.
        assertTrue(delivered.isEmpty());
    }

    private static HttpServer serve(String page) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The length sent in the headers must match the bytes written afterwards. ISO-8859-1
            // writes this ASCII page one byte per character.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
