/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * current playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * helpers can report progress to any component that has a context. Each step ends by sending a
 * local broadcast that carries the filename, the playlist id or the status. A successful load or
 * expand is kept in a static field shared with the rest of the package. Cancel intents are
 * intercepted in onStartCommand on the main thread, which flags the running storage or builder so
 * the worker thread sees the cancellation.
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

public class Audio257741_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD_PLAYLIST   = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST   = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them; each one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR              = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED    = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    /**
     * Max age is in milliseconds; a value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE     = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME    = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS      = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID  = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Names the preferences file that holds the single "STATUS" entry written by setStatus.
     */
    private static final String PREFS_KEY = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager";
    private static final String PLAYLIST_MANAGER_TAG = "com.pelnoren.suaraayamhutan.Audio257741.PlaylistManager";
    
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads this field, so the status
     * must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; other classes read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile Playlist.PlaylistStorage loader;
    
    private volatile boolean cancelled;
    
    public Audio257741_PlaylistManager() {
        super(Audio257741_PlaylistManager.class.getSimpleName());
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * A max age of 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context con, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, con, Audio257741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough, and null
     * otherwise; the status it sets tells why. Example: with maxAge 86400000 and a timestamp
     * 90000000 ms before now, age is 90000000 > maxAge, so the status is STALE and null is
     * returned. A timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;
        loader = new Playlist.PlaylistStorage();
        try {
            if (loader != null) {
                long now = System.currentTimeMillis();
                // Blocks the worker thread; onStartCommand may mark the storage as cancelled while
                // this call is running.
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Loading was cancelled, so ret is null;
                } else if (loader.hasFailed()) {
                    // Playlist loading error, so ret is null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // If we only want the file if it's not too old ...
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text does not name a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if ( sp != null && sp.contains("STATUS") ) {
            String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusString);
        }
        return ret;
    }
    
    public static String getPrefix() {
        return PLAYLIST_MANAGER_TAG + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to the error path, as does an
     * IOException from save; only a successful save returns early with SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(p);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The status must be set first because broadcastError copies the status field into the
        // intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                e.commit();
            }
        }
    }
    
    /**
     * Adds the filename and playlist id extras only when they are non-null; the status extra is
     * always present.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the storage is not cancelled, so a save in progress can
        // continue.
        if ( status != PlaylistStatus.SAVING) {
            if ( loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String currentPlaylistId;
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms, which is 24 hours;
                // createLoadIntent always sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename is rejected before any loading starts.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, through the flag from
                // onStartCommand, the storage's own state, or a builder that a cancel intent has
                // already stopped.
                if ( cancelled || (loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, before the broadcast,
                        // so receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The not-loaded broadcast carries the status left by loadPlaylist, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a replacement made elsewhere during the
                // expansion does not change the base playlist.
                final Playlist soFarPlaylist = currentPlaylist;
                if ( soFarPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                currentPlaylistId = soFarPlaylist.id;
                // An absent extra yields resource id 0, which getStringArray cannot resolve, and
                // it throws Resources.NotFoundException.
                final int exFilesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int exTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int exDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int exTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename still passes this test and reads the save flag; savePlaylist
                // then rejects the null name and ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE, false);
                }
                Playlist newPlaylist = null;
                Resources res;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,soFarPlaylist.id);
                    return;
                }
                else if (soFarPlaylist != null && (res = getResources()) != null ) {
                    // The expander gets only the id and name; the tracks come from the arrays.
                    expander = new Playlist.PlaylistBuilder(soFarPlaylist.id, soFarPlaylist.name);
                    if (expander != null) {
                        final String[] exFilesArray  = res.getStringArray(exFilesResId);
                        final String[] exTitlesArray = res.getStringArray(exTitlesResId);
                        final String[] exDescriptionsArray=res.getStringArray(exDescriptionsResId);
                        final String[] exTrackTypesArray =res.getStringArray(exTrackTypesResId);
                        newPlaylist = expander.addTracks(exFilesArray,exTitlesArray, exDescriptionsArray, exTrackTypesArray).build();
                    }
                }
                // The builder may have been cancelled from the main thread while addTracks or
                // build was running.
                if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                        return;
                }
                if ( newPlaylist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(soFarPlaylist);
                    if ( newPlaylist != null ) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (save) {
                        // When saving after an expand, the final persisted status is SAVED or
                        // ERROR_SAVING instead of EXPANDED.
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,currentPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; if no playlist has been loaded or expanded yet,
                // it ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing as the cancel flag should have already been handled
                // in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job that is currently running. The cancel intent is still passed to
            // super, queued, and ignored in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null ) {
                    loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
