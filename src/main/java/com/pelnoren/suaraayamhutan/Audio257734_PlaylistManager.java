/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, reporting progress
 * through a status that is kept both in a field and in SharedPreferences, and reporting results
 * through local broadcasts. LOAD reads a file through PlaylistStorage and checks its timestamp
 * against a maximum age. EXPAND rebuilds the static last playlist from four resource string arrays
 * and can then save it. SAVE writes the last playlist to a file. The static lastPlaylist carries a
 * playlist from one request to the next, and the static status helpers let other components read
 * the saved status.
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

public class Audio257734_PlaylistManager
        extends IntentService {

    /**
     * Static, so it is shared by every instance and by callers of getLastPlaylist and
     * setLastPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onStartCommand and
     * onDestroy read it on the main thread to cancel the build in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each load or save, so a cancel arriving on the main thread reaches the storage
     * object that is running at that moment.
     */
    private volatile Playlist.PlaylistStorage loader;

    private LocalBroadcastManager broadcastManager;
    /**
     * Once a CANCEL sets it, each later LOAD or EXPAND handled by this instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio257734_PlaylistManager() {
        super("Audio257734_PlaylistManager");
    }


    /**
     * A max age of 0 makes loadPlaylist skip the freshness check. An intent that has no max-age
     * extra falls back to 86400000 ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context owner, String filename) {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.LOAD", null, owner,
                Audio257734_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads entry data from a playlist file and returns a complete playlist,
     * or null when the file is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long freshnessThreshold) {
        loader = new Playlist.PlaylistStorage();
        Playlist playlist = null;

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before the load, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                // Example: with a threshold of 86400000 and a file timestamp two hours old, age is
                // 7200000, which is within the threshold, so the status is FRESH. A timestamp in
                // the future gives a negative age, which counts as STALE.
                long age = now - loader.timestamp;

                if (freshnessThreshold <= 0
                        || (age >= 0
                            && age <= freshnessThreshold)) {

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise it returns the constant whose
     * name setStatus last wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null
                && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return "com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist newPlaylist) {
        Audio257734_PlaylistManager.lastPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast. A
     * successful write ends in SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The storage is swapped for one wrapping the playlist to save; onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistStorage(newPlaylist);
        if (loader == null) return;

        Intent broadcast;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcast = new Intent();
            broadcast.setAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus called from another component sees the new
     * value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status before calling this. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorBroadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorBroadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load is cancelled, but a save that is under way is left to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading()
                    || loader.isSaving())) {
            loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time on the service's worker thread, in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // A missing or empty filename fails before any file access is attempted.
            if (filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a load that finished but was cancelled
            // still reports CANCELLED_LOADING. The expander check looks at any builder left over
            // from an earlier EXPAND.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast is sent, so receivers that
                    // call getLastPlaylist get the new playlist.
                    lastPlaylist = playlist;
                    broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist stored by an earlier LOAD, EXPAND or
            // setLastPlaylist.
            Playlist in = lastPlaylist;
            Playlist out = null;

            if (in == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = in.id;

            // Each resource id defaults to 0 when its extra is absent.
            final int FILES_RES_ID = intent.getIntExtra(
                    "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", 0);
            final int TITLES_RES_ID = intent.getIntExtra(
                    "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int DESCRIPTIONS_RES_ID =
                    intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int TRACK_TYPES_RES_ID =
                    intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");
            boolean resave = false;

            // A null filename passes this test; if saving is then requested, savePlaylist reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                resave = intent.getBooleanExtra(
                        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, in.id);
                return;
            } else {
                Resources resources = getResources();
                String[] filenames;
                String[] titles;
                String[] descriptions;
                String[] types;
                Playlist.PlaylistBuilder builder;

                if (resources != null) {
                    // The builder keeps the input's id and name.
                    expander = new Playlist.PlaylistBuilder(in.id, in.name);

                    if (expander != null) {
                        // The four arrays go to addTracks together, each track taking its file,
                        // title, description and type from the arrays passed in.
                        filenames = resources.getStringArray(FILES_RES_ID);
                        titles = resources.getStringArray(TITLES_RES_ID);
                        descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                        types = resources.getStringArray(TRACK_TYPES_RES_ID);
                        builder = expander;
                        out = builder.addTracks(filenames, titles,
                                                descriptions, types)
                                    .build();
                    }
                }
            }

            // A builder cancelled on the main thread takes priority over any playlist it managed
            // to build.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (out != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(in);

                if (out != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the input before the broadcast, and any
                    // resave happens only after the broadcast has been sent.
                    lastPlaylist = out;
                    broadcast.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                            out.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (resave) {
                    savePlaylist(out, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE always writes the current static playlist, not a playlist carried in the
            // intent.
            setStatus(PlaylistStatus.SAVING);
            Playlist newPlaylist = lastPlaylist;
            String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME");
            savePlaylist(newPlaylist, filename);
        } else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a load or expand already running on
     * the worker thread can see the cancel. The CANCEL intent is still queued through super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
