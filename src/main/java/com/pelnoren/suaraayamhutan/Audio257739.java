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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for every control button and the item-click and
 * context-menu listener of PlaylistAdapter. A row tap therefore ends in onItemClick, and a long
 * press builds its menu in onCreateTrackContextMenu. The menu encodes the action in the group id
 * and the track index in the item id, which onContextItemSelected decodes.
 */
public class Audio257739 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean retainable = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameId. It is later passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int ownerColor;
    private int themeColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is absent. It is saved
     * and restored with the instance state. Several paths compare it with the no_track string to
     * decide whether a now-playing title may be overwritten.
     */
    private String statusText;
    /**
     * Set by the player connection callback from the binder and read everywhere before talking to
     * the player. Every use checks it for null because the service may not be connected yet;
     * onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true both right after bindService in onStart and again when the connection arrives,
     * so onStop unbinds even if the connection never completed. The cache disconnect callback
     * clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState captures it while
     * the dialog shows, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * These five strings and trackInfoDescription are the content of dialog 2. fillTrackInfo sets
     * them and they survive restarts through the bundle. onPrepareDialog hides any section whose
     * string is null or empty, and fillTrackInfo always blanks artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the track-info dialog. Non-null from the
     * context-menu choice until showTrackInfo or a cancel clears it; it is saved as
     * "GettingTrackInfo" so a restart knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled and cleared when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URI; isNewBadHtml reports false for it, so onPrepareDialog skips the HTML
     * fetch for that URI and shows empty Shoutcast details instead. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded. The playlist then
     * arrives asynchronously from the manager, is saved on stop, and is reloaded or re-expanded on
     * restart; otherwise it is built synchronously in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that has
     * both a playlist and a connected service plays track 0 if allowed, then clears it so
     * auto-start happens at most once.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Non-null only while the options menu contains the refresh entry. The progress spinner is
     * attached to this item as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across restarts.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. onCreate sets it from
     * playlistExpandable, so only expandable playlists offer refresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate reads it to choose a zero max age when reloading.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's instance when both
     * describe the same playlist, or by the manager's freshly loaded one; many paths tolerate it
     * being null before loading finishes.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kind of sound-setting request in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It doubles as the runtime-permission request code so onRequestPermissionsResult can
     * map the answer back.
     */
    private int pendingPermissionRequest;
    /**
     * Despite its name, it holds the playlist index of the track chosen for the sound-setting
     * request (the context-menu item id), or -1 for none.
     */
    private int pendingPermissionTrackType;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so successive mode-change messages reuse a single Toast
     * object instead of creating a new one each time.
     */
    private Toast toast;
    /**
     * Icon and text color for the transport controls; activeIconColor is the contrasting tint for
     * the shuffle and repeat indicators in their off state. Both start equal and are replaced by
     * applyThemeColors during onCreate.
     */
    private int defaultIconColor;
    private int activeIconColor;
    /**
     * serviceBound is true once the player connection has arrived; onServiceDisconnected clears
     * it.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is issued, so onStart and playTrackAt do not bind twice. It is not
     * cleared on connection; onStop unbinds when either this or serviceBound is set and then
     * clears both.
     */
    private boolean serviceBinding;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and the handling of those choices. showShareAction decides whether the share
     * action stays in the toolbar. All start true in the constructor.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareAction;
    /**
     * Records whether the next blinker tick should make the current-time label visible; each tick
     * flips it.
     */
    private boolean titleVisible;
    /**
     * Created when the activity is constructed, so work posted to it from task callbacks, such as
     * removing the progress dialog and showing the track info, runs on that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1. When set it takes precedence
     * over autoStartPending, and it is consumed once by refreshPlaylistView or the service
     * connection.
     */
    private int autoPlayTrack;
    /**
     * Receives the player service binder. On connection it reconciles the local and service
     * playlists and performs any pending auto-play.
     */
    private ServiceConnection playerServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkController titleBlinker;
    /**
     * Reposts itself every 1000 ms while the service is playing, moving the seek bar and time
     * label. It stops on its own once playback stops, and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater;

    /**
     * Sets every flag and index that uses -1 as its "none" value, selects the stream player type
     * and builds the two service connections, the blinker and the progress updater. The
     * connections must exist before onStart binds with them.
     */
    public Audio257739() {
        ownerColor = -1;
        pendingPermissionRequest = -1;
        pendingPermissionTrackType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        defaultIconColor = -536870913;
        activeIconColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareItem = true;
        showShareAction = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerServiceConnection = new ServiceConnection() {
            // Runs when bindService completes. It refreshes the controls, restarts the blinker
            // when paused on this playlist, then makes the service and the activity agree on one
            // playlist before consuming any pending auto-play request.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service object comes from a reference held by the binder; the null checks
                // that follow cover a reference that yields nothing.
                Audio257739.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio257739.this.serviceBound = true;
                Audio257739.this.updatePlayerControls();
                // Paused on this activity's playlist means the current-time label should blink, as
                // it does after a PAUSED broadcast.
                if (Audio257739.this.audioService != null && Audio257739.this.isPlayingCurrentPlaylist() && Audio257739.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio257739.this.startTitleBlinker();
                }
                // Both a local playlist and a service are needed to reconcile; without them only
                // the mode indicators are refreshed below.
                if (Audio257739.this.playlist != null && Audio257739.this.audioService != null) {
                    final Playlist playlist2 = Audio257739.this.audioService.getPlaylist();
                    if (playlist2 != null && playlist2.size() != 0) {
                        // The service already has a non-empty list. If it is the same playlist,
                        // the activity adopts the service's own instance so its current index and
                        // state show in the list. A different playlist stays with the service
                        // untouched.
                        if (Audio257739.this.playlist.isSamePlaylist(playlist2)) {
                            Audio257739.this.playlist = playlist2;
                            Audio257739.this.audioService.startPosition = 0;
                            Audio257739.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio257739.this.playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist2);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it is given the local
                        // list without auto-play and with start position 0.
                        Audio257739.this.audioService.setPlaylist(Audio257739.this.playlist);
                        Audio257739.this.audioService.startPosition = 0;
                        Audio257739.this.audioService.setAutoPlay(false);
                    }
                    // Playback may only be started when nothing is playing. Examples: service
                    // stopped gives true; paused on another playlist gives true; paused on this
                    // playlist gives false, which keeps its position; playing anything gives
                    // false.
                    final boolean canStart = Audio257739.this.audioService.isStopped() || (Audio257739.this.audioService.isPaused() && !Audio257739.this.playlist.isSamePlaylist(Audio257739.this.audioService.getPlaylist()));
                    // A requested track index from the intent outranks the plain auto-start. Both
                    // requests are cleared whether or not playback began, so a later connection
                    // does not replay them.
                    if (Audio257739.this.autoPlayTrack >= 0) {
                        if (canStart) {
                            Audio257739.this.playTrackAt(Audio257739.this.autoPlayTrack);
                        }
                        Audio257739.this.autoPlayTrack = -1;
                        Audio257739.this.autoStartPending = false;
                    } else if (Audio257739.this.autoStartPending) {
                        if (canStart) {
                            Audio257739.this.playTrackAt(0);
                        }
                        Audio257739.this.autoStartPending = false;
                    }
                }
                // Runs in every case, even when no playlist exists yet, so the shuffle and repeat
                // icons reflect the saved modes as soon as the service is known.
                Audio257739.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; audioService keeps its previous value until the next
                // connection or onDestroy replaces it.
                Audio257739.this.serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            // Opens the shared cache index file, merges this activity's own cache file into it,
            // then syncs cache states with the playlist. The merge needs the cache opened first,
            // and the sync needs both done.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio257739.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio257739.this.cacheServiceBound = true;
                Audio257739.this.audioCacheService.openCache("audio_cache.dat");
                Audio257739.this.audioCacheService.loadAndMerge("Audio257739_cache.dat");
                Audio257739.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio257739.this.cacheServiceBound = false;
                Audio257739.this.pendingCacheConnection = null;
            }
        };
        // Toggles the current time text on and off while playback is paused
        titleBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Runs only once the current-time view has been looked up. The blinker keeps
                // ticking harmlessly until then.
                if (Audio257739.this.currentTimeView != null) {
                    int n;
                    // With titleVisible false the label turns INVISIBLE (4), and with it true the
                    // label turns VISIBLE (0). Using INVISIBLE rather than GONE keeps the layout
                    // from shifting while it blinks.
                    if (Audio257739.this.titleVisible) {
                        n = 0;
                    }
                    else {
                        n = 4;
                    }
                    Audio257739.this.currentTimeView.setVisibility(n);
                    Audio257739.this.titleVisible = !Audio257739.this.titleVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Without a service there is no position to show. Returning without reposting ends
                // the update loop.
                if (Audio257739.this.audioService == null) {
                    return;
                }
                if (Audio257739.this.seekBar != null) {
                    final int seekPosition = Audio257739.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // 0:00.
                    if (seekPosition != -1) {
                        Audio257739.this.seekBar.setProgress(seekPosition);
                        Audio257739.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        Audio257739.this.seekBar.setProgress(seekPosition);
                        Audio257739.this.setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing makes pause and stop end the loop on their own.
                    // updatePlayerControls restarts it on the next play.
                    if (Audio257739.this.audioService.isPlaying()) {
                        Audio257739.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Application-wide preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; mode 0 is
     * MODE_PRIVATE. The list position and player state go to the activity's own getPreferences
     * file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0);
    }
    
    /**
     * Asks the playlist manager to write the current playlist to Audio257739_playlist.json. It is
     * used on stop for expandable playlists and after a load completes.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.SAVE", (Uri)null, this, Audio257739_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257739_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist, not through the intent,
        // which carries only the file name. It is set before startService so it is in place when
        // the SAVE action is handled.
        Audio257739_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Remembers the first fully visible row, the playback state and the current track in the
     * activity's private preferences, so refreshPlaylistView can scroll back to the row. It is
     * called on pause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (this.playlistLayoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition;
        // Example: rows 4 and 5 visible with row 4 cut off stores 5. An empty list or one with no
        // fully visible row reports -1, which is stored as 0.
        if ((firstCompletelyVisibleItemPosition = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    // Player state and current track are stored only when a playlist exists; the
                    // scroll index is stored regardless.
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen.
     * Controls, broadcasts and seeking are applied only in that case, so playback of another list
     * does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant given through the
     * system settings screen; older versions get true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // "phone" is the telephony service. A missing manager counts as capable, and only
        // PHONE_TYPE_NONE (0) marks a device without telephony, which then gets no ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Swaps the refresh icon for the spinner layout. If the menu is not built yet, it only records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressStartPending = false;
        }
        else {
            this.progressStartPending = true;
        }
    }
    
    /**
     * Restores the plain refresh icon and always cancels any recorded spinner request, so a later
     * menu build does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressStartPending = false;
    }

    /**
     * Called whenever the playlist object changes. It syncs cache states, attaches or updates the
     * adapter, scrolls to the saved row, and then consumes any pending auto-play once a service is
     * also connected.
     */
    private void refreshPlaylistView() {
        this.syncCache();
        if (this.playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click, item and context-menu
        // listener and the Audio257739 row layout; later calls only hand the new playlist to the
        // existing adapter.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio257739));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // Scrolls back to the row stored by savePlaylistPosition, or to 0 when none is stored.
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.playlistLayoutManager != null) {
                this.playlistLayoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null){
            boolean sameAs;
            // Mirrors the auto-play rules of the service connection callback: a requested index
            // comes first, then plain auto-start at track 0. Whichever of the two runs first with
            // both a playlist and a service consumes the request.
            if (this.autoPlayTrack >= 0) {
                sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped or is paused on a
                // different playlist. A track that is already playing, or one paused on this list,
                // is not interrupted. autoPlayTrack is consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // No request is pending, so nothing else is done.
                if (!this.autoStartPending) {
                    return;
                }
                sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
            }
            this.autoStartPending = false;
        }
    }
    
    /**
     * Requests an asynchronous rebuild of the playlist from the resource arrays. The outcome
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner shows until
     * then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio257739_PlaylistManager.class);
        // The builder produces an empty shell carrying only name, load policy, saved modes and id.
        // It goes to the manager through setCurrentPlaylist because the intent carries only
        // resource ids and flags.
        final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.name = "Audio257739/playlist_738698_495624_257739";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio257739_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257739_track_files);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257739_track_titles);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257739_track_descriptions);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257739_track_types);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257739_playlist.json");
        // Tells the manager to write the expanded list to the JSON file afterwards, which is why
        // the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    
    /**
     * n is the playlist index and n2 the sound type: 1 ringtone, 2 notification, 4 alarm, the same
     * values as RingtoneManager's TYPE_ constants. Checks run in order and each failure ends with
     * a toast; only a track that passes all of them is handed to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int n, final int n2) {
        // getRingtoneTypeName is only reached on some failure paths, and it throws
        // IllegalArgumentException for any n2 other than 1, 2 or 4.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem itemAt = null;
        // An out-of-range index leaves itemAt null and leads to the could-not-get-item toast
        // instead of an exception.
        if(this.playlist.isValidIndex(n)) {
            itemAt = playlist.getItem(n);
        }

        if (itemAt == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemAt.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone makes no sense on a device without telephony; notification and alarm sounds
        // are still allowed there.
        if (!this.isPhoneCapable() && n2 == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item itself, the playlist's asset folder and the sound type.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", itemAt);
        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", n2);
        this.startService(intent);
    }
    
    /**
     * Rebuilds the control area from the service state. It is called on start, on connection,
     * after starting a track, on PLAYING broadcasts and after a load.
     */
    private void updatePlayerControls() {
        // Looked up again on every call because onStop drops the reference and the controls may
        // have been re-inflated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only while the service holds this screen's playlist; otherwise the
            // reset branch below runs.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are only queried once the player is prepared; before that
                // the bar sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service title replaces the shown text only when there is no title view
                    // yet, no text, or the no-track text, so a title set by a NOW_PLAYING_TEXT
                    // broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    final int position = this.audioService.getPosition();
                    String s;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int n = this.audioService.getDuration();
                    String s2;
                    if (n != -1) {
                        s2 = TimeFormatter.format(n);
                    }
                    else {
                        s2 = "0:00";
                    }
                    this.setTotalTimeText(s2);
                    // Starts the one-second progress loop only for active playback.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // also land here and must not seek.
                        if (!b || Audio257739.this.audioService == null) {
                            return;
                        }
                        // Seeking is skipped if the service switched playlists in the meantime,
                        // but the label still follows the drag.
                        if (Audio257739.this.isPlayingCurrentPlaylist()) {
                            Audio257739.this.audioService.seekTo(n);
                        }
                        Audio257739.this.setCurrentTimeText(TimeFormatter.format(n));
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Shows the pause button while playing and the play button otherwise.
                this.setPlayPauseVisible(this.audioService.isPlaying());
                return;
            }

            // There is no service, or the service is playing another playlist. Controls are
            // disabled and reset to 0:00 with the no-track title, and the time stops blinking.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopTitleBlinker();

            // The list is redrawn so rows lose any playing highlight from the adapter.
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The view is found lazily and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * The label is forced back to VISIBLE so stopping mid-blink never leaves the time hidden.
     * Nothing happens until the label has been looked up.
     */
    private void stopTitleBlinker() {
        if (this.titleBlinker != null) {
            if (this.currentTimeView != null) {
                this.titleBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlinker() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Returns the bar and the elapsed-time label to zero, looking the bar up first if onStop
     * dropped it. It is used for STOPPED broadcasts.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }
    
    /**
     * Shows exactly one of play and pause. Example: b true while the service plays another
     * playlist gives b2 false, so play shows and pause hides. GONE is 8 and VISIBLE is 0.
     */
    private void setPlayPauseVisible(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility;
            if (b2) {
                visibility = 8;
            }
            else {
                visibility = 0;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility2;
            if (b2) {
                visibility2 = 0;
            }
            else {
                visibility2 = 8;
            }
            this.pauseButton.setVisibility(visibility2);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is still saved with the instance
     * state when the view is missing.
     */
    private void setTrackTitleText(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(final int n) {
        // RecyclerView reports NO_POSITION (-1) for rows no longer bound, so negative positions
        // are ignored.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        logPlaybackEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row n. Each entry's group id picks the action and its item id
     * carries n, and onContextItemSelected switches on the group.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem itemAt = this.playlist.getItem(n);
            if (itemAt != null) {
                menu.setHeaderTitle(itemAt.title);
                // Group 6 opens track info, offered only when the item exists; groups 1 to 4 are
                // ringtone, notification, alarm and share.
                menu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
            if (this.showRingtoneItem && this.isPhoneCapable()) {
                menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // The download entries follow the track's state in the cache.
            if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream() && this.audioCacheService != null) {
                // Download entries need a bound cache service and a downloadable, non-live item. A
                // cached file offers delete (19), a queued or running download offers cancel (13),
                // and otherwise download-and-play (11) and download (12) are offered.
                final CacheItem.CacheState state = this.audioCacheService.getItem(itemAt.uri).state;
                if (this.audioCacheService.isCached(itemAt.uri)) {
                    menu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                }
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, n, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission when opening the
        // write-settings screen.
        if (n == 50) {
            if (this.canWriteSettings()) {
                // Once write access has been granted, the stored request continues to the
                // storage-permission step; without it the pending request is abandoned.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrackType != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionTrackType);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrackType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop need a connected
     * service; previous and next fall back to moving the local cursor when the service is busy
     * with another list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // Play hands the local playlist to the service and asks it to play the list's current
            // track, or track 0 without a playlist. Player type 0 is the same value onStart binds
            // with.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            int currentIndex;
            if (this.playlist != null) {
                currentIndex = this.playlist.getCurrentIndex();
            }
            else {
                currentIndex = 0;
            }
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            logPlaybackEvent();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // With the service on this list, previous goes through the service. Otherwise only the
            // local current index moves and the list redraws, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Same as previous: the local cursor advances with a MANUAL reason and the list
                // redraws, without playing.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved mode,
            // not the playlist's field.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            switch (savedRepeatMode) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Order matters: controls are inflated and wired before the list is set up, saved state is
     * restored before deciding how to load, and the playlist is either built at once or requested
     * from the manager.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio257739_activity_title);

        // The control bar lives in a ViewStub and is inflated here. If inflation yields nothing,
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button sends its clicks to onClick; any button absent from the layout is
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }

        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener((View.OnClickListener)this);
        }

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it can skip relayout when items
        // change.
        this.playlistView.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.playlistLayoutManager);

        // Only the first onCreate fills this in; the -1 from the constructor marks it as unset.
        if (this.ownerColor == -1) {
            this.ownerColor = AppInfo.getAppNameId(this);
        }

        boolean autoStartPending = false;
        // Set when track info was being shown or fetched before the restart
        boolean trackInfoPending;
        // A non-null bundle means a restart, such as rotation. Track-info state, status text,
        // spinner request and refresh flags come back from the keys written in
        // onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved fetch item means the track-info progress dialog was up, which counts as
            // track info pending.
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored text is shown at once so the title does not flash empty before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // Restored flags matter most when the manager is still loading, because then the
            // branch below keeps them instead of recomputing.
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        boolean booleanExtra = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1 or none means no specific track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: fresh launch from the launcher gives true; a rotation restart or a launch with
        // fromNotification gives false, so reopening from the notification does not restart
        // playback.
        if (bundle != null || booleanExtra) {
            autoStartPending = false;
        }else{
            autoStartPending = true;
        }
        this.autoStartPending = autoStartPending;
        // The manager is not loading one. An expandable playlist is loaded asynchronously and
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the list is built
        // synchronously from the resource arrays and shown at once.
        if (!Audio257739_PlaylistManager.isLoading(this)) {

            // Expandable playlists are loaded from the saved JSON through the manager; the result
            // arrives in PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257739_track_types, R.array.Audio257739_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // The max age is 0 ms when track info was showing or being fetched before the
                // restart, and one day (86,400,000 ms = 24 × 60 × 60 × 1000) otherwise.
                if (this.showingTrackInfo || trackInfoPending) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.name = "Audio257739/playlist_738698_495624_257739";
                // Non-expandable lists are built here from the four parallel resource arrays, with
                // the saved shuffle and repeat modes applied.
                final Playlist.PlaylistBuilder resourceExpander = playlistExpander.addTracks(this, R.array.Audio257739_track_files, R.array.Audio257739_track_titles, R.array.Audio257739_track_descriptions, R.array.Audio257739_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.id = this.getClass().getName();

                this.playlist = resourceExpander.build();
                // The playlist is ready now, so the adapter is attached and any auto-play can run
                // as soon as the service connects.
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is loading or expanding one. A fresh start recomputes whether it is
            // expandable; after a restore, the flags from the bundle are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257739_track_types, R.array.Audio257739_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the refresh spinner, which the EXPANDED or ERROR broadcast
            // later hides.
            if (Audio257739_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the icon color from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Managed dialogs: 2 is the track-info sheet and 3 the indeterminate progress shown while
     * details are fetched. Content is filled per showing in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and cancel both clear showingTrackInfo, so a later restart does not
                        // reopen the sheet.
                        Audio257739.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio257739.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 appears while a metadata task runs; showTrackInfo removes it when results
            // arrive.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and forgets its item. removeDialog
                        // discards the managed dialog so the next request creates a fresh one.
                        if (Audio257739.this.trackInfoTask != null) {
                            Audio257739.this.trackInfoTask.cancel(true);
                            Audio257739.this.trackInfoTask = null;
                            Audio257739.this.pendingTrackInfoItem = null;
                            Audio257739.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(n);
        }
    }
    
    /**
     * Builds the toolbar menu. Share is pinned with SHOW_AS_ACTION_ALWAYS (2) or removed, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // With refresh kept, its item is remembered for the spinner and any spinner request
        // recorded before the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshProgress();
            }
        }
        else {
            // Clearing the reference makes showRefreshProgress record a pending request instead of
            // touching a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch still running would otherwise call back into a destroyed activity, so it is
     * cancelled first.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles toolbar and overflow choices. Shuffle choices do not set handled, so their return
     * value comes from super; repeat choices count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;

        if (menuItem.getItemId() == R.id.refresh) {
            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // the same row once the new list arrives.
            this.savePlaylistPosition();
            this.expandPlaylist();
            logPlaybackEvent();
            this.getActivityTitleForAnalytics();
            handled = true;
        }
        else if (menuItem.getItemId() == R.id.share) {
            String track = "";
            // With a prepared player the share text is the listening_to string around the
            // now-playing title, plus the track URI when the item is shareable. Example: title
            // "Dawn" and a shareable item give the listening_to text followed by a space and the
            // URI.
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String title = this.audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    track = this.getString(R.string.listening_to, new Object[] { title });
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (track.length() > 0) {
                        track = String.valueOf(track) + " ";
                    }
                    track = String.valueOf(track) + currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Without a prepared player, the local playlist's current item is described
                // through buildNowPlayingText.
                track = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            // When no track text was built, the app name is shared inside the listening_to string
            // instead.
            final String shareString = track.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.ownerColor))
                    : track;
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            handled = true;
        }
        else if (menuItem.getItemId() == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            handled = true;
        }
        else if (menuItem.getItemId() == R.id.goto_current_track) {
            // This entry always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (menuItem.getItemId() == R.id.shuffle_mode_off) {
            // Menu mode changes pass null as the message, so no toast is shown.
            this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (menuItem.getItemId() == R.id.shuffle_mode_on) {
            this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (menuItem.getItemId() == R.id.repeat_mode_off) {
            // Repeat choices are applied only once a playlist exists.
            if (this.playlist != null) {
                this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (menuItem.getItemId() == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (menuItem.getItemId() == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll row and playback state even if the process is killed
        // afterwards.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Fills a managed dialog right before it shows. Dialog 2 gets the collected track details;
     * dialog 3 starts the fetch that will later produce them.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Nothing is filled unless the sheet is meant to show and its view was inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // An empty title is replaced with the track_has_no_title string rather than
                // leaving a blank header.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each detail section (artist, album, year, Shoutcast, description) shows heading,
            // separator and text together when its string is non-empty and hides all three with
            // GONE otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is posted to the scroll view's queue instead of
                        // being applied at once, so it runs after the pass in which the
                        // description text was set.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio257739.this.trackInfoScrollY);
                            }
                        });
                    }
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
        }else {
            // Any dialog id other than 2 and 3 needs no preparation.
            if (n != 3) {
                return;
            }
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            // With no pending item there is nothing to fetch, so the progress dialog is cleared
            // through Audio257739ToastRunnable.
            if (pendingTrackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio257739ToastRunnable(this));
                }
                return;
            }
            // Live streams have no file to inspect, so their details come from the stream's HTML
            // status page through HtmlFetchTask.
            if (pendingTrackInfoItem.type.isLiveStream()) {
                // The HTML is fetched only when the URI differs from lastBadHtml; for the URI
                // stored there, the sheet shows at once with empty Shoutcast details.
                if (this.isNewBadHtml(pendingTrackInfoItem.uri)) {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Audio257739ResultCallback trackInfoHtmlCallback = new Audio257739ResultCallback(this, pendingTrackInfoItem);
                    final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoHtmlCallback);
                    this.trackInfoTask = htmlFetchTask;
                    htmlFetchTask.execute(new String[] { pendingTrackInfoItem.uri });
                    return;
                }
                this.showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
            }
            else {
                // Files and assets have their tags read by a background task whose listener
                // returns the result for display.
                this.pendingTrackInfoItem = pendingTrackInfoItem;
                final Audio257739TrackInfoListener trackInfoCallback = new Audio257739TrackInfoListener(this, pendingTrackInfoItem);
                // Assets are opened through the AssetManager, which throws IOException when the
                // path does not exist.
                if (pendingTrackInfoItem.isAsset()) {
                    final AssetFetchTask assetFetchTask = new AssetFetchTask(trackInfoCallback);
                    this.trackInfoTask = assetFetchTask;
                    try {
                        final String uri = pendingTrackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "sounds" and URI "crow.ogg" give "sounds/crow.ogg"; a
                        // null or empty folder uses the URI alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetFetchTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // On failure the fetch state is cleared and Audio257739ResetRunnable is
                        // posted with the item so the dialog can be dismissed on the handler's
                        // thread.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio257739ResetRunnable(this, pendingTrackInfoItem));
                        }
                    }
                }
                else {
                    // Other tracks are identified by URI and inspected by FileInfoTask.
                    final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                    this.trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                // Only SEQUENTIAL maps to the off entry; any other saved mode checks the on entry.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                // OFF, and any mode the switch does not list, check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(itemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 map to sound types 1, 2 and 4 as in requestRingtonePermission.
            case 1:
                // 0 is PERMISSION_GRANTED; the stored track index is passed on as the item to set.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionTrackType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionTrackType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingPermissionTrackType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after any answer, granted or not, and also for codes this
        // class does not own.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrackType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart; built-in lists are unchanged.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio257739_PlaylistManager.getStatus(this);
            // EXPANDED status triggers a fresh expansion, and SAVED status a reload from the JSON
            // file accepting data up to one day old.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back. The pending fetch item is written only when
     * present, while the text fields are written even when null.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // "LastBad7Html" is the key onCreate reads for lastBadHtml.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is refreshed from the live view only while the sheet shows; otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from the podcast preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The binding flags stop a second bind when the connection is already up or a bind is in
        // flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding with the START action and player type 0, together with BIND_AUTO_CREATE,
            // creates the service if it is not running.
            final Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache flag is set right after binding rather than in the callback, so onStop unbinds
        // even a connection that never arrived.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
            this.cacheServiceBound = true;
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields so the next start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        // The manager's replies (loaded, not loaded, saved, expanded, error) are delivered as
        // local broadcasts to this receiver.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        // Draws the controls with whatever is known now; the connection callback draws them again
        // once the service arrives.
        this.updatePlayerControls();
    }
    
    /**
     * Stopping saves the expandable playlist, cancels cache syncing, releases both services and
     * all receivers, and drops view references so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop, unless the manager is saving or
        // expanding it.
        if (this.playlistExpandable && !Audio257739_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling makes the sync loop stop early and suppresses its list refresh in
        // onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The player connection is unbound whether it completed or is still pending, and both
        // flags reset for the next onStart.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerServiceConnection);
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
        // Cached views are dropped so updatePlayerControls and setTrackTitleText look them up
        // again after the restart.
        this.titleView = null;
        this.seekBar = null;
        // Also clears any pending spinner request so a stale spinner does not appear on return.
        this.hideRefreshProgress();
    }
    
    /**
     * n is the background color for the control bar and n2 the icon color; -1 in either means no
     * value, and -1 for n2 makes applyThemeColors use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.themeColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.themeColor);
            }
        }
        this.applyThemeColors(n2);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Reachability of the parent is answered by the shared ThemeHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    private static String logPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio257739_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * The list of parent activity class names comes from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] stringArray = this.getResources().getStringArray(R.array.activity_000_classes);

        return stringArray;
    }
    
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onConfirmClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener is attached to OK and Cancel; the listener tells them apart by
        // button id (-1 positive, -2 negative).
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmClickListener)
                .setNegativeButton(android.R.string.cancel, onConfirmClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before setting a sound. Kinds 1, 2, 3 map to
     * sound types 1, 2, 4, and the kind is also the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(final int pendingPermissionRequest, final int pendingPermissionTrackType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrackType = pendingPermissionTrackType;
        // 0 is PERMISSION_GRANTED; any other result needs asking.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal, an explanation dialog comes first; OK then asks, and
            // cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // -1 is the positive button: the system permission prompt opens with
                            // the stored kind as request code.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio257739.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio257739.this.pendingPermissionRequest);
                                break;
                            }
                            // -2 is the negative button; declining forgets the request.
                            case -2: {
                                Audio257739.this.pendingPermissionRequest = -1;
                                Audio257739.this.pendingPermissionTrackType = -1;
                                break;
                            }
                            default: {
                                Audio257739.this.pendingPermissionRequest = -1;
                                Audio257739.this.pendingPermissionTrackType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio257739.this.pendingPermissionRequest = -1;
                        Audio257739.this.pendingPermissionTrackType = -1;
                    }
                });
            }
            else {
                // Without a need for explanation, the system prompt opens directly with the kind
                // as request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
        }
        else {
            // Permission is already held, so the sound is set at once and the pending state
            // cleared.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setRingtoneFromItem(pendingPermissionTrackType, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingPermissionTrackType, 2);
                    break;
                }
                case 3: {
                    // Alarm requests (kind 3) map to sound type 4.
                    this.setRingtoneFromItem(pendingPermissionTrackType, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrackType = -1;
        }
    }
    
    /**
     * Explains why write-settings access is needed; on OK, the system screen opens and the result
     * returns to onActivityResult with request code 50, which resumes the flow.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionTrackType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrackType = pendingPermissionTrackType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        // The package: URI takes the user straight to this app's entry on the
                        // system write-settings screen.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                        Audio257739.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio257739.this.pendingPermissionRequest = -1;
                        Audio257739.this.pendingPermissionTrackType = -1;
                        break;
                    }
                    default: {
                        Audio257739.this.pendingPermissionRequest = -1;
                        Audio257739.this.pendingPermissionTrackType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio257739.this.pendingPermissionRequest = -1;
                Audio257739.this.pendingPermissionTrackType = -1;
            }
        });
    }
    
    /**
     * True for any non-null URI other than lastBadHtml. Example: a null URI or the stored one
     * gives false.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        if (this.audioCacheService != null && this.playlist != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty,
     * and the path the service builds exists on disk.
     */
    private boolean isCachedFilePresent(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
    }
    
    /**
     * Null or empty messages are ignored, so callers may pass whatever message they have.
     */
    private void showToast(final String text) {
        if (text == null) {
            return;
        }
        if (text.length() <= 0) {
            return;
        }
        // The Toast is created once with empty text and reused; later calls only change its text
        // and show it again.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }
    
    /**
     * Tints the control bar. With -1 the default color is the toolbar theme's text color, left
     * unchanged if the theme attribute is absent; otherwise the given color is used.
     */
    private void applyThemeColors(int defaultIconColor) {
        if (defaultIconColor == -1) {
            final int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            this.defaultIconColor = defaultIconColor;
        }
        // The active color starts as the default and becomes the theme's secondary text color when
        // the toolbar theme resolves, with the default as fallback.
        this.activeIconColor = this.defaultIconColor;
        final int themeAttr2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr2 != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr2), this.defaultIconColor);
        }
        // Transport buttons, title and time labels take the default color; the shuffle and repeat
        // indicators start with the active color.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.defaultIconColor);
        }

        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.defaultIconColor);
        }
    }
    
    /**
     * The item id is the track index set by onCreateTrackContextMenu and the group id selects the
     * action. Entries this class did not create go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is Menu.NONE, the id of entries not tied to a track.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info: the item is stored and the progress dialog is shown; onPrepareDialog for
            // dialog 3 then starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        itemAt.type.isLiveStream();
                        this.pendingTrackInfoItem = itemAt;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Sound-setting entries first need write-settings access on API 23 and later, then
            // storage permission; either path may finish asynchronously through a system prompt.
            case 1: {
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share text comes from buildNowPlayingText, with the app-name variant of listening_to
            // as fallback.
            case 4: {
                if (this.showShareItem) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null) {
                            String buildNowPlayingText = this.buildNowPlayingText(itemAt2);
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string, so this empty check only matters if that string resolves to
                            // nothing.
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.ownerColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Download and play: the cache downloads the track and, when done, fires a
            // PendingIntent that plays it even if this screen is gone.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem itemAt3 = this.playlist.getItem(itemId);
                // Live streams and non-downloadable items are ignored.
                if (itemAt3 == null || !itemAt3.isDownloadable() || itemAt3.type.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets its own request code from IdGenerator, because
                // PendingIntents with equal intents and the same code would be treated as one.
                final int next = IdGenerator.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = itemAt3.title;
                // The play intent carries everything the service needs to rebuild the context on
                // its own: track index, player type, playlist id, manager action prefix and title.
                final Intent intent2 = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", (Uri)null, this, AudioService.class);
                intent2.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", itemId);
                intent2.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent2.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent2.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio257739_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent2.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                }
                final Intent loadIntent = Audio257739_PlaylistManager.buildLoadIntent(this, "Audio257739_playlist.json");
                // A second PendingIntent lets the service ask the manager to reload the playlist
                // file before playing.
                intent2.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, next, intent2, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service gets the request directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts the cache service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(itemAt3.uri, false, true, service);
                }
                else {
                    final Intent intent3 = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", itemAt3.uri);
                    intent3.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                    intent3.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", service);
                    this.startService(intent3);
                }
                logPlaybackEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Download only: the same route without autoplay, directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem itemAt4 = this.playlist.getItem(itemId);
                if (itemAt4 == null || !itemAt4.isDownloadable() || itemAt4.type.isLiveStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(itemAt4.uri);
                    return true;
                }
                final Intent intent4 = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent4.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", itemAt4.uri);
                intent4.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                this.startService(intent4);
                return true;
            }
            // Cancel works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem itemAt5 = this.playlist.getItem(itemId);
                    if (itemAt5 != null) {
                        this.audioCacheService.cancelDownload(itemAt5.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                logPlaybackEvent();
                this.getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause acts only when the service holds this playlist and the index is current,
                // so it never touches another list's playback.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Stop uses the same guard as pause: this playlist in the service and the selected
            // track current.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the saved progress of a track to 0, also seeking the player to the start when
            // it is the current track here. The list redraws only if something was changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                int n = 0;
                // For the current track of this playlist the player seeks to 0; the stored cache
                // progress is cleared too when the cache service is bound.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    n = 1;
                }
                else if (this.audioCacheService != null) {
                    // For any other track only the cache progress can be reset, and only with a
                    // bound cache service.
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    n = 1;
                }
                if (n != 0) {
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Delete a cached download, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem itemAt6 = this.playlist.getItem(itemId);
                    if (itemAt6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(itemAt6.uri);
                            return true;
                        }
                        final Intent intent5 = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", itemAt6.uri);
                        this.startService(intent5);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }
    
    /**
     * Maps sound type 1, 2 or 4 to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        String s = null;
        switch (n) {
            default:
                throw new IllegalArgumentException("Invalid type: " + n);
            case 1:
                s = this.getString(R.string.ringtone);
                break;
            case 2:
                s = this.getString(R.string.notification_sound);
                break;
            case 4:
                s = this.getString(R.string.alarm_sound);
                break;
        }
        return s;
    }
    
    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows s as a toast when it is non-empty.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles even when the mode was already SHUFFLE.
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is shuffled separately only when its order differs from the local
            // one. When both are the same instance, as after onServiceConnected adopts it, it is
            // not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * it under REPEAT_MODE and toasts s when non-empty.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when nothing is stored. The
     * fallbacks to the playlist, then the service, then OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode stored under PLAYLIST_MODE,
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Off (SEQUENTIAL) shows the shuffle icon in the active tint and on (SHUFFLE) keeps the icon
     * with the default tint, so the two states differ only in color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * OFF shows the repeat icon in the active tint; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the repeat icon, both in the default tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends with the
                    // default tint.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Starts the manager's LOAD of Audio257739_playlist.json, passing the given maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long longExtra) {
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.action.LOAD", (Uri)null, this, Audio257739_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257739_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", longExtra);
        this.startService(intent);
    }
    
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            // The current index moves even when no playback follows, so the list still marks the
            // chosen row.
            this.playlist.setCurrentIndex(n);
        }
        final AudioItem audioItem = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item;
        // The item is fetched through the adapter; without an adapter, or with a null item,
        // nothing plays.
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(n);
        }
        else {
            item = audioItem;
        }
        if (item == null) {
            return;
        }
        // Without a service only the index changes; the connection callback does not start this
        // track later unless autoPlayTrack is set.
        if (this.audioService == null) {
            return;
        }
        // The service is handed the local playlist, start position 0 and no auto-play before the
        // play intent is sent with the track index.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
        intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", n);
        this.startService(intent);
        // Dropping the title view makes updatePlayerControls treat the title as unset and show the
        // new track's text.
        this.titleView = null;
        // When not bound, the same play intent is used to bind, and the connection callback then
        // refreshes the controls.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // When bound, the controls are refreshed right away.
        this.updatePlayerControls();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. A service without a playlist
        // simply receives the loaded one.
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list is the local list itself, only the playback
                // state is copied over. If it is neither the local list nor the same as the loaded
                // one, the method returns without even calling setPlaylist.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service on the same track after a reload. Example: the service
                    // list says index 3 but the service is playing a track now at 5 in the loaded
                    // list; the item is looked up by identity, then by URI, and the loaded list's
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item at that index is
                    // the one actually playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // If the track is not found (-1) the loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so the list and controls
                // show the right state.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The loaded playlist replaces the service's list with start position 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Describes a track for sharing. Example: title "Dawn", no artist, album "Field", year "2010"
     * gives "Dawn (Field, 2010)", followed by a space and the URI when the item is shareable.
     * Without a title only the URI is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String tmpS = "";
        if (audioItem != null) {
            String string = audioItem.title;
            if (string != null && string.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String tmpObj = audioItem.year;
                // Each flag marks a non-empty detail; the parenthesis is added only when at least
                // one is present.
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = tmpObj != null && tmpObj.length() > 0;
                // The first present detail goes in without a leading comma and each later one is
                // joined with ", ".
                if (b || b2 || b3) {
                    String str = String.valueOf(string) + " (";
                    if (b) {
                        str = String.valueOf(str) + artist;
                        if (b2) {
                            str = String.valueOf(str) + ", " + album;
                        }
                        if (b3) {
                            str = String.valueOf(str) + ", " + tmpObj;
                        }
                    }
                    else if (b2) {
                        str = String.valueOf(str) + album;
                        if (b3) {
                            str = String.valueOf(str) + ", " + tmpObj;
                        }
                    }
                    else if (b3) {
                        str = String.valueOf(str) + tmpObj;
                    }
                    string = String.valueOf(str) + ")";
                }
                // Shareable items append their URI so the recipient can open the track.
                if (audioItem.isShareable()) {
                    String s;
                    if (string.length() > 0) {
                        s = String.valueOf(string) + " ";
                    }
                    else {
                        s = string;
                    }
                    string = String.valueOf(s) + audioItem.uri;
                }
                tmpS = string;
            }
            else {
                // An untitled item is described by its URI alone, never with the parenthesised
                // details; a null or empty URI leaves the text empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    tmpS = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { tmpS });
    }

    /**
     * Sets the track-info fields for dialog 2. A real Shoutcast result adds the current song under
     * the title and a five-line status block; otherwise only the title shows and the Shoutcast
     * section ends up empty, so onPrepareDialog hides it.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String trackInfoShoutcast;
        // ShoutcastInfo.empty() marks a stream with no usable status, and it is compared by
        // reference.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A current song title is added below the track title after a blank line, using the
            // platform line separator.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // Lines in order: online or offline status (non-zero status means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are always blanked here, so those sections stay hidden in the
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Called with the fetch result, by HTML, asset and file tasks or directly when the fetch is
     * skipped. Fetch state clears at once and the UI work is posted to the handler so it runs on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the track-info sheet shows, and the
                    // scroll position resets so a new track starts at the top.
                    Audio257739.this.removeDialog(3);
                    Audio257739.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio257739.this.trackInfoScrollY = 0;
                    Audio257739.this.showingTrackInfo = true;
                    Audio257739.this.showDialog(2);
                    Audio257739.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies the manager's replies. Loaded and expanded playlists replace the local one, keep the
     * saved modes and pass to the service; not-loaded falls back to an expansion; an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b = true;
                // Worked out before the playlist is replaced. Examples: no service gives false; a
                // service without a playlist gives true; a service holding the old local playlist
                // gives true; a service playing another list gives false, so that list is left
                // alone.
                if (Audio257739.this.audioService == null || Audio257739.this.audioService.getPlaylist() != null && !Audio257739.this.audioService.getPlaylist().isSamePlaylist(Audio257739.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio257739.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio257739.this.getSavedShuffleMode();
                // The manager leaves the loaded playlist in its static slot, and this reads it
                // from there. Nothing changes if the slot is empty.
                final Playlist pendingPlaylist = Audio257739_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    Audio257739.this.playlist = pendingPlaylist;
                    Audio257739.this.playlist.repeatMode = repeatMode;
                    Audio257739.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may set the service's list and current index first; the
                    // b check below then makes sure a service on the old list gets the new one.
                    Audio257739.this.syncServicePlaylist(Audio257739.this.playlist);
                    Audio257739.this.refreshPlaylistView();
                    Audio257739.this.updateModeIndicators();
                    // Saving immediately writes the newly loaded list back, including the modes
                    // just applied.
                    Audio257739.this.savePlaylist();
                    if (b) {
                        Audio257739.this.audioService.setPlaylist(Audio257739.this.playlist);
                        Audio257739.this.audioService.startPosition = 0;
                    }
                    Audio257739.this.updatePlayerControls();
                    // A service paused on this playlist makes the time label blink, as after a
                    // PAUSED broadcast.
                    if (Audio257739.this.audioService != null && Audio257739.this.isPlayingCurrentPlaylist() && Audio257739.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio257739.this.startTitleBlinker();
                    }
                }
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the resource arrays.
                Audio257739.this.expandPlaylist();
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist; savePlaylist is not called because the
                // expansion was requested with SAVE_AFTER_EXPANDING.
                boolean b2 = true;
                if (Audio257739.this.audioService == null || Audio257739.this.audioService.getPlaylist() != null && !Audio257739.this.audioService.getPlaylist().isSamePlaylist(Audio257739.this.playlist)) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio257739.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio257739.this.getSavedShuffleMode();
                final Playlist pendingPlaylist2 = Audio257739_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist2 != null) {
                    Audio257739.this.playlist = pendingPlaylist2;
                    Audio257739.this.playlist.repeatMode = repeatMode2;
                    Audio257739.this.playlist.shuffleMode = shuffleMode2;
                    Audio257739.this.syncServicePlaylist(Audio257739.this.playlist);
                    Audio257739.this.refreshPlaylistView();
                    Audio257739.this.updateModeIndicators();
                    if (b2) {
                        Audio257739.this.audioService.setPlaylist(Audio257739.this.playlist);
                        Audio257739.this.audioService.startPosition = 0;
                    }
                }
                // The spinner hides even if the manager had no playlist to hand over.
                Audio257739.this.hideRefreshProgress();
            }
            else if (!"com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error broadcast names the failed step in its STATUS extra; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus.
                final String stringExtra = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure needs the spinner removed; load and save
                        // errors are ignored here.
                        case ERROR_EXPANDING: {
                            Audio257739.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Follows player broadcasts, but only while the service holds this screen's playlist, so
     * another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio257739.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; valueOf throws
                // IllegalArgumentException for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a track shows its title and the pause button, stops blinking and
                    // rewinds the bar and label to zero.
                    case Preparing: {
                        if (Audio257739.this.audioService != null) {
                            Audio257739.this.setTrackTitleText(Audio257739.this.audioService.getNowPlayingText());
                        }
                        Audio257739.this.setPlayPauseVisible(true);
                        Audio257739.this.stopTitleBlinker();
                        if (Audio257739.this.seekBar != null) {
                            Audio257739.this.seekBar.setProgress(0);
                        }
                        Audio257739.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar, shows play and stops blinking. A real title is
                    // blanked, while the no-track text is left as it is.
                    case Stopped: {
                        Audio257739.this.resetSeekBar();
                        Audio257739.this.setPlayPauseVisible(false);
                        Audio257739.this.stopTitleBlinker();
                        if (Audio257739.this.statusText != null && !Audio257739.this.statusText.equals(Audio257739.this.getString(R.string.no_track))) {
                            Audio257739.this.setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing redraws all controls, which also restarts the progress loop.
                    case Playing: {
                        Audio257739.this.updatePlayerControls();
                        Audio257739.this.setPlayPauseVisible(true);
                        Audio257739.this.stopTitleBlinker();
                        break;
                    }
                    // Paused shows play and makes the time blink until play or stop.
                    case Paused: {
                        Audio257739.this.setPlayPauseVisible(false);
                        Audio257739.this.startTitleBlinker();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                final RecyclerView.Adapter adapter = Audio257739.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the elapsed label without waiting for the
                // one-second loop.
                if (Audio257739.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    Audio257739.this.seekBar.setProgress(intExtra);
                    Audio257739.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is replaced with no_track.
                String statusText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = Audio257739.this.getString(R.string.no_track);
                }
                else if (Audio257739.this.audioService != null && Audio257739.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio257739.this.statusText != null && !Audio257739.this.statusText.equals(Audio257739.this.getString(R.string.no_track))) {
                    // After a stop, a title arriving while another real title is shown is blanked,
                    // so a stopped player does not show a track title.
                    statusText = "";
                }
                Audio257739.this.setTrackTitleText(statusText);
            }
            else if (!"com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action) && "com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
                // Error text from the player replaces the title line.
                final String stringExtra = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio257739.this.setTrackTitleText(stringExtra);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * The activity whose playlist and services the task reads; syncCache sets it before
         * execute.
         */
        Audio257739 activity;

        /**
         * Returns true in a Boolean when any cache entry was changed, so onPostExecute knows to
         * redraw. Pin and status updates go through the cache service for every item in the
         * playlist.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = activity.playlist;
            boolean b = false;
            // Without a bound cache service or a playlist there is nothing to sync, and the task
            // reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = BackgroundSettings.isCacheEnabled();
                final boolean downloadEnabled = BackgroundSettings.isQueueEnabled();
                // With a player connected, playback states are synced too; otherwise only download
                // pins are checked.
                if (activity.audioService != null) {
                    final boolean sameAs = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist a placeholder item stands in as the current item,
                    // and matches is compared against it.
                    final AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // The loop checks isCancelled on every item so onStop can end it quickly.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem itemAt = playlist.getItem(i);
                        if (itemAt != null) {
                            final String uri = itemAt.uri;
                            final boolean matches = itemAt.matches(currentItem);
                            // Downloaded items are checked against the disk: a pinned entry stays
                            // pinned only while the cache is enabled and its file exists.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(item.filePath))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        b = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when its file is
                                    // usable, and otherwise reset to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(item.filePath)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                // This state was read before any updates above in this iteration.
                                final CacheItem.CacheState state = item.state;
                                // With queueing enabled, a queued downloadable non-live item
                                // starts downloading.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(itemAt.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // playing here becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The track actually playing here is marked STREAMING or PLAYING
                            // according to the player, or PAUSED when paused; when stopped it is
                            // left as it is.
                            if (sameAs && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only download pins and DOWNLOADED states are checked, using
                    // the same rules as above.
                    final int size2 = playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem itemAt2 = playlist.getItem(j);
                        if (itemAt2 != null) {
                            final String uri2 = itemAt2.uri;
                            if (activity.audioCacheService.isDownloaded(uri2)) {
                                final CacheItem item2 = activity.audioCacheService.getItem(uri2);
                                // A pinned entry whose file is usable is left unchanged and does
                                // not count as a change.
                                if (item2.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(item2.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri2, false);
                                }
                                else {
                                    // Unpinned entries other than DOWNLOADED are left unchanged.
                                    if (item2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(item2.filePath)) {
                                        activity.audioCacheService.setPinned(uri2, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground and only redraws the list.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!this.isCancelled() && b && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
