/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, lists the tracks in a RecyclerView, and keeps the transport buttons, seek bar and
 * title in step with the service through local broadcasts. The playlist is built directly from
 * string-array resources in onCreate or, when those resources are expandable, loaded from or
 * expanded into a JSON file by Audio257745_PlaylistManager, whose broadcasts install it through
 * syncServicePlaylist and setupList. onStart binds the services and registers the receivers, and
 * onStop releases them, so currentPlaylist, audioService and cacheService are shared state that
 * every callback null-checks. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both the local and the service playlist, while per-track actions arrive as
 * context-menu groups.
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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter's
 * listener for both row taps and row context menus, so every user action on the screen is routed
 * back into the methods of this class.
 */
public class Audio257745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance; isParentReachable only asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set in onCreate and never cleared; many handlers call recyclerView.getAdapter() without a
     * null check, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so setupList can scroll to the saved row and savePlaylistState can read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds the playlist or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * installs one; onServiceConnected swaps in the service's instance when both describe the same
     * playlist.
     */
    private Playlist currentPlaylist;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item, and is saved so a recreated activity keeps it.
     */
    private boolean needRefreshAction;
    /**
     * Read only by onCreateOptionsMenu: true keeps the share item as an always-shown action, false
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Held so updateRefreshItem and hideRefreshItem can swap its action view; null when the menu
     * has not been created or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo.getAppNameId, and it feeds
     * AppInfo.getAppName for the fallback share text.
     */
    int appInfoValue = -1;

    /**
     * True while the track-info dialog (id 2) is meant to be visible; cleared by its OK button or
     * by cancelling it, and saved so its content can be shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; each fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast and trackDescription
     * fields hold the text of the track-info dialog; a null or empty value hides that row in
     * onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a lookup is pending for this item; it is parcelled into the saved state so a
     * recreated activity can run the lookup again when dialog 3 is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Restored from and written to the saved state; isNewUrl compares a live-stream URI against
     * it, and an equal URI skips the network fetch in favour of empty station data.
     */
    volatile String lastFetchedUrl;

    /**
     * activeColor tints the play, pause, previous and next buttons, the title and the time labels;
     * inactiveColor tints shuffle and repeat when they are off. applyToolbarColor replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle; it survives recreation and lets refreshPlaybackUi and the
     * receiver tell whether the title currently shows the no_track string.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Device rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or setupList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it makes track 0 play
     * once the service and playlist are both ready, and is then cleared.
     */
    private boolean autoPlayPending;

    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The view fields here are found lazily by id; onStop and playTrack null titleView and seekBar
     * so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Read from the binder in audioConnection; null before the first connection and again after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind request, so
     * onStart never binds twice and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the cache service connects; every cache action checks it and, where there is a
     * fallback, sends an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set true as soon as the bind is requested, not when it connects, so onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheConnection;

    /**
     * Obtained in onCreate, before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The latest cache sync task; onStop cancels it so its loop stops at the next item check.
     */
    private SyncCacheTask syncTask;

    /**
     * The four feature flags gate the ringtone, notification, alarm and share entries in both the
     * context menu and onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the track resources describe an expandable playlist; when true the playlist is
     * loaded, expanded and saved through the playlist manager instead of built in place.
     */
    private boolean playlistExpandable;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int swatchColor;
    /**
     * One reused toast, so quick mode changes replace its text rather than queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember
     * the request while a permission dialog or the settings screen is out; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * When the audio service connects, the UI is refreshed, blinking resumes if this playlist is
     * paused, the two playlists are reconciled and any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service in its service field; the cast assumes the bound
            // service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            Audio257745.this.audioService = (AudioService) binder.service.get();

            Audio257745.this.serviceBound = true;

            // Make sure UI is in the correct state.
            Audio257745.this.refreshPlaybackUi();

            // A service already paused on this playlist resumes the time blink, as the Paused
            // broadcast would.
            if (Audio257745.this.audioService != null && Audio257745.this.isThisPlaylistPlaying() && Audio257745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio257745.this.blinker != null)
                {
                    Audio257745.this.blinker.start();
                }
            }

            // Reconciling needs both objects; with no local playlist yet, setupList does this work
            // later.
            if (Audio257745.this.currentPlaylist != null && Audio257745.this.audioService != null)
            {
                Playlist tempPlaylist = Audio257745.this.audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist this one replaces the local
                // instance, so the activity, adapter and service share one object and its current
                // index. A non-empty but different playlist is left alone here.
                if (tempPlaylist != null && tempPlaylist.size() != 0)
                {
                    if (Audio257745.this.currentPlaylist.isSamePlaylist(tempPlaylist))
                    {
                        Audio257745.this.currentPlaylist = tempPlaylist;
                        // Resetting startPosition and turning auto-play off keeps the act of
                        // binding from resuming or restarting playback.
                        Audio257745.this.audioService.startPosition = 0;
                        Audio257745.this.audioService.setAutoPlay(false);

                        final PlaylistAdapter la = (PlaylistAdapter) Audio257745.this.recyclerView.getAdapter();
                        if (la != null)
                        {
                            la.setPlaylist(tempPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist receives the local one, still with
                    // auto-play off.
                    Audio257745.this.audioService.setPlaylist(Audio257745.this.currentPlaylist);
                    Audio257745.this.audioService.startPosition = 0;
                    Audio257745.this.audioService.setAutoPlay(false);
                }

                if (Audio257745.this.autoPlayTrack >= 0)
                {
                    // Plays only when the service is stopped, or paused on another playlist, so a
                    // track already playing here is not interrupted; the index is cleared either
                    // way so it runs once.
                    if (Audio257745.this.audioService.isStopped() == true || (Audio257745.this.audioService.isPaused() == true && Audio257745.this.isThisPlaylistPlaying() == false))
                    {
                        Audio257745.this.playTrack(Audio257745.this.autoPlayTrack);
                    }
                    Audio257745.this.autoPlayTrack = -1;
                    Audio257745.this.autoPlayPending = false;
                }
                else if (Audio257745.this.autoPlayPending == true)
                {
                    // The same guard as above, but for a plain fresh launch, which starts at track
                    // 0.
                    if (Audio257745.this.audioService.isStopped() == true || (Audio257745.this.audioService.isPaused() == true && Audio257745.this.isThisPlaylistPlaying() == false))
                    {
                        Audio257745.this.playTrack(0);
                    }
                    Audio257745.this.autoPlayPending = false;
                }
            }

            // Indicators are taken from the stored preferences, which are the source of truth for
            // both modes.
            Audio257745.this.updateShuffleIndicator(Audio257745.this.getShuffleMode());
            Audio257745.this.updateRepeatIndicator(Audio257745.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, so callers that
            // test audioService alone still reach it.
            Audio257745.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder pattern as the audio connection, cast to AudioCacheService.
            ServiceBinder binder = (ServiceBinder) service;
            Audio257745.this.cacheService = (AudioCacheService) binder.service.get();

            Audio257745.this.cacheBound = true;

            // The shared cache file is opened before this screen's own file is merged into it, and
            // only then is the playlist synced against the merged entries.
            Audio257745.this.cacheService.openCache("audio_cache.dat");
            Audio257745.this.cacheService.loadAndMerge("Audio257745_cache.dat");
            Audio257745.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheBound lets the next onStart bind again.
            Audio257745.this.cacheBound = false;
            Audio257745.this.cacheConnection = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each tick toggles the current-time label; blinkOn only flips while the view exists.
        @Override
        public final void run()
        {
            if (Audio257745.this.currentTimeView != null)
            {
                int visibility = Audio257745.this.blinkOn ? View.VISIBLE : View.INVISIBLE;
                Audio257745.this.currentTimeView.setVisibility(visibility);

                Audio257745.this.blinkOn = !Audio257745.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; when playback stops, or when onStop
     * has nulled seekBar, it stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio257745.this.audioService != null)
            {
                if (Audio257745.this.seekBar != null)
                {
                    int position = Audio257745.this.audioService.getPosition();
                    // -1 means the service has no position; the label falls back to "0:00".
                    if (position != -1)
                    {
                        Audio257745.this.seekBar.setProgress(position);
                        Audio257745.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio257745.this.seekBar.setProgress(position);
                        Audio257745.this.setCurrentTime("0:00");
                    }

                    if (Audio257745.this.audioService.isPlaying() == true)
                    {
                        // Rescheduling only while playing ends the chain on pause or stop;
                        // refreshPlaybackUi posts a new one when playback resumes.
                        Audio257745.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title label this screen in analytics calls made by the base activity.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio257745_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done;
     * onStop reverses every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Load player type from preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 and BIND_AUTO_CREATE creates the service if it is
        // not running; serviceBinding stays true until onStop.
        if (this.serviceBound == false && this.serviceBinding == false)
        {
            this.serviceBinding = true;

            final Intent startIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheBound == false)
        {
            // cacheBound is set right after the request rather than in the connection callback.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers exactly one of each.
        if (this.audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track-change and
            // error broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            // Results from SetRingtoneService arrive through these two actions.
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            // These actions carry this screen's name, so broadcasts from other screens' playlist
            // managers are not received here.
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Make sure UI is in the correct state.
        this.refreshPlaybackUi();
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings; the
     * permission is re-checked with canWriteSettings instead of reading resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                // When granted, the pending action continues through trySetSound, which next
                // checks the storage permission; when refused, the pending request is dropped.
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1)
                {
                    this.trySetSound(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired up in onCreate; every service command is an
     * intent sent to the service class with the service's own action string.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (this.audioService != null)
                    {
                        // Each play press hands the current playlist to the service and resets
                        // startPosition. With no playlist, track 0 is requested.
                        this.audioService.setPlaylist(this.currentPlaylist);
                        this.audioService.startPosition = 0;

                        // Plays the playlist's current index; with no playlist, index 0 is sent.
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        final int trackIndex = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;

                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                        this.startService(intent);

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (this.audioService != null)
                    {
                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (this.audioService != null)
                    {
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When the service holds this playlist, the service changes track; otherwise
                    // only the local selection moves, the list redraws, and nothing starts
                    // playing.
                    if (this.isThisPlaylistPlaying() == true)
                    {
                        final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else
                    {
                        if (this.currentPlaylist != null)
                        {
                            this.currentPlaylist.previous();

                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    // Same split as previous: a service command when this playlist is active,
                    // otherwise a manual advance of the local selection.
                    if (this.isThisPlaylistPlaying() == true)
                    {
                        final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else
                    {
                        if (this.currentPlaylist != null)
                        {
                            this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
                    final Playlist.ShuffleMode sm = this.getShuffleMode();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
                    // press.
                    final Playlist.RepeatMode rm = this.getRepeatMode();
                    switch (rm)
                    {
                        case OFF:
                        {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles the per-track menu built in onCreateTrackContextMenu: the item id is the track index
     * and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int trackIndex = itemId;
        final int groupId = item.getGroupId();

        // Group 6 stores the item and shows progress dialog 3; its onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6)
        {
            // Track Info.
            if (this.currentPlaylist != null)
            {
                final AudioItem infoItem = this.currentPlaylist.getItem(trackIndex);
                if (infoItem != null)
                {
                    infoItem.type.isLiveStream();
                    this.trackInfoItem = infoItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        AudioItem audioItem = null;

        // Groups 1 to 3 need WRITE_SETTINGS: with it they go to trySetSound, without it the user
        // is sent to the settings screen and the request waits in the pending fields.
        switch (groupId)
        {
            case 1:
            {
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings() == true)
                    {
                        this.trySetSound(1, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(1, trackIndex);
                    }

                    return true;
                }
                // A disabled feature breaks out to the final return true, so the item still counts
                // as handled.
                break;
            }
            case 2:
            {
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings() == true)
                    {
                        this.trySetSound(2, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(2, trackIndex);
                    }

                    return true;
                }
                break;
            }
            case 3:
            {
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings() == true)
                    {
                        this.trySetSound(3, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettings(3, trackIndex);
                    }

                    return true;
                }
                break;
            }
            case 4:
            {
                // Shares the tapped track's "listening to" text, falling back to the app name;
                // failures show a toast and fall through to the final return.
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.currentPlaylist != null)
                    {
                        audioItem = this.currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = this.nowListeningToText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoValue));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 downloads the track and plays it when done; the PLAY intent carries the
            // track index, the playlist id, the manager's action prefix, the title and a pending
            // intent that reloads the saved playlist JSON.
            case 11: // Cache and play when complete
            {
                if (this.currentPlaylist != null)
                {
                    audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                    {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent from matching and replacing earlier ones built from
                        // similar intents.
                        final int notifTag = IdGenerator.next();
                        final Playlist playlist = this.currentPlaylist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio257745_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false)
                        {
                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio257745_PlaylistManager.createLoadIntent(this, "Audio257745_playlist.json");
                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, notifTag, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                            // starts the service.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        // With no PendingIntent, an error toast is shown and the item still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Group 12 downloads without playing: startDownload on the bound service, or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: // Cache
            {
                if (this.currentPlaylist != null)
                {
                    audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.startDownload(audioItem.uri);

                            return true;
                        }

                        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);

                        this.startService(intent);

                        return true;
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancelling needs the bound cache service; with none, the case breaks out to the
                // final return.
                if (this.currentPlaylist != null && this.cacheService != null)
                {
                    audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the chosen track through playTrack.
            case 14:
            case 15:
            {
                this.playTrack(trackIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause
            {
                // Pause and stop act only when the service holds this playlist and the tapped
                // track is its current index; any other track is ignored.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);

                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);

                    return true;
                }
                break;
            }
            case 17: // Stop
            {
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);

                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);

                    return true;
                }
                break;
            }
            case 18: // Rewind to start
            {
                // Group 18 rewinds the current track in the service and clears its cached
                // progress; for any other track it only clears cached progress, which needs the
                // cache service.
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean refreshList = false;

                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        // To force positions back to 0.
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                        }

                        refreshList = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                        refreshList = true;
                    }

                    // The list redraws so the cleared progress shows; true is returned here only
                    // when an adapter exists, otherwise the final return true runs.
                    if (refreshList == true)
                    {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file through the bound service or, failing that, a
            // DELETE intent.
            case 19: // Delete from cache
            {
                if (this.currentPlaylist != null)
                {
                    audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.uri);

                            return true;
                        }

                        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);

                        this.startService(intent);

                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the controls, restores the saved dialog and menu state, reads the auto-play extras
     * and then builds, loads or waits for the playlist; onStart then binds the services.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio257745_activity_title);

        // Player buttons view stub placeholder.
        final ViewStub playerView = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerView != null)
        {
            // NO_ID lets the inflated view keep the id given in its own layout instead of taking
            // the stub's.
            playerView.setLayoutResource(R.layout.music_controls);
            playerView.setInflatedId(ViewStub.NO_ID);

            // A stub that produced no view is hidden.
            if (playerView.inflate() == null)
            {
                playerView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            // All six control buttons share this activity as their click listener, dispatched by
            // id in onClick.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Recycler view is used to display the playlist.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a relayout of itself when only the adapter
        // content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The app-name id is looked up once and kept for the life of the activity.
        if (this.appInfoValue == -1)
        {
            this.appInfoValue = AppInfo.getAppNameId(this);
        }

        // This local is also set when a lookup was pending, not only when the dialog was showing,
        // and feeds the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restored under the same key that onSaveInstanceState writes.
            this.lastFetchedUrl = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put straight back in the title view.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A rotation or other recreation passes a saved state, so it never auto-plays track 0;
        // neither does a launch from a notification.
        this.autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // When the manager is idle, the screen picks its own path; when it is busy, the result
        // will arrive by broadcast instead.
        if (Audio257745_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257745_track_types, R.array.Audio257745_track_files);
            // An expandable playlist is loaded from the saved JSON. PLAYLIST_LOADED installs it,
            // and PLAYLIST_NOT_LOADED triggers expandPlaylist. The age passed is 0 when track info
            // is showing or pending, and 86400000 ms otherwise.
            if (this.playlistExpandable == true)
            {
                this.needRefreshAction = true;

                // Load the saved playlist; a day old at most unless track info is being shown.
                this.loadPlaylist(showingTrackInfo == true || this.showingTrackInfo == true ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
                // This is the same name as in expandPlaylist, so a playlist built here and one
                // expanded there carry one name.
                pe.name = "Audio257745/playlist_738698_495624_257745";
                // addTracks returns the builder that receives the remaining fields; the id is the
                // class name, the same id expandPlaylist uses.
                Playlist.PlaylistBuilder tracks = pe.addTracks(this, R.array.Audio257745_track_files, R.array.Audio257745_track_titles, R.array.Audio257745_track_descriptions, R.array.Audio257745_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();

                this.currentPlaylist = tracks.build();
                // setupList installs the adapter at once; its cache sync waits until the cache
                // service is bound.
                this.setupList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, expandability is still computed so
                // the refresh item appears.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio257745_track_types, R.array.Audio257745_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio257745_PlaylistManager.isExpanding(this) == true)
            {
                // During an expand, progress shows on the refresh item, or is deferred until the
                // menu exists.
                this.updateRefreshItem();
            }
        }

        // Allow control of music volume using the hard volume keys.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the contentAdLayout container.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display is reached through the window service.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the colours from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad load fills the same container as onCreate.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the share item as an always-shown action with its icon, and the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction == true)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction == true)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is applied now that refreshItem is known.
            if (this.startProgressWhenReady == true)
            {
                this.updateRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Creates the two managed dialogs: showDialog reuses a created dialog until removeDialog, and
     * onPrepareDialog fills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // Track Info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows
                // before each show.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both the OK button and cancelling clear the flag, so a later save does
                        // not restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                // Indeterminate progress shown while a lookup runs; onPrepareDialog for id 3
                // starts the lookup.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio257745.this.removeDialog(3);
                        }
                    }
                });

                return pd;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled so its callback cannot post dialog work for a destroyed
        // activity.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * handled is set only by the cases that fully consume the item; anything else goes to the base
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId)
        {
            case R.id.share:
            {
                String shareText = "";

                // A prepared service supplies the share text: the now-playing text unless it is
                // the no_track string, then a space and the current item's URI when shareable.
                // With text "Song" and URI u, listening_to is formatted with "Song", then " " and
                // u are appended.
                if (this.audioService != null && this.audioService.isPrepared() == true)
                {
                    final String messageText = this.audioService.getNowPlayingText();
                    if (messageText != null && messageText.length() > 0 && messageText.equals(this.getString(R.string.no_track)) == false)
                    {
                        shareText = this.getString(R.string.listening_to, messageText);
                    }

                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isShareable() == true)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
                {
                    shareText = this.nowListeningToText(this.currentPlaylist.getCurrentItem());
                }

                // An empty text falls back to the app name.
                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoValue));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                this.startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Scroll state is saved before expanding so the list can return to the same row.
                this.savePlaylistState();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a local playlist; without one the item goes to
                // the base activity.
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is sent only with a service, but the item counts as handled either way.
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled == false)
        {
            // Unrecognized menu item
            if (super.onOptionsItemSelected(item) == true)
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll row and playlist state on every pause, so they are current before onStop or
     * process death.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        this.savePlaylistState();

        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track fields, and dialog 3 starts the matching lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (this.showingTrackInfo == true && this.trackInfoView != null)
            {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    tv.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }

                // Each optional field has a heading, a divider line and a text view: a non-empty
                // value shows all three, and an empty one sets all three to GONE.
                View artistView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackYear != null && this.trackYear.length() > 0)
                {
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(this.trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until the new text has been laid out;
                        // scrolling at once would be clamped to the old height.
                        if (sv != null)
                        {
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // With a pending item, the lookup that fits its type is started; with none, the
            // progress dialog is dismissed with a no_track toast.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream() == true)
                {
                    // Live stream: fetch the station metadata.
                    if (this.isNewUrl(audioItem.uri) == true)
                    {
                        // Live streams with a new URI are fetched as HTML; the callback later
                        // calls showTrackInfo with the result.
                        this.trackInfoItem = audioItem;

                        HtmlFetchTask task = new HtmlFetchTask(new Audio257745ResultCallback(this, audioItem));
                        this.infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                        return;
                    }

                    // A URI equal to lastFetchedUrl skips the fetch and shows the item with empty
                    // station data.
                    this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = audioItem;

                // One callback serves both the asset and the file path; it clears the pending
                // state and posts the dialog swap to the main thread.
                TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // A lookup that read nothing gives empty tags.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        // Clearing these first marks the lookup as finished, so a later save does
                        // not restart it.
                        Audio257745.this.infoTask = null;
                        Audio257745.this.trackInfoItem = null;

                        // Dialog calls are posted to handler, which was created with the activity
                        // on the main thread, whichever thread delivers onTrackInfo.
                        if (Audio257745.this.handler != null)
                        {
                            Audio257745.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The progress dialog goes first, then the fields are set. The
                                    // title falls back to the item title, station text is cleared,
                                    // and the description comes from the playlist item.
                                    removeDialog(3);

                                    trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are opened as file descriptors, with the playlist folder
                // prefixed. Folder "music" and URI "a.mp3" give "music/a.mp3", while a null or
                // empty folder leaves the URI as it is.
                if (audioItem.isAsset() == true)
                {
                    AssetFetchTask task = new AssetFetchTask(callback);
                    this.infoTask = task;

                    try
                    {
                        final String uri = audioItem.uri;

                        // Prefix file path with folder if needed.
                        final String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        final String path = folder != null && "".equals(folder) == false ? folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed open clears the pending state and posts the dismissal and a
                        // no_track toast, as a finished lookup would.
                        e.printStackTrace();

                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio257745.this.removeDialog(3);
                                    Toast.makeText(getApplicationContext(), R.string.no_track, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read by URI in a FileInfoTask.
                FileInfoTask task = new FileInfoTask(callback);
                this.infoTask = task;
                task.execute(new String[] {audioItem.uri});
                return;
            }

            // The item to show info for no longer exists.
            if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Audio257745.this.removeDialog(3);
                        Toast.makeText(getApplicationContext(), R.string.no_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu sm = shuffleMode.getSubMenu();
            if (sm != null)
            {
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                MenuItem shuffleModeItem = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu sm = repeatMode.getSubMenu();
            if (sm != null)
            {
                final Playlist.RepeatMode mode = this.getRepeatMode();
                // Starts at repeat_mode_off, which the default branch keeps.
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem item = sm.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type that trySetSound passed. Types 1 and 2 keep their
     * codes, type 3 becomes ringtone type 4, and the pending fields are cleared whether or not
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the manager path reacts to a restart: EXPANDED status expands again, SAVED reloads
        // with a one-day limit, and any other status does nothing.
        if (this.playlistExpandable == true)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio257745_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in flight, so onCreate restores it only
        // then.
        if (this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFetchedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows, and
        // also updates the field.
        if (this.showingTrackInfo == true && this.trackInfoView != null)
        {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable == true && Audio257745_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            this.savePlaylist();
        }

        if (this.syncTask != null)
        {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // serviceBinding covers a bind that was requested but has not connected yet, which must
        // still be unbound.
        if (this.serviceBound == true || this.serviceBinding == true)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound == true)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater chain, which checks it before every tick.
        this.titleView = null;
        this.seekBar = null;

        // Any refresh progress spinner is removed; the next start sets it again if an expand is
        // still running.
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int titleColor)
    {
        // -1 means no swatch colour; otherwise it becomes the control bar background.
        if (rgbColor != -1)
        {
            this.swatchColor = rgbColor;

            final LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // The title colour from the swatch, or -1 for the theme default, recolours the controls.
        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Loads the audio_main layout.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        this.playTrack(trackIndex);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu: every entry's item id is the track index and its group id is the action
     * that onContextItemSelected matches.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(trackIndex))
        {
            AudioItem item = this.currentPlaylist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (this.ringtoneEnabled && this.hasPhone() == true)
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The download entries follow the track's state in the cache.
            if (item != null && item.isDownloadable() && item.type.isLiveStream() == false && this.cacheService != null)
            {
                // Download entries follow the cache: a cached track offers delete (19), a queued
                // or downloading one offers cancel (13), and any other offers download-and-play
                // (11) and download (12).
                CacheItem.CacheState state = this.cacheService.getItem(item.uri).state;
                if (this.cacheService.isCached(item.uri))
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist and save it, showing
     * refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio257745_PlaylistManager.class);
        Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
        pe.name = "Audio257745/playlist_738698_495624_257745";
        pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        pe.shuffleMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        pe.id = this.getClass().getName();

        // The template playlist goes to the manager before the EXPAND intent is sent. It has the
        // same id, name, load policy and modes as the one built in onCreate.
        Audio257745_PlaylistManager.setCurrentPlaylist(pe.build());

        // The manager receives resource ids, not the arrays, and reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257745_track_files);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257745_track_titles);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257745_track_descriptions);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257745_track_types);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257745_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // To update the refresh UI.
        this.updateRefreshItem();
    }

    /**
     * Runs a SyncCacheTask once the cache service is bound and the playlist is there.
     */
    private void syncCache()
    {
        // Runs only when both exist; a new task replaces syncTask each time, so onStop cancels the
        // latest one.
        if (this.cacheService != null && this.currentPlaylist != null)
        {
            this.syncTask = new SyncCacheTask();
            // The activity is attached before execute because doInBackground reads its playlist
            // and services.
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    /**
     * Installs the current playlist in the list, restores the scroll row and runs any pending
     * auto-play with the same guard as onServiceConnected.
     */
    private void setupList()
    {
        // The cache sync starts first; it does nothing until the cache service is bound.
        this.syncCache();
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // Wire up the playlist to the UI.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio257745));
        }
        else
        {
            final PlaylistAdapter la = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (la != null)
            {
                la.setPlaylist(this.currentPlaylist);
            }
        }

        // Jump to the previously stored position.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row saved by savePlaylistState, 0 when never
            // saved.
            final int selectedPlaylistIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(selectedPlaylistIndex);
            }
        }

        // Without a bound service, the auto-play fields are left for onServiceConnected.
        if (this.currentPlaylist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                final boolean isThisPlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist.
                if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && isThisPlaylist == false))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (this.autoPlayPending == false)
                {
                    // No pending auto-play means nothing to clear, so the method ends here.
                    return;
                }

                final boolean isThisPlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && isThisPlaylist == false))
                {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /*
     * Convenience method to get preferences.
     */
    private SharedPreferences getPrefs()
    {
        // Named preferences shared under one file name hold the shuffle and repeat modes, while
        // list state uses this activity's own getPreferences file.
        return this.getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // The stored enum name defaults to OFF. valueOf never returns null, so the fallbacks
            // below run only when prefs is null.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        if (repeatMode == null)
        {
            if (this.currentPlaylist != null)
            {
                repeatMode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // Same scheme as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to
            // SEQUENTIAL.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null)
        {
            if (this.currentPlaylist != null)
            {
                shuffleMode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void loadPlaylist(long maxAgeElapsedMillis)
    {
        // Asks the manager to load the JSON file if it is not older than the given age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.action.LOAD", null, this, Audio257745_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257745_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeElapsedMillis);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.action.SAVE", null, this, Audio257745_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257745_playlist.json");
        // The playlist is handed to the manager before the SAVE intent, because the manager saves
        // whatever it holds.
        Audio257745_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, so the top is stored instead.
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
            {
                firstItem = 0;
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (this.currentPlaylist != null)
                    {
                        // The playback state name and current index are stored with the scroll
                        // row; commit writes them at once.
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(final Playlist playlist)
    {
        // Does nothing without a service or a playlist.
        if (this.audioService != null && playlist != null)
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service holds another instance of a different playlist, the method
                // returns and the service keeps its own.
                if (servicePlaylist.equals(this.currentPlaylist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(playlist) == false)
                    {
                        return;
                    }

                    // The service's current index is kept if it points at the item being played.
                    // Otherwise the playing item is found in the new playlist by identity, then by
                    // URI, so an item at index 3 in the old list and 5 in the new one selects 5.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(selectedIndex), this.audioService.getCurrentItem()) == false)
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            selectedIndex = playlist.indexOf(currentItem);
                            if (selectedIndex == -1)
                            {
                                // Fall back to track URI.
                                selectedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            selectedIndex = -1;
                        }
                    }

                    // An index not found, -1, leaves the new playlist's current index unchanged.
                    if (playlist.isValidIndex(selectedIndex))
                    {
                        playlist.setCurrentIndex(selectedIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // play and pause marks.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            // The service always ends up with the new playlist from position 0 unless the early
            // return was taken.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Off the main thread, reconciles each playlist track's cache entry with the files on storage
     * and the service's playback, and reports whether anything changed.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio257745 activity;

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (this.isCancelled() == false && result.booleanValue() == true && this.activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            final Playlist playlist = this.activity.currentPlaylist;

            if (playlist != null && this.activity.cacheService != null)
            {
                // Both settings are read once per run.
                final boolean cacheEnabled = BackgroundSettings.isCacheEnabled();
                final boolean queueEnabled = BackgroundSettings.isQueueEnabled();

                if (this.activity.audioService != null)
                {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), so no item counts as current.
                    final boolean isThisPlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioItem = isThisPlaylist == true ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    // The loop checks isCancelled on each item, so onStop stops it between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String key = item.uri;

                            boolean match = item.matches(audioItem);

                            // Check that a downloaded file still exists on external storage.
                            if (this.activity.cacheService.isDownloaded(key) == true)
                            {
                                CacheItem ci = this.activity.cacheService.getItem(key);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone.
                                if (ci.pinned == true)
                                {
                                    if (!(cacheEnabled && this.activity.cacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(ci.filePath)).exists() == true))
                                    {
                                        this.activity.cacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists,
                                    // and otherwise reset to NONE.
                                    if ((cacheEnabled && this.activity.cacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(ci.filePath)).exists() == true))
                                    {
                                        this.activity.cacheService.setPinned(key, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Uses the state held in ci, the entry read before the updates
                                // above.
                                final CacheItem.CacheState cs = ci.state;
                                // Queued downloads resume when queueing is enabled, for
                                // downloadable tracks that are not live streams.
                                if (queueEnabled && cs == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                    {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing from this playlist becomes STOPPED.
                                    if (isThisPlaylist == false || match == false)
                                    {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; when stopped it is
                            // skipped.
                            if (isThisPlaylist && match == true)
                            {
                                final CacheItem.CacheState cs;
                                if (this.activity.audioService.isPlaying() == true)
                                {
                                    if (this.activity.audioService.isStreaming() == true)
                                    {
                                        cs = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cs = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (this.activity.audioService.isPaused() == true)
                                {
                                    cs = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                this.activity.cacheService.setItemStatus(key, cs);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run, because no play state
                    // can be compared.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String key = item.uri;

                            // Check that a downloaded file still exists on external storage.
                            if (this.activity.cacheService.isDownloaded(key) == true)
                            {
                                CacheItem ci = this.activity.cacheService.getItem(key);
                                if (ci.pinned == true)
                                {
                                    if (!(cacheEnabled && this.activity.cacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(ci.filePath)).exists() == true))
                                    {
                                        this.activity.cacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((cacheEnabled && this.activity.cacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(ci.filePath)).exists() == true))
                                    {
                                        this.activity.cacheService.setPinned(key, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode rm)
    {
        // OFF shows the plain icon in the inactive colour, and ONE_TRACK shows the repeat-one icon
        // in the active colour.
        final ImageView repeatModeView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatModeView != null)
        {
            final int color;
            switch (rm)
            {
                case OFF:
                {
                    repeatModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default:
                {
                    repeatModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode sm)
    {
        // SEQUENTIAL resets the icon and uses the inactive colour, while SHUFFLE keeps the current
        // icon and tints it active.
        final ImageButton shuffleModeView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null)
        {
            final int color;
            switch (sm)
            {
                case SEQUENTIAL:
                {
                    shuffleModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = this.activeColor;
                    break;
                }
                default:
                {
                    shuffleModeView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it, so
     * getRepeatMode returns it from then on.
     */
    private void setRepeatMode(final Playlist.RepeatMode rm, final String toast)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(rm);
        }

        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.repeatMode = rm;
        }

        this.updateRepeatIndicator(rm);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            this.showToast(toast);
        }
    }

    /**
     * Shuffles the local playlist, and the service's playlist only when hasSameOrder reports that
     * its order differs from the local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode sm, final String toast)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.shuffleMode = sm;

            if (sm == Playlist.ShuffleMode.SHUFFLE)
            {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (this.audioService != null)
        {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = sm;

            if (sm == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.currentPlaylist == null || playlist.hasSameOrder(this.currentPlaylist) == false)
                {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(sm);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            this.showToast(toast);
        }
    }

    private void setCurrentTime(String s)
    {
        // The label is found lazily, and the lookup is retried on later calls while it is missing.
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(s);
        }
    }

    private void playTrack(final int trackIndex)
    {
        // The selection moves even when nothing can play, so the list shows the chosen row.
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter la = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playing needs an adapter item at that index and a service instance.
        if ((la != null ? (AudioItem) la.getItem(trackIndex) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // titleView is dropped so the next setTrackTitle finds the view again.
            this.titleView = null;

            // If the connection has dropped, the play intent also rebinds; onServiceConnected then
            // refreshes the UI.
            if (this.serviceBound == false)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Needs storage permission before setting a sound. Without it, either a rationale dialog or
     * the system request runs, with the type as the request code and the pending fields awaiting
     * the result.
     */
    private void trySetSound(final int type, final int trackIndex)
    {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") == true)
            {
                // The user has denied the permission before, so explain why it is needed.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio257745.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio257745.this.pendingPermissionType);
                                break;
                            }
                            default:
                            {
                                Audio257745.this.pendingPermissionType = -1;
                                Audio257745.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio257745.this.pendingPermissionType = -1;
                        Audio257745.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Type 3 maps to ringtone type 4, the code getTypeName reads as the alarm sound.
        switch (type)
        {
            case 1:
            {
                this.setRingtoneForTrack(trackIndex, 1);
                break;
            }
            case 2:
            {
                this.setRingtoneForTrack(trackIndex, 2);
                break;
            }
            case 3:
            {
                this.setRingtoneForTrack(trackIndex, 4);
                break;
            }
            default:
            {
                break;
            }
        }

        // Reached only when the permission was already held.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need for WRITE_SETTINGS; OK opens the system screen for this package under
     * request 50, and any other choice or a cancel drops the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex)
    {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                        Audio257745.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        // Operation canceled.
                        Audio257745.this.pendingPermissionType = -1;
                        Audio257745.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio257745.this.pendingPermissionType = -1;
                Audio257745.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setRingtoneForTrack(final int trackIndex, final int type)
    {
        // Storage must be mounted, the index valid and the item not a live stream; a ringtone
        // (type 1) also needs a phone radio. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.currentPlaylist != null)
            {
                // Get the track to set as the ringtone.
                AudioItem ai = null;
                if (this.currentPlaylist.isValidIndex(trackIndex))
                {
                    ai = this.currentPlaylist.getItem(trackIndex);
                }

                if (ai != null)
                {
                    // Live streams are not supported.
                    if (ai.type.isLiveStream() == true)
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (this.hasPhone() == false && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(final String s)
    {
        // The text is stored before the view lookup, so it is kept even when the title view is
        // missing.
        this.statusText = s;

        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null)
        {
            this.titleView.setText(s);
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service: an active state when the
     * service holds this playlist, and a reset, disabled state otherwise.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isThisPlaylistPlaying() == true)
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared() == true)
                {
                    // The bar's maximum is the track duration, so progress and positions share the
                    // service's units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when unknown or showing no_track, so an error or
                    // status text shown earlier is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if (pos != -1)
                    {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.audioService.isPlaying() == true)
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Seeks only on user drags while the service holds this playlist; the time label
                // follows the drag regardless.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio257745.this.audioService != null)
                        {
                            if (Audio257745.this.isThisPlaylistPlaying())
                            {
                                Audio257745.this.audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPause(this.audioService.isPlaying());
            }
            else
            {
                // Without this playlist active, everything returns to the empty state and the list
                // redraws to drop any playing mark.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPause(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink()
    {
        // Needs both; the label is forced visible so it does not stay hidden mid-blink.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPause(final boolean playing)
    {
        // Exactly one of play and pause is visible; pause needs both playing and this playlist in
        // the service.
        final boolean isThisPlaylist = playing && this.isThisPlaylistPlaying();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isThisPlaylist == false)
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isThisPlaylist == true)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhone()
    {
        // Defaults to true when no TelephonyManager is available.
        boolean hasTelephoneRadio = true;

        final TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasTelephoneRadio = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephoneRadio;
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist that isSamePlaylist
     * this one, whether playing, paused or stopped. It is false with no service or no playlist.
     */
    private boolean isThisPlaylistPlaying()
    {
        if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()))
        {
            return true;
        }

        return false;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing settings needs no runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private String getTypeName(final int type)
    {
        // Accepts the ringtone type codes 1, 2 and 4 used by setRingtoneForTrack; any other value
        // throws IllegalArgumentException.
        switch (type)
        {
            case 1:
            {
                return this.getString(R.string.ringtone);
            }
            case 2:
            {
                return this.getString(R.string.notification_sound);
            }
            case 4:
            {
                return this.getString(R.string.alarm_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private void updateRefreshItem()
    {
        // A menu item with a refresh_progress action view shows progress in place of the icon.
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);

            this.startProgressWhenReady = false;
        }
        else
        {
            // Start the progress once the options menu has been created.
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        // Clearing the action view restores the plain icon, and the deferred request is dropped
        // either way.
        if (this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private String nowListeningToText(final AudioItem ai)
    {
        // Builds the text from title, album, artist and year. Title "T" with album "A" and year
        // "Y" gives "T (A, Y)", and artist "R" alone gives "T (R)". A shareable item adds " " and
        // its URI, an untitled one uses its URI, and a null item formats an empty string.
        String currentTrackInfo = "";
        if (ai != null)
        {
            String currentTrackTitle = ai.title;
            if (currentTrackTitle != null && currentTrackTitle.length() > 0)
            {
                final String currentAlbum = ai.album;
                final String currentArtist = ai.artist;
                final String currentYear = ai.year;

                final boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                final boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                final boolean hasYear = currentYear != null && currentYear.length() > 0;

                if (hasAlbum == true || hasArtist == true || hasYear == true)
                {
                    String details = currentTrackTitle + " (";

                    if (hasAlbum == true)
                    {
                        details += currentAlbum;

                        if (hasArtist == true)
                        {
                            details += ", " + currentArtist;
                        }

                        if (hasYear == true)
                        {
                            details += ", " + currentYear;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        details += currentArtist;

                        if (hasYear == true)
                        {
                            details += ", " + currentYear;
                        }
                    }
                    else if (hasYear == true)
                    {
                        details += currentYear;
                    }

                    currentTrackTitle = details + ")";
                }

                if (ai.isShareable() == true)
                {
                    currentTrackInfo = (currentTrackTitle.length() > 0 ? currentTrackTitle + " " : currentTrackTitle) + ai.uri;
                }
                else
                {
                    currentTrackInfo = currentTrackTitle;
                }
            }
            else
            {
                final String uri = ai.uri;
                if (uri != null && uri.length() > 0)
                {
                    currentTrackInfo = ai.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, currentTrackInfo);
    }

    /**
     * Shows station data for a live stream: it clears the pending lookup at once and posts the
     * dialog swap to the main thread.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo result)
    {
        this.infoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String tempShoutcast;
                    // result is compared by identity with ShoutcastInfo.empty(), which marks a
                    // lookup without station data. Status 0 reads as offline and anything else as
                    // online. The song title follows the item title after a blank line.
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        final String NEWLINE = System.getProperty("line.separator");

                        // With station title "S" and item title "Station", the dialog title is
                        // "Station", two line breaks, then "S".
                        trackTitle = result.getSongTitle().length() > 0 ? ai.title + NEWLINE + NEWLINE + result.getSongTitle() : ai.title;

                        tempShoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + NEWLINE +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + NEWLINE +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + NEWLINE +
                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }
                    else
                    {
                        // Without station data, only the item title and description show.
                        trackTitle = ai.title;
                        tempShoutcast = "";
                    }

                    trackShoutcast = tempShoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = ai.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio257745.this.showDialog(2);
                    isNewUrl(ai.uri);
                }
            });
        }
    }

    /**
     * With -1, activeColor comes from the toolbar theme's text colour and stays unchanged if the
     * theme has none; any other value is used directly. inactiveColor is then derived from it as a
     * secondary colour.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            final int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tt != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
            }
        }
        else
        {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;

        final int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tt != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tt), this.activeColor);
        }

        // Repaints every control so a swatch change reaches the buttons, title and both time
        // labels.
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.activeColor);
        }

        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeColor);
        }

        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackLength = (TextView) this.findViewById(R.id.time_total);
        if (trackLength != null)
        {
            trackLength.setTextColor(this.activeColor);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewUrl(final String url)
    {
        // A null URL is never new; any other URL is new unless it equals lastFetchedUrl.
        if (url != null && url.equals(this.lastFetchedUrl) == false)
        {
            return true;
        }

        return false;
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (Audio257745.this.isThisPlaylistPlaying() == false)
            {
                // Only the playlist of this activity is handled here.
                return;
            }

            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");

                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

                // The state string is parsed into the service's PlaybackState enum.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        // Preparing shows the new title and the pause button and resets the
                        // position.
                        if (Audio257745.this.audioService != null)
                        {
                            Audio257745.this.setTrackTitle(Audio257745.this.audioService.getNowPlayingText());
                        }

                        Audio257745.this.updatePlayPause(true);
                        Audio257745.this.stopBlink();

                        if (Audio257745.this.seekBar != null)
                        {
                            Audio257745.this.seekBar.setProgress(0);
                        }
                        Audio257745.this.setCurrentTime("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        // Stopped resets position and buttons, and blanks the title unless it
                        // shows no_track.
                        if (Audio257745.this.seekBar == null)
                        {
                            Audio257745.this.seekBar = (SeekBar) Audio257745.this.findViewById(R.id.seekbar);
                        }

                        if (Audio257745.this.seekBar != null)
                        {
                            Audio257745.this.seekBar.setProgress(0);
                        }
                        Audio257745.this.setCurrentTime("0:00");

                        Audio257745.this.updatePlayPause(false);
                        Audio257745.this.stopBlink();

                        if (Audio257745.this.statusText != null && Audio257745.this.statusText.equals(getString(R.string.no_track)) == false)
                        {
                            Audio257745.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Make sure UI is in the correct state.
                        Audio257745.this.refreshPlaybackUi();
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updates.
                        Audio257745.this.updatePlayPause(true);
                        Audio257745.this.stopBlink();

                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts the time blink.
                        Audio257745.this.updatePlayPause(false);

                        if (Audio257745.this.blinker != null)
                        {
                            Audio257745.this.blinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The list redraws after any state change.
                final RecyclerView.Adapter adapter = Audio257745.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Redraw the list so the currently playing track is shown correctly.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio257745.this.seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    Audio257745.this.seekBar.setProgress(pos);
                    Audio257745.this.setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, other text is blanked unless the title
                // already shows no_track.
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = Audio257745.this.getString(R.string.no_track);
                }
                else if (Audio257745.this.audioService != null && Audio257745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (Audio257745.this.statusText != null && Audio257745.this.statusText.equals(getString(R.string.no_track)) == false)
                    {
                        titleText = "";
                    }
                }

                Audio257745.this.setTrackTitle(titleText);
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title with its message.
                String message = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Audio257745.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, falls back to expanding when nothing was
     * loaded, and hides refresh progress when an expand ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean restartService = false;

            if ("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the swap: the service takes the new playlist afterwards if it had
                // none or held the same one.
                restartService = Audio257745.this.audioService != null ? (Audio257745.this.audioService.getPlaylist() == null || Audio257745.this.audioService.getPlaylist().isSamePlaylist(Audio257745.this.currentPlaylist)) : false;

                // The stored modes override those saved with the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio257745.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio257745.this.getShuffleMode();

                Playlist tempPlaylist = Audio257745_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    Audio257745.this.currentPlaylist = tempPlaylist;
                    Audio257745.this.currentPlaylist.repeatMode = repeatMode;
                    Audio257745.this.currentPlaylist.shuffleMode = shuffleMode;

                    // Service sync comes before setupList so auto-play sees the reconciled service
                    // playlist.
                    Audio257745.this.syncServicePlaylist(Audio257745.this.currentPlaylist);
                    Audio257745.this.setupList();
                    Audio257745.this.updateShuffleIndicator(Audio257745.this.getShuffleMode());
                    Audio257745.this.updateRepeatIndicator(Audio257745.this.getRepeatMode());
                    // The installed playlist is saved again through the manager.
                    Audio257745.this.savePlaylist();

                    if (restartService)
                    {
                        Audio257745.this.audioService.setPlaylist(Audio257745.this.currentPlaylist);
                        Audio257745.this.audioService.startPosition = 0;
                    }
                    Audio257745.this.refreshPlaybackUi();

                    // A paused service on this playlist resumes the time blink after the refresh.
                    if (Audio257745.this.audioService != null && Audio257745.this.isThisPlaylistPlaying() && Audio257745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio257745.this.blinker != null)
                        {
                            Audio257745.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the resources are expanded, and that result is saved.
                Audio257745.this.expandPlaylist();
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install as PLAYLIST_LOADED, without the save, because expandPlaylist asked
                // the manager to save after expanding.
                restartService = Audio257745.this.audioService != null ? (Audio257745.this.audioService.getPlaylist() == null || Audio257745.this.audioService.getPlaylist().isSamePlaylist(Audio257745.this.currentPlaylist)) : false;

                Playlist.RepeatMode repeatMode = Audio257745.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio257745.this.getShuffleMode();

                Playlist tempPlaylist = Audio257745_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    Audio257745.this.currentPlaylist = tempPlaylist;
                    Audio257745.this.currentPlaylist.repeatMode = repeatMode;
                    Audio257745.this.currentPlaylist.shuffleMode = shuffleMode;

                    Audio257745.this.syncServicePlaylist(Audio257745.this.currentPlaylist);
                    Audio257745.this.setupList();
                    Audio257745.this.updateShuffleIndicator(Audio257745.this.getShuffleMode());
                    Audio257745.this.updateRepeatIndicator(Audio257745.this.getRepeatMode());

                    if (restartService)
                    {
                        Audio257745.this.audioService.setPlaylist(Audio257745.this.currentPlaylist);
                        Audio257745.this.audioService.startPosition = 0;
                    }
                }

                // Turn off the progress indicator
                Audio257745.this.hideRefreshItem();
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelnoren.suaraayamhutan.Audio257745.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // Only ERROR_EXPANDING changes the UI: it ends the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(s);
                    switch (ps)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            Audio257745.this.hideRefreshItem();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
