/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a stored playlist and may reject it as
 * stale. EXPAND builds a new playlist from the current one plus tracks from four string-array
 * resources, and can then save it. SAVE writes the current playlist to a file. The current
 * playlist sits in a static field shared across intents and static callers, and each status change
 * is kept both in a volatile field and in private shared preferences, which the static status
 * queries read. A CANCEL intent is acted on at once in onStartCommand by flagging the running
 * storage or builder, while its queued copy does nothing.
 */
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

public class Audio257736_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.pelnoren.suaraayamhutan";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio257736.PlaylistManager.";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Written by setStatus on the worker thread; volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and by static callers: LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it, so EXPAND or SAVE with nothing loaded ends in an error status.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand when CANCEL arrives, and checked by the LOAD and
     * EXPAND handlers on the worker thread.
     */
    private volatile boolean cancelled;

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Field for helper classes
    private LocalBroadcastManager broadcastManager;
    /**
     * Builder for the latest expansion; volatile because CANCEL and onDestroy cancel it from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Storage object for the most recent load or save, replaced by each call and cancelled from
     * the main thread in the same way.
     */
    private volatile Playlist.PlaylistStorage playlistStore;

    public Audio257736_PlaylistManager() {
        super("Audio257736_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        // The preferences file name is ACTION_PREFIX without its trailing dot, the same name
        // setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            curStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return curStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD intent for startService; the max age of 0 turns off the staleness check in
     * load, so any stored playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio257736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or save that reports itself running is
        // flagged cancelled, through the storage object's cancellation field.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one after another, so a CANCEL queued behind a long load or expansion would
            // otherwise wait until that work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which flags any load or expansion still running a
                // second time.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist may be up to 86400000 ms (one day) old;
                // createLoadIntent always passes 0, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name ends with ERROR_LOADING and an error broadcast, without
                // touching storage.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = load(fileName, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked before the result, so a playlist read just before CANCEL
                // arrived is neither made current nor broadcast.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status set by load goes
                    // out in EXTRA_STATUS so receivers can tell these apart.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing resource-ID extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for ID 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the flag is set and the file name is not empty;
                // save itself turns a null name into ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(fileName) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist != null ? playlist.id : null));
                    return;
                } else {
                    if (playlist != null) {
                        final Resources r = this.getResources();

                        if (r != null) {
                            // The builder keeps the current playlist's id and name, and the four
                            // resource arrays supply the tracks passed to addTracks.
                            expander = new Playlist.PlaylistBuilder((playlist != null ? playlist.id
                                    : null), (playlist != null ? playlist.name : null));

                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The builder can be cancelled from the main thread during addTracks or build, so
                // its flag is checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist != null ? playlist.id : null));
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist as it was before expansion; the
                    // expanded playlist becomes current just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers get that broadcast before SAVED or the save error.
                    if (saveAfterExpand) {
                        save(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (playlist != null ? playlist.id : null));
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again and ends in SAVED or ERROR_SAVING, broadcasting in either
                // case.
                setStatus(PlaylistStatus.SAVING);
                save(Audio257736_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The work for cancellation has already been done in
                // onStartCommand()
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------
    
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference copy is what the static
        // status queries read.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is up to date before the
                // handler moves on.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from the status set just before this call.
        error.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    private Playlist load(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // playlistStore is replaced before loading so that CANCEL and onDestroy act on this load.
        playlistStore = new Playlist.PlaylistStorage();

        if (playlistStore != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the limit and the result is STALE; a timestamp later
                    // than now gives a negative age, also STALE.
                    long playlistAge = (now - playlistStore
                            .timestamp);

                    // A stored playlist older than the allowed age is not returned
                    if (maxAgeMillisecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void save(Playlist playlist, String fileName) {
        Intent broadcast = null;

        // A missing playlist or file name ends with ERROR_SAVING and an error broadcast, without
        // writing anything.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new storage object wraps the playlist and replaces playlistStore; onDestroy leaves
        // it alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistStorage(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
}
