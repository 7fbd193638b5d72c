/*
 * Runs playlist work in the background, one intent at a time: loading a saved playlist, rebuilding
 * the current playlist from string-array resources, and saving it. Each step records its progress
 * as a PlaylistStatus, both in a field and under a key in a SharedPreferences file, so other
 * components can poll it through readStatus and the isBusy helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id and, on failure, the status name. The
 * playlist that was loaded or expanded is held in a static field that EXPAND and SAVE read and
 * that other code can read or replace. A CANCEL intent is acted on in onStartCommand, so it can
 * flag the storage and builder of work already running on the worker thread.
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

public class Audio257740_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status; getPreferencePrefix also builds a
     * key prefix from it.
     */
    static final String		PREFERENCE_FILE			= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager";
    /**
     * The status is stored as the enum constant's name, so readStatus can turn it back with
     * valueOf.
     */
    private static final String		STATUS_KEY				= "STATUS";
    public static final String		ACTION_LOAD				= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.action.LOAD";
    public static final String		ACTION_EXPAND			= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.action.EXPAND";
    public static final String		ACTION_SAVE				= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.action.SAVE";
    public static final String		ACTION_CANCEL			= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.action.CANCEL";
    public static final String		BROADCAST_LOADED		= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String		BROADCAST_NOT_LOADED	= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String		BROADCAST_EXPANDED		= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String		BROADCAST_SAVED			= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String		BROADCAST_ERROR			= "com.pelnoren.suaraayamhutan.Audio257740.PlaylistManager.broadcast.ERROR";
    public static final String		EXTRA_FILENAME			= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME";
    public static final String		EXTRA_PLAYLIST_ID		= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
			public static final String		EXTRA_STATUS			= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS";
    public static final String		EXTRA_MAX_AGE_MILLISECS	= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String		EXTRA_FILES_RES_ID		= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    public static final String		EXTRA_TITLES_RES_ID		= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String		EXTRA_DESCRIPTIONS_RES_ID	= "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String		EXTRA_TRACK_TYPES_RES_ID	=
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String		EXTRA_SAVE_AFTER_EXPANDING	=
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist			currentPlaylist;
    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or flag them on the main thread.
     */
    private volatile Playlist.PlaylistStorage	storage;
    private volatile Playlist.PlaylistBuilder	expander;
    private volatile boolean		cancelled;
    /**
     * Mirrors the last value passed to updateStatus; error and not-loaded broadcasts send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    /**
     * A maximum age of 0 makes the load accept a saved copy of any age; an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Audio257740_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }


    public Audio257740_PlaylistManager() {
        super("Audio257740_PlaylistManager");
    }


    /**
     * Returns the stored playlist only if loading neither failed nor was cancelled and the copy is
     * young enough; otherwise it returns null and leaves a status explaining why. For example,
     * with maxAge 86,400,000 a copy saved two hours ago (age 7,200,000) is FRESH, while one whose
     * timestamp is later than now (negative age) is STALE. If the load was cancelled without
     * failing, no status is written here, so LOADING stays until the caller reports the
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started,
                // not from when it finished.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now - storage.timestamp;
                    // A non-positive maximum age accepts any saved copy
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        result = storage.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService; stale or failed loads
                        // are not reported to it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Returns UNKNOWN when the key was never written. Because updateStatus stores name(), valueOf
     * maps the saved text back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Appends a dot so keys can be namespaced under the preference file's name.
     */
    public static String getPreferencePrefix() {
        return PREFERENCE_FILE + ".";
    }


    /**
     * Lets other components install the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }


    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast. An IOException from the write ends the same way. Only a completed write
     * sets SAVED and sends BROADCAST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                success = true;
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so by the time a following broadcast goes out, readStatus in
     * another component already sees the new value.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The status name is read from the field, so callers must call updateStatus before this to
     * report the right reason; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * EXPANDING counts as busy in both isBusyLoading and isBusySaving, because an expand can end
     * in a save. The stored status changes only through updateStatus, so these report whatever the
     * last write left.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isBusyLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isBusySaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled, but not while a save is in progress, so the
        // write can finish. A pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && storage.isLoading()) {
            storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the service's single worker thread, so LOAD, EXPAND and SAVE intents are handled
     * strictly one after another.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds (24 × 60 × 60 × 1000) when the extra is absent;
                // createLoadIntent overrides it with 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel may have come from the flag, from the storage, or from a builder
                    // left over from an earlier expand in this instance; any of them turns the
                    // result into CANCELLED_LOADING.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist already
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename never reaches storage.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    Playlist expanded = null;
                    // Each of these extras must hold the id of a string-array resource, because
                    // all four are passed to getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save here; a null filename passes and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived earlier skips resource
                    // reading entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id and name.
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before any save, so the saved
                            // playlist is the expanded one.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error carries
                    // neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
     * work that is still running. The CANCEL intent is still queued by the superclass and ignored
     * in onHandleIntent. The cancelled flag is never cleared, so it stays set for the rest of this
     * instance.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any load or builder still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
