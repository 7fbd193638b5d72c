/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static status helpers can poll it from
 * other components. The static currentPlaylist is the hand-off point: a successful load or expand
 * stores the new playlist there just before broadcasting, and expand and save read it. A CANCEL
 * intent is acted on in onStartCommand on the main thread, marking the live storage and builder as
 * cancelled so the worker's checks after loading or building see it.
 */
package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio257739_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread replaces it when a load or
     * expand succeeds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread in onHandleIntent assigns these while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers in this
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each ACTION_ string is a request handled in onHandleIntent, paired with the BROADCAST_
     * results listed under it; BROADCAST_ERROR serves all three working actions.
     */
    public static final String ACTION_LOAD = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_CANCEL = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so getActionPrefix
     * does not match them.
     */
    public static final String EXTRA_STATUS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preference file whose STATUS key holds the PlaylistStatus name written by setStatus and read
     * by getStatus.
     */
    private static final String PREFS_NAME = "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Creates an {@link android.content.Intent} to load a {@link com.pelnoren.suaraayamhutan.Playlist} asynchronously.
     *
     * @param filename the filename to load
     * @return the new {@link android.content.Intent}
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service, where onHandleIntent matches
        // it on ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio257739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, instead of the
        // 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieves the {@link com.pelnoren.suaraayamhutan.PlaylistStatus} last stored by this service.
     * @return the last {@link com.pelnoren.suaraayamhutan.PlaylistStatus} set
     */
    static PlaylistStatus getStatus(Context context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads preferences rather than the status field so it works from any component without a
        // service instance; since preferences persist, it returns the last status written,
        // possibly by an earlier run.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not
            // the name of a constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True for LOADING and also for EXPANDING, so an expand in progress counts as loading.
     */
    static boolean isLoading(Context context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(Context context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whatever a load, an expand or setCurrentPlaylist stored last; null until one of them
     * has run.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio257739_PlaylistManager() {
        // The name passed to IntentService labels the worker thread on which onHandleIntent runs.
        super("Audio257739_PlaylistManager");
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and its broadcast helpers run only after onCreate
        // and all rely on this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if an asynchronous task gets interrupted
        // make sure to cancel it
        if (status != PlaylistStatus.SAVING) {
            // should never cancel a save in progess
            if (storage != null && (storage.isLoading()
                    || storage.isSaving())) {
                storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }
        }
        // Unlike the storage, a pending or running builder is cancelled whatever the status is.
        if (playlistBuilder != null && (playlistBuilder.isPending()
                || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored without touching the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Status is set first so pollers see LOADING while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with no extra, a file written 2 hours before loading has an age of
            // 7,200,000 ms, within the 86,400,000 ms default, so it loads as FRESH.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename is reported as an error before any storage is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation from any source wins over the result: even a playlist that finished
            // loading is not broadcast as loaded, and CANCELLED_LOADING is reported instead.
            if (cancelled
                    || (storage != null
                        && storage.isCancelled())
                    || (playlistBuilder != null
                        && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // broadcastPlaylistLoaded also makes the playlist current.
            if (playlist != null) {
                // broadcast playlist loaded
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // Reached when loading returned no playlist without being cancelled. The status
                // extra is then STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS,
                        status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion rebuilds the current playlist from four string-array resources named in
            // the intent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local so a concurrent setCurrentPlaylist cannot change which
            // playlist is expanded partway through.
            final Playlist _currentPlaylist = currentPlaylist;
            String currentPlaylistID = null;
            if (_currentPlaylist != null) {
                currentPlaylistID = _currentPlaylist.id;
                // Each ID defaults to 0 when absent, which is not a valid resource ID, so callers
                // must supply all four arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename other than empty; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // The cancelled flag is checked before any resource is read, so a CANCEL that
                // arrived earlier stops the expand at once.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _currentPlaylist.id);
                    return;
                } else if (_currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the old ID and name, so the expanded playlist replaces
                        // the old one under the same ID. The tracks come from the resource arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(_currentPlaylist.id,
                                _currentPlaylist.name);
                        if (playlistBuilder != null) {
                            final String[] filenames = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypeNames = res.getStringArray(trackTypesResID);
                            playlist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // The builder may have been cancelled from onStartCommand while build ran; that
                // outcome is reported under the old ID even if a playlist was returned.
                if (playlistBuilder != null
                        && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                    return;
                }
                if (playlist != null) {
                    // broadcast playlist expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the captured reference from before expansion, which
                    // has the same ID; currentPlaylist switches to the expanded one only inside
                    // broadcastPlaylistExpanded on the next line.
                    AudioService.onPlaylistExpanded(_currentPlaylist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // use old playlistId to lookup old playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither filename nor ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static currentPlaylist, not a playlist carried in the intent; savePlaylist
            // sets SAVING again and handles a null playlist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads a {@link com.pelnoren.suaraayamhutan.Playlist}
     *
     * @param filename the file to load
     * @param maxAgeMillisecs the file's maximum allowable age in milliseconds
     * @return the playlist loaded, if loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The start time is taken before load so the file's age is measured from when
                // loading began.
                final long timeStarted = System.currentTimeMillis();
                storage.load(Audio257739_PlaylistManager.this, filename);
                if (!storage.isCancelled()
                        && !storage.hasFailed()) {
                    // Example: a timestamp 3,000 ms before the start gives fileAge 3,000; a
                    // negative age, from a timestamp after the start, counts as STALE unless
                    // maxAgeMillisecs is 0 or less.
                    long fileAge = timeStarted - storage.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (fileAge >= 0
                                && fileAge <= maxAgeMillisecs)) {
                        // Only a fresh file is turned into a playlist and handed to AudioService;
                        // a stale file returns null with STALE set.
                        playlist = storage.getPlaylist(Audio257739_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the local status, which shadows the field, is
            // stored here.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Saves a {@link com.pelnoren.suaraayamhutan.Playlist}
     *
     * @param playlist the playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename before creating storage, reporting
        // the filename if there is one.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any storage left from a load; onDestroy does not cancel storage while status is
        // SAVING.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(Audio257739_PlaylistManager.this, filename);
            // SAVED is set only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts that a {@link com.pelnoren.suaraayamhutan.Playlist} has been loaded
     *
     * @param playlist the loaded playlist
     * @param filename the filename of the loaded playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio257739_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getCurrentPlaylist already gets the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Audio257739_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Audio257739_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts that a {@link com.pelnoren.suaraayamhutan.Playlist} has been expanded
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for a load: the expanded playlist is current before receivers hear
            // of it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts that a {@link com.pelnoren.suaraayamhutan.Playlist} has been saved
     *
     * @param filename the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Carries only the filename; no playlist ID is attached.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error with the current status, including
     * the filename and playlist ID if known
     *
     * @param filename the filename processed when the error occurred
     * @param playlistID the playlist ID processed when the error occurred
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets a {@link com.pelnoren.suaraayamhutan.PlaylistStatus} so that other activities
     * and services can poll the status of this service
     * @param status the {@link com.pelnoren.suaraayamhutan.PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first for this instance's broadcasts, then the name is written to
        // preferences for getStatus.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS,
                        status.name());
                // commit writes synchronously, so a poller sees the new status once this returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts on the work the
        // worker thread is doing now rather than waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the expand branch and after a load; the storage and
                // builder are also told directly.
                cancelled = true;
                if (storage != null) {
                    storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels again any storage or
                // builder still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
