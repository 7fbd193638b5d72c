/*
 * Shows an audio playlist screen and drives playback through a bound AudioService, with downloads
 * and pinning handled by a bound AudioCacheService. In onCreate the playlist is either built
 * straight from resource arrays or requested from Audio257733_PlaylistManager, whose replies
 * arrive as local broadcasts that PlaylistManagerReceiver turns into the current playlist and
 * pushes to the audio service. onStart binds both services and registers three receivers; onStop
 * saves, cancels cache syncing, unbinds and unregisters, so service references and receivers are
 * live only between those two calls. Buttons, the options menu and the per-track context menu send
 * intents or direct calls to the services, while AudioServiceReceiver and a one-second poller
 * carry playback state back into the seek bar, times and title. CacheSyncTask runs in the
 * background to reconcile each track's cache pin and state with the settings and with what the
 * service is playing.
 */
package com.pelnoren.suaraayamhutan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and is passed to PlaylistAdapter as both its
 * item-click and its context-menu listener (see refreshList).
 */
public class Audio257733 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu group ids: each track entry is added with one of these as its group and the
	 * track position as its item id, and onContextItemSelected switches on the group. The
	 * ringtone, notification and alarm values also serve as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_SOUND_MENU = 2;
	private static final int ALARM_SOUND_MENU = 3;
	private static final int SHARE_MENU = 4;
	private static final int TRACK_INFO_MENU = 6;
	private static final int DOWNLOAD_MENU = 11;
	private static final int QUEUE_DOWNLOAD_MENU = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;
	private static final int PLAY_MENU = 14;
	private static final int CONTINUE_PLAY_MENU = 15;
	private static final int PAUSE_MENU = 16;
	private static final int STOP_MENU = 17;
	private static final int RESET_PROGRESS_MENU = 18;
	private static final int DELETE_MENU = 19;
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; they live apart from
	 * the menu group ids, so sharing the value 3 with ALARM_SOUND_MENU does not collide.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match
	 * between the two.
	 */
	private final static String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private final static String STATUS_TEXT_KEY = "StatusText";
	private static boolean enabledByDefault = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Null until audioConnection connects and again after onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true as soon as bindService is called in onStart, before the connection arrives, so a
	 * second onStart does not bind twice; onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent sync task; onStop cancels it so it stops walking the playlist once the services
	 * are unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the inflated track-info layout, created in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog. setTrackInfo fills title, stream info and description
	 * and clears artist, album and year; all of them survive recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is pending. It is saved in the
	 * bundle so a recreated activity treats the lookup as still in progress.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with a stream uri in isNewHtml: when equal, no fetch is started and empty stream
	 * info is shown. Restored from the bundle in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding by the playlist manager; it selects manager
	 * loading over a local build and makes onStop save and onRestart reload.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification, and consumed once by
	 * refreshList or onServiceConnected to start the first track.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it and the flag is cleared.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; removed from the menu when false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * App name resource id used as share text when no track description is available; -1 until
	 * onCreate resolves it.
	 */
	int shareSourceId = -1;
	/**
	 * Ringtone request kept across the permission dialogs and the settings screen; both are -1
	 * when nothing is pending and are reset on cancel or on a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tints until applyThemeColors replaces them; inactive is derived from active there.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceStarted means bindService has been requested for audioConnection, serviceBound that
	 * the connection arrived; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Switches that decide which context menu entries and the share action are offered.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;
	/**
	 * Visibility to apply on the next blink tick; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from track-info results
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 when none was given.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be a ServiceBinder; its reference can yield null, hence the
			// null checks that follow.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateControls();
			// Resumes the paused blink after rebinding, but only when the paused service is on
			// this activity's playlist.
			if (audioService != null && isServicePlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds this same playlist, so its instance is adopted so
				// the list shows its current index and state; it holds another non-empty playlist,
				// which is left alone; or it holds none or an empty one and receives this one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Continue with the service's instance of the same playlist
						playlist = servicePlaylist;
						// startPosition is reset and autoplay disabled whenever the service's
						// playlist is touched, so it does not resume at an old offset or start by
						// itself.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent takes precedence over the first-track
				// default. Both flags are cleared after use, so a later reconnect does not start
				// playback again. As in refreshList, playback starts only when the service is
				// stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
				// plays; if the service is paused on this same playlist nothing plays, yet both
				// flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					if (canAutoPlay) {
						playTrack(0);
					}
					playFirstTrack = false;
				}
			}
			// Mode indicators are redrawn last, because getShuffleMode/getRepeatMode may consult
			// the service that just connected.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept as it was.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The shared cache file is opened before this activity's own cache file is merged into
			// it, then the playlist is reconciled with the merged data.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.openCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio257733_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service reference itself is left as it was.
			cacheHelper = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The view may not be looked up yet, so a tick before that does nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position and reposts itself every 1000 ms only while
	 * playing, so it stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position, which is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio257733.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Example: title "Rain", artist empty, album "Forest", year
	 * "2010" gives "Rain (Forest, 2010)"; a shareable item adds a space and its uri. Without a
	 * title, the uri alone is used; the result is always passed through the listening_to format
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String name = "";

		// Reached with a null item as well, which falls to the uri branch.
		if (item != null && item.title != null && item.title.length() > 0) {
			// Describe the item
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			boolean wantDetail = hasArtist || hasAlbum || hasYear;

			name = title;
			// Parentheses are added only when at least one of artist, album or year is present,
			// and commas go only between present parts.
			if (wantDetail) {
				name += " (";

				if (hasArtist) {
					name += artist;

					if (hasAlbum) {
						name += ", " + album;
					}

					if (hasYear) {
						name += ", " + year;
					}
				} else {
					if (hasAlbum) {
						name += album;

						if (hasYear) {
							name += ", " + year;
						}
					} else {
						if (hasYear) {
							name += year;
						}
					}
				}

				name += ")";
			}

			if (item.isShareable()) {
				if (name.length() > 0) {
					name += " ";
				}
				name += item.uri;
			}
		} else {
			String uri = item == null ? null : item.uri;

			if (uri != null && uri.length() > 0) {
				// A non-null uri here implies item is non-null, so dereferencing it is fine.
				name = item.uri;
			}
		}

		return this.getString(R.string.listening_to, name);
	}

	/**
	 * Stores the request, then one of three paths: storage permission missing with a rationale due
	 * shows a confirm dialog whose OK asks for it; missing without a rationale asks directly;
	 * already granted sets the sound immediately. Requests that ask the system end in
	 * onRequestPermissionsResult, which uses the stored track index.
	 */
	private void requestRingtonePermission(int requestCode, int id) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = id;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested again if the user agrees.
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button proceeds; cancel or any other button clears the
						// pending request so a later result cannot reuse it.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show permission request popup for the permission
								ActivityCompat.requestPermissions(Audio257733.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission previously granted
			switch (requestCode) {
				// The request code doubles as the sound type selector; other codes just clear the
				// pending request.
				case RINGTONE_MENU:
					this.setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_MENU:
					this.setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_MENU:
					this.setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given age limit;
	 * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.action.LOAD", null,
				this, Audio257733_PlaylistManager.class);
		loadIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257733_playlist.json");
		loadIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from an item and optional stream info; when info is null or the
	 * empty() value, only the item title and description are used and the stream section stays
	 * empty, which hides it.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: title "Radio" and song "Song A" become "Radio", two line separators, then
			// "Song A"; an empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a lookup result, so the dialog work is posted to the handler. The task
	 * and item are cleared first so a state save no longer records the lookup as pending.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next track-info
					// request builds it again; then the info dialog is shown at the top of its
					// scroll range.
					removeDialog(GET_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the current icon with the
	 * active tint, and any other mode uses the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, persists it, then shows the
	 * optional message. The service's list is shuffled again only when hasSameOrder says it
	 * differs from the one just shuffled here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update the playlists
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				// commit writes synchronously, so getShuffleMode sees the new value straight away.
				editor.commit();
			}
		}

		// Menu paths pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then the local playlist, the indicator and the stored
	 * preference, so both playlists and getRepeatMode agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update the service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update display
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = repeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}

		// Show user feedback
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument; dismissing
	 * by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only while playing on this activity's playlist; in every other case play is
	 * shown. Buttons are looked up lazily on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean audioPlaying = playing && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
	 */
	private void syncCache() {
		if (cacheService != null && playlist != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * An empty or null path, or no cache service, counts as not existing; otherwise the cache
	 * service resolves the path to a file.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Null counts as not new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;

		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		}

		return isNew;
	}

	/**
	 * Explains the need, and on OK opens the system screen for changing system settings for this
	 * package; onActivityResult picks up the stored request afterwards.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = id;

		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
						startActivityForResult(intent, REQUEST_CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Brings the service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Playlists have same tracks, but different state
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service plays uri X at index 5 of its old list and X sits at 7
					// in the new list, so the new list's current index becomes 7; -1 or an
					// out-of-range result leaves it unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all. startPosition is reset together
			// with every setPlaylist call in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing
	 * several toasts; empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the toolbar theme's text color; if no toolbar theme resolves, activeColor keeps
	 * its previous value. The inactive color is the theme's secondary text color contrasted with
	 * active, or active itself without a theme.
	 */
	private void applyThemeColors(int themeAccentColor) {
		int themeId;

		if (themeAccentColor == -1) {
			// Default color
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = themeAccentColor;
			}
		} else {
			activeColor = themeAccentColor;
		}

		// Find a color that contrasts with it, to use with disabled things
		inactiveColor = activeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		// Apply colors to views
		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them to the real mode.
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone for the ringtone type. Only then does SetRingtoneService get the item,
	 * folder and type, and its results come back to SetRingtoneReceiver; each failed check shows
	 * its own toast.
	 */
	private void setRingtone(int id, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get the track metadata for the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(id)) {
					item = playlist.getItem(id);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Show the user a message
						String message = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type needs a phone.
						if (this.isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Send it to a background service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Show the user a message
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Show the user a message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage is not available - show the user a message
			String message = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and kept.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Marks the index as current even if playback cannot start, then hands this playlist to the
	 * service and asks it to play that index. titleView is cleared so updateControls refreshes the
	 * title from the service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track metadata for the selected item
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes from the adapter, so with no adapter nothing is sent to the service.
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);

		if (item != null && audioService != null) {
			// Send it to the background service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;

			// Bind to it if necessary
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving audio_event.
	 */
	private static String getEventName() {
		String name = "";
		name += "Audio";
		name = name.toLowerCase();
		name += "_event";
		return name;
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * statusText is kept apart from the view because it is saved in the bundle and compared with
	 * no_track elsewhere.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stores an empty playlist with the current modes and this class's id as the manager's current
	 * playlist before starting the EXPAND request, then shows the refresh animation. The manager
	 * saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR broadcast, which stop
	 * the animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio257733_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio257733/playlist_738698_495624_257733";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = getClass().getName();
		Audio257733_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio257733_track_files);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio257733_track_titles);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio257733_track_descriptions);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio257733_track_types);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257733_playlist.json");
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Reconciles the cache, binds the playlist to the adapter, restores the saved scroll position,
	 * and then applies any pending autoplay request.
	 */
	private void refreshList() {
		syncCache();
		if (playlistView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap the playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio257733));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Reads the position that savePlaylistState stored in the activity's own preferences,
		// separate from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a bound service the autoplay flags stay set so onServiceConnected can act on
		// them instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay happens only when the service is stopped, or paused on another
				// playlist; it does not override a paused session of this playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstTrack) {
					return;
				}
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
					playTrack(0);
				}
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Named preferences file that stores shuffle and repeat modes, distinct from the
	 * activity-private store used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With preferences present the stored name, or OFF by default, is always used; the playlist
	 * and service fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state and current index; called from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist has the same tracks as this one; the UI
	 * follows the service only in that case.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service is treated as phone-capable; only PHONE_TYPE_NONE counts as
	 * incapable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress view; if the menu is not created yet, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startLater;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startLater = false;
		} else {
			// The refresh item isn't available yet; start once the menu is created
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the pending flag, so a menu created later shows no animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is found again on every call because onStop clears it. The bar and times follow
	 * the service only when it plays this playlist; otherwise everything resets to 0:00 and
	 * no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are read only from a prepared service; before that the bar
				// stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed when the view was cleared (as playTrack does), when
					// no title was set, or when it shows no_track, so a status set by the
					// broadcasts is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						showTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the one-second poller, which keeps rescheduling itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service plays this
						// playlist; programmatic updates from the poller are ignored here.
						if (fromUser && audioService != null) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				showTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Redraws the rows so none still shows a playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE request starts; the PLAYLIST_SAVED
	 * reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.action.SAVE", null, this,
				Audio257733_PlaylistManager.class);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257733_playlist.json");
		Audio257733_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Nothing happens until the time view has been looked up; the view is made visible again so a
	 * stop mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group encodes the action and its item id the track position. The download
	 * entries depend on the cache: a cached track offers delete, a queued or downloading one
	 * offers cancel, and any other offers download-and-play and plain download.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is also hidden on devices without telephony.
			if (allowRingtone && this.isPhoneCapable()) {
				menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
			}
			// The download entries follow the track's state in the cache.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream() && cacheService != null) {
				CacheItem.CacheState state = cacheService.getItem(item.uri).state;
				if (cacheService.isCached(item.uri)) {
					menu.add(DELETE_MENU, position, 0, R.string.audio_context_menu_delete_download);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CANCEL_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(QUEUE_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio257733_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a pending request continues to the storage permission step
		// only if writing settings is now allowed; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service. Previous and next move the service when it plays
	 * this playlist, and otherwise only move this playlist's current index and redraw the list,
	 * without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Send it to the background service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Send it to the background service
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Send it to the background service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlaylist()) {
					// Send it to the background service
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Show the user a message
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlaylist()) {
					// Send it to the background service
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Show the user a message
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 falls through to the base class.
		if (itemId != -1) { // everything but main menu
			Intent intent = null;
			switch (item.getGroupId()) {
				case TRACK_INFO_MENU:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is only stored here; showing the progress dialog runs
							// onPrepareDialog, which starts the lookup.
							trackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				case RINGTONE_MENU:
					if (allowRingtone) {
						// Writing settings is checked first and the storage permission after it;
						// without the settings grant the system screen is shown and
						// onActivityResult resumes the request.
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(RINGTONE_MENU, itemId);
						} else {
							this.requestWriteSettingsPermission(RINGTONE_MENU, itemId);
						}
					}
					break;
				case NOTIFICATION_SOUND_MENU:
					if (allowNotificationSound) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(NOTIFICATION_SOUND_MENU, itemId);
						} else {
							this.requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU, itemId);
						}
					}
					break;
				case ALARM_SOUND_MENU:
					if (allowAlarmSound) {
						if (this.canWriteSettings()) {
							this.requestRingtonePermission(ALARM_SOUND_MENU, itemId);
						} else {
							this.requestWriteSettingsPermission(ALARM_SOUND_MENU, itemId);
						}
					}
					break;
				case SHARE_MENU:
					if (allowShare) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String name = describeItem(audioItem);
								// If describeItem gives nothing, the app name is used instead.
								if (name.length() == 0) {
									// If metadata is empty, use this app's name instead
									name = this.getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, name);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case DOWNLOAD_MENU:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two request codes from IdGenerator keep the play and load
							// PendingIntents distinct, so neither replaces another pending intent
							// with an equal Intent.
							int id = IdGenerator.next();
							Playlist p = playlist;
							String playlistTitle = audioItem.title;

							// Builds a PLAY intent for AudioService with the track index, playlist
							// id, manager prefix and title, plus a nested PendingIntent that
							// reloads the playlist file; it is wrapped in a PendingIntent for the
							// download to use.
							Intent serviceIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null,
									this, AudioService.class);
							serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", itemId);
							serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
							if (p != null) {
								serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", p.id);
							}
							serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio257733_PlaylistManager.getActionPrefix());
							if (playlistTitle != null && !playlistTitle.isEmpty()) {
								serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", playlistTitle);
							}

							Intent requestIntent = Audio257733_PlaylistManager.createLoadIntent(this,
									"Audio257733_playlist.json");
							serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), requestIntent, 0));

							PendingIntent recv = PendingIntent.getService(this, id, serviceIntent, 0);

							if (recv != null) {
								// With the cache service bound the download is requested directly;
								// otherwise AudioCacheService is started with a DOWNLOAD intent
								// carrying the uri, AUTOPLAY true and the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, recv);
								} else {
									intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
									intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", recv);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case QUEUE_DOWNLOAD_MENU:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same as above but without autoplay: just downloads.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri);
							} else {
								intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				case CANCEL_DOWNLOAD_MENU:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case DELETE_MENU:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletes directly through the bound service, or by a DELETE intent
							// when not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case PLAY_MENU:
				case CONTINUE_PLAY_MENU:
					this.playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case PAUSE_MENU:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null) {
						boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isOurPlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case STOP_MENU:
					if (audioService != null && playlist != null) {
						boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isOurPlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case RESET_PROGRESS_MENU:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// With this track current on the service, the player seeks to 0 and its
						// cached progress is reset; for any other track only the cached progress
						// is reset, which needs the cache service. The list is redrawn only if
						// something changed.
						boolean useService = playlist.isSamePlaylist(audioService.getPlaylist());

						useService = useService && playlist.isCurrentIndex(itemId);

						if (useService) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio257733_activity_title);

		// The control strip is inflated from the stub before any findViewById for play, pause and
		// the rest, so those lookups can succeed.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// playlistView is assumed non-null from here on; other methods call getAdapter on it
		// without a check.
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		// an optimization for recycler views where changes in content do not
		// change the layout size of the RecyclerView
		this.playlistView.setHasFixedSize(true);
		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo;
		// A dialog that was showing or a pending lookup counts as getting track info, which
		// changes the load age below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			gettingTrackInfo = false;
		}

		// Check for direction from another activity
		boolean fromNotification = false;

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch not from a notification sets playFirstTrack; a recreation or a
		// notification launch does not.
		playFirstTrack = savedInstanceState == null && !fromNotification;

		// If the manager is not already busy, this decides between loading or building; otherwise
		// the running job's broadcast will deliver the playlist.
		if (!Audio257733_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257733_track_types,
					R.array.Audio257733_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;

				// Get the playlist
				loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A non-expandable playlist is built straight from the resource arrays with the
				// stored modes and this class name as id, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio257733/playlist_738698_495624_257733";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio257733_track_files,
						R.array.Audio257733_track_titles, R.array.Audio257733_track_descriptions,
						R.array.Audio257733_track_types);
				trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.id = getClass().getName();

				this.playlist = trackBuilder.build();

				this.refreshList();
			}
		} else {
			// Expandability is computed only on a fresh start; after recreation the restored flags
			// are kept.
			if (savedInstanceState == null) {
				// Only the first time, check if the playlist can be expanded.
				this.needRefreshAction = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio257733_track_types, R.array.Audio257733_track_files);
			}

			if (Audio257733_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Set up the theme
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG inflates a new layout kept in trackInfoView; closing it either way clears
	 * showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next request creates a fresh one.
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an action when allowed, otherwise removed; refresh stays only when
	 * needRefreshAction is set, starting a postponed animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (allowShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running lookup is cancelled so its result does not try to show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();
		if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				result = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (itemId == R.id.share) {
			String name = "";
			// The service's now-playing text is preferred when it is prepared; otherwise the
			// playlist's current item is described; the app name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					name = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				name = describeItem(playlist.getCurrentItem());
			}
			if (name.length() == 0) {
				// If there is no playing metadata, use this app's name instead
				name = this.getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, name);

			startActivity(shareIntent);
			result = true;
		} else if (itemId == R.id.refresh) {
			// The list position is saved before expanding, so refreshList can restore it when the
			// expanded playlist arrives.
			this.savePlaylistState();
			this.expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			result = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				// Send it to the background service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		}

		if (!result) {
			boolean menuOK = super.onOptionsItemSelected(item);
			if (menuOK) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position and playlist state each time the screen leaves the foreground.
		this.savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs before every showDialog. For the info dialog it shows each of five sections only when
	 * its text is non-empty; for the progress dialog it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					// A missing title shows track_has_no_title instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted because scrollTo before layout has no effect; this
						// restores the offset saved across recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch stream info only when the uri passes isNewHtml; otherwise
				// empty info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoResultCallback onGetHtml = new TrackInfoResultCallback(this, audioItem);
						HtmlFetchTask task = new HtmlFetchTask(onGetHtml);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						this.onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoLookupCallback onGetMetadata = new TrackInfoLookupCallback(this, audioItem);
					// Assets are opened from the APK, prefixed with the playlist folder; other
					// items are read by uri.
					if (audioItem.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(onGetMetadata);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
								// null or empty folder leaves the uri as is.
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoFallback(this, audioItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(onGetMetadata);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to look up, TrackInfoErrorNotifier is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorNotifier(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU:
				// Only a grant continues with the stored track index; a denial just clears the
				// request below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_MENU:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every result, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to the screen, an expandable playlist is refreshed from the manager's last
		// status: EXPANDED expands again, SAVED reloads with a one-day age limit, any other status
		// does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio257733_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; otherwise the key is not
	 * written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		state.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		state.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the background service if not already bound
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Register for broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
			filter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls right away from whatever state is known; the service connection
		// updates them again.
		this.updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio257733_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was requested even if the connection never arrived, then resets both
		// flags so onStart binds again.
		if (serviceBound || serviceStarted) {
			// Release information about the service's state.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so later calls find the views again.
		titleView = null;
		seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color is available; the accent color goes to applyThemeColors even
		// so.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by Audio257733_PlaylistManager and handles its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take over the loaded playlist
				boolean useServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useServicePlaylist = false;
				}

				// Keep shuffle / repeat from current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get from playlist manager
				Playlist p = Audio257733_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list view to reflect new state from the updated playlist
					Audio257733.this.refreshList();
					updateModeIndicators();

					// The loaded playlist is saved back through the manager.
					savePlaylist();

					// Ensure that service also has latest playlist
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					Audio257733.this.updateControls();

					if (audioService != null && isServicePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing saved to load, so the playlist is expanded from the resources instead.
				Audio257733.this.expandPlaylist();
			} else if ("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Whether the service should take over the expanded playlist
				boolean useServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useServicePlaylist = false;
				}

				// Keep shuffle / repeat from current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get from Playlist Manager
				Playlist p = Audio257733_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the list view to reflect new state from the updated playlist
					Audio257733.this.refreshList();
					updateModeIndicators();

					// Ensure that service also has latest playlist
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stops the animation even when the manager had no playlist to give.
				Audio257733.this.stopRefreshAnimation();
			} else if ("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.pelnoren.suaraayamhutan.Audio257733.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
				if (s != null) {
					// Only an expansion error needs handling, to stop the refresh animation; save
					// and load errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
						case ERROR_EXPANDING:
							Audio257733.this.stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, ignoring them all when the service is playing
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Audio257733.this.isServicePlaylist()) {
				// Don't do anything if the service isn't playing this playlist.
				return;
			}

			if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				String e = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
				intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and resets progress; Stopped resets and blanks the title
				// unless it already shows no_track; Playing refreshes all controls, which restarts
				// the poller; Paused shows play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(e)) {
					case Preparing:
						if (audioService != null) {
							showTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(Audio257733.this.getString(R.string.no_track))) {
							showTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after any state change so the playing marker follows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String s = TimeFormatter.format(seekPosition);
					setCurrentTimeText(s);
				}
			} else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
				// A new text is blanked while stopped with a title already set; an empty or
				// missing text shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(Audio257733.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio257733.this.getString(R.string.no_track);
				}

				showTrackTitle(nowPlayingText);
			} else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");

				if (s != null) {
					showTrackTitle(s);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and reads the activity's fields directly. For each track: a pinned
	 * download is unpinned when pinning is off or its file is gone, an unpinned finished download
	 * is pinned or reset to NONE, a queued track starts downloading when auto-download is on, and
	 * stale playing states become STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio257733 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null) {
				boolean allowPin = BackgroundSettings.isCacheEnabled();
				boolean allowAutoDownload = BackgroundSettings.isQueueEnabled();

				if (activity.audioService != null) {
					boolean isMyPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;

					if (isMyPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, isCurrent is only used together
						// with isMyPlaylist, so the item passed here affects nothing.
						currentItem = AudioItem.empty();
					}

					int count = playlist.size();
					// Checked each pass so a cancel in onStop ends the walk early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(allowPin && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the downloaded item or change state
									if (allowPin && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Start downloading
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!isMyPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; other service states leave it as is.
							if (isMyPlaylist && isCurrent) {
								// Update state of the current item only.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the pin reconciliation runs.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(allowPin && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the downloaded item or change state
									if (allowPin && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			// True means some cache state changed and the list needs redrawing.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the adapter is refreshed only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
