/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist through
 * PlaylistStorage, rejects it when it is older than the requested age, and keeps it in a static
 * current playlist. An expand rebuilds that current playlist from four resource string arrays
 * through PlaylistBuilder and may then save it, while a save writes the current playlist to a
 * file. Each state change goes through setStatus, which keeps it in a field for broadcasts and in
 * shared preferences for the static status queries. A cancel intent is handled on the calling
 * thread and flags the running loader or builder.
 */
package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnoren.suaraayamhutan.Playlist.PlaylistBuilder;
import com.pelnoren.suaraayamhutan.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio257732_PlaylistManager extends IntentService
{

    public static String getActionPrefix() {
        return "com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.";
    }
    
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
                               ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
                               ACTION_SAVE = getActionPrefix() + "action.SAVE",
                               ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
                               BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                               BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                               BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                               BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
                               BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // extras use a prefix without the "Audio257732" part
    public static final String EXTRA_FILENAME = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME",
                               EXTRA_PLAYLIST_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                               EXTRA_FILES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
                               EXTRA_TITLES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
                               EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               EXTRA_STATUS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS",
                               EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MS = 86400000;  // one day

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and is what later expand and save jobs read.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever storage job
     * ran last.
     */
    private volatile PlaylistStorage loader;
    private volatile PlaylistBuilder expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio257732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio257732_PlaylistManager() {
        super(Audio257732_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so onHandleIntent depends on onCreate having
        // run first, which the service lifecycle provides.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because queued intents wait behind
        // the running job. The intent is still passed to super and queued, and onHandleIntent then
        // ignores it. The cancelled flag is never reset, so later loads and expands in this
        // instance report themselves as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancellation = PlaylistStorage.LoadCancellation.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving while the status is SAVING is left alone, so a write already
        // under way is not cut short when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancellation = PlaylistStorage.LoadCancellation.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
                // A null or empty filename fails at once with ERROR_LOADING; when it is null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns because a cancel can arrive while
                // the load runs; a loaded playlist is then discarded and currentPlaylist is left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local because setCurrentPlaylist can replace the static field
                // from another thread during the build.
                final Playlist inputList = currentPlaylist;
                if (inputList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String inputListId = inputList.id;
                // All four ids are required: a missing extra reads as 0, which is not a valid
                // resource id, so getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterLoading = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedList = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputList.id);
                    return;
                } else if (inputList != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder takes only the id and name; the tracks come from the resource
                        // arrays.
                        expander = new PlaylistBuilder(inputList.id, inputList.name);
                        if (expander != null) {
                        	final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // The builder can be cancelled from onStartCommand while addTracks or build runs,
                // so its state is checked again before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputListId);
                    return;
                }
                
                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the input playlist, not the expanded one, before the
                    // static current playlist is replaced.
                    AudioService.onPlaylistExpanded(inputList);
                    if (expandedList != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before any save so that a later ACTION_SAVE writes the expanded
                        // list.
                        currentPlaylist = expandedList;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and it sends its own broadcast.
                    if (saveAfterLoading) {
                        savePlaylist(expandedList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputListId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever the current playlist is; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // else, ignore other actions
        }
    }

    /**
     * Lets other components read the state without binding to the service. Mode 0 is MODE_PRIVATE.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String defaultVal = PlaylistStatus.UNKNOWN.name();
            String statusStr = prefs.getString(PREF_STATUS, defaultVal);
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    /**
     * The stored value stays until the next setStatus call, so these helpers report the last
     * recorded state rather than whether work is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null with the status unchanged when the loader was cancelled, with ERROR_LOADING
     * when the load failed or threw an IOException, with NOT_FOUND for a missing file, and with
     * STALE when the playlist is too old. On success it sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistStorage();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // Taken before the load so that the time the load takes does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                // now, the age exceeds the limit and the playlist is STALE. A negative age, from a
                // timestamp in the future, is also STALE. A limit of 0 or less skips both checks.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the loader field lets onDestroy and a cancel intent reach it.
            loader = new PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes the preferences synchronously on the worker thread, so a getStatus call made
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's current name, so the matching setStatus call has to come first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
