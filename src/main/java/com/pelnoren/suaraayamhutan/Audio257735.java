/*
 * An Android activity that lists a fixed audio playlist in a RecyclerView, plays it through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. onCreate does one of
 * two things: it builds the playlist directly from bundled resource arrays, or it asks
 * Audio257735_PlaylistManager to load a saved copy, and PlaylistManagerReceiver later installs
 * whatever playlist comes back. onStart binds both services and registers three local broadcast
 * receivers; onStop saves, unbinds and unregisters, so the service fields can be null whenever the
 * activity is not started. Player buttons, context-menu entries and options-menu items become
 * intents or calls on the services. AudioServiceReceiver and a once-per-second progress runnable
 * keep the seek bar, times and title in step with playback, and shuffle and repeat choices persist
 * in shared preferences.
 */
package com.pelnoren.suaraayamhutan;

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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so every user action on the list or controls arrives in this
 * class.
 */
public class Audio257735 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Seeds the five menu flags below; each starts true, and they decide which context-menu
	 * entries and whether the share action appear.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * File name passed to the playlist manager for load, save and expand requests, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio257735_playlist.json";
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and both share paths
	 * pass it to AppInfo.getAppName for their fallback text.
	 */
	protected int appIconRes = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme check
	 * passes.
	 */
	private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The three receivers are non-null only between their registration in onStart and their
	 * removal in onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; many methods check it
	 * for null because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true once the connection arrives, serviceBinding as soon as bindService
	 * is requested; onStop unbinds when either is set, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	/**
	 * Set true in onStart right after bindService, before the connection callback, so a second
	 * onStart does not bind again.
	 */
	private boolean cacheServiceBound;
	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionVisible = defaultEnabled;
	private Playlist playlist;
	/**
	 * Together with pendingRingtoneType, remembers a ringtone request waiting on a permission
	 * answer: the request code (1 ringtone, 2 notification, 3 alarm) and, in pendingRingtoneType,
	 * the playlist index of the chosen track; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private CacheUpdateTask cacheUpdateTask;
	private AudioCacheApi trackInfoState;
	/**
	 * The track-info strings feed dialog 2 in onPrepareDialog and are written to and read back
	 * from the saved instance state, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate makes the playlist
	 * load pass a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a stream's uri; dialog 3 fetches stream HTML only when the uri
	 * differs from this value.
	 */
	volatile String lastHtml;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources need the playlist manager; onStop saves and onRestart reloads
	 * or re-expands only in that case.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean retainedInstance;
	/**
	 * Flipped by the blink runnable each tick to alternate the current-time view between visible
	 * and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted to it from the track-info paths change
	 * dialogs on that handler's thread.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Both colors start equal and are replaced in applyToolbarTheme, which runs at the end of
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	private int lastRotation = -1;
	/**
	 * autoPlayPending is true on a fresh launch that is not from a notification; autoPlayTrack
	 * comes from the "AutoPlayTrack" extra, -1 meaning none. Both are consumed once, by
	 * onServiceConnected or refreshPlaylistAdapter, whichever first sees both the service and the
	 * playlist.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Kept and reused, so a new message replaces the text of the shown toast instead of queueing
	 * another one.
	 */
	private Toast toast = null;
	/**
	 * Mirrors the last text passed to setTrackTitle; several paths compare it with the no_track
	 * string to decide whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Views are looked up lazily on first use; onStop drops trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * trackInfoScrollY keeps its scroll offset across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Connection to AudioService: it reconciles the activity's playlist with the service's one and
	 * then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and its service reference read with get(); if
			// that yields null, the later null checks skip the playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Update the player UI to reflect the service state
			refreshPlayerUi();

			// Ensure that the current track is flashing, if it's paused
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist theService = audioService.getPlaylist();

					// If the service already holds a non-empty playlist that is the same playlist
					// as ours, the service's instance is adopted, so activity, adapter and service
					// share one Playlist object with its current index and state; a different
					// playlist is left in the service untouched.
					if ((theService != null) && (theService.size() != 0)) {
						if (playlist.isSamePlaylist(theService)) {
							playlist = theService;

							// If these playlists match, reset the service's track-index and autoplay states
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(theService);
							}
						}

					} else {
						// If the service has no playlist yet, give it this one
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// Auto-play may start only when the service is stopped or paused on another
					// playlist, so a playing track or one paused in this list is not interrupted.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

					// An explicit track wins over the generic pending flag, and both are cleared
					// whether or not playback started, so auto-play is tried once; e.g.
					// AutoPlayTrack=3 with the service stopped calls playTrack(3), while a service
					// paused on this same playlist plays nothing but still clears the flags.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}

						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// Indicators are refreshed from the persisted modes after the playlist may have been
			// replaced above.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService: it opens the shared cache file, merges this activity's own
	 * cache file into it and then runs syncCache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;

			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio257735_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;

			// Only this callback and the field declaration touch trackInfoState.
			trackInfoState = null;
		}
	};

	/**
	 * Each tick toggles the current-time view's visibility to flash it while paused; stopBlinking
	 * makes it visible again in case the blink ended on the hidden phase.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
	 * after a pause or stop; refreshPlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();

				// getPosition returns -1 when no position is known; that case shows "0:00" instead
				// of formatting -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for a playlist item: the title with artist, album and year in
	 * parentheses, plus the uri for shareable items, all wrapped in the listening_to string. For
	 * example, title "Song", artist "A" and year "2001" with no album give "Song (A, 2001)", while
	 * only album "B" and year "1999" give "Song (B, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// With no artist, album or year the bare title is kept without parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// A shareable item appends its uri, separated by a space only when the title text
				// is non-empty.
				text = item.isShareable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the ringtone right away if storage write permission is granted; otherwise it asks for
	 * the permission, first through an explanation dialog if the system recommends one. The answer
	 * arrives in onRequestPermissionsResult under the same request code, which is why the pending
	 * fields stay set on that path and are cleared on every refusal.
	 */
	private void checkStoragePermissionAndSetRingtone(int requestCode, int index) {
		this.permissionRequestCode = requestCode;
		this.pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										return;

									// Only OK goes on to the system permission request; the
									// pending code is passed so the result can be matched.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio257735.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
										return;

									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
		// code sets nothing.
		switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after the synchronous path so a later permission result cannot repeat this
		// request.
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to LOAD the stored playlist file; the outcome returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 * onCreate passes a max age of 0 when it is restoring a track-info request.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.action.LOAD", null, this,
				Audio257735_PlaylistManager.class);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Fills the track info fields from a live stream's metadata
	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo result) {
		String shoutcast;

		// ShoutcastInfo.empty() counts as no metadata, the same as null.
		if ((result != null) && (result != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			// When the stream reports a song, it is added after a blank line; e.g. item title
			// "Radio X" and song "Tune" give "Radio X", two line separators, then "Tune".
			this.trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;

			// The block lists status (online when status is nonzero), current and unique
			// listeners, peak, maximum and bitrate, one per line.
			shoutcast = new StringBuilder()
					.append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		// Stream results carry no artist, album or year, so those sections are emptied and hidden
		// by onPrepareDialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Entry point for finished track-info fetches; it clears the running task and pending item,
	 * then on the handler removes progress dialog 3, fills the fields, resets scroll and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the current icon
	 * in the active color; onClick and the options menu toggle between these two modes.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's one, redraws the
	 * indicator, stores it under PLAYLIST_MODE for getPlaylistMode and shows the message if any.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service's playlist is reshuffled only when its order differs from the
			// activity's; when both are one shared object, the shuffle already done above is not
			// repeated.
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			int color;

			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the indicator and
	 * stores it under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel by
	 * back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing this activity's playlist, otherwise
	 * the play button; one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs a CacheUpdateTask once the cache service is bound and the playlist is there.
	 */
	private void syncCache() {
		if ((audioCacheService != null) && (playlist != null)) {
			// The task reference is kept so onStop can cancel it; each call starts a new task that
			// reads the playlist and services from this activity.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}

	/**
	 * Resolves the file name through the cache service and checks it on disk; a missing service or
	 * a null or empty name counts as not cached.
	 */
	private static boolean isCachedFile(Audio257735 activity, String filename) {
		return (activity.audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(activity.audioCacheService.getFilePath(filename)).exists();
	}

	private boolean isNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastHtml);
	}

	/**
	 * On API 23 and above writing ringtone settings needs the user to allow it on a system screen;
	 * OK opens that screen for this package with request code 50, and onActivityResult continues
	 * the request if it was allowed.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.permissionRequestCode = requestCode;
		this.pendingRingtoneType = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								return;
							}

							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the current track where it matches
	private void expandPlaylistFromIntent(Playlist newPlaylist) {
		// Without a bound service or a new playlist nothing happens; the caller is
		// PlaylistManagerReceiver after a load or expansion.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// When the service holds some other object, the new playlist is handed over only
				// if it is the same playlist; another list that is playing is left alone.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only when its item still matches the service's
					// current item; otherwise the current item is looked up in the new list by
					// item and then by uri. E.g. the current track moved from index 2 to 5 in the
					// new list, so index becomes 5.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so rows show the right play
				// or pause marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * A color of -1 means derive the active color from the toolbar theme's text color; if the
	 * theme attribute is unresolved the previous activeColor stays. The inactive color is the
	 * theme's secondary text color based on it, used for the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}

		inactiveColor = this.activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators start in the inactive color; updateShuffleIndicator and updateRepeatIndicator
		// recolor them by mode.
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type, that the device has telephony; each
	 * failure shows a long toast. On success SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist to the index, then, only if the adapter has that item and the service is
	 * known, hands the playlist to the service and sends a play intent with TRACK_INDEX. The title
	 * view is forgotten so the next setTrackTitle looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// When not yet bound, binding is started and onServiceConnected refreshes the UI;
			// otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState still saves
		// the text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to EXPAND the bundled track arrays into a playlist and save it
	 * afterwards. A playlist carrying only name, load policy, modes and id is placed in the
	 * manager's static slot first; the result returns as PLAYLIST_EXPANDED or ERROR, both of which
	 * stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio257735_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio257735/playlist_738698_495624_257735";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio257735_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257735_track_files);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257735_track_titles);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio257735_track_descriptions);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257735_track_types);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Runs a cache sync, creates the adapter on first call or swaps its playlist, and scrolls to
	 * the row saved by savePlaybackState.
	 */
	private void refreshPlaylistAdapter() {
		syncCache();
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257735));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Consumes pending auto-play with the same rules as onServiceConnected; without a bound
		// service the flags stay set for the connection callback.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, distinct from the activity's own
	 * getPreferences file that holds list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; an unknown stored name makes valueOf throw.
	 * The playlist and service fallbacks apply only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;

		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;

		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's playback state and current index; refreshPlaylistAdapter scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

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
	 * True only when both the service and playlist exist and the service holds this same playlist;
	 * the service receiver and controls use it to tell playback of this list from playback of
	 * another.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing system settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables
		// the ringtone entry and type.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh item's action view with the progress layout; startProgressWhenReady
	 * records whether this still needs doing once the menu exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// The menu isn't ready yet, so start once it is
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	/**
	 * Puts the seek bar at 0 and the current time at "0:00", looking up the seek bar if it was
	 * dropped.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Restores the refresh item's normal view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Brings the player controls in line with the service. If the service plays this playlist, the
	 * seek bar is enabled and, once prepared, gets the duration as its maximum, the position and
	 * time texts, and the progress runnable while playing; otherwise everything resets to "0:00"
	 * and no_track and all rows are redrawn.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when the view was not
					// cached, no text was recorded or no_track is showing, so a title set by a
					// broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;

					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags act: they seek only when this playlist is playing, but the time
				// text follows the thumb in both cases.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist itself is placed in the
	 * manager's static slot first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.action.SAVE", null, this,
				Audio257735_PlaylistManager.class);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio257735_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// Needs the time view to restore it; without it the blink controller keeps running.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// The download entries follow the track's state in the cache.
			if ((item != null) && item.isDownloadable() && !item.type.isLiveStream() && (audioCacheService != null)) {
				CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;

				if (audioCacheService.isCached(item.uri)) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio257735_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared theme helper with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission; if allowed and a request is pending, the storage check
		// runs next, otherwise the pending request is dropped.
		if (requestCode == 50) {
			// If the permission was granted
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
					checkStoragePermissionAndSetRingtone(permissionRequestCode, pendingRingtoneType);
				}

			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons: play, pause and stop go to the service as intents, prev and next
	 * go to the service when it plays this list, and the indicators cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Play resumes at the playlist's current index, or 0 without a playlist, with
				// player type 0.
				intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				// Send prev to the player if it's active
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Otherwise just tell the playlist to move back
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				// Send next to the player if it's active
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Otherwise just tell the playlist to advance
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track index; an item id of -1 is
	 * not a track entry and goes to the superclass, as do unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int groupId = item.getGroupId();
		final int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Track info only stores the item and shows progress dialog 3; onPrepareDialog for id 3
		// then starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;

		} else if (groupId == 1) {
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSetRingtone(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}

			return true;

		} else if (groupId == 2) {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSetRingtone(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}

			return true;

		} else if (groupId == 3) {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSetRingtone(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}

			return true;

		} else if (groupId == 4) {
			// Shares buildNowPlayingText for the chosen row as plain text, falling back to the app
			// name if it comes back empty; a missing playlist or item shows an error toast.
			if (shareMenuEnabled) {
				Intent intent = null;
				int messageId = -1;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);

						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

					} else {
						messageId = R.string.error_could_not_get_selected_item;
					}

				} else {
					messageId = R.string.error_no_playlist;
				}

				if (intent != null) {
					startActivity(intent);

				} else if (messageId != -1) {
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}

			return true;

		} else if (groupId == 11) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent handed to the cache service to
					// fire after the download. Each PendingIntent gets its own request code from
					// IdGenerator, so the play and load PendingIntents are kept apart rather than
					// reused from an earlier equal one.
					int code = IdGenerator.next();
					int flags = 0;
					Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
					String title = audioItem.title;

					intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", index);
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", playlist.id);
					}

					intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
							Audio257735_PlaylistManager.getActionPrefix());

					if ((title != null) && !title.isEmpty()) {
						intent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
					}

					Intent playlistLoadIntent = Audio257735_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, flags));

					PendingIntent playIntent = PendingIntent.getService(this, code, intent, flags);

					if (playIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;

					} else if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, playIntent);

					} else {
						Intent cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, this
								.getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", playIntent);

						startService(cacheIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}

			return true;

		} else if (groupId == 12) {
			// Plain download: the same two routes as above, but autoplay false and no play intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);

						startService(cacheIntent);
					}
				}
			}

			return true;

		} else if (groupId == 13) {
			// Cancel acts only when the cache service is bound, since no intent route is used for
			// it.
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}

			return true;

		} else if (groupId == 19) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);

						cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
						this.startService(cacheIntent);
					}
				}
			}

			return true;

		} else if (groupId == 18) {
			// Restart-from-start: for the current track of the playing list, the service seeks to
			// 0 and the cache's saved progress is zeroed; for other tracks only the saved progress
			// is zeroed.
			boolean updateAdapter = false;

			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}

					updateAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					updateAdapter = true;
				}

				if (updateAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;

		} else if (groupId == 17) {
			// Stop and pause act only when the row is the current track of the list the service is
			// playing.
			boolean stopTrack = false;

			if ((audioService != null) && (playlist != null)) {
				stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			}

			if (stopTrack) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}

			return true;

		} else if (groupId == 16) {
			boolean pauseTrack = false;

			if ((audioService != null) && (playlist != null)) {
				pauseTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			}

			if (pauseTrack) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}

			return true;

		} else if ((groupId == 14) || (groupId == 15)) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the music controls from their stub, wires the buttons and list, restores saved
	 * state and then picks the playlist source: a manager load for expandable tracks or a playlist
	 * built here from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio257735_activity_title);

		ViewStub progressStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (progressStub != null) {
			progressStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the inflated layout's own id, which applyToolbarTheme and
			// onToolbarSwatchReady later look up.
			progressStub.setInflatedId(-1);
			View progressView = progressStub.inflate();
			if (progressView == null) {
				progressStub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appIconRes == -1) {
			this.appIconRes = AppInfo.getAppNameId(this);
		}

		boolean expandPlaylist = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A track-info request restored from saved state makes the load below use a max age of
			// 0.
			if (this.pendingTrackInfoItem != null) {
				expandPlaylist = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process some inputs
		Intent intent = this.getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is set up only on a first launch not opened from a notification; recreation
		// after rotation has saved state and does not replay.
		this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, no new request is made; only the refresh
		// flags are set and, when expanding, the animation.
		if (!Audio257735_PlaylistManager.isLoadingOrExpanding(this)) {
			final boolean requiresDataConnection = Playlist.isExpandable(
					this,
					R.array.Audio257735_track_types,
					R.array.Audio257735_track_files
			);

			this.playlistExpandable = requiresDataConnection;

			if (requiresDataConnection) {
				this.needRefreshAction = true;
				// For example, a normal first launch passes 86400000 ms, while an open track-info
				// dialog or a pending track-info fetch passes 0.
				long maxAgeMillis = 86400000L; // 24 hrs in millisecs

				if (this.showingTrackInfo || expandPlaylist) {
					maxAgeMillis = 0L;
				}

				this.loadPlaylist(maxAgeMillis);

			} else {
				// Tracks needing no manager are built synchronously, with the persisted modes and
				// the class name as playlist id, and shown at once.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio257735/playlist_738698_495624_257735";
				Playlist.PlaylistBuilder tracks = expander.addTracks(
						this,
						R.array.Audio257735_track_files,
						R.array.Audio257735_track_titles,
						R.array.Audio257735_track_descriptions,
						R.array.Audio257735_track_types
				);
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.shuffleMode = this.getPlaylistMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.id = this.getClass().getName();

				this.playlist = tracks.build();

				this.refreshPlaylistAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio257735_track_types,
						R.array.Audio257735_track_files
				);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio257735_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow the volume keys to set the music volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads, if any
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The rotation at creation is kept in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		this.applyToolbarTheme(-1);
	}

	/**
	 * Id 2 is the track-info dialog, whose content view is kept in trackInfoView for
	 * onPrepareDialog; id 3 is the indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and removes the
						// dialog so the next request builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	 * Keeps the share action only when enabled; keeps the refresh item only when
	 * needRefreshAction, starting a deferred animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show ads, if any
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its result is not posted to a destroyed activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and re-expands the playlist; stop sends the stop intent;
	 * shuffle items change the mode but report unhandled, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh: {
				handled = true;

				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share: {
				handled = true;

				AudioItem audioItem = null;

				String nowPlaying = "";

				// A prepared service supplies the share text and, for a shareable current item,
				// its uri; otherwise the playlist's current item is used, and the app name is the
				// last fallback.
				if ((this.audioService != null) && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, trackTitle);
					}

					audioItem = this.audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}

				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconRes));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items count as handled only when a playlist exists; without one nothing
			// changes.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				handled = true;

				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

					this.startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		return (handled) ? true : ((super.onOptionsItemSelected(item)) ? true : false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are saved each time the activity leaves the
		// foreground.
		this.savePlaybackState();

		this.retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the track-info fields each time it shows; dialog 3 starts the fetch
	 * for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (view != null) {
					String titleText = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
							? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title);

					view.setText(titleText);
				}

				// Artist, album, year, stream details and description each show their heading,
				// divider line and text only when their text is non-empty; otherwise all three are
				// hidden.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {

						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {

						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {

						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {

						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {

						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after layout, when the restored
							// trackInfoScrollY can be reached.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			final AudioItem item = this.pendingTrackInfoItem;

			if (item != null) {
				// A live stream fetches its page only when the uri differs from lastHtml;
				// otherwise the dialog opens at once with ShoutcastInfo.empty(), which shows the
				// item title only.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;

						AudioItemResultListener listener = new AudioItemResultListener(this, item);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						this.trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{item.uri});

					} else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}

				} else {
					this.pendingTrackInfoItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(callback);
						this.trackInfoTask = task;

						try {
							// Prepare the selected item
							String filename = item.uri;

							// Assets live under the playlist folder when one is set; e.g. folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + '/' + filename;
							}

							AssetFileDescriptor assetDescriptor = this.getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{assetDescriptor});

						} catch (IOException e) {
							e.printStackTrace();

							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;

							if (this.handler != null) {
								this.handler.post(new ShowTrackInfoTask(this, item));
							}
						}

					} else {
						// Non-asset tracks are read by FileInfoTask from their uri.
						FileInfoTask task = new FileInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, TrackInfoErrorTask is posted instead of fetching.
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();

			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = this.getPlaylistMode();
				int activeItem;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					activeItem = R.id.shuffle_mode_off;
				} else {
					activeItem = R.id.shuffle_mode_on;
				}

				MenuItem item = shuffleModeMenu.findItem(activeItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();

			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int activeItem;

				switch (mode) {
					case ALL_TRACKS:
						activeItem = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						activeItem = R.id.repeat_mode_single;
						break;

					default:
						activeItem = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatModeMenu.findItem(activeItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from the storage requests; pendingRingtoneType holds the track index
		// saved when the request was made.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Whatever happened above, we no longer need to keep track of this
		this.permissionRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * For manager-sourced playlists, a returning activity re-expands if the manager's status is
	 * EXPANDED or reloads if it is SAVED; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio257735_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L; // 24 hrs in millisecs
				this.loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change; onPause clears it again.
		this.retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, refresh flags and title; the scroll offset is read from the live
	 * dialog only while it is showing, otherwise the previous value is kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

		if (this.pendingTrackInfoItem != null) {
			savedInstance.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		savedInstance.putString("LastBad7Html", this.lastHtml);
		savedInstance.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstance.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstance.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstance.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstance.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstance.putString("TrackInfoYear", this.trackInfoYear);
		savedInstance.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstance.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstance.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstance.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstance.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstance.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from PodcastPreferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService if it's not already bound
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;

			Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
			this.cacheServiceBound = true;
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes at once with whatever service is already known; the connection callback
		// refreshes again when binding completes.
		this.refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio257735_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Kill the cache-update task
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// Unbinding while only binding is pending is allowed because the connection was registered
		// by bindService.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no swatch color, so the controls keep their color; the foreground
	 * goes to applyToolbarTheme, which also treats -1 as use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}


	// LOCAL CLASSES

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts only while the service plays this activity's playlist, so
	 * another list's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!Audio257735.this.isPlayingPlaylist()) {
				return;
			}

			if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				// Update the playback buttons based on the new state
				final String stateName = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
				intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
						if (audioService != null) {
							Audio257735.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio257735.this.updatePlayPauseButtons(true);
						Audio257735.this.stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						Audio257735.this.setCurrentTime("0:00");
						break;
					}

					// On stop, progress resets and a real title is blanked; a showing no_track
					// text stays.
					case Stopped:
						Audio257735.this.resetProgress();
						Audio257735.this.updatePlayPauseButtons(false);
						Audio257735.this.stopBlinking();

						if ((statusText != null) && (!statusText.equals((getString(R.string.no_track))))) {
							Audio257735.this.setTrackTitle("");
						}

						break;

					case Playing: {
						Audio257735.this.refreshPlayerUi();
						Audio257735.this.updatePlayPauseButtons(true);
						Audio257735.this.stopBlinking();

						break;
					}

					// Pause shows the play button and starts flashing the current time.
					case Paused:
						Audio257735.this.updatePlayPauseButtons(false);
						Audio257735.this.startBlinking();
						break;

					default:
						break;
				}

				// Update any playlist views based on the state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					Audio257735.this.setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title shows no_track; when the service is stopped and a real title was
				// showing, the title is blanked instead.
				String trackTitle = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");

				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null) && (!statusText.equals((getString(R.string.no_track))))) {
							trackTitle = "";
						}
					}
				}

				Audio257735.this.setTrackTitle(trackTitle);
			} else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
				// The now-playing text broadcast already covers track changes

			} else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the title text when a message is present.
				String errorMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio257735.this.setTrackTitle(errorMessage);
				}
			}

			return;
		}
	}

	/**
	 * Installs playlists produced by the playlist manager and stops the refresh animation when an
	 * expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the activity's playlist is replaced: true when the service has
				// no playlist or holds the old one, so it then receives the new one too.
				boolean serviceIsCurrentList = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded playlist comes from the manager's static slot and takes the persisted
				// modes over whatever it stored.
				Playlist loadedPlaylist = Audio257735_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					expandPlaylistFromIntent(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist immediately
					savePlaylist();

					// Ensure that the playlist contents match
					if (serviceIsCurrentList) {
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}

					Audio257735.this.refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}

			} else if ("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build the playlist from the bundled track resources instead
				expandPlaylist();

			} else if ("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as after a load, but without saving here, since the expand
				// request already asked the manager to save after expanding.
				boolean serviceIsCurrentList = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio257735_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					expandPlaylistFromIntent(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Ensure that the playlist contents match
					if (serviceIsCurrentList) {
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}
				}

				// The animation stops even when no playlist was produced.
				Audio257735.this.stopRefreshAnimation();

			} else if ("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelnoren.suaraayamhutan.Audio257735.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
					// animation.
					PlaylistStatus possibleStatus = PlaylistStatus.valueOf(statusName);
					switch (possibleStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							Audio257735.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}

			return;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
			}

			return;
		}
	}

	/**
	 * Runs on a background thread reading the activity's playlist and services, and brings the
	 * cache's pin and status records in line with the files on disk and the current playback.
	 * Reports true when any record changed so the rows are redrawn.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio257735 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean playlistChanged = false;

			if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
				// wiFiAvailable holds BackgroundSettings.isCacheEnabled() and wiFiTransfersOnly
				// holds BackgroundSettings.isQueueEnabled(); a false first flag unpins or resets
				// downloaded entries even when their files exist.
				boolean wiFiAvailable = BackgroundSettings.isCacheEnabled();
				boolean wiFiTransfersOnly = BackgroundSettings.isQueueEnabled();

				AudioService service = this.activity.audioService;

				if (service != null) {
					boolean playlistCurrentlyPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
					// When another list is playing, an empty item stands in as the current item,
					// so no row here matches it.
					AudioItem currentItem = (playlistCurrentlyPlaying) ? service.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();

					// Cancellation is checked before each item, so onStop's cancel ends the scan
					// early.
					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								// A pinned entry whose file is gone is unpinned; an unpinned
								// DOWNLOADED entry is pinned if its file exists, else reset to
								// NONE.
								if (cacheItem.pinned) {
									boolean keepPinned = wiFiAvailable && Audio257735.isCachedFile(this.activity, cacheItem.filePath);

									if (!keepPinned) {
										// The cached file is gone, so unpin it
										this.activity.audioCacheService.setPinned(uri, false);
										playlistChanged = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = wiFiAvailable && Audio257735.isCachedFile(this.activity, cacheItem.filePath);

									if (fileAvailable) {
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With the queue flag on, queued downloadable non-stream items are
								// started; otherwise a PLAYING or STREAMING record on a row that
								// is not the current track becomes STOPPED.
								if (wiFiTransfersOnly && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Resume the queued download
										this.activity.audioCacheService.startDownload(audioItem.uri);
									}

								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!playlistCurrentlyPlaying || !isCurrentItem)) {
									// Fix any apparent stale player states
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current row takes its status from the service; e.g. a streaming
							// current track is marked STREAMING, while another row still marked
							// PLAYING became STOPPED above.
							if (playlistCurrentlyPlaying && isCurrentItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if (service.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the pin records are reconciled; no
					// playback status is touched.
					int count = currentPlaylist.size();

					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								if (cacheItem.pinned) {
									if (wiFiAvailable && Audio257735.isCachedFile(this.activity, cacheItem.filePath)) {
										continue;
									}

									// The cached file is gone, so unpin it
									this.activity.audioCacheService.setPinned(uri, false);

								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (wiFiAvailable && Audio257735.isCachedFile(this.activity, cacheItem.filePath)) {
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								playlistChanged = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			// The Boolean goes to onPostExecute, which redraws the rows on the main thread unless
			// the task was cancelled.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;

			if (!this.isCancelled() && playlistChanged && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
