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
 * Each intent is handled one at a time on a worker thread. The status is also written to
 * SharedPreferences, so the static helpers can read it from any ContextWrapper without an
 * instance.
 */
public class Audio257733_PlaylistManager extends IntentService {

	// actions:
	final static String ACTION_PREFIX = "com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager."; 
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Name of the shared preferences that hold the status */
	private final static String PREFS_NAME = "com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager";

	/* broadcasts */
	/**
	 * Signifies that a playlist was loaded. The optional extras tell you
	 * which file to get the playlist from, and its ID.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Signifies that a playlist was expanded. The extra tells you its ID.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Broadcast for an error loading, expanding or saving a playlist
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// params: 
	private final static String EXTRA_PREFIX = "com.pelnoren.suaraayamhutan.PlaylistManager.";
	/** The file to use to load/save a playlist */
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** After expanding a playlist, whether to save its tracks to a file */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** When loading a playlist, for how long is a saved file fresh enough */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The current status of the PlaylistManager ; sent with certain events */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** The ID of a playlist we sent as a broadcast */
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** resource ID of the array of files */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * A 24H * 60M * 60S * 1000L = 86,400,000 L millisec ... 1D
	 */
	final static long DEFAULT_PLAYLIST_EXPIRATION_TIME = 1000L * 60L * 60L * 24L;

	/** Status of this class at any time */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and touch
	 * these objects while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;

	/**
	 * The current loaded/expanded playlist, to keep track of the situation when the
	 * Activity stops and is re-created. 
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	public Audio257733_PlaylistManager() {
		super("Audio257733_PlaylistManager");
	}

	/**
	 * Creates an Intent that asks this service to load a playlist from the given file,
	 * whatever the age of that file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio257733_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved file of any age. Without this extra, onHandleIntent would
		// apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Restore a list of tracks from a file */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this,
						filename);
				// Cancellation and a failed read are checked after load but before the age check,
				// so a cancelled or failed load returns null.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// The loading is being cancelled, or found no playlist
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With the default of 86,400,000 ms, a file saved 25 h ago has an age of
				// 90,000,000 ms and is STALE. A negative age (timestamp ahead of the clock) is
				// also STALE whenever a limit is set.
				final long playlistAge = now - playlistLoader.timestamp;
				// A non-positive "maxAge" accepts a saved file of any age.
				if (maxAgeMillisec > 0L && (playlistAge < 0 || playlistAge > maxAgeMillisec)) {
					setStatus(PlaylistStatus.STALE);
					// leave "playlist" null
				} else {
					playlist = playlistLoader.getPlaylist(this);
					// Loaded something. Set it as the current list.
					setStatus(PlaylistStatus.FRESH);
					// Status and AudioService are updated here. currentPlaylist and the LOADED
					// broadcast are left to onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors. The playlist stays null, so
				// the caller sends NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. setStatus only ever stores enum names, so valueOf
	 * gets a name it knows.
	 */
	static PlaylistStatus readStatus(final ContextWrapper whichClient) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = whichClient.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			// If a status was stored...
			if (settings.contains("STATUS")) {
				// get name of the status from shared prefs
				final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio257733_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;
		if (playlist != null) {
			// A null or empty filename skips the save and falls through to ERROR_SAVING below.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistStorage(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					// This Service sends a local broadcast to tell its client that it has saved a playlist.
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					// Reached only after save returns without an exception, so SAVED is never
					// broadcast for a failed write.
					broadcaster.sendBroadcast(resultIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every failure path (null playlist, no filename, IOException) ends here with ERROR_SAVING
		// and an error broadcast.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus right after this call sees the new value. The
	 * field copy is what broadcasts report.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error from this IntentService, along with the current status.
	 * @param filename the file concerned, if any
	 * @param playlistID the playlist concerned, if any
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so every caller sets its error status before calling this.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so they work without an instance. They
	 * return whatever setStatus last wrote.
	 */
	static boolean isExpanding(final ContextWrapper whichClient) {
		return readStatus(whichClient) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(final ContextWrapper whichClient) {
		final PlaylistStatus status = readStatus(whichClient); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(final ContextWrapper whichClient) {
		final PlaylistStatus status = readStatus(whichClient); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. A loader is asked to stop only while it is opening or
	 * reading.
	 */
	@Override
	public void onDestroy() {
		// If we were working to load a playlist from a file, cancel that immediately.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() ||
						playlistLoader.isSaving()) {
					// Ask it to stop gracefully.
					playlistLoader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||  
					playlistExpander.isRunning()) {
				// Ask it to stop gracefully.
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent max age means one day. createLoadIntent always passes 0.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRATION_TIME);
				Playlist newPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisec);
					// Checked even when a playlist was read: a cancel wins, and no LOADED
					// broadcast is sent.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						// Loaded something. Set it as the current list.
						if (newPlaylist != null) {
							// This Service sends a local broadcast to tell its client that it has loaded a playlist.
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new list.
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						// This Service sends a local broadcast to tell its client that it has not loaded a playlist.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expansion works from the playlist currently held. With none, the result is
				// ERROR_EXPANDING and a broadcast with no ID.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistID = oldPlaylist.id;
					// All four IDs must name string arrays. The default 0 names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean doSaveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(
										oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId); 
									// The id and name come from the old playlist. The tracks come
									// only from the resource arrays.
									newPlaylist = playlistExpander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel during adding or building overrides any result. The client still
					// gets an error broadcast carrying the ID.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// The expansion is being cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Give the client an answer to its request. 
						broadcastError(null, playlistID);
						return;
					}
					if (newPlaylist != null) {
						// Expanded something. Set it as the current list.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							// This Service sends a local broadcast to tell its client that it has
							// expanded a playlist.
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, as in the load path.
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, so the client sees EXPANDED
						// and then SAVED or an error.
						if (doSaveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set even when the inputs are invalid, so the status goes SAVING → ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because a queued intent would reach onHandleIntent
			// only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any remaining I/O
				cancelled = true;
				// close file input / output streams as soon as possible :
				if (playlistLoader != null) {
					playlistLoader.cancellation = Playlist.PlaylistStorage.LoadCancellation.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The intent still goes to super and gets queued, but onHandleIntent has no branch
				// for CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
