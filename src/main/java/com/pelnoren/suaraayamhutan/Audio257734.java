/*
 * Runs the audio list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and download and pin state through a bound
 * AudioCacheService. onCreate either builds the playlist at once from resource arrays or asks
 * Audio257734_PlaylistManager to load or expand it, and PlaylistManagerReceiver takes the result
 * and hands it to the service through syncServicePlaylist. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, cancels the cache
 * task, unbinds both services and drops the receivers. Controls, seek bar and title follow the
 * service through refreshPlayerUi, the one-second progressUpdater loop and AudioServiceReceiver.
 * Shuffle and repeat modes persist in shared preferences, and long-pressing a row opens a context
 * menu whose group id picks a ringtone, share, download or track info action.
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
 * Acts as the click listener for the player buttons and as the PlaylistAdapter row-click and
 * context-menu listener, so taps and long presses on rows come back into playTrack and
 * onCreateTrackContextMenu.
 */
@SuppressWarnings("WeakerAccess")
public class Audio257734 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean readyFlag = true;
	/**
	 * Static, so one resolver serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ThemeHelper parentResolver = new AndromoActivity.ThemeHelper();

	/**
	 * Request code for the system write-settings screen, kept apart from the codes 1 to 3 that the
	 * storage permission request uses for ringtone, notification and alarm.
	 */
	private   static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * "getting" dialog starts the metadata fetch and is removed once a result or error arrives.
	 */
	private   static final int DIALOG_TRACK_INFO = 2;
	private   static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Name handed to AudioCacheService.loadAndMerge once the cache is connected.
	 */
	private   static final String TIMESTAMP_FILENAME  = "Audio257734_cache.dat";
	/**
	 * File the playlist manager loads from, saves to and expands into; it is also baked into the
	 * reload intent of a download-and-play request.
	 */
	private   static final String PLAYLIST_FILENAME   = "Audio257734_playlist.json";

	/**
	 * Shuffle and repeat modes are stored by enum name under these two keys in the getPrefs file;
	 * getShuffleMode and getRepeatMode read them back with valueOf.
	 */
	private   static final String PLAYLIST_MODE      = "PLAYLIST_MODE";            //NON-NLS
	private   static final String REPEAT_MODE        = "REPEAT_MODE";              //NON-NLS
	/**
	 * These three keys go to the activity's own getPreferences file in savePlaybackState;
	 * refreshPlaylistView reads LIST_INDEX back to restore the scroll position.
	 */
	private   static final String LIST_INDEX         = "listIndex";                //NON-NLS
	private   static final String CURRENT_TRACK      = "currentTrack";             //NON-NLS
	private   static final String PLAYER_STATE       = "playerState";              //NON-NLS

	private   int                lastRotation = -1;
	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether a
	 * title may be replaced or cleared, and saved across recreation.
	 */
	private   String             statusText;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it is reset to -1
	 * after the first attempt in either onServiceConnected or refreshPlaylistView.
	 */
	private   int                autoPlayTrack    = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private   boolean            retainingInstance;
	/**
	 * Stays -1 until onCreate resolves it; used to name the app in the fallback share text.
	 */
	int                          appNameIndex     = -1;

	private   AudioService       audioService;
	/**
	 * audioServiceBinding is set when bindService is called and cleared only in onStop, so onStart
	 * and playTrack never bind twice and onStop unbinds even if the connection never arrived.
	 */
	private   boolean            audioServiceBound = false;
	private   boolean            audioServiceBinding = false;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
	 * null field means it is not registered.
	 */
	private   LocalBroadcastManager localBroadcastManager;
	private   AudioServiceReceiver  audioServiceReceiver;
	private   SetRingtoneReceiver   setRingtoneReceiver;
	private   PlaylistManagerReceiver playlistManagerReceiver;

	private   ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on each connection: it takes the service from the binder, refreshes the UI,
		// reconciles playlists and then consumes at most one pending autoplay request.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; get() can yield null, which is why
			// later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			audioServiceBound = true;
			refreshPlayerUi();
			// A paused service on this playlist makes the elapsed-time text blink.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startStatusBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this same playlist, the activity and adapter switch
				// to the service's object so both sides share one current index and state. If the
				// service holds nothing, it gets ours. If it holds a different non-empty playlist,
				// it is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay may start playback only when the service is stopped or paused on
				// another playlist. A pause on this playlist is never overridden. Example: service
				// paused on this list and autoPlayTrack is 2, so nothing plays but the request is
				// still cleared.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the launch intent takes priority over the plain "play the
				// first track" request, and both flags are cleared whether or not playback
				// started, so reconnecting later does not replay.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}

			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}

	};


	/**
	 * Set right after bindService in onStart as well as on connection, so a second onStart before
	 * the callback does not bind again; cleared in onStop and on disconnect.
	 */
	private   boolean          cacheBound;
	private   AudioCacheService audioCacheService;
	private   AudioCacheApi cacheListener;
	private   ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The cache file must be opened before the timestamp data is merged into it and before
		// syncCache reads item states from it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.loadAndMerge(TIMESTAMP_FILENAME);
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}

	};


	/**
	 * View references are looked up lazily by findViewById; onStop clears trackTitleView and
	 * seekBar so they are found again after the next start.
	 */
	protected RecyclerView         recyclerView;
	protected LinearLayoutManager  layoutManager;
	private   SeekBar    seekBar;
	private   TextView   currentTimeView;
	private   TextView   totalTimeView;
	private   TextView   trackTitleView;
	private   ImageButton playButton;
	private   ImageButton pauseButton;

	/**
	 * Non-null only while the options menu keeps its refresh item; start and stop of the refresh
	 * animation swap its action view.
	 */
	private   MenuItem    refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; it is saved across recreation.
	 */
	private   boolean     startProgressWhenReady;
	/**
	 * True when the playlist comes from expanding resource data, which is the only case where the
	 * refresh menu item is kept.
	 */
	private   boolean     needRefreshAction;
	private   boolean     playlistIsExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it asks for track 0 once
	 * the playlist and service are both ready.
	 */
	private   boolean     autoPlayPending;

	private   View               trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or TrackTagCallback and saved and
	 * restored across recreation so the dialog can be shown again.
	 */
	int          trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is under way; saved as "GettingTrackInfo" so a recreated
	 * activity reopens the progress dialog and fetches again.
	 */
	AudioItem         trackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	volatile String      lastBadHtml;  // Last bad HTML -- so we know not to keep re-trying it.

	/**
	 * Each run flips currentTimeView between visible and invisible; BlinkController decides when
	 * runs happen, and stopStatusBlink leaves the view visible.
	 */
	private   BlinkController statusBlinker = new BlinkController(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					statusBlinkVisible = !statusBlinkVisible;
				}
			}
		}
	);
	/**
	 * Visibility to apply on the next blink run.
	 */
	private   boolean        statusBlinkVisible = false;

	/**
	 * Shows the service's position on the seek bar and in the time text, then reposts itself every
	 * 1000 ms while the service is playing, so the loop ends by itself once playback stops;
	 * refreshPlayerUi starts it.
	 */
	private   Runnable   progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");  //NON-NLS
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The activity's playlist; after a connection or a sync it can be the very object the service
	 * holds.
	 */
	private   Playlist          playlist;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancelling, and saved across recreation.
	 */
	boolean                     showingTrackInfo;
	/**
	 * Each flag gates both the matching context menu entry and its handler in
	 * onContextItemSelected.
	 */
	private   boolean           showRingtoneMenu       = true;
	private   boolean           showNotificationMenu   = true;
	private   boolean           showAlarmMenu          = true;
	private   boolean           showShareMenu          = true;
	private   boolean           showShareAction        = true;

	private   int toolbarColor;
	/**
	 * One Toast is reused so each new message replaces the text of the previous one.
	 */
	private   Toast        toast   = null;
	/**
	 * Both colours are replaced by applyThemeColors: active for the play controls and texts,
	 * inactive for shuffle and repeat when they are off.
	 */
	private   int          activeColor   = (0xDFFFFFFF);
	private   int          inactiveColor = (0xDFFFFFFF);
	private   PlayerType   playerType = PlayerType.STREAM;

	/**
	 * Created while the activity is constructed, so runnables posted from fetch callbacks run on
	 * that thread, where dialogs can be touched.
	 */
	private   final Handler      handler            = new Handler();
	/**
	 * Latest cache reconciliation task; onStop cancels it.
	 */
	private   CacheSyncTask      cacheTask;

	/**
	 * Remember a ringtone request across the permission prompt and the settings screen round trip;
	 * -1 in both means nothing is pending.
	 */
	private   int                pendingRequestCode = -1;
	private   int                pendingTrackIndex = -1;

	/**
	 * Reports false only when the telephony service says the phone type is PHONE_TYPE_NONE; a
	 * missing TelephonyManager counts as having a phone. It hides the ringtone entry and blocks
	 * ringtone requests.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * From API 23 the app needs the write-settings grant to change system sounds; older releases
	 * need no check, so the method returns true.
	 */
	private   boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by the button id; back or a tap
	 * outside goes to cancelListener.
	 */
	private   void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request first so the rationale dialog and onRequestPermissionsResult know which
	 * track and type to use. Without storage permission it asks, through a rationale dialog when
	 * the system wants one, and the result arrives with requestCode 1, 2 or 3. With permission it
	 * acts at once. Example: group 2 on row 4 with permission granted calls
	 * setRingtoneFromTrack(4, TYPE_NOTIFICATION) and clears the pending pair.
	 */
	private   void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Audio257734.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							}
							else {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		// request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (requestCode) {
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A positive answer opens the system write-settings screen for this package; onActivityResult
	 * checks the grant again and resumes with the stored request and track.
	 */
	private   void showWriteSettingsDialog(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					}
					else {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
	 * and, for ringtones, a phone; each failure shows a toast and returns. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
	 * back through the RINGTONE_SET or ERROR broadcast.
	 */
	private   void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", trackItem);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the label used in error toasts; any type other than alarm, notification or ringtone
	 * throws, and the callers here only pass those three.
	 */
	private   String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:         resId = R.string.alarm_sound;              break;
			case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound;       break;
			case RingtoneManager.TYPE_RINGTONE:      resId = R.string.ringtone;                 break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);  //NON-NLS
		}

		return getString(resId);
	}


	/**
	 * Sets the current index on the activity's playlist, then, when the adapter has the item and
	 * the service is known, hands the service this playlist and starts playback of that index.
	 */
	private   void playTrack(int trackIndex) {
		Playlist playlist = this.playlist;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Before playing, the service receives this playlist with startPosition 0 and autoplay
			// off, and the track travels as an intent extra. If the service is not bound yet, it
			// is bound with that same intent.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// With the view reference dropped, refreshPlayerUi takes the now-playing text from the
			// service instead of keeping the old title.
			trackTitleView = null;  // Force it to refresh

			// When not yet bound, the same play intent is used to bind, and the connection
			// callback refreshes the UI; when bound, the UI is refreshed at once.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	private   void setCurrentTimeText(String text) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
			this.currentTimeView = currentTimeView;
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private   void setTotalTimeText(String text) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
			this.totalTimeView = totalTimeView;
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private   void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");  //NON-NLS
	}

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private   static String getEventAction() {
		return "Audio".toLowerCase() + "_event";  //NON-NLS
	}

	/**
	 * Builds "title (artist, album, genre)", leaving out empty parts and the parentheses when all
	 * three are empty, and appends the uri for shareable items. Without a title the uri alone is
	 * used. Example: title "Dawn", no artist, album "Forest", genre "Nature" gives "Dawn (Forest,
	 * Nature)". The result, possibly empty, is formatted into the listening_to string.
	 */
	private String getAudioDescription(AudioItem audioItem) {
		String audioDesc = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album  = audioItem.album;
				String genre  = audioItem.genre;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				if (hasArtist || hasAlbum || hasGenre) {
					audioDesc = title + " (";  //NON-NLS
					if (hasArtist) {
						audioDesc += artist;
						if (hasAlbum) {
							audioDesc += ", " + album;
						}
						if (hasGenre) {
							audioDesc += (", " + genre);
						}
					}
					else {
						if (hasAlbum) {
							audioDesc += album;
							if (hasGenre) {
								audioDesc += (", " + genre);
							}
						}
						else if (hasGenre) {
							audioDesc += genre;
						}
					}
					audioDesc += ")";  //NON-NLS
				}
				else {
					audioDesc = title;
				}

				if (audioItem.isShareable()) {
					if (audioDesc.length() > 0) {
						audioDesc += " ";  //NON-NLS
					}
					audioDesc += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				audioDesc = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, audioDesc);
	}

	/**
	 * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
	 */
	private   void syncCache() {
		// Called both from the cache connection and from refreshPlaylistView, so the task runs for
		// whichever of the two finds the cache service and the playlist both present; the task
		// reaches the activity through its field.
		if (audioCacheService != null && playlist != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private   boolean isCachedFileAvailable(String filePath) {
		// False for a null or empty path or an unbound cache; otherwise the cache service maps the
		// stored path to a file whose existence is checked.
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Moves the service onto a newly loaded playlist without losing its place. A service on a
	 * different playlist is left alone. If the service holds an equal-content but separate object,
	 * the new list gets the service's current index, re-found by item and then by uri when the
	 * stored index no longer points at the playing item, plus the service's playback state.
	 * Example: service index is -1 while it plays item X; X is found at 5 in the new list and 5
	 * becomes current.
	 */
	private   void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				playlist.playbackState = audioService.getPlaybackState();
			}

			// This is reached when the service had no playlist, an equal one, or the same one. The
			// new object replaces it and startPosition goes back to 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the long-press menu built in onCreateTrackContextMenu.
	 */
	@Override
	public   boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id carries the action, matching
		// menu.add(group, position, …) in onCreateTrackContextMenu. The groups are 1 ringtone, 2
		// notification sound, 3 alarm, 4 share and 6 track info. Groups 11 to 19 are download with
		// autoplay, download, cancel download, play, play, pause, stop, clear progress and delete
		// file.
		int trackIndex = item.getItemId();
		// Items added by this activity always carry a row position of 0 or more; anything else
		// goes to the base class.
		if (trackIndex != -1) {  // playlist item
			int itemGroup = item.getGroupId();
			if (itemGroup != 6) {
				switch (itemGroup) {
					// Ringtone, notification and alarm share one flow: the write-settings grant
					// comes first and storage permission second, and the request and track are
					// kept across both prompts.
					case 1:
						// set as ringtone
						if (showRingtoneMenu) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, trackIndex);
							}
							else {
								showWriteSettingsDialog(1, trackIndex);
							}
							return true;
						}
						break;

					case 2:
						// set as notification sound
						if (showNotificationMenu) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, trackIndex);
							}
							else {
								showWriteSettingsDialog(2, trackIndex);
							}
							return true;
						}
						break;

					case 3:
						// set as alarm sound
						if (showAlarmMenu) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, trackIndex);
							}
							else {
								showWriteSettingsDialog(3, trackIndex);
							}
							return true;
						}
						break;

					// Sends the item's description as plain text through the system chooser; a
					// missing item or playlist only shows a toast and the menu still reports
					// handled.
					case 4:
						// share
						if (showShareMenu) {
							Intent intent = null;
							Playlist playlist = this.playlist;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									String audioDesc = getAudioDescription(audioItem);
									if (audioDesc.length() == 0) {
										audioDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, audioDesc);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;

					default:
						switch (itemGroup) {
							// Download then play: a PendingIntent wrapping a PLAY intent for
							// AudioService, with the track, playlist id, manager prefix, title and
							// a nested PendingIntent that reloads the saved playlist, is handed to
							// the cache service with the download. Each PendingIntent takes a
							// fresh IdGenerator request code, because intents differing only in
							// extras would otherwise resolve to the same PendingIntent.
							case 11: {  // download
								Playlist playlist = this.playlist;
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										int actionId = IdGenerator.next();
										Playlist localPlaylist = this.playlist;
										String audioTitle = audioItem.title;

										Intent playIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
										if (localPlaylist != null) {
											playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", localPlaylist.id);
										}
										playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio257734_PlaylistManager.getPackagePrefix());
										if (audioTitle != null && !audioTitle.isEmpty()) {
											playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", audioTitle);
										}

										// Build the load Intent and wrap it in a pending intent
										Intent loadIntent = Audio257734_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

										playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										PendingIntent autoPlayIntent = PendingIntent.getService(this, actionId, playIntent, 0);

										if (autoPlayIntent != null) {
											// With the cache bound the download is requested
											// directly; otherwise the cache service is started
											// with a DOWNLOAD intent carrying the same uri and
											// autoplay intent.
											if (audioCacheService != null) {
												audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
											}
											else {
												Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
												intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
												intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", autoPlayIntent);
												startService(intent);
											}
											getEventAction();
											getActivityTitleForAnalytics();
										}
										else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											return true;
										}
									}
								}
								break;
							}

							// Plain download without autoplay, by direct call when bound or by a
							// DOWNLOAD intent otherwise.
							case 12: {
								Playlist playlist = this.playlist;
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.startDownload(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								break;
							}

							// Cancelling needs a bound cache service; without one the case falls
							// through to the final return true.
							case 13: {
								Playlist playlist = this.playlist;
								if (playlist != null && audioCacheService != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								break;
							}

							case 14:
							case 15:
								playTrack(trackIndex);
								getEventAction();
								getActivityTitleForAnalytics();
								break;

							// Pause and stop act only when the service plays this playlist and the
							// row is its current track, so a long press on another row does
							// nothing.
							case 16:
								// pause
								if (audioService != null && playlist != null) {
									boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
									if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);

										Intent mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
										startService(mediaIntent);
										return true;
									}
								}
								break;

							case 17:
								// stop
								if (audioService != null && playlist != null) {
									boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
									if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);

										Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
										startService(mediaIntent);
										return true;
									}
								}
								break;

							// For the current track of this playlist the player also seeks to 0;
							// for any other row only the stored progress is reset. The list
							// redraws so progress indicators update.
							case 18:  // Clear Progress
								if (audioService != null && this.playlist != null) {
									Playlist playlist = this.playlist;
									boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
									boolean clearProgress = false;
									if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
										}
										clearProgress = true;
									}
									else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
										clearProgress = true;
									}

									if (clearProgress) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break;

							// Removes the downloaded file, directly when the cache is bound or
							// through a DELETE intent otherwise.
							case 19: {  // Delete File
								Playlist playlist = this.playlist;
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(trackIndex);

									if (audioItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
										startService(intent);
										return true;
									}
								}
								break;
							}

							default:
								return super.onContextItemSelected(item);
						}
						break;
				}
			}
			else {  // playlist item track info
				// Storing the item and opening the progress dialog starts the fetch, because
				// onPrepareDialog runs for that dialog and launches the matching task.
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}

			// Every playlist-item group that did not return earlier, including the gated cases
			// whose flag is off, still reports the selection as handled.
			return true;
		}


		return super.onContextItemSelected(item);
	}

	/**
	 * Each entry uses the row position as item id and the action as group id, which
	 * onContextItemSelected decodes. Track info appears only for a real item, the ringtone entry
	 * needs a phone, and download entries follow the cache state: cached offers delete, queued or
	 * downloading offers cancel, anything else offers download-and-play and download.
	 */
	@Override
	public   void onCreateTrackContextMenu(ContextMenu menu, int position) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			String title;

			if (audioItem != null) {
				title = audioItem.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The download entries follow the track's state in the cache.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() && audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getItem(audioItem.uri).state;
				if (audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private   void showToast(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);  //NON-NLS
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sequential gets the shuffle icon with the inactive colour, shuffle only switches to the
	 * active colour, and any other mode resets to the inactive look.
	 */
	private   void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;

		if (imageView != null) {

			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, reshuffling on SHUFFLE. The
	 * service list is shuffled again only if there is no activity playlist or hasSameOrder reports
	 * that its order differs. The mode is committed to preferences by name, and the toast is
	 * skipped when the caller passes null, as the options menu does.
	 */
	private   void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist playlist = this.playlist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}


	/**
	 * Off uses the plain repeat icon in the inactive colour; one-track swaps to the repeat-one
	 * icon and all-tracks keeps the plain icon, both tinted with the active colour.
	 */
	private   void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		int color;

		if (imageView != null) {

			switch (repeatMode) {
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
	 * Pushes the mode to the service and the playlist, updates the indicator and commits the mode
	 * name to preferences.
	 */
	private   void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private   void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The stored preference wins, defaulting to OFF; playlist and service are consulted only if no
	 * preferences object comes back. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private   Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Play hands the service this playlist and its current index, or 0 without a playlist.
	 * Previous and next go to the service only while it plays this playlist; otherwise they move
	 * the playlist's own index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public   void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventAction();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private   Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * True only when the service is known and holds a playlist that isSamePlaylist matches with
	 * ours; most UI updates are gated on it.
	 */
	private   boolean isPlayingPlaylist() {
		return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns early if the controls layout is missing. When the service is not on this playlist,
	 * the bar is disabled and everything shows zero and no_track. When prepared, the bar's maximum
	 * becomes the duration, the title is refreshed if the view was dropped or shows nothing
	 * useful, times are set and the progress loop starts if playing.
	 */
	private   void refreshPlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");  //NON-NLS
			setTotalTimeText("0:00");  //NON-NLS
			setTrackTitle(getString(R.string.no_track));
			stopStatusBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			String text;
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				text = TimeFormatter.format(pos);
			}
			else {
				seekBar.setProgress(0);
				text = "0:00";  //NON-NLS
			}

			setCurrentTimeText(text);

			duration = audioService.getDuration();
			text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";  //NON-NLS
			setTotalTimeText(text);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// A fresh listener is set on every refresh; user drags seek only while the service plays
		// this playlist, but the time text follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {

					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override public final void onStartTrackingTouch(       SeekBar sb) {}
			@Override public final void onStopTrackingTouch(        SeekBar sb) {}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText is stored even when the view is missing, so saved state and later checks see the
	 * latest title.
	 */
	private   void setTrackTitle(String text) {

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Pause is shown only when playing and the service is on this playlist; the play and pause
	 * buttons always have opposite visibility.
	 */
	private   void updatePlayPauseButtons(boolean playing) {

		boolean isPlaying = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private   void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Forces the time text back to visible so a stop in mid-blink does not leave it hidden.
	 */
	private   void stopStatusBlink() {

		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null uri never counts as new, and a uri equal to the last failed one is not fetched again.
	 */
	private   boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Replaces the refresh item with a progress layout, or, before the menu exists, records the
	 * request for onCreateOptionsMenu.
	 */
	private   void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			// the menu item is not there yet; start once it is created
			startProgressWhenReady = true;
		}
	}

	private   void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A colour of -1 means use the toolbar theme's text colour; if the theme attribute is missing,
	 * the previous active colour stays. The inactive colour is the theme's secondary text colour
	 * derived from the active one, or the active colour itself without a theme. Play, pause, prev,
	 * next and both time texts get the active colour; shuffle and repeat get the inactive one.
	 */
	private   void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Reconciles every playlist item's cache entry with the files on disk and with what the
	 * service is doing, off the UI thread; it returns whether anything changed and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio257734 activity;

		/**
		 * Checks isCancelled on each loop pass so onStop can stop it between items.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;

			Audio257734 activity = this.activity;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Check the state of all the downloaded files
				boolean cacheEnabled = BackgroundSettings.isCacheEnabled();
				boolean queueEnabled = BackgroundSettings.isQueueEnabled();

				if (activity.audioService != null) {
					// When the service plays a different playlist, no item can be the playing one,
					// so stale PLAYING or STREAMING entries are all marked stopped.
					boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is matched
					// against instead of the service's item.
					AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean playing = item.matches(serviceItem);
							AudioCacheService cache = activity.audioCacheService;

							if (cache.isDownloaded(key)) {
								CacheItem cacheItem = cache.getItem(key);

								// A pinned entry stays pinned only while caching is enabled and
								// its file exists; a downloaded but unpinned entry is pinned if
								// its file exists and reset to NONE if not.
								if (cacheItem.pinned) {
									// Make sure the file still exists, otherwise un-pin it
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
										cache.setPinned(key, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure the file still exists before pinning it
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
										cache.setPinned(key, true);
									}
									else {
										cache.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// A queued entry starts downloading when the queue is enabled and
								// the item is downloadable and not live.
								if (queueEnabled && currentState == CacheItem.CacheState.QUEUED) {
									// Start if queued
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.startDownload(item.uri);
									}
								}
								else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playing)) {
									// Mark as stopped if no longer current
									cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// If we're currently playing (or paused), make sure the cache state matches
							if (samePlaylist && playing) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								cache.setItemStatus(key, state);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only the pin and file checks run. Example: an entry pinned
					// whose file was deleted is unpinned and counts as a change.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							AudioCacheService cache = activity.audioCacheService;

							if (cache.isDownloaded(key)) {
								CacheItem cacheItem = cache.getItem(key);

								if (cacheItem.pinned) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									cache.setPinned(key, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
										cache.setPinned(key, true);
									}
									else {
										cache.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}

			}
			else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Skipped after cancellation or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;

			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public   void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Clears the in-flight markers on the calling thread, then posts the dialog work to the
	 * handler. With a non-empty ShoutcastInfo the title gets the current song after two line
	 * breaks and a block of status, listener and bitrate lines; otherwise the item title alone is
	 * used. Example: item "Radio" with song "Chorus" becomes "Radio", a blank line and "Chorus".
	 * Artist, album and year are always blank on this path.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String eol = System.getProperty("line.separator");//NON-NLS
						String shoutcast;

						if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
							trackInfoTitle = ((shoutcastInfo.getSongTitle().length() > 0) ? (item.title + eol + eol + shoutcastInfo.getSongTitle()) : item.title);
							shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
												getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
												getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
												getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
												getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						}
						else {
							trackInfoTitle = item.title;
							shoutcast = "";
						}

						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);

					}

				}
			);
		}
	}

	/**
	 * Receives the stream page result for a live item; a null or empty result stores the uri in
	 * lastBadHtml so the next request for that stream skips the fetch and shows the plain info.
	 */
	final class ShoutcastInfoCallback implements HtmlFetchTask.ResultCallback {
		Audio257734 activity;
		AudioItem   item;

		ShoutcastInfoCallback(Audio257734 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo shoutcastInfo) {
			if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
				activity.lastBadHtml = item.uri;
			}
			activity.showTrackInfo(item, shoutcastInfo);
		}

		@Override
		public final void onError(String url, int code) {
			// onResult follows with the empty result, which marks the uri as bad.
		}
	}

	/**
	 * Receives tag data for a file or asset item, clears the in-flight markers and posts the
	 * dialog update; an empty tag title falls back to the item title.
	 */
	final class TrackTagCallback implements TrackInfoListener {
		Audio257734 activity;
		AudioItem   item;

		TrackTagCallback(Audio257734 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// A track without tags reads as four empty tags, so the item's title shows.
			final String title = (info != null) ? info.title : "";
			final String artist = (info != null) ? info.artist : "";
			final String album = (info != null) ? info.album : "";
			final String year = (info != null) ? info.year : "";
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public final void run() {
						activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

						activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						activity.trackInfoArtist = artist;
						activity.trackInfoAlbum = album;
						activity.trackInfoYear = year;
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;

						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no item to fetch, so the dialog closes
	 * instead of waiting.
	 */
	final class ClearTrackInfoRunnable implements Runnable {
		Audio257734 activity;

		ClearTrackInfoRunnable(Audio257734 activity) { this.activity = activity; }

		@Override
		public final void run() {
			activity.trackInfoItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/**
	 * Posted when the asset file cannot be opened; it closes the progress dialog and shows an
	 * error toast.
	 */
	final class AssetErrorRunnable implements Runnable {
		Audio257734 activity;
		AudioItem   item;

		AssetErrorRunnable(Audio257734 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * After the base class, the content ad container is handed to AdHelper.loadAd.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the playback
	 * state and current index when a playlist exists; commit writes synchronously. Nothing is
	 * saved before the layout manager exists.
	 */
	private   void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);

					Playlist playlist = this.playlist;
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}

			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action);
			}

		}

	}

	/**
	 * Handles the playlist manager's answers to load, expand, save and error requests sent by
	 * loadPlaylistFile, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();

			if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares the service with the old
				// playlist; when the service has none or the same one, it gets the new object
				// afterwards.
				boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap so the loaded playlist carries the user's
				// current shuffle and repeat choices rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio257734_PlaylistManager.getLastPlaylist();

				if (playlist != null) {
					Audio257734.this.playlist = playlist;
					Audio257734.this.playlist.repeatMode = repeatMode;
					Audio257734.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio257734.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();

					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(Audio257734.this.playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startStatusBlink();
					}
				}

			}
			else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A failed load falls back to rebuilding the playlist from resources.
				expandPlaylist();

			}
			else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as a loaded playlist but without saving or a player refresh; the
				// refresh animation stops whether or not a playlist came back.
				boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio257734_PlaylistManager.getLastPlaylist();

				if (playlist != null) {
					Audio257734.this.playlist = playlist;
					Audio257734.this.playlist.repeatMode = repeatMode;
					Audio257734.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio257734.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(Audio257734.this.playlist);
						audioService.startPosition = 0;
					}

				}

				stopRefreshAnimation();

			}
			else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once saved
			}
			else if ("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus, or valueOf throws; only an
				// expansion error changes the UI, by stopping the refresh animation.
				String statusString = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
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
	 * Follows player broadcasts, but every action is ignored unless the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				String state = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
				intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and resets the position, stopped resets
					// everything and clears a shown title, playing refreshes the whole player and
					// so restarts the progress loop, and paused starts the blink. The rows redraw
					// afterwards for any state.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");  //NON-NLS
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; while the service is stopped and a real title is
				// showing, new text is blanked instead of replacing it.
				String text = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Only the ERROR action reaches this branch; its message, when present, replaces the
			// track title.
			if (!"com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying this activity's name, load
	 * policy, modes and id, then asks the manager to expand the four resource arrays and save the
	 * result to PLAYLIST_FILENAME. The answer comes as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * the refresh animation runs until then.
	 */
	private   void expandPlaylist() {
		Intent managerIntent = new Intent("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio257734_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio257734/playlist_738698_495624_257734";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio257734_PlaylistManager.setLastPlaylist(builder.build());

		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257734_track_files);
		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257734_track_titles);
		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257734_track_descriptions);
		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257734_track_types);
		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name, so the playlist itself goes through the manager's
	 * static slot before the service is started.
	 */
	private   void savePlaylist() {
		Intent manager = new Intent("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.SAVE", null, this, Audio257734_PlaylistManager.class);
		manager.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio257734_PlaylistManager.setLastPlaylist(playlist);

		startService(manager);
	}

	@Override
	protected   String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected   String getActivityTitleForAnalytics() {
		return getString(R.string.Audio257734_activity_title);
	}

	@Override
	protected   boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public   String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected   boolean isDetailActivity() {
		return false;
	}

	@Override
	protected   boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected   boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Layout holding the music_controls stub and the recycler that onCreate looks up.
	 */
	@Override
	protected   void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returning from the write-settings screen resumes the stored ringtone request if the grant
	 * now holds, or drops it otherwise.
	 */
	@Override
	protected   void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public   void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the control bar, wires its buttons and the list, restores dialog and refresh state,
	 * reads the autoplay extras, and then gets a playlist either straight from resource arrays or
	 * through the playlist manager.
	 */
	@Override
	public   void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio257734_activity_title);

		// The stub is inflated once with music_controls; a null result hides it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo;

		// gettingTrackInfo becomes true if the info dialog was showing or a fetch was under way,
		// which also sets the max age for the playlist file load below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A restored activity or a launch from a notification must not start playback by itself.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is not already busy, an expandable playlist is loaded from its file,
		// with a max age of 86400000 ms (one day) or 0 while track info is pending; otherwise the
		// playlist is built right away from the resource arrays and shown.
		if (!Audio257734_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio257734_track_types, R.array.Audio257734_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;

				loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Audio257734/playlist_738698_495624_257734";

				builder = builder.addTracks(this, R.array.Audio257734_track_files, R.array.Audio257734_track_titles, R.array.Audio257734_track_descriptions, R.array.Audio257734_track_types);

				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy the result arrives by broadcast; on a fresh start the
			// flags are recomputed because no saved state carries them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio257734_track_types, R.array.Audio257734_track_files);
			}
			if (Audio257734_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);

	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it; both OK and cancel
	 * clear showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the
	 * dialog, so the next showDialog builds and prepares it anew.
	 */
	@Override
	protected   Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs before each display of a managed dialog. For track info it fills each section and hides
	 * those whose text is empty. For the progress dialog it starts the fetch that matches the
	 * stored item.
	 */
	@Override
	protected   void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch their page once per uri; a uri that failed before goes
				// straight to showTrackInfo with an empty result.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						ShoutcastInfoCallback htmlCallback = new ShoutcastInfoCallback(this, audioItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}

				this.trackInfoItem = audioItem;
				TrackTagCallback tagCallback = new TrackTagCallback(this, audioItem);
				// Assets are opened from the playlist folder when one is set. Example: folder
				// "audio" and uri "a.mp3" give "audio/a.mp3"; an empty folder gives "a.mp3". An
				// open failure clears the in-flight markers and posts the error runnable.
				if (audioItem.isAsset()) {
					AssetFetchTask assetTask = new AssetFetchTask(tagCallback);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new AssetErrorRunnable(this, audioItem));
						}
						return;
					}
				}

				// Any other item has its uri read by FileInfoTask.
				FileInfoTask urlTask = new FileInfoTask(tagCallback);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { audioItem.uri });
				return;
			}

			if (handler != null) {
				handler.post(new ClearTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public   boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the sound for the stored
	 * track, a denial does nothing, and the stored request is cleared in every case, including
	 * codes handled by the base class.
	 */
	@Override
	public   void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status from the manager triggers a new
	 * expansion, and a SAVED status reloads the file with a max age of 86400000 ms.
	 */
	@Override
	protected   void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio257734_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected   void onResume() {
		super.onResume();
	}

	/**
	 * Scroll position and playback state are saved whenever the screen leaves the foreground.
	 */
	@Override
	protected   void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;

	}

	@Override
	public   Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running fetch so its callback does not post dialog work after the activity is
	 * gone.
	 */
	@Override
	protected   void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The keys must match the ones onCreate reads, including "LastBad7Html". The info dialog's
	 * scroll offset is read live from its scroll view because only the view knows it.
	 */
	@Override
	public   void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected   void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Re-establishes what onStop tore down: reads the player type, binds the audio service with a
	 * START intent, binds the cache service and registers the three receivers, then refreshes the
	 * player with whatever is known; the connection callback refreshes again once bound.
	 */
	@Override
	protected   void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			// BIND_AUTO_CREATE starts the service if it's not already running
			Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}


		refreshPlayerUi();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache
	 * reconciliation, unbinds both services, unregisters the receivers, drops cached views and
	 * stops the refresh animation.
	 */
	@Override
	protected   void onStop() {

		super.onStop();

		if (playlistIsExpandable && !Audio257734_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no colour was found and the control bar keeps its own; the
	 * foreground goes to applyThemeColors, where -1 selects the theme's text colour.
	 */
	@Override
	protected   void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected   void onUserLeaveHint() {}

	/**
	 * The share entry is pinned as an action with its icon when enabled. The refresh entry is kept
	 * only for expandable playlists, and a refresh animation requested before the menu existed
	 * starts now.
	 */
	@Override
	public   boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * goto_current_track only shows the no_current_track toast. Refresh saves the scroll position
	 * and expands again. Repeat entries need a playlist. The shuffle entries report unhandled so
	 * the base class sees them as well. Any unhandled item goes to the base class.
	 */
	@Override
	public   boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Prefers the service's now-playing text plus a shareable uri; without a prepared service
		// it describes the playlist's current item; with nothing at all it names the app.
		case R.id.share: {
			String audioDesc = "";  //NON-NLS
			if (audioService != null && audioService.isPrepared()) {
				String desc = audioService.getNowPlayingText();
				if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
					audioDesc = getString(R.string.listening_to, desc);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (audioDesc.length() > 0) {
						audioDesc += " ";  //NON-NLS
					}
					audioDesc += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				audioDesc = getAudioDescription(playlist.getCurrentItem());
			}
			if (audioDesc.length() == 0) {
				audioDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, audioDesc);

			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;

	}

	/**
	 * Shuffle and repeat live in this named file, while scroll position and playback state go to
	 * the activity's own getPreferences file.
	 */
	private   SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reconciles the cache, then creates the adapter or swaps its playlist, restores the saved
	 * scroll row and, once the service is known, consumes a pending autoplay request under the
	 * same stopped-or-paused-elsewhere rule as onServiceConnected. Without a service,
	 * onServiceConnected handles autoplay later.
	 */
	private   void refreshPlaylistView() {
		syncCache();

		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257734));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// Playback starts only when the service is stopped or paused on another
				// playlist. A pause on this playlist is left untouched.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}


	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private   void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257734.PlaylistManager.action.LOAD", null, this, Audio257734_PlaylistManager.class);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);

	}


}
