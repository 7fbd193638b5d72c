package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio257735_PlaylistManager extends IntentService {
    
    /**
     * Request actions, broadcast names and the shared preferences file for the status all derive
     * from this base. Changing it leaves any status stored under the old preferences name unread.
     */
    private static final String ACTION_BASE_NAME = "com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + ".action.CANCEL";

    /**
     * Broadcast names start with the action base too, so the prefix from getActionPrefix() matches
     * broadcasts as well as requests.
     */
    private static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME + ".broadcast";

    public static final String PLAYLIST_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_BASE_NAME + ".PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + ".PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_BASE_NAME + ".ERROR";

    private static final String EXTRA_BASE_NAME = "com.pelnoren.suaraayamhutan.PlaylistManager.extra";

    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE_NAME + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE_NAME + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".STATUS";


    /**
     * getStatus() parses the stored value with valueOf, so renaming a PlaylistStatus constant
     * makes an older stored name throw IllegalArgumentException.
     */
    public static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist is reachable through getPlaylist() and setPlaylist() without a
     * service instance, and survives the service stopping itself once its queue is empty.
     */
    private static Playlist playlist;

    /**
     * volatile because the worker thread assigns these while onStartCommand() and onDestroy() read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Set only by a cancel request and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    
    public Audio257735_PlaylistManager() {
        super("Audio257735_PlaylistManager");
    }

    /**
     * Creates an intent which makes this service load a playlist from the
     * given file. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // onHandleIntent() dispatches on this action string, and the explicit class routes the
        // intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio257735_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Loads a Playlist from a file in internal storage if it exists and is not
     * too old.
     * @param fileName the name of the file to load.
     * @param maxAgeMillis the maximum age in milliseconds of a playlist which
     * should be considered acceptable. If the playlist is older than this, it
     * is rejected with the status STALE. A value of zero or less disables the
     * age check.
     * @return the Playlist if valid (non-null), else null.
     */
    private Playlist loadPlaylist(final String fileName,
            final long maxAgeMillis) {

        Playlist playlist = null;

        // Kept in a field so a cancel or onDestroy() on the main thread can reach the task while
        // it reads.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // Taken before reading, so time spent reading does not count towards the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // Returns null; only a failed load sets a new status, so a cancelled one keeps
                // the caller's LOADING status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageMillis = currentTimeMillis - loader.timestamp;
                // Accepted when the check is off or 0 <= age <= max. With max 86,400,000 ms, one
                // day: age 86,400,000 passes, age 86,400,001 is STALE, and age -5 is STALE too.
                if (!(maxAgeMillis <= 0L ||
                        (ageMillis >= 0L && ageMillis <= maxAgeMillis))) {
                    // Either the clock has gone backwards or the maximum age
                    // was exceeded, so the local copy of the playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works without a service instance. It returns UNKNOWN when
     * nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(ACTION_BASE_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE_NAME + ".";
    }

    static void setPlaylist(Playlist playlist) {
        Audio257735_PlaylistManager.playlist = playlist;
    }

    /** @param playlist the playlist to store
     * @param fileName the name of the file to store it in
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Missing input is reported by status and broadcast, not thrown.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set before writing so that onDestroy() leaves the storage task alone and does not cut a
        // write short.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every transition is persisted with a synchronous commit(), so getStatus() and the is...()
     * checks follow each phase.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted so that the status can be queried through getStatus().
        SharedPreferences settings = 
                getSharedPreferences(ACTION_BASE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor mEditor = settings.edit();
            if (mEditor != null) {
                mEditor.putString(STATUS_KEY, newStatus.name());
                mEditor.commit();
            }
        }
    }
    /**
     * Receivers learn the failing phase from the status name. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the storage task is not touched. Otherwise a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancellation =
                        Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else. 
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist;
                // The default is used only when the extra is absent. createLoadIntent() always
                // puts 0, which turns the age check off.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request may have arrived while loading.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BASE_NAME + ".broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful, uncancelled
                            // load. It is set before the broadcast so receivers see it through
                            // getPlaylist().
                            playlist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BASE_NAME +
                                ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist(), or still
                        // LOADING when the storage task reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already in memory. Without one it fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // A missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String storageName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a file name. An empty name turns saving off. A null
                // name passes this check, and savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(storageName) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before building skips the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand() or onDestroy() can cancel it during
                        // addTracks().
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResID);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResID);
                            // The expanded playlist keeps the existing one's id and name; the
                            // tracks come from the resource arrays.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }
                // A cancel during building discards the result even when build() returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast so receivers see
                        // the expanded one.
                        Audio257735_PlaylistManager.playlist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, storageName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio257735_PlaylistManager.playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
    /**
     * Handles a cancel request as soon as it arrives, before any queued
     * intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may still be busy, so the flags
                // reach the task that is running now.
                cancelled = true;
                if (loader != null) {
                    loader.cancellation =
                            Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent still goes to the base class and is queued, and onHandleIntent() does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
