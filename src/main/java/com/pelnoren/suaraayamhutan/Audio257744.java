/*
 * Shows one playlist as a scrolling list with music controls and drives its playback through two
 * bound services: AudioService plays tracks and AudioCacheService downloads and tracks cached
 * files. User actions become intents sent with startService or direct calls on the bound services.
 * Results come back as local broadcasts handled by the inner receivers, which update the seek bar,
 * status text and list. The playlist is either built at once from resource arrays or loaded or
 * expanded asynchronously by the playlist manager, whose reply arrives by broadcast. Binding and
 * receiver registration happen in onStart and are undone in onStop, so most fields are valid only
 * between those two calls. Track details are shown in managed dialogs, filled by background
 * metadata tasks.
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
 * Lists the tracks of a playlist and controls their playback.
 */
public class Audio257744 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set only when onToolbarSwatchReady receives a real swatch color, and then painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, kept even when no title view exists. It is saved and
     * restored across recreation, and compared with the no_track string to decide whether a newer
     * title may replace it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can be
     * non-null while unbound. Nearly every control path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A non-null value therefore also means "currently registered", which keeps onStart
     * from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept so onStop can cancel a sync still running in the background.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when the SHOW_TRACK_INFO dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Track info fields filled by populateTrackInfo and written to and read from the saved
     * instance state, so the details dialog can be rebuilt with the same text and scroll offset
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is pending. It is set from the
     * context menu and cleared by showTrackInfo, by cancelling the progress dialog, by an asset
     * open failure and by onDestroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared against a live stream URI in isNewTrackName to choose between fetching the stream
     * page and showing details at once; saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh start that did not come from the notification. Whichever of
     * onServiceConnected and setupAdapter first sees both a playlist and the service consumes and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until the options menu exists or when the menu has no refresh
     * action. startRefreshProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog is showing; its buttons clear it, and onCreate uses it
     * to accept a saved playlist of any age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name id; the share actions use it to fall back to the app
     * name when no track text exists.
     */
    int appInfoId = -1;
    /**
     * Request in progress across the write-settings screen and storage permission dialogs. -1 in
     * either field means nothing is pending; every deny, cancel and final result resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; every intent built here still sends player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Codes 1 to 3 serve both as storage permission request codes and as keys that
     * requestStorageForTrack and onRequestPermissionsResult map to a RingtoneManager type. Code 50
     * marks the return from the write settings screen in onActivityResult, so it must differ from
     * them.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    private final static int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    private static boolean sAllowLive = true;
    /**
     * Created on the first showToast call and reused afterwards, so each new message replaces the
     * text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyControlColors sets them from the toolbar
     * theme or the swatch; the icon update methods read them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * playerBound becomes true when the connection arrives. bindRequested becomes true as soon as
     * bindService is called, which keeps onStart and playTrack from binding twice before the
     * connection arrives. onStop resets both.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by the menus: ringtone, notification and alarm entries and the context
     * menu share entry appear only when their flag is on, and the toolbar share action only when
     * shareMenuEnabled is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blink runnable on each call, so the current time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on the main thread; the dialog work uses it for that reason.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1 for none. When set, it takes precedence
     * over autoPlayPending and is cleared once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. Connecting adopts or hands over the playlist and performs any
     * pending auto play; disconnecting only clears playerBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder, whose service reference yields
            // the AudioService instance; a different binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            playerBound = true;
            // Now that the service is reachable, the seek bar, times and title reflect its current
            // state.
            updateSeekBar();
            // A paused service on our playlist shows as a blinking current time, the same as a
            // Paused broadcast does.
            if ((audioService != null) && serviceHasOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Use the service's copy if it already holds our playlist, otherwise hand ours to the service
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds this playlist, its instance replaces ours, so
                    // the list shows the service's current index and state. Start position 0 and
                    // auto play off keep the service from resuming on its own.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours is handed to it without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto play runs only when the service is stopped, or paused on a different
                // playlist, so playback the user already has going on this playlist is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The requested track wins over the first-track default. Both flags are cleared
                // whether or not anything played, so auto play is tried at most once per activity
                // start.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                // Auto play the first track
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the saved modes, since the service may now
            // answer for them.
            updateIconsFromSettings();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The audioService reference is kept; only the bound flag drops, so onStop still skips
            // an unbind it would otherwise do.
            playerBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it opens the shared cache file, merges this
     * activity's cache file into it and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            // Also set true in onStart right after bindService, before this callback runs.
            cacheBound = true;

            // Load the cache databases
            audioCacheService.openCache("audio_cache.dat");
            // Order matters: the shared cache must be open before this activity's file is merged
            // into it, and the sync must run after both are loaded.
            audioCacheService.loadAndMerge("Audio257744_cache.dat");
            // syncCache does nothing while the playlist is still missing; setupAdapter starts the
            // sync once the playlist arrives.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the flag lets the next onStart bind again; audioCacheService itself is not
            // cleared here.
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    private boolean cacheBound;
    //---------------------------------
    // UI event handlers
    //---------------------------------

    @Override
    public void onClick(View view) {
        // Routes every control button click by view id; ids without a branch are ignored.
        if (view != null) {

            // Handle clicks on the "Play" button
            int id = view.getId();
            // Play hands our playlist to the service and starts its play action at the playlist's
            // current index, or index 0 without a playlist. For example a current index of 3 sends
            // TRACK_INDEX 3. Nothing happens while the service reference is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The action comes from the service and the component from its runtime class,
                    // so the intent reaches the same service instance that is bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }

            // Handle clicks on the "Pause" button
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            // Handle clicks on the "Stop" button
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            // Handle clicks on the "Previous" button
            } else if (id == R.id.prev) {
                // Previous goes to the service only when it holds our playlist. Otherwise only the
                // local selection moves back and the list is redrawn; with no playlist an error
                // toast appears.
                if (serviceHasOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            // Handle clicks on the "Next" button
            } else if (id == R.id.next) {
                // Next mirrors Previous: the service advances when it holds our playlist,
                // otherwise the local playlist advances with the MANUAL reason and the list is
                // redrawn.
                if (serviceHasOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            // Handle clicks on the shuffle mode button
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            // Handle clicks on the repeat mode button
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step toasts the
                // new mode and stores it through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A URI counts as new when it is non-null and differs from lastBad7Html. While lastBad7Html is
     * null any non-null URI is new; a null URI never is.
     */
    private boolean isNewTrackName(String string) {
        boolean isNewTrackName = (string != null) && !string.equals(lastBad7Html);
        return isNewTrackName;
    }

    /**
     * Creates options menu in the action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from the audio list menu, then removes or adjusts the share and
        // refresh entries according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action if enabled
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add a refresh menu item if we can refresh the playlist
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch was found, so the controls keep their background; the text color is
        // applied in every case.
        if (backgroundColor != -1) {

            // Use toolbar swatch for music control background
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // applyControlColors treats -1 as "use the toolbar theme's text color", so a missing
        // swatch still gives readable controls.
        applyControlColors(textColor);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries for the stored modes each time the menu opens, so the submenus
        // match changes made with the buttons. The repeat id starts as off and any unmatched mode
        // keeps it.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles ActionBar options item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled marks items consumed here; anything left false goes to the superclass.
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        // The shuffle entries change the mode without a toast, yet report not handled, so the
        // superclass still receives the item afterwards.
        if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;

        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;

        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries act only when a playlist exists; without one the mode stays unchanged
            // and the superclass gets the item.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.repeat_mode_all) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.share) {
            // The share text is built from the service's prepared track when there is one,
            // otherwise from the local current track, and finally from the app name.
            String message = "";
            if ((audioService != null) && audioService.isPrepared()) {

                // Playing a track
                String title = audioService.getNowPlayingText();
                // The now playing text is used unless it is empty or equals the no_track string. A
                // shareable track then appends its URI after a space, giving for example the
                // "listening to" text for T followed by " " and the URI.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if ((trackItem != null) && trackItem.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += trackItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem trackItem = playlist.getCurrentItem();
                message = buildListeningText(trackItem);
            }

            // With nothing to share, the message names the app instead, so the send intent never
            // carries an empty text.
            if (message.length() == 0) {
                String appName = AppInfo.getAppName(this, appInfoId);
                message = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.refresh) {
            // Refresh saves the list scroll position first, then asks the playlist manager for a
            // fresh expansion; expandPlaylist also starts the refresh progress.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();

            getActivityTitleForAnalytics();

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else {
            handled = false;
        }

        // Items handled here return true; all others defer to the superclass result.
        boolean result;
        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the return from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen, a granted permission continues a pending
        // ringtone request with the storage permission step. A refusal drops the pending request.
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageForTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an unbound row, are ignored.
        if (position < 0) {
            return;
        }
        // Tapping a row plays that track at once, replacing whatever the service was playing.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu for a track item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, so onContextItemSelected reads the track
        // back from getItemId and picks the action by group id. Invalid positions produce an empty
        // menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            // Add title
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(ContextMenuGroupIds.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the enabled "Set ringtone", "Set notification sound", "Set alarm sound" and "Share" items;
            // the ringtone item only on devices with a phone
            if (ringtoneEnabled && isPhone()) {
                menu.add(ContextMenuGroupIds.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroupIds.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroupIds.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroupIds.SHARE_TITLE, position, 0, R.string.audio_context_menu_share);
            }
            // The download entries follow the track's state in the cache.
            if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream() && (audioCacheService != null)) {
                // A cached file takes precedence over the stored state. A queued or downloading
                // track offers cancel, and any other state offers both download choices.
                CacheItem.CacheState state = audioCacheService.getItem(trackItem.uri).state;
                if (audioCacheService.isCached(trackItem.uri)) {
                    menu.add(ContextMenuGroupIds.DELETE_TRACK, position, 0, R.string.audio_context_menu_delete_download);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(ContextMenuGroupIds.CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(ContextMenuGroupIds.CACHE_TRACK_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ContextMenuGroupIds.DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Handles track item context menu item selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the item did not come from a track menu
        // and goes to the superclass.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound is two-step: write settings permission first (checked from API
                // 23), then storage permission in requestStorageForTrack. Each step records the
                // request so it can resume after the user answers.
                case ContextMenuGroupIds.RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForTrack(REQUEST_RINGTONE, position);
                        } else {
                            setTrackInfoPermissionDialog(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }

                case ContextMenuGroupIds.NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForTrack(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            setTrackInfoPermissionDialog(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }

                case ContextMenuGroupIds.ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForTrack(REQUEST_ALARM_SOUND, position);
                        } else {
                            setTrackInfoPermissionDialog(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }

                // Shares one track's text; a missing playlist or item gives an error toast and no
                // intent is started.
                case ContextMenuGroupIds.SHARE_TITLE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                message = buildListeningText(trackItem);
                                if (message.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appInfoId);
                                    message = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                }

                // Only records the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog when that dialog is prepared.
                case ContextMenuGroupIds.TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(AlertDialogId.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play: the cache service gets a PendingIntent that later starts
                // AudioService playing this position. A nested PendingIntent reloads the saved
                // playlist first. Live streams and non-downloadable tracks are skipped.
                case ContextMenuGroupIds.CACHE_TRACK_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Android treats PendingIntents with equal intents and request code as
                            // the same one, and with flags 0 an existing match keeps its old
                            // extras, so reusing a code could play the wrong track.
                            int autoPlayIntentRequestCode = IdGenerator.next();
                            Playlist trackPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playTrackIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", position);
                            playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null) {
                                // The playlist id and manager prefix let the play intent find this
                                // playlist after the download completes, even if this activity is
                                // gone.
                                playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio257744_PlaylistManager.getPrefsName());
                            if ((title != null) && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                            }

                            // Playlist to load when the download completes
                            Intent loadPlaylistIntent = Audio257744_PlaylistManager.createLoadIntent(this, "Audio257744_playlist.json");
                            playTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, playTrackIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent addTrackIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                    addTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                                    addTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(addTrackIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent means the service intent could not be
                                // wrapped, so the user sees an error and nothing is queued.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download without autoplay, again directly when the cache service is bound
                // or by intent otherwise.
                case ContextMenuGroupIds.DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        // We can't download a live stream
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri);
                            } else {
                                Intent addTrackIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                addTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                                startService(addTrackIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the menu choice does
                // nothing.
                case ContextMenuGroupIds.CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Play and resume both restart the chosen track through playTrack.
                case ContextMenuGroupIds.PLAY_TRACK:
                case ContextMenuGroupIds.RESUME_TRACK: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause acts only when the service holds our playlist and the chosen position is
                // its current track, so pausing another row never stops the playing one.
                case ContextMenuGroupIds.PAUSE_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case ContextMenuGroupIds.STOP_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Rewind of the current track seeks the player to 0 and clears its stored
                // progress. For any other track only the stored progress is cleared, which needs
                // the cache service. The list redraws only when something was reset.
                case ContextMenuGroupIds.REWIND_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingIsRested = false;

                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            // Rewind the current track to the start
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            playingIsRested = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playingIsRested = true;
                        }

                        if (playingIsRested) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletion goes directly to the bound cache service, otherwise as a DELETE intent
                // carrying the track URI.
                case ContextMenuGroupIds.DELETE_TRACK: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent removeTrackIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeTrackIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", trackItem.uri);
                                startService(removeTrackIntent);
                            }
                        }
                    }
                    break;
                }

                // Groups not listed here belong to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    //---------------------------------
    // Internal helper functions
    //---------------------------------

    /**
     * Builds the track description used when sharing: title with artist, album and year,
     * or the URI if there is no title
     */
    private String getTrackTitle(AudioItem trackItem) {
        // Returns "" for a null item. With a title, details follow in parentheses, for example
        // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title
        // the URI alone is used and nothing else is appended.
        String text = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // Only shareable tracks append their URI after a space, and only when a title was
                // present.
                if (trackItem.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = trackItem.uri;
                }
            }
        }
        return text;
    }

    /**
     * Wraps the track text in the listening_to format string used by both share paths.
     */
    private String buildListeningText(AudioItem trackItem) {
        String title = getTrackTitle(trackItem);
        String text = getString(R.string.listening_to, title);
        return text;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only a reported PHONE_TYPE_NONE counts as
     * a device without phone calls.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Before API 23 writing settings needed no runtime grant, so it returns true; from API 23 the
     * system reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Records the pending request, then asks whether to open the system screen for write settings.
     * OK leads to onActivityResult with REQUEST_MODIFY_SYSTEM_SETTINGS; Cancel, back or dismiss
     * clears the pending request.
     */
    private void setTrackInfoPermissionDialog(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Ask the user to allow this app to modify the system settings
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes opens the write settings screen
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens for
                        // this app alone.
                        permissionIntent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                        startActivityForResult(permissionIntent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;
                    }

                    default: {
                        // No means to disallow settings
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        // Cancel means to disallow settings
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        // showConfirmDialog wires the same click listener to both buttons, so the listener tells
        // them apart by button constant.
        showConfirmDialog(message, yesListener, cancelListener);
    }

    /**
     * Records the pending request, then either sets the sound at once when storage is granted, or
     * asks for it. A rationale dialog comes first when the system suggests one. The request code
     * passed to requestPermissions lets onRequestPermissionsResult map the answer back to a sound
     * type.
     */
    private void requestStorageForTrack(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes means to allow storage
                                ActivityCompat.requestPermissions(Audio257744.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            default: {
                                // No means to disallow storage
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesNoListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // With storage already granted each request code maps straight to its RingtoneManager
            // type; other codes do nothing. The pending request is cleared afterwards.
            switch (requestCode) {

                case REQUEST_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // Have the Playlist Manager load the saved playlist
        Intent loadIntent = new Intent("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.LOAD", null, this, Audio257744_PlaylistManager.class);
        loadIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257744_playlist.json");
        loadIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Handles the result of the storage permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex recorded before the request, so both pending
        // fields must still hold values from requestStorageForTrack. They are cleared after every
        // result, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission is granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission is granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission is granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the track info fields from the item and the stream's server info. Artist, album and
     * year are cleared here, so the dialog hides those sections, and the description always comes
     * from the item.
     */
    private void populateTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast = "";
        // Server info that is null or the same object ShoutcastInfo.empty() returns leaves only
        // the item title and an empty server section.
        if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
            // Stream has no server info
            trackInfoTitle = trackItem.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed below the item title after a blank line, made from
            // two line separators.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // A non-zero status reads as online; the rest lists current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Clears the pending fetch state at once, then on the main thread removes the progress dialog,
     * fills the fields, resets the scroll offset to the top and shows the details dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        // Show the track info dialog on the UI thread
        metadataTask = null;
        gettingTrackInfo = null;
        // The dialog work is posted because a result may arrive off the main thread.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(AlertDialogId.GETTING_TRACK_INFO);
                    populateTrackInfo(trackItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AlertDialogId.SHOW_TRACK_INFO);

                    isNewTrackName(trackItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, so callers must branch on the button constant; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist: a manager status of EXPANDED re-expands it, SAVED reloads
        // the saved file if it is under a day old, and any other status changes nothing.
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio257744_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the playlist, restoring state from a previous instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, the list and the playlist, restores the details dialog state, and
        // decides on auto play. Service binding is left to onStart.
        super.onCreate(savedInstanceState);

        // Get references to local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio257744_activity_title);

        // Set controls from the control layout. If it's not visible, hide it
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            controlStub.setInflatedId(View.NO_ID);
            boolean controlsViewVisible = (controlStub.inflate() != null);
            if (!controlsViewVisible) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and all click to this activity; missing buttons are skipped,
        // so a layout may omit any of them.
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

        // Use forward and back buttons
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Configure the recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the view itself when rows change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameId(this);
        }

        // Restore state, if starting from a previous instantiation
        boolean createdFromStoppedState = false;
        // A restored showing dialog or a pending fetch marks the activity as recreated mid-dialog.
        // That choice lets the saved playlist be accepted regardless of age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            createdFromStoppedState = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                createdFromStoppedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown right away, so the title does not blank out during
            // recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play if this activity is freshly started and was not opened from the notification
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is not loading: an expandable playlist is requested from the manager
        // and arrives later by broadcast, and a plain one is built at once from the resource
        // arrays and shown.
        if (!Audio257744_PlaylistManager.isLoading(this)) {

            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio257744_track_types,
                    R.array.Audio257744_track_files);

            if (playlistIsExpandable) {
                // The refresh action is available if we can refresh the playlist
                needRefreshAction = true;

                // Accept a saved playlist of any age while track info is involved,
                // otherwise only one less than a day old
                long maxSavedPlaylistAge = (!showingTrackInfo && !createdFromStoppedState) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxSavedPlaylistAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio257744/playlist_738698_495624_257744";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio257744_track_files,
                        R.array.Audio257744_track_titles,
                        R.array.Audio257744_track_descriptions,
                        R.array.Audio257744_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name; expandPlaylist gives the expanded playlist
                // the same id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {

            // On a fresh instance, the refresh action is available if we can refresh the playlist
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio257744_track_types,
                        R.array.Audio257744_track_files);
            }

            // Show the refresh progress while the playlist is expanding
            if (Audio257744_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set colors
        applyControlColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so setupAdapter can
        // restore the scroll position later.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves the details dialog state and the refresh flags under the same keys onCreate reads
        // back.
        super.onSaveInstanceState(savedState);

        // Save the track whose info is being fetched
        if (gettingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get relevant state from the track info screen if it's being shown
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info and state so we can restore it
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and reused, with onPrepareDialog run before
        // every show; removeDialog discards one so the next show creates it again.
        switch (id) {
            case AlertDialogId.GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running metadata task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(AlertDialogId.GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            case AlertDialogId.SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the details dialog on every show. Each optional section hides its heading, divider
        // and text together when empty, and shows all three otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AlertDialogId.SHOW_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Fill in the track info fields
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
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
                    }
                }
                break;
            }

            // Preparing the progress dialog starts the fetch, so every show starts a new one for
            // gettingTrackInfo.
            case AlertDialogId.GETTING_TRACK_INFO: {
                final AudioItem trackItem = gettingTrackInfo;
                if (trackItem != null) {
                    // Live streams fetch the stream page only when the URI counts as new;
                    // otherwise the details show at once with empty server info.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewTrackName(trackItem.uri)) {
                            gettingTrackInfo = trackItem;

                            HtmlFetchTask.ResultCallback listener = new Audio257744ResultCallback(this, trackItem);

                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                            metadataTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = trackItem;

                        TrackInfoListener listener = new Audio257744TrackInfoListener(this, trackItem);

                        // Asset tracks are read from the app's assets, others by URI
                        if (trackItem.isAsset()) {
                            AssetFetchTask assetFetchTask = new AssetFetchTask(listener);
                            metadataTask = assetFetchTask;
                            try {
                                String filename = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A playlist folder prefixes the asset name, for example folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; an empty or missing
                                // folder uses the URI as is.
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetFetchTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AlertDialogId.GETTING_TRACK_INFO);

                                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            metadataTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no track to fetch, the progress dialog is only removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AlertDialogId.GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds both services, registers the three local receivers and refreshes the seek bar;
        // onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a bind still in flight from being repeated when onStart runs again
        // before the connection arrives.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right after bindService so a second onStart does not bind again;
        // onStop unbinds on that flag alone.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent in this
        // process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels any cache sync,
        // unbinds, unregisters and drops cached views.
        super.onStop();

        if (playlistIsExpandable && !Audio257744_PlaylistManager.isSaving(this)) {
            // Have the Playlist Manager save the playlist
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when only a bind was requested, since bindService was already
        // called in that case.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes setStatusText and updateSeekBar look the views up again
        // after the restart.
        titleView  = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any metadata fetch so it cannot post results to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {

        // Stop any track info task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 resolves the primary color from the toolbar theme's text color; a missing theme leaves
     * primaryColor unchanged. The secondary color starts equal to the primary and is then derived
     * from the theme.
     */
    private void applyControlColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;

        // Get the secondary color from the toolbar theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Color the controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat mode button
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and a ringtone
     * is refused on devices without phone calls. Otherwise the item, folder and type go to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the service copy the track and set it
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles broadcasts from the ringtone service
     */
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
     * Handles broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The saved playlist arrived. It takes the stored modes, syncs its current track with
            // the service, is shown and saved, and is handed to the service when the service held
            // the old one or none.
            if ("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved playlist was loaded. Start over with this one
                boolean serviceHasOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded playlist through its current playlist; null leaves
                // the old one in place.
                Playlist newPlaylist = Audio257744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeInto(playlist);
                    setupAdapter();
                    updateIconsFromSettings();
                    savePlaylist();

                    // Set the playlist in the service (but don't play until the user presses Play)
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update seek bar and status message
                    updateSeekBar();
                    if ((audioService != null) && serviceHasOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded. Expand a fresh playlist
                expandPlaylist();

            } else if ("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded. Restart from this
                boolean serviceHasOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio257744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeInto(playlist);
                    setupAdapter();
                    updateIconsFromSettings();

                    // Set the playlist in the service (but don't play until the user presses Play)
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();

            } else if ("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name. Only an expansion error changes the screen, by stopping the
                // refresh progress.
                String status = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING: {
                            // Stop the refresh progress
                            stopRefreshProgress();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays another playlist, so this screen shows
         * only its own tracks' state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the player state if AudioService is playing our playlist
            if (!serviceHasOurPlaylist()) {
                return;
            }

            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                AudioService.PlaybackState oldState = state;
                switch (oldState) {

                    // Playing refreshes the seek bar, which also restarts the one-second position
                    // updates, and shows the pause button.
                    case Playing: {
                        // Update seek bar and status message
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Preparing shows the new title and resets the position to 0:00 before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setStatusText(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the position and clears the title, unless it already reads
                    // no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }

                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }

                // Redraw the list for the new state
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seek bar
                if (seekBar != null) {
                    // The position extra sets the seek bar and its time text directly; a missing
                    // extra means 0.
                    int progress = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String seekTime = TimeFormatter.format(progress);
                    setCurrentTimeText(seekTime);
                }

            } else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update playing text
                String statusMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped and a
                // title is shown, the new text is blanked instead, so a stopped player does not
                // show a stale title.
                if ((statusMessage != null) && (statusMessage.length() != 0)) {
                    // Clear the text when the service is stopped and a track title is shown
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        statusMessage = "";
                    }
                } else {
                    // Using "No track" title
                    statusMessage = getString(R.string.no_track);
                }

                setStatusText(statusMessage);

            } else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }

            }
        }
    }

    // Syncs the cache state of the playlist's tracks in the background
    final class CacheSyncTask extends AsyncTask {
        Audio257744 activity;
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean keepCachedFiles = BackgroundSettings.isCacheEnabled();
                boolean downloadQueuedItems = BackgroundSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean serviceHasOurPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used for the current track when the service holds
                    // another playlist.
                    AudioItem currentServiceTrack = serviceHasOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean trackIsCurrent = track.matches(currentServiceTrack);

                            // Update cached entries whose files may be gone
                            if (activity.audioCacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepCached = keepCachedFiles && activity.isCachedFile(cacheItem.filePath);
                                    if (!keepCached) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCached = keepCachedFiles && activity.isCachedFile(cacheItem.filePath);
                                    if (keepCached) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Download queued tracks, if enabled
                                if (downloadQueuedItems && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceHasOurPlaylist || !trackIsCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // Mark the track being played now
                            if (serviceHasOurPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // If the service isn't active, only update cached entries whose files may be gone
                    int numTracks = playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean keepCached = keepCachedFiles && activity.isCachedFile(cacheItem.filePath);
                                    if (!keepCached) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCached = keepCachedFiles && activity.isCachedFile(cacheItem.filePath);
                                    if (keepCached) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result travels to onPostExecute on the main thread.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled in
            // onStop.
            if (!isCancelled() && anyChanged && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Controls blinking
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service's position on the seek bar and time text. A position of -1 shows 0:00, and
     * the runnable reposts itself every 1000 ms only while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String seekTime = TimeFormatter.format(progress);
                        setCurrentTimeText(seekTime);

                    } else {
                        seekBar.setProgress(progress);
                        String seekTime = "0:00";
                        setCurrentTimeText(seekTime);
                    }

                    // auto-refresh progress
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next update to that view; once playback
                        // stops or the seek bar is gone the chain ends until updateSeekBar starts
                        // it again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets the activity type for analytics
     * @return activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio257744_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a resource array rather than code.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the theme helper for the "material" theme name.
        boolean isReachable = themeHelper.isReachable(this, "material");
        return isReachable;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The pause button shows only while playing our playlist; otherwise the play button shows.
     * Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseModeButtons = isPlaying && serviceHasOurPlaylist();

        // Show or hide playButton
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseModeButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show or hide pauseButton
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseModeButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily and kept; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(final String seekTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seekTime);
        }
    }

    private void setCurrentTotalText(final String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * statusText is stored even without a title view, so it is saved and restored in the instance
     * state.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * "Audio" lower-cased gives "audio", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are skipped; the single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(final String message) {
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
     * Applies the mode to the service, the local playlist and the icon, then stores the enum name
     * under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously. The toast
     * appears only when a message is given, which the menu path omits.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the secondary color; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors to the primary color and keeps the current drawable; every other mode
     * sets the shuffle icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateIconsFromSettings() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled only when its
     * order differs from ours, or when we have no playlist. The mode is stored under PLAYLIST_MODE
     * for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ((newPlaylist != null)) {
            newPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !newPlaylist.hasSameOrder(playlist) : true)) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * With a refresh item its action view becomes the progress layout. Otherwise the flag asks
     * onCreateOptionsMenu to start it once the item exists, and the flag is cleared whenever the
     * item is already there.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenInflated = false;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startProgressWhenInflated = true;
        }
        startProgressWhenReady = startProgressWhenInflated;
    }

    /**
     * Restores the plain refresh action and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. With the service on our playlist it shows
     * duration, position and title, schedules updates while playing and installs a listener for
     * user seeks. Otherwise everything resets to 0:00 and no_track.
     */
    private void updateSeekBar() {

        // Restore progress from the player service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && serviceHasOurPlaylist()) {

                seekBar.setEnabled(true);

                boolean isPrepared = audioService.isPrepared();
                if (isPrepared) {

                    // Set the seekbar max time
                    seekBar.setMax(audioService.getDuration());

                    // Show the track title if no title is shown yet
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setStatusText(title);
                    }

                    // Get the current progress
                    int progress = audioService.getPosition();
                    String seekTime;
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        seekTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);

                    // Get the total time
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setCurrentTotalText(totalTimeText);

                    // Schedule auto-refresh progress, if its playing
                    if (audioService.isPlaying()) {
                        // The first update comes 1000 ms later; progressRunnable then reposts
                        // itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from broadcasts and the timer
                        // never send the player back. A drag while another playlist plays moves
                        // only the time text.
                        if (fromUser && (audioService != null)) {
                            if (serviceHasOurPlaylist()) {
                                audioService.seekTo(i);
                            }

                            // Update the time on the screen
                            String seekTimeText = TimeFormatter.format(i);
                            setCurrentTimeText(seekTimeText);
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);

                String totalTimeText = "0:00";
                setCurrentTotalText(totalTimeText);

                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's current playlist, set before the SAVE intent is
     * sent; the intent carries only the file name. The manager confirms with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        // Have the Playlist Manager save the playlist
        Intent saveIntent = new Intent("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.SAVE", null, this, Audio257744_PlaylistManager.class);
        saveIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257744_playlist.json");
        Audio257744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        // Blinking stops only once the time view has been looked up; the view is then forced
        // visible so it never stays hidden.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets position 0 and 0:00 without touching the maximum or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in this activity's own preferences.
     * setupAdapter reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {

            // Store the scroll position of the list
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        if ((audioCacheService != null) && (playlist != null)) {
            // The task is kept in cacheSyncTask so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs after every new playlist: starts a cache sync, creates the adapter or swaps in the
     * playlist, and restores the scroll position. Pending auto play is then consumed the same way
     * onServiceConnected does when the service is already bound.
     */
    private void setupAdapter() {
        syncCache();
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio257744));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Play the requested track if the service is idle or playing another playlist
            if (autoPlayTrack >= 0) {
                boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            // Auto play the first track
            } else if (autoPlayPending) {
                boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto play pending, autoPlayPending stays untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    // Get the repeat mode. Priority:
    // (a) Use the saved repeat mode, if available
    // (b) Use the playlist repeat mode, if available
    // (c) Use the service repeat mode, if available
    // (d) Defaults to RepeatMode.OFF
    private Playlist.RepeatMode getRepeatMode() {
        // With preferences available the OFF default makes valueOf return a constant in every
        // case, so the playlist and service fallbacks are reached only when getPrefs returns null.
        // A stored name that is no RepeatMode constant makes valueOf throw.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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

    // Get the shuffle mode. Priority:
    // (a) Use the saved shuffle mode, if available
    // (b) Use the playlist shuffle mode, if available
    // (c) Use the service shuffle mode, if available
    // (d) Defaults to ShuffleMode.SEQUENTIAL
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode: the SEQUENTIAL default means the fallbacks apply only
        // without preferences, and an unknown stored name throws.
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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

    private boolean serviceHasOurPlaylist() {
        // False whenever the service reference or our playlist is missing; otherwise
        // Playlist.isSamePlaylist decides.
        boolean isOurs = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return isOurs;
    }

    private boolean isCachedFile(String path) {
        // The stored path is resolved through the cache service and checked on disk, so a deleted
        // file reads as not cached even when its entry remains.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Aligns our playlist with what the service plays, then hands ours to the service. Callers
     * pass the playlist field, which the equality check compares against.
     */
    private void mergeInto(Playlist ourPlaylist) {
        if ((audioService != null) && (ourPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {

                    // Only merge if the service holds the same playlist
                    if (!servicePlaylist.isSamePlaylist(ourPlaylist)) {
                        return;
                    }

                    // Find the track the service is playing in our playlist
                    int trackToMatch = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if it points at the item the
                    // service is actually playing. Otherwise our playlist is searched for that
                    // item, first by item and then by URI. For example a playing item found at
                    // index 4 makes 4 our current index; an invalid index leaves ours unchanged.
                    if ((trackToMatch == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackToMatch), audioService.getCurrentItem())) {
                        AudioItem trackPlaying = audioService.getCurrentItem();
                        if (trackPlaying != null) {
                            trackToMatch = ourPlaylist.indexOf(trackPlaying);
                            if (trackToMatch == -1) {
                                trackToMatch = ourPlaylist.indexOfUri(trackPlaying.uri);
                            }
                        } else {
                            trackToMatch = -1;
                        }
                    }

                    if (ourPlaylist.isValidIndex(trackToMatch)) {
                        ourPlaylist.setCurrentIndex(trackToMatch);
                    }
                }
                // The service's playback state is copied even when the playlists were equal, so
                // rows show it.
                ourPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Ours is handed to the service even when the service had no playlist, with start
            // position 0.
            audioService.setPlaylist(ourPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Plays the specified track
    private void playTrack(int position) {

        // Select the track in our playlist
        if (playlist != null) {
            // The index is set before validation, so an invalid position still moves the local
            // selection.
            playlist.setCurrentIndex(position);
        }

        // Don't do anything if this isn't a valid track
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The adapter lookup decides validity; a missing adapter or item stops here before
        // anything reaches the service.
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem == null) {
            return;
        }

        // Start playing the specified track
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes the next status update look it up again.
            titleView = null;

            // Make sure the service is bound so we can get updates
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Builds an empty playlist with the usual name, id and modes as the manager's current
     * playlist. The intent carries the resource array ids and file name, with save after expanding
     * on. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Have the Playlist Manager expand the playlist
        Intent expandIntent = new Intent("com.pelnoren.suaraayamhutan.Audio257744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio257744_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio257744/playlist_738698_495624_257744";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio257744_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257744_track_files);
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257744_track_titles);
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257744_track_descriptions);
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257744_track_types);
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257744_playlist.json");
        expandIntent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Ids for showDialog and removeDialog; they must differ from each other and from any dialog
     * ids of the superclass.
     */
    private class AlertDialogId {
        private static final int GETTING_TRACK_INFO = 3;
        private static final int SHOW_TRACK_INFO = 2;
    }

    /**
     * Group ids select the action in onContextItemSelected, because each entry's item id carries
     * the track position. Values must stay distinct, and groups not listed here fall through to
     * the superclass.
     */
    private class ContextMenuGroupIds {
        private static final int CACHE_TRACK_AND_PLAY = 11;
        private static final int DOWNLOAD_TRACK = 12;
        private static final int CANCEL_DOWNLOAD = 13;
        private static final int PLAY_TRACK = 14;
        private static final int RESUME_TRACK = 15;
        private static final int PAUSE_TRACK = 16;
        private static final int STOP_TRACK = 17;
        private static final int REWIND_TRACK = 18;
        private static final int DELETE_TRACK = 19;
        private static final int SHARE_TITLE = 4;
        private static final int ALARM_SOUND = 3;
        private static final int NOTIFICATION_SOUND = 2;
        private static final int RINGTONE = 1;
        private static final int TRACK_INFO = 6;
    }
}
