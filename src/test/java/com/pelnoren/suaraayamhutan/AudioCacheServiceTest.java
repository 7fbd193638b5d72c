/*
 * Tests AudioCacheService under Robolectric against a loopback HttpServer. The service keeps a
 * cache map of items by URI, starts FileDownloader, AudioCacheUpdater, AudioCacheSaver and
 * AudioCacheLoader intent services, and reports progress through local broadcasts. setUp records
 * those broadcasts, makes AsyncTasks run inline and opens "audio_cache.dat". Most tests make a
 * request to the service, take the intent it started with started(), run that intent through
 * handle() or a long-lived downloader, and then check item state, files on disk, broadcasts and
 * the foreground notification. tearDown clears both cache names from the static map registry so no
 * test's maps reach the next.
 */
package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnoren.suaraayamhutan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.pelnoren.suaraayamhutan.";
    /**
     * The body is small and plain ASCII, so the default charset gives the same bytes the server
     * sends and the file must hold.
     */
    private static final byte[] BODY = "ID3 a small sound".getBytes();

    /**
     * Every matching broadcast is kept in arrival order; tests read a filtered sequence or the
     * last one of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String song;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free loopback port; song is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter covers four cache broadcast actions. CATEGORY_DEFAULT is added so that
        // broadcasts carrying that category also match, since an intent's categories must all be
        // present in the filter.
        for (String name : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // FileDeleteTask runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A fresh service per test; openCache names the cache file the rest of the test works on.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.openCache("audio_cache.dat");
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // putCacheMap is static, so without these resets a map registered in one test would still
        // be found in the next; the second name is the one used by the cache-switch tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio257730_cache.dat", null);
        server.stop(0);
    }

    /** The last start of that service since the previous call. */
    private Intent started(Class<?> cls) {
        // The loop drains the whole started-service queue, keeping only the last start of cls.
        // Starts of other classes are dropped too, so a later call sees only newer starts, and it
        // returns null when there were none.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private void handle(Class<? extends IntentService> cls, Intent intent) {
        // Each call builds a new intent service and runs handleIntent on the test thread. The main
        // looper is then idled so results posted back, such as broadcasts and AsyncTask
        // completions, reach the service before the checks.
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        Intent found = null;
        // Returns the last recorded broadcast whose action ends in the given name, or null when
        // none was sent.
        for (Intent i : broadcasts) if ((P + "AudioCache.broadcast." + broadcast).equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void downloadIntentFetchesIntoTheCachePinsAndAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), 0);
        // The DOWNLOAD action carries the source uri, the autoplay flag and the intent to fire
        // once the file is ready.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
            .putExtra(P + "extra.FROM_URI", song)
            .putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        handle(FileDownloader.class, started(FileDownloader.class));

        List<String> states = new ArrayList<>();
        // Only broadcasts carrying a STATUS extra count, and they must run QUEUED, DOWNLOADING,
        // DOWNLOADED in that order.
        for (Intent i : broadcasts) if (i.hasExtra(P + "extra.STATUS")) states.add(i.getStringExtra(P + "extra.STATUS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        CacheItem item = service.getItem(song);
        assertTrue(item.pinned);
        assertTrue(item.filePath.startsWith(app.getCacheDir().getPath()));
        // The cached file sits under the app's cache directory and holds exactly the served bytes.
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.filePath).toPath()));
        // The autoplay PendingIntent is the first broadcast recorded on the application.
        assertEquals(P + "test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingFileEndsInErrorWithTheDownloadersMessage() {
        // The server has no "/missing.mp3" context, so HttpServer answers 404, and the
        // downloader's message must contain that code.
        String missing = song.replace("song", "missing");
        service.startDownload(missing);
        handle(FileDownloader.class, started(FileDownloader.class));

        assertEquals(CacheState.ERROR, service.getItem(missing).state);
        // A failed download leaves no file at the item's path.
        assertFalse(new File(service.getFilePath(missing)).exists());
        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrAlreadyCachedDownloadsStartNothing() {
        // The flag is static, and restoring it in finally keeps a failing assertion from leaving
        // later tests refused.
        BackgroundSettings.allowed = false;
        try {
            assertFalse(service.startDownload(song));
        } finally {
            BackgroundSettings.allowed = true;
        }
        // A refused download never posts a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.startDownload(song);
        handle(FileDownloader.class, started(FileDownloader.class));
        // A second request for a cached uri returns true, but only posts ALREADY_IN_CACHE, which
        // needs the looper idled to arrive, and starts no downloader.
        assertTrue(service.startDownload(song));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(song, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A context that serves a body in two halves, the second once released. */
    private CountDownLatch[] slow(String name) {
        // The first latch falls once the first half is flushed, which shows the download is
        // running. The handler then waits up to 5 seconds for the second latch and sends the
        // second half whether or not it arrived, matching the declared length of twice BODY.
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, BODY.length * 2);
            OutputStream body = exchange.getResponseBody();
            body.write(BODY);
            body.flush();
            sending.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            body.write(BODY);
            exchange.close();
        });
        return new CountDownLatch[] {sending, release};
    }

    /** Runs the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The loop makes up to 250 tries 20 ms apart, about 5 seconds. Each try idles the main
        // looper so results posted from the downloader's worker are handled, and the final assert
        // fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueueGoOn() throws Exception {
        CountDownLatch[] first = slow("first.mp3");
        CountDownLatch[] second = slow("second.mp3");
        String one = song.replace("song", "first");
        String two = song.replace("song", "second");
        // A single downloader takes every start command here, so its worker handles the intents
        // one after another in the order given while the test thread waits on the server's
        // latches.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // Both slow files block on their latches, while song is served at once and is queued last.
        for (String uri : new String[] {one, two, song}) {
            service.startDownload(uri);
            downloader.get().onStartCommand(started(FileDownloader.class), 0, 1);
        }
        // The path is taken before cancelling so the partial file's removal can be checked at the
        // end.
        File partial = new File(service.getFilePath(one));
        assertTrue(first[0].await(5, TimeUnit.SECONDS));

        // The running one and a queued one are cancelled; the system ends a service that stopped itself.
        service.cancelDownload(one);
        // Each cancel starts another downloader intent, which is forwarded with the next startId
        // just as the system would deliver it.
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
        service.cancelDownload(song);
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 3);
        if (shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
        // Releasing the first handler lets its exchange end; the worker then moves on to the
        // second file, whose first half drops second[0].
        first[1].countDown();
        assertTrue(second[0].await(5, TimeUnit.SECONDS));
        await(() -> service.getItem(one).state == CacheState.CANCELLED);
        // The notification stays while the second downloads.
        assertFalse(shadowOf(service).isForegroundStopped());

        second[1].countDown();
        // song was cancelled while still queued, so it ends CANCELLED without being fetched, while
        // two completes.
        await(() -> service.getItem(song).state == CacheState.CANCELLED && service.isCached(two));
        assertFalse(service.isCached(one));
        assertFalse(service.isCached(song));
        assertFalse(partial.exists());
        // The expected file is BODY written twice, the two halves the slow handler sends.
        byte[] whole = new byte[BODY.length * 2];
        System.arraycopy(BODY, 0, whole, 0, BODY.length);
        System.arraycopy(BODY, 0, whole, BODY.length, BODY.length);
        assertArrayEquals(whole, Files.readAllBytes(new File(service.getFilePath(two)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLateCancelLeavesALaterRequestForTheSameFileAlone() throws Exception {
        // Releasing before any request means two.mp3 sends both halves without pausing.
        slow("two.mp3")[1].countDown();
        String two = song.replace("song", "two");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        service.startDownload(song);
        // The first request is kept so the same intent can be delivered again after the cancel.
        Intent request = started(FileDownloader.class);
        downloader.onStartCommand(request, 0, 1);
        service.startDownload(two);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        await(() -> service.isCached(song) && service.isCached(two));

        // The cancel comes after the download has ended, from a state not yet updated; the file
        // is asked for again.
        service.setItemStatus(song, CacheState.DOWNLOADING);
        // Marking song DOWNLOADING again makes the cancel look like one aimed at a running
        // download.
        service.cancelDownload(song);
        downloader.onStartCommand(started(FileDownloader.class), 0, 3);
        File file = new File(service.getFilePath(song));
        // Deleting the finished file means its reappearance shows that the resent request really
        // downloaded again.
        assertTrue(file.delete());
        // The original request comes back as a later start; the earlier cancel must not stop it,
        // so the file has to reappear.
        downloader.onStartCommand(request, 0, 4);
        await(file::exists);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() {
        service.startDownload(song);
        Intent request = started(FileDownloader.class);
        // The cache switches to another file while the download's intent has not run yet.
        service.openCache("Audio257730_cache.dat");
        handle(FileDownloader.class, request);
        // The updater records the result in the map that was open when the download started, not
        // in the one open now.
        handle(AudioCacheUpdater.class, started(AudioCacheUpdater.class));

        assertFalse(service.isDownloaded(song));
        AudioCacheMap first = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(first.isCached(song));
        assertEquals(CacheState.DOWNLOADED, first.getState(song));
        // That earlier cache was also written back to its own file in app storage.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // One that fails after a switch lets the notification go all the same.
        String missing = song.replace("song", "missing");
        service.startDownload(missing);
        request = started(FileDownloader.class);
        // Switching back before the failing download runs is the case where the notification must
        // still be released.
        service.openCache("audio_cache.dat");
        handle(FileDownloader.class, request);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() {
        service.startDownload(song);
        handle(FileDownloader.class, started(FileDownloader.class));
        String path = service.getFilePath(song);

        // DELETE comes with startId 2; the idle delivers the FileDeleteTask result, whose work
        // already ran inline through the overridden executor.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", song), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(song).pinned);
        // Deleting resets the item to READY besides removing the file and unpinning it.
        assertEquals(CacheState.READY, service.getItem(song).state);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheIsSavedLoadedBackAndMergedWithAScreensFile() {
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setState("http://localhost/old.mp3", CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("Audio257730_cache.dat", screen);
        // The saver writes the registered screen map to the file named in its FILENAME extra.
        handle(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "Audio257730_cache.dat"));
        service.setItemStatus(song, CacheState.QUEUED);
        // Destroying the service starts a saver for its own cache, which then runs with song still
        // QUEUED.
        controller.destroy();
        handle(AudioCacheSaver.class, started(AudioCacheSaver.class));
        // A new process: nothing registered.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio257730_cache.dat", null);

        // A new service opens its cache, which starts a loader, and loadAndMerge starts another
        // loader for the screen's file.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.openCache("audio_cache.dat");
        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));
        service.loadAndMerge("Audio257730_cache.dat");
        handle(AudioCacheLoader.class, started(AudioCacheLoader.class));

        assertEquals(CacheState.QUEUED, service.getItem(song).state);
        assertEquals(CacheState.DOWNLOADED, service.getItem("http://localhost/old.mp3").state);
        // Merging consumes the screen's file, so it no longer exists once its entries are in the
        // service's cache.
        assertFalse(app.getFileStreamPath("Audio257730_cache.dat").exists());
    }
}
