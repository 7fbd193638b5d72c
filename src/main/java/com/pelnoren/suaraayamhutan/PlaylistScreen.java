/*
 * Runs an audio playlist screen that ties together a playlist manager service reached through
 * abstract hooks, a bound AudioService that plays, and a RecyclerView fed by PlaylistAdapter.
 * onCreate asks the manager to load the saved list. The manager's local broadcasts then lead
 * either to takePlaylist, which hands the list to the service and refreshes the rows, or to
 * expandPlaylist, which has the list built anew. onStart binds the service and registers both
 * receivers, and onStop saves the list back and undoes both, so service and manager updates reach
 * the screen only in between. Shuffle and repeat modes live in shared preferences and are written
 * onto each list the screen takes or seeds.
 */
package com.pelnoren.suaraayamhutan;

import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The body of an audio screen (Audio257740, Audio257741): its playlist comes through the screen's
 * playlist manager (loaded from its saved file, or expanded from the four resource arrays and
 * saved), plays through AudioService, and each track offers track info, ringtone, notification and
 * alarm sound, and sharing. Each screen names its manager, its resources and its track-info
 * helpers through the hooks below.
 */
abstract class PlaylistScreen extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix of the action, extra and preference-file names used with AudioService,
     * SetRingtoneService and the shared preferences.
     */
    static final String PREFIX = "com.pelnoren.suaraayamhutan.";
    private static final AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Created with the activity on the main thread, so runnables posted here run after the current
     * dialog or menu callback has returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Covers the gap between bindService and onServiceConnected. onStart then does not bind twice,
     * and onStop unbinds even when the connection has not arrived yet.
     */
    private boolean serviceBinding;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;
    /**
     * Null until the manager's first answer reaches takePlaylist. Most controls check it before
     * use.
     */
    private Playlist playlist;
    private RecyclerView playlistView;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is asked for while refreshMenuItem is still null. onCreateOptionsMenu
     * then shows the spinner.
     */
    private boolean progressStartPending;
    /** Set on a fresh launch: the first track plays once both the list and the service are there. */
    private boolean autoStartPending;
    private SeekBar seekBar;
    /**
     * Both colours start at this same value and keep it when the toolbar theme attribute does not
     * resolve, in which case on and off modes look alike.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /** Context menu group (1 ringtone, 2 notification, 3 alarm) and row of a sound awaiting a permission; -1 when none. */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private View trackInfoView;
    /**
     * Track-info dialog state. It goes into the saved-instance bundle, so dialog 2 can be rebuilt
     * with the same text and scroll after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** A stream whose status page could not be read; it is not fetched again. */
    volatile String lastBadHtml;
    /**
     * The track the progress dialog (3) is looking up, and the running lookup. Both are cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;

    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its service.get() result is checked for null
            // below before the playlist is handed over.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            serviceBinding = false;
            if (audioService != null && playlist != null) {
                Playlist held = audioService.getPlaylist();
                // A service already holding this playlist keeps it, and the screen shows that
                // instance, so both share one current track.
                if (held == null || held.size() == 0) {
                    // An empty service takes the screen's list, positioned at its start, with
                    // auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(held)) {
                    playlist = held;
                    refreshPlaylistView();
                }
                // The list may have arrived before the service. This and takePlaylist are the two
                // places where a fresh launch's first track can start, whichever comes last.
                startPendingPlayback();
            }
            updateModeIndicators();
            updatePlayerControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound changes here. audioService is cleared in onDestroy, and unbinding
            // happens in onStop.
            serviceBound = false;
        }
    };

    /** Moves the seek bar once a second while this playlist plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once playback stops or another list is playing.
            // updatePlayerControls starts it again.
            if (seekBar != null && isPlayingCurrentPlaylist() && audioService.isPlaying()) {
                seekBar.setProgress(audioService.getPosition());
                setText(R.id.time_current, TimeFormatter.format(audioService.getPosition()));
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /** Flips the elapsed time on and off while this playlist is paused. */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            View time = findViewById(R.id.time_current);
            // Toggling on every tick makes the text blink. updatePlayerControls sets it visible
            // again when the blinker stops.
            time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    // The screen's manager: its busy checks, intents, broadcasts and the list it holds.

    /** The manager is loading or expanding the list. */
    abstract boolean isLoadingOrExpanding();

    /** The manager is expanding the list. */
    abstract boolean isExpanding();

    /** The manager is saving or expanding the list. */
    abstract boolean isSavingOrExpanding();

    /** The manager's intent to load the saved list. */
    abstract Intent createLoadIntent();

    /** The load intent's extra limiting the saved list's age. */
    abstract String getMaxAgeExtra();

    /** The manager's intent to save the list it holds. */
    abstract Intent createSaveIntent();

    /** The manager's intent to expand the list it holds from the four arrays, and save it. */
    abstract Intent createExpandIntent();

    /** The list the manager holds: the one it loaded or expanded, or the one it is to expand or save. */
    abstract Playlist getManagerPlaylist();

    /**
     * Gives the manager the list that its next save or expand intent works on. onStop and
     * expandPlaylist call it just before starting that intent.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The manager's answers: the list loaded, not loaded (missing or stale), expanded, or an error. */
    abstract String getLoadedBroadcast();

    abstract String getNotLoadedBroadcast();

    abstract String getExpandedBroadcast();

    abstract String getErrorBroadcast();

    /** The error broadcast's extra naming the manager's status. */
    abstract String getStatusExtra();

    // The screen's resources.

    /** The screen's title string. */
    abstract int getTitleId();

    /** The layout of a track row. */
    abstract int getRowLayoutId();

    /** The playlist's key, also the asset folder of its bundled tracks. */
    abstract String getPlaylistName();

    // The screen's track-info helpers: a stream's status page, a track's tags, a bundled track that
    // cannot be opened, and no track.

    abstract HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item);

    /**
     * Used both for a bundled track read through AssetFetchTask and for another file read through
     * FileInfoTask.
     */
    abstract TrackInfoListener createTagsListener(AudioItem item);

    /**
     * Posted when a bundled track's file descriptor cannot be opened, after the task and the
     * pending item are cleared.
     */
    abstract Runnable createNoTagsStep(AudioItem item);

    /**
     * Posted when dialog 3 opens with no pending item.
     */
    abstract Runnable createNoItemStep();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleId());
        // The controls are inflated into the stub before any of their views are looked up. Every
        // findViewById below for the buttons, the seek bar and the time labels depends on this.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // All six views go to onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a drag seeks; the screen's own setProgress calls come with fromUser false.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter updates do not change the RecyclerView's own size, so it can skip a relayout
        // when rows change.
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        // The keys must match those written in onSaveInstanceState. A missing key gives null,
        // false or the stated default.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
        }
        // Playback starts by itself only on a fresh launch, not after a restart or from the
        // notification.
        autoStartPending = bundle == null && !getIntent().getBooleanExtra("fromNotification", false);
        // A manager already at work answers with its broadcast. Otherwise the saved list is loaded
        // when no older than a day (any age while track info is open), or else expanded anew.
        if (!isLoadingOrExpanding()) {
            Intent load = createLoadIntent();
            if (!showingTrackInfo && pendingTrackInfoItem == null) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Leaving the extra out sets no age
                // limit.
                load.putExtra(getMaxAgeExtra(), 86400000L);
            }
            startService(load);
        } else if (isExpanding()) {
            showRefreshProgress();
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyThemeColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The answer arrives in
            // onServiceConnected.
            bindService(new Intent(PREFIX + "audio.action.START", null, this, AudioService.class),
                    playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers exist only between onStart and onStop, so broadcasts sent while the screen
        // is hidden are missed. The updatePlayerControls call below catches up on the service's
        // state.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        audioServiceReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        IntentFilter managerFilter = new IntentFilter(getLoadedBroadcast());
        managerFilter.addAction(getNotLoadedBroadcast());
        managerFilter.addAction(getExpandedBroadcast());
        managerFilter.addAction(getErrorBroadcast());
        // An intent matches only if all its categories are in the filter, so this lets manager
        // broadcasts that carry CATEGORY_DEFAULT through.
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list, with its current track, is written back unless the manager is busy with it.
        if (playlist != null && !isSavingOrExpanding()) {
            // The manager saves the list it holds, so it is handed the screen's list first.
            setManagerPlaylist(playlist);
            startService(createSaveIntent());
        }
        if (serviceBound || serviceBinding) {
            // Unbinding while serviceBinding is still true also drops a connection that never
            // arrived.
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Pending seek ticks and the blink stop with the screen. The spinner is cleared because
        // the receiver that would hide it is now gone.
        seekBar.removeCallbacks(progressUpdater);
        blinker.stop();
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // A lookup still running is cancelled and forgotten, so it is not left working for a
            // screen that has gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a non-null pending item is stored. onCreate reads the missing key back as null.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 shows. Otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a list that isSamePlaylist accepts as this screen's.
        // The seek bar, the progress ticks, the service receiver and updatePlayerControls read
        // service state only behind it, so another screen's playback does not show here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // The manager gets a seed carrying the key, the owner and the saved modes; the tracks come
        // from the four arrays named in the extras.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(this);
        seed.name = getPlaylistName();
        seed.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        seed.shuffleMode = getSavedShuffleMode();
        seed.repeatMode = getSavedRepeatMode();
        // The seed must be in the manager before the expand intent starts, because the manager
        // expands the list it holds.
        setManagerPlaylist(seed.build());
        startService(createExpandIntent());
        showRefreshProgress();
    }

    /**
     * Shows a playlist the manager loaded or expanded. A service holding this playlist, or none,
     * takes the new one, which keeps the service's current track and state.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The saved modes override whatever the manager's copy carried, so every audio screen
        // follows the latest choice.
        loaded.shuffleMode = getSavedShuffleMode();
        loaded.repeatMode = getSavedRepeatMode();
        if (audioService != null) {
            Playlist held = audioService.getPlaylist();
            // A service playing another screen's list is left alone. Only the rows here change.
            if (held == null || held.isSamePlaylist(loaded)) {
                AudioItem current = audioService.getCurrentItem();
                // For example, the service plays uri X. The new list finds X with indexOfUri, say
                // at index 4, and moves there along with the service's playback state, so the swap
                // keeps the current track. If X is not in the new list, the list keeps its own
                // index.
                if (held != null && current != null && loaded.isValidIndex(loaded.indexOfUri(current.uri))) {
                    loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
                    loaded.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(loaded);
                audioService.startPosition = 0;
            }
        }
        playlist = loaded;
        refreshPlaylistView();
        updateModeIndicators();
        updatePlayerControls();
        startPendingPlayback();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this screen as both listeners. Later lists reuse it
        // through setPlaylist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
        } else {
            ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
    }

    /** The first track of a fresh launch, unless the service is busy with another one. */
    private void startPendingPlayback() {
        if (autoStartPending && playlist != null && audioService != null) {
            // The flag is cleared before the service is checked, so a launch gets one attempt even
            // when nothing starts.
            autoStartPending = false;
            // && binds tighter than ||. Playback starts when the service is stopped, or when it is
            // paused on another list. A service playing anything, or paused on this list, keeps
            // going.
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                playTrackAt(0);
            }
        }
    }

    private void playTrackAt(int position) {
        // A position with no item, such as one past the end, does nothing.
        if (playlist == null || audioService == null || playlist.getItem(position) == null) {
            return;
        }
        // The current index is set and the list handed over before the play intent, which carries
        // the same index as TRACK_INDEX.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        // The play action goes through startService, so the service is started and not only bound,
        // and it keeps running after onStop unbinds.
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", position));
        updatePlayerControls();
    }

    private void sendPlayerAction(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /** Shows the service's track, time and play/pause button while it holds this playlist. */
    private void updatePlayerControls() {
        // With another list playing, both flags are false, and the controls show zeros and the
        // no-track text.
        boolean ours = isPlayingCurrentPlaylist();
        boolean prepared = ours && audioService.isPrepared();
        seekBar.setEnabled(prepared);
        // The max goes first: the bar clamps the progress to it.
        seekBar.setMax(prepared ? audioService.getDuration() : 0);
        seekBar.setProgress(prepared ? audioService.getPosition() : 0);
        setText(R.id.time_current, TimeFormatter.format(prepared ? audioService.getPosition() : 0));
        setText(R.id.time_total, TimeFormatter.format(prepared ? audioService.getDuration() : 0));
        String title = ours && !audioService.isStopped() ? audioService.getNowPlayingText() : null;
        setText(R.id.track_title, title != null && title.length() > 0 ? title : getString(R.string.no_track));
        // Preparing counts as playing, so the pause button shows while a track loads.
        boolean playing = ours && (audioService.isPlaying() || audioService.getPlaybackState() == AudioService.PlaybackState.Preparing);
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Any pending tick is removed before a new one is posted, so repeated calls keep a single
        // one-second chain.
        seekBar.removeCallbacks(progressUpdater);
        if (prepared && audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        if (ours && audioService.isPaused()) {
            blinker.start();
        } else {
            blinker.stop();
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
        if (playlistView.getAdapter() != null) {
            // Rows are redrawn so the activated row follows the current index.
            playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void applyThemeColors() {
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A resolved id of 0 means the theme has no such attribute, and the initial colours stay.
        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            defaultIconColor = ThemeUtils.getTextColor(themed);
            activeIconColor = ThemeUtils.getSecondaryTextColor(themed, defaultIconColor);
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageButton) findViewById(id)).setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(defaultIconColor);
        }
        // The indicators are recoloured here because their colours were only just read.
        updateModeIndicators();
    }

    /** A mode that is on shows in the full icon colour, one that is off in the dimmer one. */
    private void updateModeIndicators() {
        ((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(
                getSavedShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? defaultIconColor : activeIconColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
        // only in colour.
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? activeIconColor : defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    /** The modes all audio screens share. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Enum.valueOf throws IllegalArgumentException for a stored string that names no constant.
        // The default applies only when the key is absent.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, int message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each switch to SHUFFLE reshuffles, including a menu pick of shuffle while it is
                // already on.
                playlist.shuffle();
            }
        }
        // commit writes before returning. updateModeIndicators below reads the mode back from
        // these preferences, not from the list.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, int message) {
        if (audioService != null) {
            // Unlike shuffle, repeat also goes straight to the service, whichever list it is
            // playing.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    /** The buttons say what they did; the menu's radio items (message 0) need not. */
    private void showToast(int message) {
        if (message != 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Resumes the paused track, or plays the list's current one.
            if (playlist != null) {
                // A negative current index becomes 0, so the first track plays.
                playTrackAt(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause && audioService != null) {
            sendPlayerAction(audioService.getPauseAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // The service steps through tracks only when it plays this list.
            if (isPlayingCurrentPlaylist()) {
                sendPlayerAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                // Without playback the list's cursor moves.
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                refreshPlaylistView();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle follows the saved mode, not a list field, so it works before any list has
            // arrived.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getSavedRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    applyRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A row already gone from the data reports a negative position, and such taps are dropped.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group is the action, the item id the track's row.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // The group ids 6, 1, 2, 3 and 4 are read back in onContextItemSelected. Groups 1 to 3
        // also serve as permission request codes and as setRingtoneFromItem's request.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // The ringtone entry is left out on devices without a phone radio. setRingtoneFromItem
        // checks this again.
        if (isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row, so the track is looked up again in the current list. A row with
        // no track falls through to super.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // onPrepareDialog(3) looks the pending item up.
                pendingTrackInfoItem = item;
                showDialog(3);
                return true;
            case 1:
            case 2:
            case 3:
                // The group decides the sound type, and the item id is the row to use.
                requestSound(menuItem.getGroupId(), menuItem.getItemId());
                return true;
            case 4:
                share(buildNowPlayingText(item));
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        // Share always shows in the toolbar with its own icon.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner asked for before the menu existed starts now.
        if (progressStartPending) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved modes each time the menu opens, so changes
        // made with the buttons show up here.
        menu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.refresh) {
            // Refresh always builds the list anew from the arrays instead of loading the saved
            // one.
            expandPlaylist();
        } else if (id == R.id.share) {
            // The track the service plays, else the list's current one, else the app.
            AudioItem item = audioService != null && audioService.isPrepared() ? audioService.getCurrentItem()
                    : playlist != null ? playlist.getCurrentItem() : null;
            share(item != null ? buildNowPlayingText(item)
                    : getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getAppNameId(this))));
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendPlayerAction(audioService.getStopAction());
            }
        } else if (id == R.id.goto_current_track) {
            // This item only reports that there is no current track to go to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            // Message 0 means no toast; the checked radio item shows the result.
            applyShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            applyRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, 0);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes the refresh_progress layout until
            // hideRefreshProgress sets it back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private void share(String text) {
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /** "Listening to Title (artist, album, year)", with the uri of a shareable track after it. */
    private String buildNowPlayingText(AudioItem item) {
        // For example, artist A, an empty album and an empty year give "A". With album B as well
        // they give "A, B", and the title becomes "Title (A, B)", followed by a space and the uri
        // when the track is shareable.
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {item.artist, item.album, item.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        // A track with no title is shown by its uri alone, without details.
        String text = item.title == null || item.title.length() == 0 ? item.uri
                : item.title + (details.length() > 0 ? " (" + details + ")" : "") + (item.isShareable() ? " " + item.uri : "");
        return getString(R.string.listening_to, text);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable. Only PHONE_TYPE_NONE rules a phone out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs the right to change system settings, and before Android 10, which
     * files it through the media store, the right to write to storage. Each is asked for in turn.
     */
    private void requestSound(int request, int position) {
        // The group and row are kept so the request can resume after the settings screen or the
        // permission dialog returns.
        pendingPermissionRequest = request;
        pendingPermissionTrack = position;
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            new AlertDialog.Builder(this).setMessage(R.string.write_settings_permission_request)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 50 links the settings screen's return to
                            // onActivityResult.
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:com.pelnoren.suaraayamhutan")), 50);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The request code is the group (1 to 3), which onRequestPermissionsResult compares
            // with pendingPermissionRequest.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
        } else {
            setRingtoneFromItem(position, request);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning with the right granted runs requestSound again, which then asks for storage or
        // sets the sound. Without the right nothing happens, and the request stays pending.
        if (requestCode == 50 && pendingPermissionRequest != -1
                && (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this))) {
            requestSound(pendingPermissionRequest, pendingPermissionTrack);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because a single permission was asked for. A denial leaves
        // the request pending.
        if (requestCode == pendingPermissionRequest && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingPermissionTrack, requestCode);
        }
    }

    /** Request 1, 2 or 3 sets the track at position as the ringtone, notification or alarm sound. */
    private void setRingtoneFromItem(int position, int request) {
        // Cleared first, so every path below, including each failure, ends the request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
        // A request other than 1 or 2 maps to the alarm type.
        int type = request == 1 ? RingtoneManager.TYPE_RINGTONE
                : request == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
        String typeName = getString(request == 1 ? R.string.ringtone : request == 2 ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // The checks run in order. The first one that fails shows its toast, and the service is
        // not started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && !isPhoneCapable()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // playlist is non-null here because item was found in it. The service gets the item,
            // the playlist's folder and the ringtone type.
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                    .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The collected track info. Either way of closing it ends showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == 3) {
            // The spinner while the info is fetched; cancelling it cancels the fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running lookup is cancelled. removeDialog drops the managed dialog,
                    // so it is not shown again on its own later.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled from the trackInfo fields each time dialog 2 shows. After a restart those fields
        // come from the bundle.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showTrackInfoSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showTrackInfoSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showTrackInfoSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showTrackInfoSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so the scroll comes after the dialog's layout.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Each showing of dialog 3 starts one lookup for the pending item. showStreamInfo
            // removes the dialog again.
            startTrackInfoLookup(pendingTrackInfoItem);
        }
    }

    /** A section (heading, line and text) shows only when it has text. */
    private void showTrackInfoSection(String text, int headingId, int lineId, int textId) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's status page (unless it failed before), a bundled track's tags or another
     * file's tags; the result shows in dialog 2.
     */
    private void startTrackInfoLookup(AudioItem item) {
        if (item == null) {
            // Posted rather than run, because this is called from onPrepareDialog.
            handler.post(createNoItemStep());
        } else if (item.type.isLiveStream()) {
            // A null uri, or the uri whose status page failed last time, skips the fetch and shows
            // the stream with no status.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                trackInfoTask = new HtmlFetchTask(createStreamInfoCallback(item));
                trackInfoTask.execute(item.uri);
            } else {
                showStreamInfo(item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            try {
                trackInfoTask = new AssetFetchTask(createTagsListener(item));
                // Bundled tracks are opened from the assets under the playlist's name. For
                // example, uri a.mp3 in playlist P opens P/a.mp3.
                trackInfoTask.execute(getAssets().openFd(getPlaylistName() + "/" + item.uri));
            } catch (IOException e) {
                // A track that cannot be opened ends the lookup at once.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(createNoTagsStep(item));
            }
        } else {
            trackInfoTask = new FileInfoTask(createTagsListener(item));
            trackInfoTask.execute(item.uri);
        }
    }

    /**
     * A stream's result: its song title follows the track's title, and its status fills the
     * stream section; ShoutcastInfo.empty() leaves both out. The dialogs change in a posted step,
     * as this may run inside onPrepareDialog(3).
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
        endTrackInfoLookup();
        clearPendingTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // empty() is compared by identity, so only that instance counts as no status.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // For example, title R and song S give R, a blank line, then S.
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    }
                    // A status of 0 reads as offline, and any other value as online.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Fields a stream does not have are emptied, so values from an earlier track do
                // not show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                scrollTrackInfoToTop();
                showingTrackInfo = true;
                // showingTrackInfo is set before showDialog, because onPrepareDialog fills dialog
                // 2 only while it is true.
                showDialog(2);
            }
        });
    }

    // The steps the track-info helpers take; each screen offers them under its helpers' names.

    /** Ends the lookup. */
    void endTrackInfoLookup() {
        trackInfoTask = null;
    }

    /** Dialog 2 opens at its top for a new track. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** The looked-up track is no longer pending. */
    void clearPendingTrackInfo() {
        pendingTrackInfoItem = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title.
        return getString(getTitleId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** The service's state, track title, seek position and errors, while it holds this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                updatePlayerControls();
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string, as in updatePlayerControls.
                setText(R.id.track_title, text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                // The position comes from the extra, with 0 when it is missing.
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the current title in place.
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    /** The manager's answers: a loaded or expanded list shows, a missing or stale one is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (getLoadedBroadcast().equals(action)) {
                takePlaylist(getManagerPlaylist());
            } else if (getNotLoadedBroadcast().equals(action)) {
                // A missing or stale list is built anew and the spinner starts. The expanded
                // broadcast later delivers the list.
                expandPlaylist();
            } else if (getExpandedBroadcast().equals(action)) {
                takePlaylist(getManagerPlaylist());
                hideRefreshProgress();
            } else if (getErrorBroadcast().equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(getStatusExtra()))) {
                hideRefreshProgress();
            }
        }
    }
}
