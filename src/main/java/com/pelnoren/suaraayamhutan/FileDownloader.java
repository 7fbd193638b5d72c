/*
 * Runs queued downloads one at a time on the IntentService worker thread, while onStartCommand on
 * the main thread counts each request's URL and acts on CANCEL at once, either flagging the
 * running download or remembering a queued URL in cancelledUrls. onHandleIntent consumes that
 * count and any remembered cancel, then calls downloadFile, which holds a WiFi lock, broadcasts
 * DOWNLOADING and hands a ProgressReporter to Downloader.download so PROGRESS broadcasts and the
 * cancel flag pass through it. The outcome goes out as DOWNLOADED, CANCELLED or ERROR through
 * LocalBroadcastManager, each broadcast carrying the request's extras. The volatile fields are
 * written by one thread and read by the other.
 */
package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads file asynchronously via an IntentService
 */
public class FileDownloader extends IntentService {

    /**
     * Set by the worker thread for each request and read on the main thread to decide whether a
     * CANCEL targets the running download.
     */
    private volatile String currentUrl;
    /**
     * TIMESTAMP extra of the running request, 0 when absent; a CANCEL with an earlier nonzero
     * timestamp is treated as stale.
     */
    private volatile long requestTimestamp;
    /**
     * Reset at the start of each request, then set by a matching CANCEL, by a remembered queued
     * cancel, or by onDestroy.
     */
    private volatile boolean cancelRequested;
    /** Queued requests that were cancelled before they ran. */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Number of requests per URL that were started and have not yet come up. */
    private final Map<String, Integer> queuedUrls = new HashMap<String, Integer>();
    /**
     * Replaced for each download before it starts, so the main thread can set its cancelled flag
     * while the worker is inside Downloader.download.
     */
    volatile ProgressReporter progressReporter;
    /**
     * Assigned in onCreate; every broadcast method relies on it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Keeps a key only while its count is positive, so containsKey means at least one request for
     * that URL is still queued; two starts for a URL give 2, the first handled gives 1, and the
     * second removes the key.
     */
    private void countQueued(String url, int delta) {
        synchronized (queuedUrls) {
            Integer n = queuedUrls.get(url);
            int count = (n == null ? 0 : n) + delta;
            if (count > 0) queuedUrls.put(url, count); else queuedUrls.remove(url);
        }
    }

    private boolean isQueued(String url) {
        synchronized (queuedUrls) {
            return queuedUrls.containsKey(url);
        }
    }

    /**
     * Progress callback for one download: it broadcasts progress until cancelled and reports the
     * cancel flag back to the downloader.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel, no further PROGRESS broadcasts go out, but the true flag is still
            // returned on each call.
            if (!cancelled) {
                broadcastProgress(fromUri, totalBytes, bytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Until this is called totalBytes stays 0, so PROGRESS broadcasts report a total of 0
            // and the interval uses its 2 MB floor.
            this.totalBytes = total;
        }

        @Override
        public final int getProgressInterval() {
            // For a 100 MB total this gives 5 MB; for 10 MB, 5% is 0.5 MB, below the floor, so 2
            // MB (2,097,152 bytes) is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% of total, minimum of 2Mb
        }
    }

    /**
     * Returns the downloaded file, or the existing file when overwrite is false; returns null on
     * null inputs or after broadcasting ERROR for an IOException; throws when no file name can be
     * guessed for a directory target.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) { return null; }

        String toPath2 = toPath;
        File destination = new File(toPath);

        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3
        // with toPath /sdcard/Music yields /sdcard/Music/song.mp3.
        if (destination.isDirectory()) {
            toPath2 = URLUtil.guessFileName(fromUri, null, null);
            if (toPath2 == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, toPath2);
        }

        // The existing file is returned without a DOWNLOADING broadcast, and the caller then
        // reports it as DOWNLOADED.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock; if
                // acquire fails, the trace is printed and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toPath3 = destination.getAbsolutePath();

            // Broadcast downloading
            {
                Intent intent = new Intent();
                intent.setAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied first, so the FROM_URI and TO_PATH put
                // afterwards replace any same-named extras from the request.
                if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
                intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath3);
                broadcastManager.sendBroadcast(intent);
            }

            // Do download
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            // The field is assigned on the line before this call so a CANCEL arriving during the
            // transfer finds this reporter.
            Downloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressReporter);
            return destination;
        }
        catch (IOException ex) {
            // Only IOException is turned into an ERROR broadcast; other exceptions propagate,
            // though finally still releases the lock.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Runs on success, on IOException and on runtime exceptions from the download, so the
            // lock never outlives this call.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * PROGRESS carries bytes so far and the total known at that moment, alongside the request's
     * extras.
     */
    private void broadcastProgress(String fromUri, long totalBytes, long progressBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String messageText, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) { intent.putExtras(originalIntent.getExtras()); }
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE", messageText);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before any request reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current reporter, so the running download gets true back
        // from its next progress callback.
        cancelRequested = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was acted on in onStartCommand; it is no download request.
        if ("com.pelnoren.suaraayamhutan.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Cleared before reading the next request so a cancel from the previous request does not
        // carry over.
        cancelRequested = false;
        currentUrl = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
        // Balances the increment made in onStartCommand as this request leaves the queue.
        if (currentUrl != null) countQueued(currentUrl, -1);
        requestTimestamp = intent.getLongExtra("com.pelnoren.suaraayamhutan.extra.TIMESTAMP", 0L);
        // remove consumes the remembered cancel, so it applies only to the first queued request
        // for that URL to come up.
        if (currentUrl != null && cancelledUrls.remove(currentUrl)) {
            cancelRequested = true;
        }
        String toPath = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelnoren.suaraayamhutan.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without OVERWRITE replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.OVERWRITE", true);

        if (currentUrl != null && toPath != null) {
            // A request cancelled while it was queued is not downloaded.
            File destination = cancelRequested ? null
                : downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled request never broadcasts DOWNLOADED,
            // and what came back is deleted. A null result already broadcast its error, if any.
            if (cancelRequested) {
                // A file that came back despite the cancel, or one that already existed, is
                // deleted here.
                if (destination != null) destination.delete();
                broadcastCancelled(currentUrl, intent);
            }
            else if (destination != null) {
                String fromUri2 = currentUrl;
                // The absolute path can differ from TO_PATH when TO_PATH named a directory, so
                // receivers should use this value.
                String toPath2 = destination.getAbsolutePath();

                Intent intent1 = new Intent();
                intent1.setAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) { intent1.putExtras(intent.getExtras()); }
                intent1.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromUri2);
                intent1.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath2);
                broadcastManager.sendBroadcast(intent1);
            }
        }
        else {
            // Reached when FROM_URI or TO_PATH is missing; currentUrl may be null in this
            // broadcast.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * CANCEL is handled here on the main thread. Queued intents reach onHandleIntent one at a
     * time, so a cancel queued there would arrive only after the running download ended. A cancel
     * for a request that is not running yet is kept until that request comes up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all handling here and goes straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.pelnoren.suaraayamhutan.FileDownloader.action.CANCEL")) {
                String refId = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.pelnoren.suaraayamhutan.extra.TIMESTAMP", 0L);
                boolean ok = true;
                // A cancel timestamped 100 against a running request timestamped 200 is stale and
                // sets ok to false; a 0 on either side skips the check.
                if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) { ok = false; }
                // && binds tighter than ||, so a null FROM_URI cancels whatever is running,
                // without the timestamp check. Otherwise the URL must match the current one and
                // the cancel must not be stale.
                // onHandleIntent reports the cancel, once, and goes on with the queued requests.
                if (refId == null || refId.length() > 0 && refId.equals(currentUrl) && ok) {
                    cancelRequested = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                } else if (refId.length() > 0 && !refId.equals(currentUrl) && isQueued(refId)) {
                    cancelledUrls.add(refId);
                }
            } else {
                String url = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                // Counted here, before the superclass queues the intent, so a CANCEL arriving soon
                // after can see the URL as queued.
                if (url != null) countQueued(url, 1);
            }
        }

        // Every intent, CANCEL included, is still queued for the worker thread, where
        // onHandleIntent skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
