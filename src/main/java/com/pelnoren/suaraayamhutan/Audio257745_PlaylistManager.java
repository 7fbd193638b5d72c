/*
 * Loads, expands and saves one playlist on the IntentService worker thread, chosen by the action
 * of each incoming intent, and reports each outcome as a local broadcast. The current status is
 * held in a volatile field and copied to private shared preferences, so other components can read
 * it through the static getStatus helpers without binding. The last loaded or expanded playlist
 * lives in a static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL intents
 * are handled in onStartCommand on the main thread, which sets a flag and signals the active
 * storage or builder while the worker may still be busy. onDestroy sends the same signals except
 * while a save is running.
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

public class Audio257745_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new builder is made for each EXPAND; it is kept in a field so onStartCommand and onDestroy
     * can cancel the one in progress.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Replaced by each load and save; kept in a field so a cancel arriving on the main thread can
     * reach the storage the worker is using.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every result broadcast goes
     * through it, so only receivers in this app get them.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.";

    /**
     * Private preferences file whose "STATUS" key mirrors the status field for getStatus.
     */
    private static final String PREFS_NAME = "com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.";

    public static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Read only by EXPAND; when absent it counts as false, so expanding does not save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Public so receivers can read these extras from the result broadcasts.
     */
    public static final String
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * ERROR carries EXTRA_STATUS, and also the filename or playlist id when the failing action
     * knew one.
     */
    public static final String
            ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Create an Intent to load a playlist.
     * @param context The context used to build the Intent.
     * @param filename The name of the file which will contain the playlist.
     * @return An Intent which can be used to call startService() to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service, so startService() delivers it here whatever the
        // action string.
        Intent intent =
            new Intent(Audio257745_PlaylistManager.ACTION_LOAD,
                        null, context, Audio257745_PlaylistManager.class);
        intent.putExtra(Audio257745_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; without this extra, onHandleIntent would use 86400000 ms.
        intent.putExtra(Audio257745_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, so a broadcast built right after this call already carries the
        // new status.
        status = newStatus;
        SharedPreferences sharedPreferences =
            getSharedPreferences(Audio257745_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored by enum name so getStatus can rebuild the value with valueOf under the
                // same key.
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on a stale file, a missing file, an I/O error, a cancel or a loader error; the
     * status tells which. A maxAgeMillis of 0 or less skips the age check. For example, with
     * maxAgeMillis 86400000 and a file saved 90000000 ms earlier, the result is STALE. A negative
     * age, with the saved timestamp after now, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel from onStartCommand can mark this
        // storage while it is still loading.
        loader = new Playlist.PlaylistStorage();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // began, not from when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that has not failed sets no status here; status stays LOADING
                // and null is returned, so onHandleIntent reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is read when the broadcast is built, so it reports whatever error
        // status the caller has just set.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING; the error
        // broadcast includes the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A fresh storage wraps the playlist; onDestroy does not cancel it while status is
            // SAVING.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                // SAVED is set before PLAYLIST_SAVED is sent, so a receiver that calls getStatus
                // sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Static so other components can query the status written by setStatus; it is UNKNOWN when
     * nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                playlistStatus =
                    PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy in this helper and in the next one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use, without loading one
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio257745_PlaylistManager()
    {
        // The name given to the worker thread.
        super("Audio257745_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load, or a save started when status is not SAVING, is marked cancelled; a save
        // under SAVING status is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms when the extra is missing; createLoadIntent always sends
                // 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful load, so a
                            // failed load keeps the previous one.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy of the static field means a setCurrentPlaylist call during
                // expansion does not change the source of this run.
                Playlist builderPlaylist = currentPlaylist;

                if (builderPlaylist != null)
                {
                    String playlistId = builderPlaylist.id;
                    Playlist builtPlaylist = null;
                    // A missing resource id extra gives 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then fails with ERROR_SAVING and an error broadcast.
                    boolean alsoSave =
                            "".equals(saveFilename) ?
                                    false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started stops here with
                    // CANCELLED_EXPANDING, and the builder is never made.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builderPlaylist.id);
                        return;
                    }
                    else if (builderPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder is assigned to the field before the tracks are added, so
                            // a cancel during the build can reach it.
                            builder = new Playlist.PlaylistBuilder(builderPlaylist.id, builderPlaylist.name);
                            if (builder != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expanded playlist keeps its source's id and name; only
                                // the tracks come from the resources.
                                builtPlaylist =
                                        builder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any playlist that build()
                    // returned.
                    if ( (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (builtPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(builderPlaylist);
                        if (builtPlaylist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE writes the
                            // expanded tracks.
                            currentPlaylist = builtPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs only after PLAYLIST_EXPANDED is sent, so status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and receivers get the
                        // saved or error broadcast second.
                        if (alsoSave)
                        {
                            savePlaylist(builtPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, from either a LOAD or setCurrentPlaylist, so the
                    // error carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set even if savePlaylist then rejects its arguments and switches the
                // status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to be done here.
                // onStartCommand() already sets cancelled to true.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as each intent arrives, before the intent
        // waits in the worker queue, so a cancel reaches a job that is already running.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any storage or builder still
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
