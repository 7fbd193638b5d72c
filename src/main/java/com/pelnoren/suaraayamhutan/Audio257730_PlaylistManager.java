/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in the volatile field and in shared preferences under "STATUS", so the static
 * helpers (readStatus, isExpanding and the others) can check progress without a reference to the
 * service. The playlist a LOAD or EXPAND produces is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so one of those or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread and flags the in-flight storage and builder, which
 * onHandleIntent checks once loading or expanding returns.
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

public class Audio257730_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every result broadcast, so they stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the current or last EXPAND so onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the storage object of the current or last load or save so it can be cancelled from
     * another thread.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    /**
     * Mirrors the last value setStatus persisted; broadcastError copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance and is shared by every intent the service
     * handles.
     */
    private static Playlist currentPlaylist;

    public Audio257730_PlaylistManager() {
        super("Audio257730_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        // Explicit intent, so it can only start this service.
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.LOAD", null, context,
                                   Audio257730_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of 0 disables the staleness check
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, fails to read, is stale, or the loader reports
     * cancelled or failed. Only a cancel leaves the status unchanged, normally LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStorage();

        PlaylistStatus thisStatus = status;

        if (playlistFile != null) {
            try {
                // Taken before load runs, so time spent reading the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancel returns null and leaves the status alone for onHandleIntent to turn
                // into CANCELLED_LOADING; only a failure is recorded here.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - playlistFile.timestamp;

                // Example: maxAgeMillis 86400000 and timestamp 90000000 ms before now gives age
                // 90000000, which is STALE. A negative age, with timestamp later than now, is also
                // STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // Playlist is present, but stale.
                    // Set the status and return null.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Reached only when the file loaded and passed the freshness check, so FRESH
                // always comes with a built playlist.
                playlist = playlistFile.getPlaylist(this);
                thisStatus = PlaylistStatus.FRESH;
                setStatus(thisStatus);

                // AudioService hears about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                thisStatus = PlaylistStatus.NOT_FOUND;
                setStatus(thisStatus);
            } catch (IOException e) {
                e.printStackTrace();
                thisStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(thisStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when
     * nothing has been stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
                "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager",
                Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            String thisName = sharedPrefs.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name());
            thisStatus = PlaylistStatus.valueOf(thisName);
        }

        return thisStatus;
    }

    /**
     * Every action and broadcast string used by this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist,
            String filename) {
        // Starts true so a null playlist, null filename or empty filename falls straight through
        // to the error branch below.
        boolean errorSaving = true;

        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            errorSaving = false;
            setStatus(PlaylistStatus.SAVING);

            // The storage wraps the playlist being saved and is kept in the field so
            // onStartCommand can reach it.
            playlistFile = new Playlist.PlaylistStorage(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                // A failed write leaves SAVING in place only until the error branch below replaces
                // it with ERROR_SAVING.
                errorSaving = true;
                e.printStackTrace();
            }

        }

        // The error broadcast may carry a null filename; broadcastError then omits the FILENAME
        // extra.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes synchronously, so the new status is readable
     * through readStatus by the time this returns.
     */
    private void setStatus(PlaylistStatus thisStatus) {
        status = thisStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS",
                        thisStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reports the field as it stands, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename,
            String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
            intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME",
                    filename);

        if (playlistId != null)
            intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers holding only a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus thisStatus = readStatus(wrapper);

        return ((thisStatus == PlaylistStatus.LOADING) ||
                (thisStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus thisStatus = readStatus(wrapper);

        return ((thisStatus == PlaylistStatus.SAVING) ||
                (thisStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the manager is always ready
        // for the broadcasts there.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage operation is left running while the status is SAVING; otherwise a load or save
        // still in progress is flagged cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
        }

        // The expander is cancelled only if it is running or waiting to run.
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() ||
                 playlistExpander.isPending())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any checks so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms when the extra is absent; createLoadIntent always passes
                // 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching storage.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three flags overrides the load result, even a playlist that loaded;
                // playlistExpander may still hold a builder from an earlier EXPAND in this
                // instance.
                if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        newIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME",
                                filename);
                        newIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else {
                    // The STATUS extra carries whatever loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from four string-array resources whose ids come as
                // int extras defaulting to 0, so all four must name existing array resources or
                // getStringArray throws.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    int rawFilesResId = intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int rawTitlesResId = intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int rawDescriptionsResId = intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int rawTrackTypesResId = intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Cancellation is checked before any resources are read, reporting the old
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist == null) {
                        // Could not expand because of a non-existent playlist.
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building so a CANCEL arriving meanwhile
                            // can reach the builder.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);

                            if (playlistExpander != null) {
                                String[] rawFiles = resources.getStringArray(rawFilesResId);
                                String[] rawTitles = resources.getStringArray(rawTitlesResId);
                                String[] rawDescriptions = resources.getStringArray(rawDescriptionsResId);
                                String[] rawTrackTypes = resources.getStringArray(rawTrackTypesResId);

                                // The expanded playlist inherits its id and name from the
                                // current one.

                                playlist = playlistExpander.addTracks(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled while building wins over any playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called while currentPlaylist still refers to the playlist being
                        // replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVED or ERROR_SAVING instead of staying EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist oldPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");
                savePlaylist(oldPlaylist, filename);
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts on
        // work the worker thread is still doing; the intent is still passed on and later reaches
        // the empty CANCEL branch of onHandleIntent.
        if ((intent != null) && "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels whatever is still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
