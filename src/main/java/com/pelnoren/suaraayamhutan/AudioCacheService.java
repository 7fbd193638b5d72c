/*
 * Keeps an in-memory map of cached audio downloads for the currently open cache file, and
 * coordinates separate services that download files and that save, load and update cache files,
 * talking to all of them through local broadcasts. Requests arrive through onStartCommand actions
 * or, once bound, through the AudioCacheApi methods. download starts FileDownloader, counts the
 * request in activeDownloads and the pending set, and runs the service in the foreground with a
 * progress notification. Receivers registered in onCreate apply each worker's results to item
 * states, relay them as AudioCache broadcasts and, when the last active download ends, save a
 * changed cache and leave the foreground. Maps are shared through a static table keyed by cache
 * filename, and savingFilename, loadingFilename and nextFilename keep one save or load per file
 * and run a non-empty nextFilename only after a save ends.
 */
package com.pelnoren.suaraayamhutan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelnoren.suaraayamhutan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public AudioCacheApi methods act on cacheMap, the map of currentFilename; background work runs
 * in other services, whose results come back only through the registered receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate, before any receiver is registered; every event this service sends goes
     * through it, so only receivers inside the app process see them.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads started by download() that have not yet ended; every ending path clamps
     * it at 0, and reaching 0 is what triggers the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Milliseconds; advanced only by a successful save, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaver so the SAVED handler can tell whether changes arrived during the
     * save.
     */
    private long saveStartTime;
    /**
     * Milliseconds of the latest item status change or merge; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Cache file whose map is cacheMap; empty means no file has been opened yet, which openCache
     * treats as a special case.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends, whether it succeeded,
     * was cancelled or failed.
     */
    private String nextFilename = "";
    /**
     * File with a saver running, or empty; null until onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * File with an ordinary loader running, or empty; merge loads started by loadAndMerge never
     * set it.
     */
    private String loadingFilename;
    /**
     * When not null, receives every item status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener listener;

    /**
     * Attached to every map that becomes current, so a delete done by the map itself is reported
     * as DELETED or as an ERROR carrying a message and the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map of the current cache file; replaced by switchCache and by a merge, and set to null in
     * onDestroy, after which the delegate methods below return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Static, so maps outlive a service instance; created lazily as a ConcurrentHashMap because
     * the saver and loader services may reach it from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry; null or empty filenames are ignored, so an unnamed cache never
     * enters the table.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;

        if (map != null) {
            cacheMaps.put(filename, map);

        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null both for an unknown file and before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0)
            || cacheMaps == null) return null;

        return cacheMaps.get(filename);
    }

    /**
     * Does nothing unless the cache changed since the last successful save; with no open file
     * currentFilename is empty and startSaver ignores it.
     */
    private void saveCurrentCache() {
        if (!isDirty()) return;
        System.currentTimeMillis();
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Records in the private preferences file that a merge source was missing, under the key
     * "notfound_" plus the filename; loadAndMerge reads the same key and skips such files. apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    /**
     * Handles loader results; loads requested by loadAndMerge carry MERGE_AND_DELETE and are
     * handled apart from ordinary loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0)) return;

                if (intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded cache into the current one and delete its file
                    boolean mergeAndDelete = false;
                    // Merges only from a file other than the current one, and only if the loader
                    // left a map for it in the table.
                    if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            // The loaded map takes over as the current map: it gets this service's
                            // listeners, receives the old current map's entries, and is stored
                            // under currentFilename. For example, with current file "a" holding
                            // map A and loaded file "b" holding map B, B takes A's entries,
                            // cacheMap becomes B and the table maps "a" to B.
                            map.deleteListener = mapDeleteListener;
                            map.statusListener = statusListener;
                            if ((map != cacheMap) && (cacheMap != null)) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            putCacheMap(currentFilename, cacheMap);
                            // The merged source file is deleted in the background; a failed delete
                            // is not reported, because the not-found mark below already stops
                            // later merges of it.
                            File file = getFileStreamPath(filename);
                            String fileRef = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                    new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing to do
                                        }
                                    }).execute(fileRef);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if ((filename.length() > 0) && (cacheMaps != null)) {
                                // Dropping the source's table entry means a later lookup of that
                                // name starts from an empty map instead of the merged one.
                                cacheMaps.remove(filename);
                            }
                            mergeAndDelete = true;
                        }
                    }

                    if (mergeAndDelete) {
                        // Marks the cache dirty so the combined entries are written by the next
                        // save of the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else
                if (filename.equals(currentFilename)) {
                    // With allowMerge true, entries gathered in the current map while the load ran
                    // are merged into the table's map for this file. If the table has none,
                    // switchCache makes an empty map and its startLoader call returns early
                    // because loadingFilename still equals filename, which is why loadingFilename
                    // is cleared only afterwards.
                    switchCache(filename, true);

                    if (filename.equals(nextFilename)) {
                        nextFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFilename = "";
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                // Only a cancel for the file being loaded is relayed; stale cancels are dropped.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");

                // mark this file as not found in SharedPrefs
                if (intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Reported as a generic error only when it concerns the file still being loaded.
                if ((filename == null) || (!filename.equals(loadingFilename))) return;

                broadcastError();

                loadingFilename = "";

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && ((filename != null) && (filename.equals(loadingFilename)))) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * For each result only the file in savingFilename is handled; each result frees savingFilename
     * and then starts the load waiting in nextFilename, so a queued load never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename))) return;
                // lastSaveTime moves only on success, so after a cancel or an error the cache
                // stays dirty and a later save retries. Because the time is taken when the save
                // started, a change made while the save was running keeps the cache dirty. For
                // example, a save started at 900 ms, a change at 1000 ms and a SAVED at 1200 ms
                // leave isDirty true.
                lastSaveTime = saveStartTime;

                Intent info = new Intent();
                info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.SAVED");
                info.addCategory(Intent.CATEGORY_DEFAULT);
                info.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
                // Relays the saver's result under this service's own SAVED action, so clients
                // listen to a single source.
                broadcastManager.sendBroadcast(info);

                // Cleared before the next load starts, so a later save of the same file is no
                // longer refused as a duplicate.
                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    // load the pending next file
                    startLoader(nextFilename);
                    nextFilename = "";
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename))) return;

                broadcastCancelled(filename);

                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    // load the pending next file
                    startLoader(nextFilename);
                    nextFilename = "";
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename))) return;

                broadcastError();

                savingFilename = "";

                if ((nextFilename != null) && (nextFilename.length() > 0)) {
                    // load the pending next file
                    startLoader(nextFilename);
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * One saver at a time per filename: a second request for the file being saved returns before
     * anything is started. The saver intent carries only the filename; the map itself is put into
     * the static table under that name first.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || (map == null)) return;
        // this file is already being saved, do not try again
        if (filename.equals(savingFilename)) return;

        Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(filename, map);

        saver.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);

        savingFilename = filename;
        // Taken before the saver starts, so any change made while it runs is later than the
        // recorded time and keeps the cache dirty.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, which lets the save begin even while the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(AudioCacheService.this, saver);
    }

    /**
     * Refuses a second load of the file already loading; loadingFilename is set before
     * startService, so a repeat call during the load returns early.
     */
    final void startLoader(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        // this file is already being loaded, do not try again
        if (filename.equals(loadingFilename)) return;

        Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loader.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(loader);

        // Clearing a matching nextFilename stops the saver handlers from starting the same load
        // again once the save ends.
        if (filename.equals(nextFilename)) {
            nextFilename = "";
        }
    }

    /**
     * Three cases: the same file does nothing; with a named current file, that map is stored and
     * saved under its name and the new file opens without merging; with no named current file, the
     * unnamed map's entries are merged into the opened file's map, if one is already in the table.
     * filename must not be null; empty is ignored.
     */
    public void openCache(String filename) {
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;

            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                putCacheMap(currentFilename, cacheMap);

                // The save runs before switchCache, since saveCache always writes cacheMap, which
                // still holds the old file's map at this point.
                saveCache(currentFilename);
            } else {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * Asks the loader to read another cache file and merge it into the current one; the work
     * finishes in the loader receiver's MERGE_AND_DELETE branch. No dedupe guard is kept, so
     * calling twice may start two loads of the same file.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;

        // Don't even try if the file was not found before
        boolean notFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // Files marked not found and the current file itself are skipped without starting
        // anything.
        if (!notFound) {
            if (!filename.equals(currentFilename)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
                loader.putExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE", true);

                startService(loader);
            }
        }
    }

    /**
     * If the table holds no map for filename, an empty map is made current and registered and the
     * loader is started, and the old map's entries are not carried over. Otherwise the table's map
     * gets this service's listeners and, when allowMerge is set and it differs from cacheMap, the
     * old map's entries are merged into it. currentFilename changes last in both cases.
     */
    private void switchCache(String filename, boolean allowMerge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);

            // load from file
            startLoader(filename);

        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (allowMerge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * True when some change came after the start of the last successful save; for example,
     * lastSaveTime 900 and lastChangeTime 1000 give true, while both at 0 on a fresh instance give
     * false.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * One builder is made and then reused, so text and progress set by an earlier call stay on it
     * until a later call overwrites them. It uses the "audio_cache" channel that onCreate creates
     * on API 26 and later.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current cacheMap, under whatever name is given, which need not be
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * URIs whose download was started or reported as DOWNLOADING and has not ended; set back to
     * null whenever it becomes empty and recreated on the next add.
     */
    private Set<String> pendingDownloads;
    private void addPending(String fromURI) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /**
     * False when the set is null or fromURI is null.
     */
    final boolean isPending(String fromURI) {
        return ((pendingDownloads != null) && (fromURI != null) && pendingDownloads.contains(fromURI));
    }

    /**
     * Returns true when the URI is already pending, when an existing cached file is found, or when
     * a download was started; returns false for no map, an empty URI, or when BackgroundSettings
     * forbids work. The cache check comes first, so cached files are answered even while downloads
     * are not allowed.
     */
    public boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(fromURI)) {
            // download is in progress, ignore request
            return true;
        }
        if ((cacheMap == null) || (fromURI == null) || (fromURI.length() <= 0)) return false;

        if (!overwrite && cacheMap.isCached(fromURI)) {
            // check to make sure the file still exists on disk
            String toPath = cacheMap.getFilePath(fromURI);
            File file = new File(toPath);
            // A record that says cached but whose file is gone falls through and the file is
            // downloaded again.
            if (file.exists()) {
                // file already exists, broadcast "available" event
                cacheMap.setState(fromURI, CacheState.READY);
                Intent info = new Intent();
                info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.ALREADY_IN_CACHE");
                info.addCategory(Intent.CATEGORY_DEFAULT);
                info.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
                info.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(info);
                return true;
            }
        }

        if (!BackgroundSettings.isAllowed()) {
            // download not allowed at the moment
            return false;
        }

        // The counter is raised before startForeground, and each download started here must be
        // ended by exactly one decrement in a receiver; repeating startForeground with the same id
        // updates the single notification.
        Notification notification = buildNotification().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // mark as queued DL...
        cacheMap.setState(fromURI, CacheState.QUEUED);

        // make sure the cache directory exists before we start downloading
        //noinspection ResultOfMethodCallIgnored
        new File(cacheMap.getDirectory()).mkdirs();

        // The target path is stored in the map before the downloader starts, and TO_PATH is read
        // back from the map so both always agree.
        String toPath = cacheMap.createFilePath(fromURI);
        cacheMap.setFilePath(fromURI, toPath);
        Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", cacheMap.getFilePath(fromURI));
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file open now, so results arriving after a switch to
        // another file can be routed to AudioCacheUpdater instead of the new current map.
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            downloader.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", playIntent);
        }
        // The downloader always receives false here; the overwrite argument only decides whether
        // the cache check above is skipped.
        downloader.putExtra("com.pelnoren.suaraayamhutan.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloader.putStringArrayListExtra("com.pelnoren.suaraayamhutan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloader);

        // Added after startService; the DOWNLOADING broadcast adds the same URI again, which the
        // set ignores.
        addPending(fromURI);

        return true;
    }

    public boolean startDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled; the state and counters change
     * later, when the downloader's CANCELLED broadcast comes back.
     */
    public void cancelDownload(String fromURI) {
        if (cacheMap == null) return;
        if ((fromURI == null) || (fromURI.length() <= 0)) return;
        CacheState state = cacheMap.getState(fromURI);
        if ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING)) return;

        Intent cancel = new Intent("com.pelnoren.suaraayamhutan.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class);
        cancel.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
        cancel.putExtra("com.pelnoren.suaraayamhutan.extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra("com.pelnoren.suaraayamhutan.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancel);
    }

    /**
     * Returns false when background work is not allowed or the URI is not cached, and true when a
     * delete was started or there was nothing on disk. An empty path returns true and changes
     * nothing.
     */
    public boolean deleteCachedFile(String fromURI) {
        if ((cacheMap == null) || (fromURI == null) || (fromURI.length() <= 0) ||
            (!BackgroundSettings.isAllowed()) || (!cacheMap.isCached(fromURI))) return false;

        String path = cacheMap.getFilePath(fromURI);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(
                    new FileDeleteTask.ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // On success the item is unpinned and set back to READY before DELETED
                            // is broadcast, so listeners see the new state first.
                            if (success) {
                                cacheMap.setPinned(fromURI, false);
                                cacheMap.setState(fromURI, CacheState.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastErrorMessage(fromURI,
                                    getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                return true;
            }
            // file was already deleted
            cacheMap.setPinned(fromURI, false);
            cacheMap.setState(fromURI, CacheState.READY);
        }

        return true;
    }

    /**
     * Handles downloader results. The filename is the cache file the request was tagged with.
     * Events for another cache file update the current map only if it reports the URI as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * forCurrentCache is computed once from the request's tag, and each branch below uses it
         * to choose between the current map and the other cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                // Events for another cache file are applied only when the current map also reports
                // the URI as downloaded.
                if ((fromURI == null) || (fromURI.length() <= 0) ||
                    (!forCurrentCache && !cacheMap.isDownloaded(fromURI))) return;
                String toPath = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH");

                cacheMap.setState(fromURI, CacheState.DOWNLOADING);

                // Adding is idempotent, so a URI already added by download() stays a single entry.
                addPending(fromURI);

                // broadcast the result
                Intent info = new Intent();
                info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.DOWNLOADING");
                info.addCategory(Intent.CATEGORY_DEFAULT);
                info.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
                info.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(info);

            }

            if ("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                if ((fromURI == null) || (fromURI.length() <= 0)) return;
                // Current-map bookkeeping: pin the file, mark it DOWNLOADED, autoplay for the
                // current cache, and release the download slot.
                if (forCurrentCache || cacheMap.isDownloaded(fromURI)) {
                    String toPath = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH");

                    cacheMap.setPinned(fromURI, true);

                    cacheMap.setState(fromURI, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                    if (autoplay && forCurrentCache) {
                        PendingIntent playIntent =
                            (PendingIntent) intent.getParcelableExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Decided before the URI leaves the pending set, since isPending would be
                    // false after the removal below.
                    boolean decrementActiveDownloads = (forCurrentCache || isPending(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // broadcast the result
                    if (forCurrentCache) {
                        broadcastDownloaded(fromURI, toPath);
                    }

                    if (decrementActiveDownloads) {
                        // Clamped because the decrement can run for a URI that was not counted;
                        // for example, activeDownloads 1 becomes 0, the cache is saved if dirty
                        // and stopForeground(true) removes the notification.
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            // save cache on disk
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the branch above also updated the current map, so the tagged
                // cache file records the download as well.
                if (!forCurrentCache) {

                    // let the updater record the download in the other cache file
                    String toPath = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH");
                    if ((filename != null) && (filename.length() > 0) &&
                        (fromURI != null) && (fromURI.length() > 0) &&
                        (toPath != null) && (toPath.length() > 0)) {

                        // Build the intent for the AudioCacheUpdater
                        Intent updater = new Intent("com.pelnoren.suaraayamhutan.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // copy all the extras from the source intent
                        if (intent != null) {
                            // Copies every extra of the downloader's broadcast, so the autoplay
                            // extras read in the updater receiver's SAVED branch can travel with
                            // the request.
                            updater.putExtras(intent.getExtras());
                        }
                        // set the target audio cache filename
                        updater.putExtra("com.pelnoren.suaraayamhutan.extra.AUDIO_CACHE_FILENAME", filename);
                        // set the key + path for the file that was downloaded
                        updater.putExtra("com.pelnoren.suaraayamhutan.extra.KEY", fromURI);
                        updater.putExtra("com.pelnoren.suaraayamhutan.extra.PATH", toPath);

                        // tell the updater to start saving the file into its cache
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }

            } else if ("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                // Progress for another cache file is shown only if the current map reports the URI
                // as downloaded.
                if ((fromURI == null) || (fromURI.length() <= 0) ||
                    (!forCurrentCache && !cacheMap.isDownloaded(fromURI))) return;

                long bytes = intent.getLongExtra("com.pelnoren.suaraayamhutan.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.pelnoren.suaraayamhutan.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH");

                // Only the last path segment is shown, split at '/' or else at '\\'; for example
                // "/cache/audio/call.mp3" becomes "call.mp3", and a null path shows empty text.
                String debug = "";
                if (toPath != null) {
                    debug = toPath;
                    int ndx = debug.lastIndexOf('/');
                    if (ndx < 0) ndx = debug.lastIndexOf('\\');
                    if (ndx >= 0) {
                        debug = debug.substring(ndx + 1);
                    }
                }
                Notification notification = buildNotification().setContentText(debug)
                    .setProgress((int) total, (int) bytes, false).build();
                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                if ((fromURI == null) || (fromURI.length() <= 0)) return;

                // The current map's state changes only for the current cache or a URI it already
                // holds, while the counters change only for the current cache or a counted URI.
                if (forCurrentCache || cacheMap.isDownloaded(fromURI)) {
                    cacheMap.setState(fromURI, CacheState.CANCELLED);
                }

                if (forCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        // save cache on disk
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
                if ((fromURI == null) || (fromURI.length() <= 0)) return;

                if (forCurrentCache || cacheMap.isDownloaded(fromURI)) {
                    cacheMap.setState(fromURI, CacheState.ERROR);
                }
                // Error events are broadcast whatever cache file the download belonged to; only
                // the state change and counters are filtered.
                String errorMsg = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if ((errorMsg != null) && (errorMsg.length() > 0)) {
                    // broadcast the error message
                    Intent info = new Intent();
                    info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.ERROR");
                    info.addCategory(Intent.CATEGORY_DEFAULT);
                    info.putExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE", errorMsg);
                    info.putExtra("com.pelnoren.suaraayamhutan.extra.FILE", fromURI);
                    broadcastManager.sendBroadcast(info);
                } else {
                    // broadcast a generic error
                    broadcastError();
                }

                if (forCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        // save cache on disk
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished after their cache file stopped
     * being current; SAVED always becomes a DOWNLOADED broadcast, and counters change only for
     * pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                String path = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                // Autoplay runs here for downloads of another cache file; the downloader receiver
                // plays only downloads of the current one.
                if (autoplay) {
                    PendingIntent playIntent =
                        (PendingIntent) intent.getParcelableExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }

                // Counters change only for keys this instance still has pending; other keys are
                // just broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // broadcast the result
                    broadcastDownloaded(key, path);

                    if ((--activeDownloads) <= 0) {
                        activeDownloads = 0;
                        // save cache on disk
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.KEY");
                // Cancels and errors for keys that are not pending are dropped without any
                // broadcast.
                if ((key == null) || (key.length() <= 0) || !isPending(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if ((--activeDownloads) <= 0) {
                    activeDownloads = 0;
                    // save cache on disk
                    saveCurrentCache();
                    stopForeground(true);
                }

            } else if ("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.KEY");
                if ((key == null) || (key.length() <= 0) || !isPending(key)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if ((--activeDownloads) <= 0) {
                    activeDownloads = 0;
                    // save cache on disk
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Every status change on the current map passes through here, which makes it the main source
     * of lastChangeTime and so of isDirty.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setItemStatus(String file, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change
            Intent info = new Intent();
            info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.STATUS_CHANGE");
            info.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so receivers must turn it back with
            // CacheState.valueOf.
            info.putExtra("com.pelnoren.suaraayamhutan.extra.STATUS", status.name());
            info.putExtra("com.pelnoren.suaraayamhutan.extra.FILE", file);
            broadcastManager.sendBroadcast(info);

            if (listener != null) {
                listener.setItemStatus(file, status);
            }
        }
    };

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.DOWNLOADED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(info);
    }

    /**
     * Generic error with no message, sent under the same action as broadcastErrorMessage, so
     * receivers tell the two apart by the missing ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.ERROR");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILE", "");
        broadcastManager.sendBroadcast(info);
    }

    final void broadcastCancelled(String filename) {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.CANCELLED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(info);
    }

    final void broadcastErrorMessage(String name, String message) {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.ERROR");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE", message);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILE", name);
        broadcastManager.sendBroadcast(info);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.DELETED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", fromURI);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(info);
    }

    final void broadcastLoaded(String filename) {
        Intent info = new Intent();
        info.setAction("com.pelnoren.suaraayamhutan.AudioCache.broadcast.LOADED");
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(info);
    }

    /**
     * This and the delegates below act on the current map and return false, an empty item or an
     * empty path when it is null, as after onDestroy.
     */
    public boolean isCached(String fromURI) {
        if (cacheMap != null)
            return cacheMap.isCached(fromURI);
        else
            return false;
    }

    public boolean isDownloaded(String fromURI) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromURI);
        else
            return false;
    }

    public void setItemStatus(String fromURI, CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromURI, state);
    }

    public void setPinned(String fromURI, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setPinned(fromURI, pinned);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getItem(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getItem(fromURI);
        else
            return CacheItem.empty();
    }

    public String getFilePath(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromURI);
        else
            return "";
    }

    public void setProgress(String fromURI, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(fromURI, percent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        // Order matters: broadcastManager must exist before any receiver is registered, and on API
        // 26 and later the channel must exist before download() posts its first notification.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so every map made from now on places its files under the app's cache directory
        // in "audio".
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced only when it is null or the
        // shared emptyMap.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance; the matching filename guard is
        // reset to empty when it is registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelnoren.suaraayamhutan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first so no late result can change state during teardown; the save started
        // below therefore runs without this instance hearing its result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver only if something changed; the map stays in the static table under its
        // name, while this instance drops its reference and listeners.
        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
            // Falls back to the current file; when both are empty nothing is saved, because
            // startSaver ignores empty names.
            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless the current map is dirty; without it the
            // current map is always saved, even under another given filename.
            boolean doNow = (!onlyIfChanged || isDirty());
            if (doNow) {
                saveCache(filename);
            }

        } else if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            // Only starts the loader; the loaded map is applied by the LOADED handler only if the
            // file is current by then.
            startLoader(filename);

        } else if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                (PendingIntent) intent.getParcelableExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT");
            // The result is ignored; failures show up only as the broadcasts download itself
            // sends.
            download(fromURI, overwrite, autoplay, playIntent);

        } else if (action.equals("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI");
            deleteCachedFile(fromURI);

        }
        // START_NOT_STICKY keeps Android from restarting the service after it is killed until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

}
