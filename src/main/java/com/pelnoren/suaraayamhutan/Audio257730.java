/*
 * Shows a fixed playlist of audio tracks and drives a bound playback service and a bound
 * download-cache service from it. onCreate either builds the playlist straight from resource
 * arrays or, when the playlist is expandable, asks a playlist-manager service to load or expand
 * it; the result comes back through PlaylistManagerReceiver, which adopts the playlist and hands
 * it to the playback service. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so fields filled by those connections are only
 * dependable between the two calls. Playback broadcasts update the seek bar, title, time labels
 * and play/pause buttons, while a CacheSyncTask reconciles each track's cache state with the
 * download settings and the current playback on a background thread. Context-menu picks lead to
 * ringtone setting (behind write-settings and storage permission prompts), sharing, the track-info
 * dialogs and download actions.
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

@SuppressWarnings("WeakerAccess")
public class Audio257730 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the "material" key.
   */
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
  /**
   * Set only by onToolbarSwatchReady when a real swatch arrives, and painted onto the
   * music-controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is not found. Several paths
   * compare it with the no-track string to decide whether the title may be overwritten, and it is
   * saved as "StatusText" and shown again by onCreate after recreation.
   */
  private String statusText;
  /**
   * Filled by audioConnection when the bind completes and cleared in onDestroy; null-checked
   * before nearly every use because bind callbacks arrive asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
   * called; onStop unbinds when either is true, so a bind still in flight at stop time is released
   * too.
   */
  private boolean serviceBound;
  private boolean serviceBinding = false;
  /**
   * Filled by cacheConnection; the context menu calls it directly when present and falls back to
   * sending intents to AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * cacheBinding holds the boolean bindService returned, so a failed bind leaves both flags false
   * and the next onStart tries again.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  /**
   * Newest background sync started by syncCache; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once by onCreateDialog for dialog 2 and refilled by onPrepareDialog every time that
   * dialog is shown.
   */
  private View trackInfoView;
  /**
   * Contents of the track-info dialog. They live on the activity rather than on the dialog so
   * onSaveInstanceState can store them and onCreate can restore them, letting the dialog be
   * rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched while progress dialog 3 is up; saved as
   * "GettingTrackInfo" so a rotation mid-fetch can restart the fetch.
   */
  AudioItem pendingItem;
  /**
   * Fetch task behind dialog 3; cancelled when that dialog is cancelled and in onDestroy, and
   * cleared by every result path.
   */
  MetadataTask pendingTask;
  /**
   * Last stream URL whose HTML fetch reported an error. It is volatile so a value written by the
   * fetch task's error callback is seen by the thread that later reads it; onPrepareDialog uses it
   * to skip refetching that same URL.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; consumed, together with
   * autoPlayTrack, once both the playlist and the playback service exist.
   */
  private boolean autoPlayPending;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
   * priority over autoPlayPending and is reset to -1 after one use.
   */
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Connects to the playback service, then reconciles this screen's playlist with the one the
   * service already holds and carries out any pending auto-play.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // The binder is expected to be the app's ServiceBinder; the service it yields is
          // null-checked below before use.
          audioService = (AudioService) ((ServiceBinder) binder).service.get();
          serviceBound = true;
          // Runs after audioService is assigned, because refreshPlaybackUi reads it to choose
          // between the live and the idle display.
          refreshPlaybackUi();
          if (audioService != null
              && isPlayingFromPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // A paused service blinks the elapsed time.
            if (blinker != null) blinker.start();
          }
          // If the service has no tracks it takes this playlist; if it already holds the same
          // playlist, this screen adopts the service's instance instead, so both share one object
          // with the service's current index and playback state, and the adapter is pointed at it.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
            // Auto-play may start only when the service is stopped, or paused on a different
            // playlist, so a track that is playing, or paused within this same playlist, is not
            // interrupted on reconnect.
            boolean canAutoPlay =
                audioService.isStopped()
                    || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
            // An explicit start track wins over the generic start-from-zero request; both flags
            // are cleared whether or not playback started, so a later reconnect does not trigger
            // auto-play again.
            if (autoPlayTrack >= 0) {
              if (canAutoPlay) playTrackAt(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              if (canAutoPlay) playTrackAt(0);
              autoPlayPending = false;
            }
          }
          // Indicators are refreshed from saved preferences each time the service connects, since
          // the service's own modes may differ from what the icons show.
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps its last reference.
          serviceBound = false;
        }
      };
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // The shared cache file is opened before the per-screen file is merged into it, and only
          // then does syncCache reconcile the playlist against the merged cache.
          cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
          cacheBound = true;
          cacheService.openCache("audio_cache.dat");
          cacheService.loadAndMerge("Audio257730_cache.dat");
          syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          pendingCacheConnection = null;
        }
      };
  /**
   * Each tick flips the elapsed-time label between visible and invisible, giving the blinking time
   * shown while playback is paused; it does nothing until currentTimeView has been looked up.
   */
  private BlinkController blinker =
      new BlinkController(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
              }
            }
          });
  /**
   * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
   * itself after a pause or stop; a position of -1 shows "0:00".
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      };
  /**
   * recyclerView and layoutManager are set in onCreate; several methods call
   * recyclerView.getAdapter() without a null check, so onCreate must have found the view.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu, present only when needRefreshAction was true as the menu
   * was built; showRefreshProgress and hideRefreshProgress swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
   * attach it; saved across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be on screen; both of that dialog's exits clear
   * it, and it is saved so a recreated activity knows to refill the dialog.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi pendingCacheConnection;
  /**
   * The view fields below are looked up lazily; onStop nulls titleView and seekBar so later calls
   * find the current views again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id used for the app name in fallback share text; -1 until onCreate fills it from
   * AppInfo.
   */
  int shareTextIndex = -1;
  /**
   * Remembered ringtone request (1, 2 or 3) and track while the user goes through permission
   * prompts; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Both colors are overwritten by applyToolbarTheme, which onCreate calls, and again by
   * onToolbarSwatchReady.
   */
  private int accentColor = -0x20000001;
  private int mutedColor = -0x20000001;
  /**
   * Switches for the context-menu entries and the share action bar item; each starts true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean timeVisible = false;
  /**
   * Handler bound to the thread that builds the activity; track-info results are posted through it
   * before dialogs are touched.
   */
  private final Handler handler = new Handler();

  /**
   * Builds share text for one track: the title followed by any non-empty artist, album and year in
   * parentheses, then the URI if the item is shareable, all passed through the listening_to
   * string. For title "Song", artist "A", no album and year "1999" the inner text is "Song (A,
   * 1999)". With no title only the URI is used, and a null item yields listening_to with an empty
   * argument.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean nonEmptyArtist = (artist != null && artist.length() > 0);
        boolean nonEmptyAlbum = (album != null && album.length() > 0);
        boolean nonEmptyYear = (year != null && year.length() > 0);
        // Only the fields present are joined with ", ", so no empty slot or stray comma appears;
        // with none present the title stands alone.
        if (nonEmptyArtist || nonEmptyAlbum || nonEmptyYear) {
          text = title + " (";
          if (nonEmptyArtist) {
            text += artist;
            if (nonEmptyAlbum) text += (", " + album);
            if (nonEmptyYear) text += (", " + year);
          } else if (nonEmptyAlbum) {
            text += album;
            if (nonEmptyYear) text += (", " + year);
          } else if (nonEmptyYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }
        if (item.isShareable()) {
          if (text.length() > 0) text += " ";
          text += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
   * access is settled. The request code and track are remembered first, because the asynchronous
   * permission result in onRequestPermissionsResult reads pendingTrackIndex rather than the
   * arguments.
   */
  private void checkStorageAndSave(int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the platform says to explain first, a confirm dialog does so and asks only after OK;
      // otherwise the permission is requested at once with the same request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface di, int which) {
                // showConfirmDialog installs this one listener on both buttons, so the button id
                // decides; anything other than OK abandons the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio257730.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission already held, so the sound is set now. Request codes map 1 to ringtone, 2 to
      // notification and 3 to alarm; other codes do nothing here but still clear the pending
      // values.
      switch (requestCode) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist JSON, passing the oldest acceptable age
   * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylistFile(long maxAge) {
    Intent intent =
        new Intent(
            "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.LOAD",
            null,
            this,
            Audio257730_PlaylistManager.class);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257730_playlist.json");
    intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Pending fields are cleared at once so a cancel of dialog 3 arriving in the meantime finds no
    // task to cancel.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // Dialog work is posted to the handler because this method is reached from fetch-task
      // callbacks as well as from onPrepareDialog.
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              // A real stream result puts the stream's current song under the item title,
              // separated by a blank line, and lists status, listeners, peak, maximum and bitrate;
              // status 0 is reported offline and any other value online.
              if (info != null && info != ShoutcastInfo.empty()) {
                String lsep = System.getProperty("line.separator");
                if (info.getSongTitle().length() > 0) {
                  trackInfoTitle = item.title + lsep + lsep + info.getSongTitle();
                } else {
                  trackInfoTitle = item.title;
                }
                trackInfoShoutcast =
                    getString(
                            (info.status == 0)
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                        + lsep
                        + getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))
                        + lsep
                        + getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))
                        + lsep
                        + getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))
                        + lsep
                        + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
              } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              }
              // Artist, album and year are reset to empty on every path, so onPrepareDialog hides
              // those rows in the dialog.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              isNewBadHtml(item.uri);
            }
          });
    }
  }

  /**
   * SHUFFLE keeps the existing icon and tints it with the accent color; SEQUENTIAL restores the
   * shuffle icon in the muted color; any other mode restores the icon, mutes it and returns before
   * the shared tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    int color;
    if (btn != null) {
      switch (mode) {
        case SHUFFLE:
          color = accentColor;
          break;
        case SEQUENTIAL:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = mutedColor;
          break;
        default:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and the service's playlist, updates the icon,
   * stores the mode as "PLAYLIST_MODE" with a synchronous commit and toasts a non-empty message;
   * the menu paths pass null and get no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's copy is reshuffled only when there is no local playlist or its order differs
      // from the local one, so a shared or already matching order is left as it is.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Receives playback-service broadcasts and mirrors them into the player controls; every action
   * is ignored unless the service holds the same playlist as this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingFromPlaylist()) return;
      if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
        final String sstate = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
        intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlaybackState constant; a null or unknown
        // value makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(sstate)) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped may arrive after onStop nulled seekBar, so it is looked up again before
            // being reset.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // The title is blanked unless it already shows the no-track text, which is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) blinker.start();
            break;
          default:
            break;
        }
        // Every state change redraws the list so per-row playing indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track message; while the service is stopped the title is
        // blanked instead, except when it already reads no-track, matching the Stopped case above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
        if (s != null) {
          setTrackTitle(s);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reconciles the cache's per-track records with the playlist off the UI thread. syncCache fills
   * the three fields before execute, and the loops stop early once the task is cancelled. The
   * result is whether any record changed, which decides whether the list is redrawn.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio257730 activity;
    Playlist playlist;
    AudioService audioService;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        boolean enableDownloads = BackgroundSettings.isCacheEnabled();
        boolean enableQueue = BackgroundSettings.isQueueEnabled();
        // With the service available, cached tracks are reconciled and playback marks are updated
        // too; without it, only the pin and downloaded state is reconciled in the loop further
        // down.
        if (audioService != null) {
          boolean sameAsPlaylist =
              playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, currentItem is AudioItem.empty(); the
          // branches below also test sameAsPlaylist themselves.
          AudioItem currentItem =
              sameAsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String location = item.uri;
              boolean current = item.matches(currentItem);
              if (activity.cacheService.isDownloaded(location)) {
                CacheItem cacheItem = activity.cacheService.getItem(location);
                // A pinned track keeps its pin only while downloads are enabled and its file still
                // exists. An unpinned DOWNLOADED track is pinned under the same test, or otherwise
                // reset to NONE, and that branch always counts as a change.
                if (cacheItem.pinned) {
                  boolean keepPin =
                      enableDownloads && activity.isCachedFilePresent(cacheItem.filePath);
                  if (!keepPin) {
                    activity.cacheService.setPinned(location, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean markPinned =
                      enableDownloads && activity.isCachedFilePresent(cacheItem.filePath);
                  if (markPinned) {
                    activity.cacheService.setPinned(location, true);
                  } else {
                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A QUEUED track starts downloading only when the queue is enabled and the track
                // is downloadable and not a live stream; a leftover PLAYING or STREAMING mark on a
                // track that is not the service's current one becomes STOPPED.
                if (enableQueue && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.STREAMING)
                    && (!sameAsPlaylist || !current)) {
                  activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Only the service's current track in this same playlist is marked, STREAMING or
              // PLAYING while playing and PAUSED while paused; a stopped current track gets no
              // mark here.
              if (sameAsPlaylist && current) {
                if (audioService.isPlaying()) {
                  activity.cacheService.setItemStatus(
                      location,
                      audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (audioService.isPaused()) {
                  activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service no track can be current, so only the pin and downloaded
          // reconciliation from above runs.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String location = item.uri;
              if (activity.cacheService.isDownloaded(location)) {
                CacheItem cacheItem = activity.cacheService.getItem(location);
                if (cacheItem.pinned) {
                  boolean keepPin =
                      enableDownloads && activity.isCachedFilePresent(cacheItem.filePath);
                  if (!keepPin) {
                    activity.cacheService.setPinned(location, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean markPinned =
                      enableDownloads && activity.isCachedFilePresent(cacheItem.filePath);
                  if (markPinned) {
                    activity.cacheService.setPinned(location, true);
                  } else {
                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changedFlag = (Boolean) result;
      if (isCancelled()) return;
      // The list is redrawn only when a cache record changed and the task was not cancelled
      // meanwhile.
      if (changedFlag) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  /**
   * Picks the repeat icon and tint: ONE_TRACK uses the repeat-one icon in the accent color,
   * ALL_TRACKS the plain repeat icon in the accent color, OFF the plain icon in the muted color,
   * and any other value the plain icon muted with an early return.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      int color;
      switch (mode) {
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = mutedColor;
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and to this playlist, updates the icon, stores it as
   * "REPEAT_MODE" with a synchronous commit and toasts a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Shows an OK/Cancel dialog in which the same click listener serves both buttons, so callers
   * switch on the button id; dismissing with back or a tap outside goes to cancelCallback.
   */
  private void showConfirmDialog(
      String message,
      final DialogInterface.OnClickListener okCallback,
      DialogInterface.OnCancelListener cancelCallback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okCallback)
        .setNegativeButton(android.R.string.cancel, okCallback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
  }

  /**
   * Exactly one of the two buttons is visible: pause while the service is playing this screen's
   * playlist, play otherwise, including when the service is playing another playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean shouldDisablePlay = isPlaying && isPlayingFromPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (shouldDisablePlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (shouldDisablePlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True when a cached file path is set and the file exists on disk.
  private boolean isCachedFilePresent(String path) {
    // False while the cache service is unbound or the path is empty; otherwise the path is
    // resolved through the cache service before the file check.
    return cacheService != null
        && path != null
        && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  private boolean isNewBadHtml(String url) {
    // A null URL counts as already failed, so no fetch is started for it.
    return url != null && !url.equals(lastBadHtml);
  }

  // Brings the service's playlist in line with a newly loaded playlist.
  private void syncServicePlaylist(Playlist loaded) {
    // Nothing happens unless both the service and the loaded playlist exist. When the service has
    // no playlist, the loaded one is handed over directly; when it already holds this screen's
    // playlist object, only the playback state is copied.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals((Object) playlist)) {
          // A different playlist in the service is left untouched, so loading does not disturb
          // unrelated playback.
          if (!servicePlaylist.isSamePlaylist(loaded)) {
            return;
          }
          // The service's index is kept if it still points at the service's current item;
          // otherwise that item is looked up in the loaded list, first as an item and then by URI.
          // For example, if the current track was at index 3 but sits at 5 in the loaded list,
          // indexOf yields 5, and an item found neither way leaves -1, which is not applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(
                  servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loaded);
      audioService.startPosition = 0;
    }
  }

  /**
   * Empty or null messages are ignored; otherwise the single reusable toast is retitled and shown
   * again.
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
   * Derives accent and muted colors and tints the player controls. A color of -1 means take the
   * text color of the toolbar_theme attribute, leaving accentColor unchanged when that attribute
   * does not resolve. The muted color is the theme's secondary text color for that accent, or the
   * accent itself with no theme.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    mutedColor = accentColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      mutedColor =
          ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(accentColor);
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) timeCurrent.setTextColor(accentColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat start muted here; their own update methods switch them to the accent
    // color when active.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) timeTotal.setTextColor(accentColor);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound through SetRingtoneService after checks
   * in this order: external storage mounted, playlist present, valid index, not a live stream, and
   * telephony present for the ringtone type. Each failed check shows a long toast and stops.
   */
  private void setRingtone(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          // Names the sound type in the message, so type must be one getRingtoneTypeName accepts
          // or it throws.
          if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra(
              "com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG)
        .show();
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * Plays the track at index: the local playlist's current index is moved, the playlist is handed
   * to the service and a play intent carries TRACK_INDEX. Nothing is sent when the adapter has no
   * item there or the service is not connected.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Dropped so the next setTrackTitle looks the view up again.
      titleView = null;
      // When not bound, the play intent is also used to bind and the method returns; the UI
      // refresh then happens in onServiceConnected.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private static String getAnalyticsEvent() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps ringtone, notification and alarm types to their display names and throws
   * IllegalArgumentException for any other type.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(title);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. An empty descriptor carrying the saved modes, a fixed name and this class's name
   * as id is set as the manager's current playlist before the service starts; the outcome arrives
   * as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio257730_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio257730/playlist_738698_495624_257730";
    builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = getClass().getName();
    Audio257730_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio257730_track_files);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio257730_track_titles);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio257730_track_descriptions);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio257730_track_types);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257730_playlist.json");
    intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
   */
  private void syncCache() {
    if (cacheService != null && playlist != null) {
      // Each call starts a fresh task and keeps only the newest in cacheSyncTask; the task
      // captures the playlist and service as they are at this moment.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.playlist = playlist;
      cacheSyncTask.audioService = audioService;
      cacheSyncTask.execute();
    }
  }

  /**
   * Syncs the cache, then installs the adapter or points the existing one at the current playlist.
   * The scroll position is restored from this activity's own preferences, which are separate from
   * the file getPrefs reads, and any pending auto-play is run.
   */
  private void refreshPlaylistView() {
    syncCache();
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257730));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      // The auto-play rules match onServiceConnected: only when the service is stopped or paused
      // on another playlist. An explicit track is cleared after one try, and with nothing pending
      // the method returns before autoPlayPending is touched.
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) return;
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named preferences file holding shuffle and repeat modes; the list position lives in
   * getPreferences(0) instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null) {
      // A stored value that is not a RepeatMode constant makes valueOf throw; a missing key yields
      // OFF. The fallbacks below are reached only when no preferences object is returned.
      mode =
          Playlist.RepeatMode.valueOf(
              prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) return playlist.repeatMode;
      if (audioService != null) return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode;
    if (prefs != null) {
      // Same scheme as getSavedRepeatMode: SEQUENTIAL when nothing is stored, valueOf throwing on
      // an unknown stored name, and the playlist, service, SEQUENTIAL fallbacks only when no
      // preferences are returned.
      mode =
          Playlist.ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) return playlist.shuffleMode;
      if (audioService != null) return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, -1 becoming 0, plus the playlist's playback state and
   * current index, committing synchronously. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * Re-reads the seek bar and shows either live playback or an idle player. Live applies only when
   * the service holds this screen's playlist; the seek maximum, position, times and the
   * once-a-second updater are set only after the service is prepared. Otherwise the bar is
   * disabled, times read "0:00", the title shows no-track and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingFromPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when none has been shown yet or
          // it reads no-track, so an error or status message already there stays.
          if (titleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, so the progress updates this screen makes itself do not
                // loop back into seekTo; the seek is skipped if the service changed playlists
                // since.
                if (fromUser && audioService != null) {
                  if (isPlayingFromPlaylist()) audioService.seekTo(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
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
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE intent is
   * sent, since the intent carries only the file name; the result arrives as PLAYLIST_SAVED or
   * ERROR.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.action.SAVE",
            null,
            this,
            Audio257730_PlaylistManager.class);
    intent.putExtra(
        "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257730_playlist.json");
    Audio257730_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Works only once the time view has been looked up; the view is made visible as blinking stops.
   */
  private void stopTitleBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative adapter positions are ignored.
    if (position < 0) return;
    playTrackAt(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio257730_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // Passes the "material" key to the shared parentChecker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
    // If access is now granted, the remembered request goes on to the storage check; otherwise it
    // is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkStorageAndSave(pendingRequestCode, pendingTrackIndex);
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the screen: the player controls and list, restored dialog and menu state, the
    // auto-play flags from the launch intent, and then the playlist, either directly from
    // resources or through the playlist manager.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio257730_activity_title);

    ViewStub z = (ViewStub) findViewById(R.id.music_controls);
    if (z != null) {
      z.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than taking one from
      // the stub.
      z.setInflatedId(View.NO_ID);
      View y = z.inflate();
      if (y == null) z.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) btn.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled only when still -1, so an index already set is kept.
    if (shareTextIndex == -1) {
      shareTextIndex = AppInfo.getAppNameId(this);
    }

    // Becomes true when a track-info fetch was in progress before recreation; the playlist load
    // below then asks for a file of any age.
    boolean doSavePlaylistOnStop = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) doSavePlaylistOnStop = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean playingOnStart = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      playingOnStart = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play from the first track is requested only on a fresh creation not triggered from a
    // notification, so rotation or returning to a playing session starts nothing.
    autoPlayPending = savedInstanceState == null && !playingOnStart;

    // While the manager is already loading or expanding, no new request is made; its broadcast
    // will deliver the playlist. The expandable flag is computed here only on a fresh start, since
    // after recreation it was restored from the bundle.
    if (Audio257730_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this, R.array.Audio257730_track_types, R.array.Audio257730_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio257730_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Audio257730_track_types, R.array.Audio257730_track_files);
      // An expandable playlist is loaded from its saved JSON with an 86,400,000 ms (one day)
      // maximum age, or 0 when a track-info dialog or fetch is being restored; a non-expandable
      // one is built from the resource arrays at once.
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistFile(!showingTrackInfo && !doSavePlaylistOnStop ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio257730/playlist_738698_495624_257730";
        Playlist.PlaylistBuilder tracksBuilder =
            builder.addTracks(
                this,
                R.array.Audio257730_track_files,
                R.array.Audio257730_track_titles,
                R.array.Audio257730_track_descriptions,
                R.array.Audio257730_track_types);
        tracksBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        tracksBuilder.shuffleMode = getSavedShuffleMode();
        tracksBuilder.repeatMode = getSavedRepeatMode();
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistView();
      }
    }

    // allow the user to change the volume levels on this activity
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Rotation is recorded for later comparison; the display may be null.
    if (display != null) lastRotation = display.getRotation();
    // -1 asks applyToolbarTheme to derive the colors from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Dispatches the player buttons. Play, pause and stop go to the service by intent; previous and
   * next go to the service when it holds this playlist and otherwise only move the local
   * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this screen's playlist to the service first, so pressing play takes
          // the service over from whatever it held and starts at the local current index, or 0
          // with no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent =
              new Intent(
                  audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          playIntent.putExtra(
              "com.pelnoren.suaraayamhutan.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
              new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingFromPlaylist()) {
          Intent prevIntent =
              new Intent(
                  audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingFromPlaylist()) {
          Intent nextIntent =
              new Intent(
                  audioService.getNextAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(
              Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(
              Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Track menu entries use the item id for the track index and the group id for the action, as set
   * up in onCreateTrackContextMenu; id -1 and unknown groups go to the superclass.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      // Groups 1 to 3 set ringtone, notification or alarm sound; write-settings access is sought
      // first, and checkStorageAndSave then handles the storage permission.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            checkStorageAndSave(1, trackIndex);
          } else {
            requestWriteSettings(1, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            checkStorageAndSave(2, trackIndex);
          } else {
            requestWriteSettings(2, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            checkStorageAndSave(3, trackIndex);
          } else {
            requestWriteSettings(3, trackIndex);
          }
        }
        break;
      // Sharing falls back to the app name when the built text is empty, then opens the system
      // chooser flow with a plain-text ACTION_SEND.
      case 4:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(trackIndex);
            if (shareItem != null) {
              String nowPlayingText = buildNowPlayingText(shareItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText =
                    getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, shareTextIndex));
              }
              Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
              startActivity(shareIntent);
            } else {
              Toast.makeText(
                      this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Track info: the item is parked in pendingItem and the progress dialog is shown, whose
      // onPrepareDialog starts the actual fetch.
      case 6:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            item1.type.isLiveStream();
            pendingItem = item1;
            showDialog(3);
          }
        }
        break;
      // Download and play: the cache is given a PendingIntent that starts the playback service on
      // this track once the download completes. Separate ids from IdGenerator keep this
      // PendingIntent and the nested playlist-load one from matching each other.
      case 11:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            int requestId = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = item1.title;
            Intent playIntent =
                new Intent(
                    "com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            if (playlist != null)
              playIntent.putExtra(
                  "com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra(
                "com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                Audio257730_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
            // Wrapped load intent for the saved playlist JSON, carried along so the service can
            // reload this playlist when the download finishes.
            Intent itemIntent =
                Audio257730_PlaylistManager.createLoadIntent(this, "Audio257730_playlist.json");
            playIntent.putExtra(
                "com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), itemIntent, 0));
            PendingIntent autoPlayIntent =
                PendingIntent.getService(this, requestId, playIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache is called directly; otherwise the same request is sent to
              // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
              if (cacheService != null) {
                cacheService.download(item1.uri, false, true, autoPlayIntent);
              } else {
                Intent cacheIntent =
                    new Intent(
                        "com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", item1.uri);
                cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                cacheIntent.putExtra(
                    "com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;
      // Download only, with no playback afterwards; live streams and non-downloadable items are
      // skipped.
      case 12:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(item1.uri);
            } else {
              Intent startIntent =
                  new Intent(
                      "com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              startIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", item1.uri);
              startIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
              startService(startIntent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the cache service bound; there is no intent fallback here.
        if (playlist != null && cacheService != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            cacheService.cancelDownload(item1.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) act only when the chosen row is the service's current track in
      // this same playlist.
      case 16:
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent =
                new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent =
                new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      // Restart from the beginning: the current track is sought to 0 and its stored cache progress
      // reset; for any other track only the stored progress is reset, which needs the cache
      // service. The list is redrawn only when something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            handled = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(trackIndex), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the downloaded file directly through a bound cache, or by a DELETE intent
      // otherwise.
      case 19:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item1.uri);
            } else {
              Intent deleteIntent =
                  new Intent(
                      "com.pelnoren.suaraayamhutan.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              deleteIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", item1.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface di, int which) {
                    // Both ways out of the info dialog clear showingTrackInfo, so it is not
                    // restored after the next recreation.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                  }
                })
            .create();
      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                  // Cancelling the progress dialog cancels the fetch and forgets the item, so a
                  // late result finds nothing pending; with no task running nothing is cleared.
                  if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                  }
                }
              });
          return progressDialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share entry is forced into the action bar with its icon, or removed when sharing is off.
    if (shareActionEnabled) {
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
    // The refresh item exists only for expandable playlists; if a refresh started before this menu
    // was built, its spinner is attached now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The fetch task is cancelled and the service reference dropped so no late callback touches a
    // destroyed screen.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Share text comes from the prepared service's now-playing text plus the current item's URI
      // when shareable; failing that, from the local current item; failing both, from the app
      // name.
      case R.id.share:
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isShareable()) {
            if (nowPlayingText.length() > 0) nowPlayingText += " ";
            nowPlayingText += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText =
              getString(
                  R.string.listening_to,
                  AppInfo.getAppName(this, shareTextIndex));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      // The scroll position is saved before the manager rebuilds the playlist, so
      // refreshPlaylistView can restore it when the result arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // The shuffle entries leave handled false, so after switching mode the item is also passed
      // to the superclass.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }
    // Items not handled above fall through to the superclass.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback index are saved on every pause so a later refreshPlaylistView
    // can restore them.
    savePlaybackState();
    retainingConfig = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills the info dialog: the title falls back to the no-title text, and each other section's
      // heading, divider and text are shown only when its text is non-empty.
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scroll =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // The saved scroll offset is applied after layout via post, since scrolling before
                // the text is laid out has no room to move.
                scroll.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        // Starts the fetch that dialog 3 waits for. Live streams use HtmlFetchTask unless their
        // URL failed last time, in which case empty info is shown at once; assets are read through
        // an asset file descriptor with AssetFetchTask; other tracks use FileInfoTask. Each result
        // removes the dialog and shows the info dialog.
        if (pendingItem != null) {
          if (pendingItem.type.isLiveStream()) {
            if (isNewBadHtml(pendingItem.uri)) {
              final AudioItem item = pendingItem;
              pendingItem = item;
              HtmlFetchTask.ResultCallback taskCallback =
                  new HtmlFetchTask.ResultCallback() {
                    @Override
                    public final void onError(String url, int code) {
                      // The empty result follows; this URL is not fetched again.
                      lastBadHtml = url;
                    }

                    // An error records the URL first; the empty result that follows still closes
                    // the progress dialog through this callback.
                    @Override
                    public final void onResult(final ShoutcastInfo info) {
                      pendingTask = null;
                      pendingItem = null;
                      if (handler != null) {
                        handler.post(
                            new Runnable() {
                              @Override
                              public final void run() {
                                removeDialog(3);
                                showTrackInfo(item, info);
                              }
                            });
                      }
                    }
                  };
              MetadataTask task = new HtmlFetchTask(taskCallback);
              pendingTask = task;
              task.execute(new String[] {pendingItem.uri});
            } else {
              showTrackInfo(pendingItem, ShoutcastInfo.empty());
            }
          } else {
            final AudioItem item = pendingItem;
            pendingItem = item;
            TrackInfoListener taskCallback =
                new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                      handler.post(
                          new Runnable() {
                            @Override
                            public final void run() {
                              removeDialog(3);
                              showTrackInfo(item, ShoutcastInfo.empty());
                            }
                          });
                    }
                  }
                };
            MetadataTask task = null;
            if (pendingItem.isAsset()) {
              task = new AssetFetchTask(taskCallback);

              pendingTask = task;
              try {
                String path = pendingItem.uri;
                // Asset paths are prefixed with a non-empty playlist folder, so folder "tracks"
                // and uri "a.mp3" open "tracks/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  path = playlist.folder + "/" + path;
                }
                task.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                          @Override
                          public final void run() {
                            removeDialog(3);
                            showTrackInfo(item, ShoutcastInfo.empty());
                          }
                        });
                }
              }

            } else {
              task = new FileInfoTask(taskCallback);
              pendingTask = task;
              task.execute(new String[] {pendingItem.uri});
            }
          }
        } else {
          // With no item to fetch, for example a restored dialog whose item was not saved, the
          // progress dialog is simply removed.
          if (handler != null)
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
        }
        break;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the submenu entries matching the saved shuffle and repeat modes; any repeat mode other
    // than ONE_TRACK and ALL_TRACKS ticks the off entry.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        MenuItem subItem =
            subMenu.findItem(
                (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int mid = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            mid = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            mid = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subItem = subMenu.findItem(mid);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // If the request is cancelled, the result arrays are empty.
    switch (requestCode) {
      // Codes 1, 2 and 3 set ringtone, notification and alarm sound for the remembered track, but
      // only when the first result is a grant; a cancelled request arrives with empty arrays and
      // does nothing.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared for every request code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, while
    // SAVED reloads the JSON if it is under one day (86,400,000 ms) old; other statuses do
    // nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio257730_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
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
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The info dialog's scroll offset is read just before saving so the same position returns
    // after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback and cache services and registers the broadcast receivers, then draws the
   * player from whatever state is known; each step is skipped if already done, so repeated starts
   * do not double-register.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The START action binds without asking for playback; serviceBinding blocks a second bind
    // while the first is still connecting.
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent startIntent =
            new Intent(
                "com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound && !cacheBinding) {
      cacheBinding = bindService(
          new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      // Local broadcasts from the playback service: state, now-playing text, position, track
      // change and error.
      IntentFilter filter =
          new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
      filter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      // Results from SetRingtoneService.
      IntentFilter filter =
          new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      // Load, save, expand and error results from the playlist manager.
      IntentFilter filter =
          new IntentFilter(
              "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Drawn before the bind completes, so the idle player shows until onServiceConnected redraws
    // it.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    // Undoes onStart: saves an expandable playlist unless the manager is already saving or
    // expanding, cancels the cache sync, unbinds both services and unregisters all three
    // receivers.
    super.onStop();

    if (playlistExpandable && !Audio257730_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // View references are dropped so later lookups find the views again after the activity
    // returns.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int accentColor) {
    // -1 means no swatch; the bar color is then left as it was, but the accent passed in is still
    // applied.
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasTelephony())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationMenuEnabled)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    // The download entries follow the track's state in the cache.
    if (item != null && item.isDownloadable() && !item.type.isLiveStream() && cacheService != null) {
      CacheItem.CacheState state = cacheService.getItem(item.uri).state;
      if (cacheService.isCached(item.uri)) {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
    }
  }

  /**
   * True whenever the service holds the same playlist as this screen, whatever its playback state.
   */
  private boolean isPlayingFromPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Remembers the request, then on OK opens the system write-settings page for this package with
   * request code 50, which onActivityResult handles; Cancel or dismissal drops the request.
   */
  private void requestWriteSettings(final int requestCode, int trackNumber) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackNumber;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permIntent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                startActivityForResult(permIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Write-settings access is granted per app from API 23 (M) on; earlier versions need no check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; a device reporting PHONE_TYPE_NONE,
    // such as a Wi-Fi-only tablet, does not, which hides the ringtone entry and blocks setting
    // one.
    if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  private void showRefreshProgress() {
    // Without the menu item yet, the request is remembered so onCreateOptionsMenu can attach the
    // spinner later.
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }
    startProgressWhenReady = startWhenReady;
  }

  private void hideRefreshProgress() {
    // Also clears any spinner request waiting for the menu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Handles playlist-manager results. A loaded or expanded playlist replaces the local one, takes
   * the saved modes, is synced into the service and redrawn; an unloaded file triggers an
   * expansion; an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Worked out before the playlist is replaced: true only when the service is connected and
        // holds either no playlist or the same playlist as the old local one, which also makes the
        // setPlaylist call below reached only with a non-null service.
        boolean samePlaylist =
            !(audioService == null
                || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist p = Audio257730_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // The freshly loaded playlist is saved straight back with the modes just applied.
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // A paused session in this playlist resumes blinking its elapsed time after the reload.
          if (audioService != null
              && isPlayingFromPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      } else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean samePlaylist =
            !(audioService == null
                || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist p = Audio257730_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshProgress();
      } else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.pelnoren.suaraayamhutan.Audio257730.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String sstatus =
            intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
        if (sstatus != null) {
          // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
          // ERROR_EXPANDING changes the screen.
          PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }
}
