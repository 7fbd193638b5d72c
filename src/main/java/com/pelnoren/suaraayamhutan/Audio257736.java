/*
 * Shows one playlist of audio tracks with playback, seek, shuffle and repeat controls, playing
 * through a bound AudioService and downloading through a bound AudioCacheService. The list is
 * either built at once from resource arrays or requested from Audio257736_PlaylistManager, whose
 * local broadcasts put it in the playlist field and pass it on to the service. onStart binds both
 * services and registers three receivers, and onStop undoes each of these. Seek, previous and next
 * drive the service only while isPlayingThisPlaylist finds it holding this list. Shuffle and
 * repeat modes persist in shared preferences, and each track's context menu leads to info,
 * ringtone, share and download actions.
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
 * The activity handles its own button clicks, row clicks and row context-menu requests, so
 * refreshList hands this same object to PlaylistAdapter in all three roles when it creates the
 * adapter.
 */
public class Audio257736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starting value for the ringtone, notification, alarm and share switches below; being static,
     * one value is shared by every instance of the activity.
     */
    private static boolean defaultEnabled = true;

    /**
     * Used only by isParentReachable to decide whether navigating up to a parent screen is
     * possible.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate; every receiver registration and removal goes through it, so these receivers
     * get broadcasts sent within the app only.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tracks the cache service binding; onStop unbinds only while it is set, and a disconnect from
     * the service clears it.
     */
    private boolean cacheBound;

    /**
     * Background colour of the music control bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer; -1
     * means nothing waits. The same number is used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting for a permission answer, paired with
     * pendingPermissionType; both are reset to -1 together whenever a request ends, is cancelled
     * or is refused.
     */
    private int pendingPermissionTarget = -1;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing and saved across
     * recreation; several branches compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;

    /**
     * Inflated content of dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Track whose info is being fetched while dialog 3 shows; it is saved across recreation and
     * cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingTask;

    /**
     * Receives a fetched stream status. It clears the pending fetch at once, then posts the dialog
     * swap to handler, which was created with the activity and so runs the swap on the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing rather than dismissing it makes
                    // the next showDialog(3) build a fresh one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A newly opened info dialog always starts scrolled to the top; only a
                    // recreated dialog restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog(2) shows. With stream info, the song title
     * is appended to the item title after a blank line and a status block lists online state,
     * current and unique listeners, peak, maximum and bitrate; without it only the item title is
     * used. Artist, album and year are always blanked, so those sections are hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String showShoutcast;
        // The object returned by ShoutcastInfo.empty() is compared by reference, so that exact
        // object counts as no data, just as null does.
        if (info != null && info != ShoutcastInfo.empty()) {
            // Two separators leave an empty line between the two titles; for example item title
            // Dawn and song title Chorus give Dawn, a blank line, then Chorus.
            String lineEnd = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Any non-zero status value counts as online; zero shows the offline string.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            showShoutcast = status + lineEnd +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineEnd +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineEnd +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineEnd +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            showShoutcast = "";
        }
        trackInfoShoutcast = showShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    String trackInfoTitle;

    /**
     * Runs a sound action once WRITE_EXTERNAL_STORAGE is granted. Type and position are stored
     * first so the rationale dialog or onRequestPermissionsResult can resume the action later.
     * When the permission is already held, the action runs at once and the pending values are
     * cleared.
     */
    private void handleStoragePermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the actual request waits for the user's
            // OK in a confirm dialog instead of being sent straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio257736.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // permission answer finds no target.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                // No rationale needed: the system dialog is requested directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the activity's own codes 1, 2 and 3 to the RingtoneManager types; any other
            // code runs nothing but still clears the pending values below.
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }
    }

    // Makes the service use the given playlist, keeping the service's current track where both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's current list object, no index
                // needs carrying over. Otherwise the new list only replaces a service list that is
                // the same playlist; a different playlist makes the method return without touching
                // the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the item the
                    // service is actually on; otherwise that item is looked up in the new list,
                    // first as an item and then by URI, where -1 means no match.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(item.uri);
                        } else
                            newIndex = -1;
                    }
                    // An index the new list cannot hold, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The new list takes over the service's playback state, so checks made against the
                // activity's list report the same playing or paused state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each time the service receives a playlist, its startPosition is reset to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators are drawn from the saved preferences rather than from the playlist, so they
     * match what the next toggle will read.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * list, a list that could not be loaded triggers an expansion from resources, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Don't overwrite a playlist the service is playing unless it matches the new one.
                boolean mayChangePlaylist = true;
                // Checked against the old list before the field is replaced. Since && binds
                // tighter than ||, the service may take the new list only when it is bound and
                // either holds no list or holds the same playlist as before.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    mayChangePlaylist = false;
                // The saved modes win over whatever modes the loaded file carried.
                Playlist.RepeatMode clickMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                // The manager hands the list over through its static getter, not through the
                // broadcast intent.
                Playlist newPlaylist = Audio257736_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = clickMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only a freshly loaded list is saved back here; the expand request already
                    // asks the manager to save afterwards.
                    savePlaylist();
                    // Hands the list to the service again under the check above, resetting the
                    // start position to 0 each time.
                    if (mayChangePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A service that is paused on this list keeps the current time blinking after
                    // the swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that request is answered by a PLAYLIST_EXPANDED or ERROR broadcast to this same
                // receiver.
                expandPlaylist();
            } else if ("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mayChangePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    mayChangePlaylist = false;
                Playlist.RepeatMode clickMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist newPlaylist = Audio257736_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = clickMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (mayChangePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws on any text
                // that is not one.
                String errorType = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the UI here, by stopping the spinner
                            // that expandPlaylist started.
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
     * Mirrors the service's broadcasts in the player bar. Every broadcast is ignored while the
     * service holds another playlist, so another list's state never shows in this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is loading: its title shows, the pause button appears, blinking
                    // stops and the time resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The title is blanked unless it already reads no_track, so a stopped
                        // player leaves that message in place.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time blinking until the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can show the new state of
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updatePlayerUi sets from the service's getDuration.
                    int position = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped is
                // blanked unless the bar already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Null until playerConnection connects, and set back to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a live connection and serviceBinding a bind request in flight; onStart
     * binds only when both are false, startPlayback when serviceBound is false, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect the activity adopts the service and reconciles lists: a service list for the same
     * playlist replaces the activity's list object, an empty or missing service list is replaced
     * by the activity's, and a different non-empty one is left alone. A pending auto-play then
     * starts only if the service is stopped, or paused on another list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder, so this connection only works with services
            // that return that binder type.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one list object, so index
                        // and mode changes made through either are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // The service's own auto-play is switched off; any auto-play below goes
                        // through startPlayback.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: a service paused on this same list gives false, so its paused track is
                // not restarted; paused on another list gives true, and playback switches to this
                // list.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // autoPlayTrack comes from the launching intent and autoPlayPending means play
                // from row 0 on a fresh launch; once list and service are both present, each is
                // consumed here whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        startPlayback(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        startPlayback(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Opens the cache store, merges this activity's own cache file into it, then runs a sync pass
     * over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio257736_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The first four switches decide which track context-menu entries appear and whether their
     * handlers act; shareMenuEnabled decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationSoundEnabled = defaultEnabled;
    private boolean alarmSoundEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Views are looked up lazily; onStop clears trackTitleView and seekBar so they are found again
     * after the next onStart, while the other fields keep their references.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default tints until applyToolbarTheme resolves the colours from the toolbar theme.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private AudioCacheApi trackInfoLoader;

    private boolean timeVisible = false;
    // Blinks the current time while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time's visibility and remembers the opposite for the next tick;
            // starting from false, the first tick hides the time and the second shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created during construction, so its posts run on the main thread; the track info callbacks
     * use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * A shared preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that savePreferences writes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0);
        return prefs;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored. The fallbacks below run only
     * when no preferences object came back; valueOf throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            // Start with the activity local value.
            if (playlist != null)
                mode = playlist.shuffleMode;
            // Failing that, try to get the value from the Service.
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                // Otherwise, use the default.
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern for the repeat mode: the stored name or OFF, with the list, service and default
     * fallbacks used only when no preferences object exists.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            // Start with the activity local value.
            if (playlist != null)
                mode = playlist.repeatMode;
            // Failing that, try to get the value from the Service.
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                // Otherwise, use the default.
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Saves the list's scroll position and, with a playlist, its playback state and current index
     * into the activity-private preferences; refreshList reads listIndex back. Nothing is saved
     * before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example while a long row fills the screen, the list
            // restores to the top.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean retainedNonConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; refreshAnimating
     * remembers a spinner asked for before that item existed; refreshMenuItem holds the item while
     * it is shown.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId; it is then passed to
     * AppInfo.getAppName to build fallback share text.
     */
    int accentColor = -1;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can carry an open
     * dialog across recreation and onPrepareDialog can refill it.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * URI of the last stream whose status fetch gave no data; isNewHtml uses it to skip fetching
     * that stream again.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URI other than lastBadHtml; after a failed fetch of one stream its URI
     * returns false while every other URI still returns true.
     */
    private boolean isNewHtml(String test) {
        return test != null && !test.equals(lastBadHtml);
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        if (audioCacheService != null && playlist != null) {
            // A new task is created on each call; onStop cancels only the one held in the field at
            // that time.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound and a non-empty file name resolves to a file that
     * exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private int lastRotation = -1;

    /**
     * Decides whether the ringtone entry and action are offered; a device reporting
     * PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume it's true if this can't be checked.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 writing system settings needs no user grant, so it counts as allowed
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu exists it only sets
     * refreshAnimating, which onCreateOptionsMenu turns into a spinner once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Restores the refresh icon and clears any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

    /**
     * Plays one row: sets the list's current index, hands the list to the service and sends the
     * play action with the index. Nothing is sent when the adapter has no item at that position or
     * the service is not bound.
     */
    private void startPlayback(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the view reference makes updatePlayerUi's null check fetch the now-playing
            // text from the service again.
            trackTitleView = null;
            // When the connection is gone the same intent is used to bind again, and
            // playerConnection refreshes the UI once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * The list is passed through the manager's static setter before the intent is sent; the intent
     * itself carries only the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.action.SAVE", null, this, Audio257736_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257736_playlist.json");
        Audio257736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list, passing the maximum age in milliseconds:
     * callers use 86400000, which is 24 hours, or 0. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.action.LOAD", null, this, Audio257736_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257736_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the list from the track resource arrays through the manager. An empty list carrying
     * the saved modes and the class name as id is stored first, the intent names the four arrays
     * and asks for a save afterwards, and the refresh spinner starts until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio257736_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio257736/playlist_738698_495624_257736";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio257736_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257736_track_files);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257736_track_titles);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257736_track_descriptions);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257736_track_types);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257736_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list: starts a cache sync, creates the adapter on first use or swaps the
     * list into it, scrolls to the saved row, then handles a pending auto-play once the service is
     * bound.
     */
    private void refreshList() {
        syncCache();
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257736));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePreferences; 0, the default, is the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            // Same rule as in playerConnection: playback starts only if the service is stopped, or
            // paused on another list.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    startPlayback(autoPlayTrack);
                autoPlayTrack = RecyclerView.NO_POSITION;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    startPlayback(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Row to play once list and service are ready, from the AutoPlayTrack intent extra;
     * NO_POSITION, which is -1, means none.
     */
    private int autoPlayTrack = RecyclerView.NO_POSITION;
    /**
     * Set on a fresh launch that did not come from a notification, meaning play from row 0 once
     * ready.
     */
    private boolean autoPlayPending;

    /**
     * Refreshes the player bar. With the service on this list it enables seeking, shows position
     * and duration once prepared and starts a one-second progress loop while playing; otherwise it
     * resets the bar to a disabled, zeroed, no_track state.
     */
    private void updatePlayerUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view has not been found yet, or
                    // when the bar shows nothing or no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int dur = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00 as the total time.
                    text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTime(text);
                    // Starts progressUpdater, which reposts itself every 1000 ms while the service
                    // keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek: progress set by code has fromUser false, so the
                        // updater's own moves never seek. The time label follows the thumb even
                        // when the service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Don't leave the slider halfway if the list gets cleared or opened while stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the time text, looking up the seek bar first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Starts the blink cycle that toggles the current time's visibility.
     */
    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops blinking and forces the time visible, so a pause followed by play never leaves it
     * hidden. It does nothing until setCurrentTime has looked up the time view.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the view lazily and ignores the call if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Moves the seek bar to the service's position once a second; an unknown position of -1 shows
     * 0:00. The loop ends once the service stops playing or the seek bar field is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * One toast reused for every message, created on first use.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. Each failed
     * check ends with a long toast: external storage must be mounted, a playlist and a valid item
     * must exist, the item must not be a live stream, and a ringtone needs phone service.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, and every caller passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs phone service; notification and alarm sounds don't.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the scroll position and play state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainedNonConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Carries the track info dialog, the pending fetch, refresh state and title text across
     * recreation; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll offset is read from the dialog's scroll view, so a recreated dialog
            // reopens at the same place.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // The key means start the spinner once the refresh action exists, which is what
        // refreshAnimating records.
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedNonConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when Playlist.isExpandable reports the track arrays as expandable; it is saved across
     * recreation and decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistIsExpandable;

    /**
     * Sets up controls and list, restores dialog and status state, reads auto-play requests, then
     * obtains the playlist from the manager for expandable arrays or builds it directly otherwise.
     * While the manager is already loading or expanding, no new request is made here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio257736_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id given in its own layout file.
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null)
                musicControlStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need no
        // re-layout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameId(this);
        boolean showingAnything = false;
        if (savedInstanceState != null) {
            // showingAnything is also set while a fetch was pending, so either case passes a
            // maximum age of 0 instead of one day below.
            showingAnything = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingAnything;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingAnything = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown at once, before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch plays from row 0 once ready; a recreation or a launch from a notification
        // does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Audio257736_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio257736_track_types, R.array.Audio257736_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to one day old, 86400000 ms, is accepted; with the
                // dialog open or a fetch pending the age passed is 0.
                loadPlaylist(!showingTrackInfo && !showingAnything ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here from the four resource arrays with
                // the saved modes, and refreshList shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio257736/playlist_738698_495624_257736";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio257736_track_files, R.array.Audio257736_track_titles, R.array.Audio257736_track_descriptions, R.array.Audio257736_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedPlaylistMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; on a fresh start they are recomputed
                // from the arrays.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio257736_track_types, R.array.Audio257736_track_files);
            }
            // An expansion already running gets its spinner back.
            if (Audio257736_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarTheme take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the control bar: the primary colour for play, pause, prev, next, title and both times,
     * the secondary colour for the shuffle and repeat indicators. -1 takes the primary colour from
     * the toolbar theme and any other value is used as given. The secondary colour is derived from
     * the theme and the primary colour, and equals the primary one when no theme attribute is set.
     */
    private void applyToolbarTheme(int menuIconsColor) {
        if (menuIconsColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else
            primaryIconColor = menuIconsColor;
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryIconColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryIconColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryIconColor);
    }

    /**
     * SHUFFLE tints the indicator with the primary colour; SEQUENTIAL and any other mode use the
     * secondary colour and set the shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color = secondaryIconColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, saves the mode and shows the message if one is given. Choosing SHUFFLE reshuffles
     * the activity's list every time, even if it was already shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately unless hasSameOrder reports it already
            // shares the activity list's order. With no activity list it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary colour; an unknown mode shows the repeat
     * icon in the secondary colour and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the mode reaches the service through setRepeatMode instead of through its
     * playlist object; the activity's list and the preferences are updated too.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * always see the latest text.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only if
     * not already done, then redraws the player bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Setting serviceBinding before bindService keeps a second onStart from binding again
            // while the first request is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set as soon as the bind is requested, so onStop unbinds it even if the connection
            // never arrived.
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, both services are unbound, the receivers are
     * unregistered, and the cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio257736_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
     * For expandable lists it acts on the manager's stored status: EXPANDED triggers a fresh
     * expansion, SAVED a reload accepting lists up to one day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio257736_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView; dialog 3 is an indeterminate
     * progress dialog shown while metadata is fetched. Closing dialog 2 with OK or by cancelling
     * clears showingTrackInfo, so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return trackInfoDialog;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item;
                        // removeDialog makes the next request build a new dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding heading, divider and
     * text of any empty one. For dialog 3 it starts the fetch for pendingTrackItem: a stream
     * status fetch for live streams, or a tag read from an asset or a URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The sections are filled only while showingTrackInfo is set and the dialog view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is 0 for a new dialog and the saved
                                        // offset for one restored after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            }
            case 3: {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-thread turn.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose status fetch already failed goes straight to the dialog
                        // with the empty status object.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {
                                // A failure is followed by the empty result, which records the URI below.
                                @Override
                                public void onError(String url, int code) {
                                }

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // No info, or the empty object, marks this URI as bad, so the
                                    // next request for it skips the fetch.
                                    if (info == null || info == ShoutcastInfo.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // No tags read: the item's title shows, with album, artist and year empty.
                            final String title = info != null ? info.title : "", album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTask = null;
                                        pendingTrackItem = null;
                                        // A tag title wins; an empty or missing one falls back to
                                        // the item's title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder, or from the asset root when the
                    // folder is null or empty; for example folder audio and file a.mp3 give
                    // audio/a.mp3.
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other track has its tags read from its URI.
                    FileInfoTask uriTask = new FileInfoTask(metadataListener);
                    pendingTask = uriTask;
                    uriTask.execute(new String[] {item.uri});
                    break;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Play hands the list to the service and plays its current index; pause and stop send the
     * matching actions; prev and next go through the service when it holds this list and otherwise
     * only move the list's current index; the two indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                boolean changedTrack = false;
                if (isPlayingThisPlaylist()) {
                    Intent seekIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(seekIntent);
                } else {
                    if (playlist != null) {
                        // Without the service on this list, moving the index only marks another
                        // row as current; nothing starts playing.
                        playlist.previous();
                        changedTrack = true;
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (changedTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                boolean changedTrack = false;
                if (isPlayingThisPlaylist()) {
                    Intent seekIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(seekIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        changedTrack = true;
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (changedTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast
                // naming the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio257736_activity_title);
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into contentAdLayout again, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background of -1 leaves the control bar colour unchanged; the foreground always goes
        // to applyToolbarTheme, where -1 means use the theme colour.
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(fg);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * isBound is the caller's playing flag; the pause button shows only when it is true and the
     * service also holds this list, and the play button shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isBound) {
        boolean playing = isBound && isPlayingThisPlaylist();
        // When playing, only want a pause button. When not playing, only want a play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0)
            return;

        startPlayback(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and for downloadable non-stream tracks 19 delete, 13 cancel,
     * or 11 and 12 download.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without phone service.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The download entries follow the track's state in the cache.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
                // A cached file offers delete, a queued or running download offers cancel, and any
                // other state offers both download entries.
                if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as the activity, as judged
     * by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns audio_event: the word Audio in lower case plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
        }
        return getString(typeNameId);
    }

    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * OK and Cancel share one click handler, which tells them apart by the which argument; back or
     * an outside touch goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionHandler, DialogInterface.OnCancelListener cancelHandler) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, actionHandler).setNegativeButton(android.R.string.cancel, actionHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Keeps share as an always-shown action with its icon or removes it, and keeps the refresh
     * item only for lists that need it, starting a spinner deferred by startRefreshAnimation. The
     * final call goes to the base activity's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share builds text from the service's now-playing text and shareable URI, or from the list's
     * current item when nothing is prepared, falling back to the app name. Refresh saves the
     * scroll position and re-expands the list. Shuffle items still report unhandled, and repeat
     * items do so without a list, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    // Example: now-playing text Song A and a shareable URI give listening_to with
                    // Song A, then a space and the URI.
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, status);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.uri;
                    }
                } else {
                    // NO_POSITION means the list has no current track, which leaves the text empty
                    // for the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Formats a track for sharing as its title, then artist, album and year in parentheses, then
     * the URI if shareable, all inside the listening_to string. Example: title Dawn, artist Birds,
     * album Forest give Dawn (Birds, Forest). With no title the URI alone is used, and with
     * neither the status stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist)
                        title += artist + (hasAlbum ? ", " + album : "") + (hasYear ? ", " + year : "");
                    else if (hasAlbum)
                        title += album + (hasYear ? ", " + year : "");
                    else
                        title += year;
                    title += ")";
                }
                if (item.isShareable()) {
                    // The URI follows the title after a single space.
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                status = title;
            } else if (item.uri != null && item.uri.length() > 0)
                status = item.uri;
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from handleStoragePermission; a grant runs
     * the matching sound action for the stored position. The pending values are cleared afterwards
     * in every case, including a denial and codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Asks the user to allow writing system settings, then opens the system screen for this
     * package with request code 50; onActivityResult resumes from there.
     */
    private void handleWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTarget = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After that screen the grant is checked again: if given, the storage step follows with
        // the stored type and position, otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1)
                    handleStoragePermission(pendingPermissionType, pendingPermissionTarget);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entry matching each saved mode: SHUFFLE or an unknown shuffle mode checks
     * shuffle_mode_on, and OFF or an unknown repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu shuffleSubItem = shuffleItem != null ? shuffleItem.getSubMenu() : null;
        SubMenu repeatSubItem = repeatItem != null ? repeatItem.getSubMenu() : null;

        if (shuffleSubItem != null) {
            Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
            int subId = R.id.shuffle_mode_on;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    subId = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                default:
                    break;
            }
            MenuItem subItem = shuffleSubItem.findItem(subId);
            if (subItem != null)
                subItem.setChecked(true);
        }
        if (repeatSubItem != null) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            int subId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case OFF:
                default:
                    break;
                case ONE_TRACK:
                    subId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subId = R.id.repeat_mode_all;
                    break;
            }
            MenuItem subItem = repeatSubItem.findItem(subId);
            if (subItem != null)
                subItem.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches by group id and uses the item id as the row position. Every known group returns
     * true even when a check inside stops the action; unknown groups and an item id of -1 go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // A sound action needs the write-settings grant first and the storage
                        // grant second; each step stores type and position so it can resume after
                        // the user answers.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            handleWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            handleWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            handleWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            // Starts the info flow: onCreateDialog and onPrepareDialog for id 3
                            // run the fetch for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), so the play and load intents are not matched to
                            // one another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio257736_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                            // The play intent also carries a pending intent for loading this
                            // activity's JSON list, along with the playlist id and the manager's
                            // action prefix.
                            Intent loadIntent = Audio257736_PlaylistManager.createLoadIntent(this, "Audio257736_playlist.json");
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // auto-play request.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Download without playing: direct through the bound service, or
                            // through a DOWNLOAD intent with auto-play off.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(trackItem.uri);
                            else {
                                Intent serviceIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    startPlayback(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only to the row the service is on within this same
                    // list.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notifyAdapter = false;
                        // The service's current row is sought back to 0; that row, or any other
                        // row while the cache is bound, also gets its saved progress reset to 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            notifyAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            notifyAdapter = true;
                        }
                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // With the service bound the cached file is deleted directly;
                                // otherwise a DELETE intent starts the cache service.
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the activity's fields directly.
         */
        Audio257736 activity;

        /**
         * Walks every row until cancelled and reports whether any cache state changed. Downloaded
         * items are pinned if their file can be verified or reset to NONE if not, and pinned items
         * whose file fails the check are unpinned. With the service bound, stale PLAYING or
         * STREAMING states become STOPPED, queued items may start downloading, and the service's
         * current item is marked PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changedCacheStatus = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With verification off, isCachedFileAvailable is never consulted, so every pinned
                // item is unpinned and every DOWNLOADED item is reset to NONE.
                boolean verifyFiles = BackgroundSettings.isCacheEnabled();
                boolean startQueued = BackgroundSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, samePlaylist is false and every row is
                    // treated as not current below, whatever matches returns.
                    AudioItem nowPlayingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.matches(nowPlayingItem);
                            if (activity.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.pinned) {
                                    if (!(verifyFiles && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        changedCacheStatus = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyFiles && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    changedCacheStatus = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when queueing is enabled and the
                                // track is downloadable and not a live stream.
                                if (startQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changedCacheStatus = true;
                                }
                            }
                            // The current row's state follows the service even if the track is not
                            // downloaded; a service that is neither playing nor paused leaves it
                            // unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    changedCacheStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changedCacheStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the pinning check runs; continue skips rows that
                    // need no change, so changedCacheStatus marks only rows that were updated.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.pinned) {
                                    if (verifyFiles && activity.isCachedFileAvailable(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setPinned(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (verifyFiles && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changedCacheStatus = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changedCacheStatus);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheStatusChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled() && cacheStatusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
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
     * The list shown by the adapter and compared with the service's; null until onCreate builds it
     * or a load, an expansion or playerConnection supplies one.
     */
    private Playlist playlist;
}
