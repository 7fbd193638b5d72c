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
 * IntentService that loads, expands and saves a playlist, one intent at a time on its worker
 * thread. Results go out as local broadcasts, and the latest status is mirrored to shared
 * preferences.
 */
public class Audio257743_PlaylistManager extends IntentService
{
    public static String getActionPrefix()
    {
        return ("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.");
    }

    /**
     *
     * Construct an intent to trigger the loading of a playlist.  A maximum
     * age of zero means the saved playlist never goes stale.
     *
     * @param context   - the application context
     * @param filename  - the name of the playlist file.
     * @return          - the intent
     */

    static Intent createLoadIntent(final Context context, String filename)
    {
        Intent intent = new Intent(
                ACTION_LOAD, null,
                context, Audio257743_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check in loadPlaylist off. Without this extra, onHandleIntent would
        // apply its 86400000 ms (24 hour) default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /*
     * Methods for updating the status of the last loaded or expanded playlist.
     * The status is stored in shared preferences so that it can be accessed
     * by clients.
     */

    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory copy feeds broadcastError and the SAVING test in onDestroy. The preference
        // copy is what the static getStatus readers see.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes before returning, so the new status is stored before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // With no preferences or no stored status, the answer is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // setStatus stores newStatus.name(), which valueOf maps back to the same constant.
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return (result);
    }

    /**
     *
     * Query whether there is a playlist load or expansion in progress.
     *
     * @return  True if a playlist load or expansion is in progress, false otherwise.
     */

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     *
     * Query whether there is a playlist expansion in progress.
     *
     * @return  True if a playlist expansion is in progress, false otherwise.
     */

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     *
     * Query whether there is a playlist save or expansion in progress.
     *
     * @return  True if a playlist save or expansion is in progress, false otherwise.
     */

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     *
     * Set the current playlist, which is shared by all instances of the service.
     *
     * @param playlist  - The playlist to keep.
     */

    static void setCurrentPlaylist(Playlist playlist)
    {
        // EXPAND and SAVE work on whatever is set here, so a caller can set a playlist without a
        // LOAD.
        lastPlaylist = playlist;
    }

    /**
     *
     * Retrieve the current playlist, which is shared by all instances of the service.
     *
     * @return  The most recently loaded playlist or null if there isn't one or
     *          the load hasn't finished.
     */

    static Playlist getCurrentPlaylist()
    {
        return (lastPlaylist);
    }

    /**
     *
     * Constructs the playlist manager intent service.
     */

    public Audio257743_PlaylistManager()
    {
        super("Audio257743_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle CANCEL code here so that we don't have to wait
        // until the next intent is delivered.

        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread while onHandleIntent may be busy on the
                // worker thread. These volatile flags are checked when the load or build returns.
                cancelled = true;
                if (storage != null)
                {
                    storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still active.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load is cancelled here.
        if ((status != PlaylistStatus.SAVING) && (storage != null) &&
                (storage.isLoading() || storage.isSaving()))
        {
            storage.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending()))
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                final long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxageMillisecs);
                // Checked after the load returns, because CANCEL is flagged from the main thread
                // while loadPlaylist runs.
                if (cancelled || ((storage != null && storage.isCancelled())) ||
                        (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null)
                {
                    // The status extra carries the reason loadPlaylist set, such as STALE or
                    // NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so a receiver calling getCurrentPlaylist
                        // gets this playlist.
                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or setCurrentPlaylist. With
                // none, it fails at once.
                Playlist playlist = lastPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // All four ids must be supplied: a missing one reads as 0, which is not a valid
                // resource id.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // This literal equals EXTRA_DESCRIPTIONS_RES_ID.
                int descriptionsId = intent.getIntExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns the save off. A null one still reaches savePlaylist,
                // which answers with ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // CANCEL may have arrived while this intent waited in the queue.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    playlist = buildPlaylist(filesId, titlesId, descriptionsId, trackTypesId, playlist, resources);
                }

                // The expander can be cancelled from the main thread while buildPlaylist is
                // running.
                if ((builder != null) && (builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the service.

                    AudioService.onPlaylistExpanded(lastPlaylist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist becomes the shared one before the broadcast goes
                        // out.
                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after the expanded broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // NOTE: cancel is actually handled in onStartCommand().
            }
        }
    }

    /**
     *
     * Load a playlist from a file.
     *
     * @param filename      - Name of the file containing the playlist.
     * @param maxAgeMillis  - The maximum age in milliseconds of the saved playlist.
     *                        Zero or less disables the age check.
     * @return              - The playlist or null if it was not created.
     */

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it.
        storage = new Playlist.PlaylistStorage();
        if (storage == null)
        {
            return (null);
        }

        try
        {
            // The time is taken before the load, so the age counts from when loading began.
            long now = System.currentTimeMillis();
            storage.load(this, filename);

            // A cancelled load returns null and leaves the status as it was; a failed one sets
            // ERROR_LOADING.
            if (!storage.isCancelled() && !storage.hasFailed())
            {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000, so the playlist is stale.
                long age = now - storage.timestamp;

                // A negative age, from a timestamp later than now, also counts as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }

                // We have loaded a playlist recently enough.

                playlist = storage.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (!storage.isCancelled())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException extends IOException, so this catch has to come before the
            // general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return (playlist);
    }

    /**
     *
     * Build a playlist from the resources.
     *
     * @param filesId           - ID of the resource for the files array.
     * @param titlesId          - ID of the resource for the titles array.
     * @param descriptionsId    - ID of the resource for the descriptions array.
     * @param trackTypesId      - ID of the resource for the track types array.
     * @param playlist          - The playlist to expand.
     * @param resources         - The resources for the context.
     * @return                  - The playlist with values initialized from the resources,
     *                            or null if it could not be built.
     */

    private Playlist buildPlaylist(int filesId, int titlesId, int descriptionsId,
                                   int trackTypesId, Playlist playlist, Resources resources)
    {
        Playlist expanded = null;

        if (playlist != null && resources != null)
        {
            // Kept in a field so a CANCEL can reach it while tracks are added.
            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

            if (builder != null)
            {
                String [] files = resources.getStringArray(filesId);
                String [] titles = resources.getStringArray(titlesId);
                String [] descriptions = resources.getStringArray(descriptionsId);
                String [] trackTypes = resources.getStringArray(trackTypesId);

                // The expanded playlist keeps the source playlist's id and name; only the tracks
                // come from resources.

                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return (expanded);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, null filename or empty filename each ends as ERROR_SAVING with an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left by an earlier load. While the status is SAVING,
            // onDestroy does not cancel it.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null)
            {
                return;
            }

            try
            {
                storage.save(this, filename);
                // SAVED is set before the broadcast so receivers reading getStatus see it.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status the caller has already set, so setStatus must come first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // A null filename or id is simply left out of the intent.
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Everything after this is constants.
     */

    public static final String ACTION_LOAD = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Everything after this is instance or class data.
     */

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and kept after onDestroy while the process lives.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are written from the main thread in onStartCommand and onDestroy and read on
     * the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;

}
