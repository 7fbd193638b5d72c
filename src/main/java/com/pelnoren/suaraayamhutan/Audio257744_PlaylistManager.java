package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelnoren.suaraayamhutan.Playlist.PlaylistBuilder;
import com.pelnoren.suaraayamhutan.Playlist.PlaylistStorage;
import com.pelnoren.suaraayamhutan.Playlist.PlaylistStorage.LoadCancellation;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is stored in shared preferences so other components can read it through the static getters. A
 * cancel request is acted on in onStartCommand, on the main thread, so it does not wait behind
 * queued work.
 */
public class Audio257744_PlaylistManager extends IntentService {

    // Action to expand a playlist.
    private static final String ACTION_EXPAND =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.EXPAND";
    // Action to load a playlist.
    private static final String ACTION_LOAD =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.LOAD";
    // Action to save a playlist.
    private static final String ACTION_SAVE =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.SAVE";
    // Action to cancel an expand, load or save operation.
    private static final String ACTION_CANCEL =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.CANCEL";

    // Broadcast when a playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast when a playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast when a playlist has not been loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast when a playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast when an error has occurred during an expand, load or save operation.
    private static final String BROADCAST_ERROR =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.ERROR";

    // Extra that keeps track of the maximum age when loading a playlist.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra that keeps track of the name of the saved playlist file.
    private static final String EXTRA_FILENAME =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME";
    // Extra that keeps track of the unique id of a playlist.
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    // Extra that keeps track of whether a playlist should be saved after expanding.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra that keeps track of the current status of the playlist manager.
    private static final String EXTRA_STATUS =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS";
    // Extra that keeps track of the id of the array resource holding track file names.
    private static final String EXTRA_FILES_RES_ID =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    // Extra that keeps track of the id of the array resource holding track titles.
    private static final String EXTRA_TITLES_RES_ID =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    // Extra that keeps track of the id of the array resource holding track descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Extra that keeps track of the id of the array resource holding track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Name of the shared preferences file holding the status.
    private static final String PREFS_NAME =
            "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager";
    // Shared preferences key of the status.
    private static final String PREF_STATUS = "STATUS";

    // The current playlist.
    private static Playlist currentPlaylist;

    // The current status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Whether we've been cancelled.
    private volatile boolean cancelled;
    // Loads or saves a playlist file.
    private volatile PlaylistStorage loader;
    // Expands the current playlist with tracks from resources.
    private volatile PlaylistBuilder expander;
    // Convenience reference to help in broadcasting events.
    private LocalBroadcastManager broadcastManager;

    /**
     * Create an intent to load a playlist.
     *
     * @param context The Context in which to load.
     * @param filename The name of the saved playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio257744_PlaylistManager.class);

        // Add the filename and the maximum age (0 means any age is accepted).
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // gets one day instead, from the default in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Load a previously-saved playlist file.  Set the status to STALE if the file is older than
     * the maximum age, otherwise set it to FRESH. If the file does not exist then set the status
     * to NOT_FOUND.
     *
     * @param filename The name of the saved playlist file to load.
     * @param maxAgeSecs The longest acceptable age (in milliseconds) of the playlist file; if it
     * is positive and the file is older than this, then return null.
     * @return The playlist that was loaded, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {

        Playlist result = null;

        // Create a new playlist loader.
        loader = new PlaylistStorage();

        // If we have a loader then proceed.
        if (loader != null) {

            try {

                // Taken before the load so the file's age is measured from when loading began, not
                // when it ended.
                long loadStartTime = System.currentTimeMillis();

                // Try to load the playlist that was previously saved to a file.
                loader.load(this, filename);

                // If the load was cancelled then don't interfere with the status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns null. onHandleIntent then reports a cancellation, or, if the load
                    // only failed, a not-loaded broadcast that carries ERROR_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                long playlistXmlFileTime = loader.timestamp;

                // Both this age and maxAgeSecs are in milliseconds. For example, a file written
                // two hours before the load has age 7,200,000, which is within a one-day limit of
                // 86,400,000, so it is FRESH.
                long playlistXmlFileAgeSecs = loadStartTime - playlistXmlFileTime;
                // A negative age means the file time is later than the load start; with a positive
                // limit that also counts as stale. A limit of zero or less accepts any age.
                if (maxAgeSecs > 0 && (playlistXmlFileAgeSecs < 0 || playlistXmlFileAgeSecs >
                        maxAgeSecs)) {
                    // Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with STALE
                    // as the status.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    result = loader.getPlaylist(this);
                    // FRESH is stored before the audio service is handed the playlist.
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass of it. A missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Check the previously-stored status of the playlist manager.
     *
     * @param context The context to use to get the shared preferences.
     * @return The status of this playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {

            String strPlaylistStatus = sharedPreferences.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading a value stored under the old
            // name.
            result = PlaylistStatus.valueOf(strPlaylistStatus);
        }

        return result;
    }

    /**
     * Returns the common prefix of this manager's names.
     *
     * @return The constant prefix string.
     */
    public static String getPrefsName() {
        // This is PREFS_NAME followed by a dot; keep the two in step.
        return "com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.";
    }

    /**
     * Setter method for static playlist variable.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance and outlives the service for as long
        // as the process lives.
        Audio257744_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file.  Record the outcome in the status and
     * broadcast it.
     *
     * @param playlist The Playlist to save.
     * @param filename The name of the playlist file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null and empty names are refused. The status is set before broadcastError because that
        // method reads the status field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            // No need to continue.
            return;
        }

        // While the status is SAVING, onDestroy leaves the storage object running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);

        // Create a new playlist saver.
        loader = new PlaylistStorage(playlist);

        // If we have a saver then save the playlist and broadcast the result.
        if (loader != null) {

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so receivers that call getStatus see it.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Save the new status.
     *
     * @param status The new status of the playlist manager.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // rather than the stored value.
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Persist the status so it can be checked from other components.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows. This runs on the worker thread, where blocking does not hold up the
                // main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     *
     * @param filename The name of the saved playlist filename.
     * @param playlistId The id of the playlist that caused the error (or null if not yet assigned).
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast that an error has occurred, along with the filename and playlist id, if
        // applicable.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status first, because it is the only description of the error that
        // receivers get.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Getter method for static Playlist variable.
     *
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if we are currently in the expanding state.
     *
     * @param context The Context in which to check.
     * @return true if the playlist manager is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than an instance field, so any component can call it
        // without a reference to the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we are currently in the loading state.
     *
     * @param context The Context in which to check.
     * @return true if the playlist manager is loading or expanding, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we are currently in the saving state.
     *
     * @param context The Context in which to check.
     * @return true if the playlist manager is saving or expanding, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as saving too, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructor giving the playlist manager's worker thread a name.
     */
    public Audio257744_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio257744_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Get a convenience reference to the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the load, if there is one taking place.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Skipped while SAVING so that a save being written is not cut short when the service
            // stops.
            loader.cancellation = LoadCancellation.CANCELLED;
        }

        // Cancel the expansion, if there is one taking place.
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
                // One day applies only when the extra is absent; createLoadIntent always sets 0.
                final long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any load is tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    // Load the playlist.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

                    // If we've been cancelled during the load then don't interfere with the
                    // playlist, otherwise broadcast the loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {
                        // Cancellation is checked whatever the load returned, and it wins over a
                        // loaded playlist, so currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            // Broadcast that the playlist was loaded.
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that succeeded and was not
                            // cancelled.
                            currentPlaylist = loadedPlaylist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                    else {

                        // Broadcast that the playlist was not loaded.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand.
                Playlist playlist = currentPlaylist;

                // If we have a playlist to expand then proceed.
                if (playlist != null) {

                    // Kept so that error broadcasts can name the playlist being expanded.
                    String playlistId = playlist.id;

                    // Get the ids of the array resources holding the expansion info.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, since "" does not equal null. With the
                    // save flag set, savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Extract the expansion info from the resources.
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent was handled skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Expand the playlist.
                            expander = new PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {

                                // Missing ids default to 0, which is never a valid resource id,
                                // and getStringArray throws Resources.NotFoundException for it.
                                // Callers must therefore supply all four extras.
                                String[] filesToExpand = res.getStringArray(filesId);
                                String[] titlesToExpand = res.getStringArray(titlesId);
                                String[] descriptionsToExpand = res.getStringArray(descriptionsId);
                                String[] trackTypesToExpand = res.getStringArray(trackTypesId);

                                // The expanded playlist keeps the source playlist's id and name,
                                // given to the builder above; the tracks come from the arrays.
                                expandedPlaylist = expander.addTracks(
                                        filesToExpand,
                                        titlesToExpand,
                                        descriptionsToExpand,
                                        trackTypesToExpand).build();
                            }
                        }
                    }

                    // If we have not been cancelled during the expansion then update the current
                    // playlist to reflect the expanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during the build wins over any result, leaving currentPlaylist
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {

                        // The audio service is told about the old playlist before currentPlaylist
                        // is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service that the old playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            // Broadcast that the playlist was expanded.
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }

                        if (saveExpandedPlaylist) {
                            // Saving runs after the expanded broadcast and replaces EXPANDED with
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the playlist to save and save it.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle a cancel command at once, before it waits in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Written on the main thread and read by the worker; being volatile makes the change
            // visible there. The flag is never cleared, so it holds for the rest of this
            // instance's life.
            cancelled = true;

            // Cancel the load, if there is one taking place.
            if (loader != null) {
                loader.cancellation = LoadCancellation.CANCELLED;
            }

            // Cancel the expansion, if there is one taking place.
            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which cancels any loader or expander still started or
            // in progress.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
