/*
 * Shows one audio playlist in a RecyclerView with a play, pause, seek, skip, shuffle and repeat
 * bar, and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloads. The playlist is built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio257746_PlaylistManager, whose local broadcasts return it through
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters. Context menus set ringtones after a
 * permission chain, share, manage downloads or open a track-info dialog filled by background
 * tasks.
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
 * Besides being an activity, it is the click listener for the control bar and the
 * PlaylistAdapter's item-click and context-menu callback, so refreshList passes this activity to
 * the adapter for both roles.
 */
public class Audio257746 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstLoad = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; updateControls
     * and AudioServiceReceiver compare it with the no_track string to decide whether to overwrite
     * the title, and it survives recreation through the saved bundle.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and set to null in onDestroy, so nearly every method checks
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true as soon as onStart calls bindService, before the connection arrives, so it means a
     * bind was requested; onStop relies on it to unbind once, and a disconnect clears it.
     */
    private boolean cacheServiceBound;
    /**
     * The bound cache service, or null before connection; CacheSyncTask reads it from its worker
     * thread through its owner field.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent sync task; onStop cancels it so a sync does not keep running after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the scroll view and text fields.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo after the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track-info dialog; fillStreamTrackInfo or the
     * fetch listeners set them, onPrepareDialog hides any section whose string is null or empty,
     * and all six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; while non-null it is saved to the bundle so
     * onCreate treats a fetch as pending, and it is cleared when stream results arrive, an asset
     * cannot be opened, the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * A stream URL that shouldFetchStreamInfo refuses to fetch, so dialog 3 shows empty stream
     * info for it at once; it is saved and restored with the instance state. volatile makes a
     * write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is handled by Audio257746_PlaylistManager rather than built directly;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests a single auto-play of track 0; onCreate sets it only on a fresh launch that did not
     * come from a notification, and refreshList or onServiceConnected clears it once acted on.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Raised when the framework asks for a retained instance during a configuration change and
     * lowered again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or refresh was removed; the
     * spinner methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel,
     * and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; after onServiceConnected it can be the same instance the
     * service holds, so changes to it may also change what the service plays.
     */
    private Playlist playlist;
    private AudioCacheApi cacheStatusHelper;
    /**
     * These views are found lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once through AppInfo.getAppNameId for the share
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * Permission flow state: the request type (1 ringtone, 2 notification, 3 alarm) and the track
     * index waiting for a permission answer, both -1 when nothing waits; every exit from the flow
     * resets both.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Tint of primary controls and of the shuffle and repeat icons; both are replaced by
     * applyControlColor from onCreate and again when the toolbar swatch is ready.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBound is true between connection and unbind; bindingAudioService marks a bind in
     * flight, so onStart skips binding while either is set and onStop still unbinds a bind that
     * has not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Feature switches; the first four gate the matching track context-menu entries and their
     * handlers, and shareEnabled keeps or removes the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility the blink runnable applies next; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch the dialogs on
     * that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayFirstTrack and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService through its binder, reconciles the playlist with the one the
     * service already holds, then performs the one-time auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service reference yields the
            // AudioService instance.
            Audio257746.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio257746.this.audioServiceBound = true;
            Audio257746.this.updateControls();
            Audio257746.logSeekBarState();
            // Resumes the blinking time label when playback of this playlist was left paused.
            if (Audio257746.this.audioService != null && Audio257746.this.isPlayingThisPlaylist()
                    && Audio257746.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio257746.this.startTitleBlink();
            }
            // If the service already has a non-empty playlist and it is this playlist, the
            // activity adopts the service's instance so both share the current index and playback
            // state; if the service has none or an empty one, it is given the activity's playlist.
            // A different non-empty playlist in the service is left untouched.
            if (Audio257746.this.playlist != null && Audio257746.this.audioService != null) {
                Playlist servicePlaylist = Audio257746.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio257746.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio257746.this.playlist = servicePlaylist;
                        // The service's startPosition is reset to 0 each time a playlist is
                        // adopted or handed over.
                        Audio257746.this.audioService.startPosition = 0;
                        // updateCacheState always returns false, so auto-play in the service is
                        // switched off here.
                        Audio257746.this.audioService.setAutoPlay(Audio257746.updateCacheState());
                        Audio257746.updateCacheState();
                        // Points the list at the adopted instance so the rows show the service's
                        // playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio257746.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio257746.this.audioService.setPlaylist(Audio257746.this.playlist);
                    Audio257746.this.audioService.startPosition = 0;
                    Audio257746.this.audioService.setAutoPlay(Audio257746.updateCacheState());
                }
                Audio257746.updateCacheState();
                // An explicit track from the launch intent takes precedence over the first track.
                // Both flags are cleared after use so auto-play fires once per launch.
                // As in refreshList, auto-play only starts when the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = Audio257746.this.audioService.isStopped()
                        || Audio257746.this.audioService.isPaused() && !Audio257746.this.isPlayingThisPlaylist();
                if (Audio257746.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio257746.this.playTrack(Audio257746.this.autoPlayTrack);
                    }
                    Audio257746.this.autoPlayTrack = -1;
                    Audio257746.this.autoPlayFirstTrack = false;
                } else if (Audio257746.this.autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        Audio257746.this.playTrack(0);
                    }
                    Audio257746.this.autoPlayFirstTrack = false;
                }
            }
            // Repaints the shuffle and repeat icons from the stored preferences once the service
            // is known.
            Audio257746.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio257746.this.audioServiceBound = false;
        }
    };

    /**
     * Opens the shared cache file, merges this playlist's cache entries into it, then starts a
     * sync pass once the service is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio257746.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio257746.this.cacheServiceBound = true;
            // The shared cache is opened before loadAndMerge so the merge has a target.
            Audio257746.this.cacheService.openCache("audio_cache.dat");
            Audio257746.this.cacheService.loadAndMerge("Audio257746_cache.dat");
            Audio257746.updateCacheState();
            // syncCache needs cacheService set, so it runs only after the assignment above.
            Audio257746.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes onStop skip unbinding and lets the next onStart bind again.
            Audio257746.this.cacheServiceBound = false;
            Audio257746.this.cacheStatusHelper = null;
            Audio257746.updateCacheState();
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up.
            if (Audio257746.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the label's space,
                // so the layout does not shift while it blinks.
                if (Audio257746.this.blinkVisible) {
                    view = Audio257746.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio257746.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio257746.this.blinkVisible = !Audio257746.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself every 1000 ms
     * while the service reports playing; once playback stops the chain ends until updateControls
     * starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio257746.this.audioService != null) {
                if (Audio257746.this.seekBar != null) {
                    int position = Audio257746.this.audioService.getPosition();
                    // -1 means the service has no position, so the label falls back to "0:00".
                    if (position != -1) {
                        Audio257746.this.seekBar.setProgress(position);
                        Audio257746.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio257746.this.seekBar.setProgress(position);
                        Audio257746.this.setCurrentTimeText("0:00");
                    }
                    if (Audio257746.this.audioService.isPlaying()) {
                        Audio257746.this.seekBar.postDelayed(Audio257746.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the runnable ends without reposting.
                Audio257746.logSeekBarState();
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title, optional details in parentheses, and the
     * URI when the item is shareable, all inserted into the listening_to string. With no title the
     * URI alone is used, and with neither the inserted argument is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Parts are joined with ", " in the order artist, album, year, skipping
                    // missing ones; for example title "T", artist "A", no album and year "Y" gives
                    // "T (A, Y)", while album "B" alone gives "T (B)".
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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
                // Shareable items get a space and the URI appended, so "T (A, Y)" becomes "T (A,
                // Y) " followed by the URI; otherwise the text stays the title.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Falls back to the URI when the title is null or empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow: records the pending request, asks for external storage
     * write permission if it is missing, and only when it is already granted calls setRingtone
     * directly and clears the pending state. Otherwise onRequestPermissionsResult finishes the
     * job.
     */
    private void requestStoragePermissionThenSet(int requestType, int trackIndex) {
        this.pendingRingtoneRequest = requestType;
        this.pendingRingtoneTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE;
                            // declining clears the pending request, confirming asks for the
                            // permission with the pending request type as request code.
                            case -2:
                                Audio257746.this.pendingRingtoneRequest = -1;
                                Audio257746.this.pendingRingtoneTrack = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio257746.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio257746.this.pendingRingtoneRequest);
                                return;
                            default:
                                Audio257746.this.pendingRingtoneRequest = -1;
                                Audio257746.this.pendingRingtoneTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio257746.this.pendingRingtoneRequest = -1;
                        Audio257746.this.pendingRingtoneTrack = -1;
                    }
                });
                return;
            }
            // The request type doubles as the request code, so onRequestPermissionsResult can map
            // codes 1, 2 and 3 back to the ringtone kind.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        int ringtoneType;
        // Request types 1, 2 and 3 become ringtone types 1, 2 and 4, the values
        // getRingtoneTypeName names ringtone, notification sound and alarm sound; any other type
        // sets nothing.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                ringtoneType = 2;
                setRingtone(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                setRingtone(trackIndex, ringtoneType);
                break;
            default:
                break;
        }
        // The pending state is cleared on this direct path because no permission answer will
        // arrive.
        this.pendingRingtoneRequest = -1;
        this.pendingRingtoneTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * its maximum-age extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.LOAD", null, this,
                Audio257746_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257746_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream: the item title plus the current song from
     * stream metadata and a block of listener and bitrate lines, while artist, album and year are
     * emptied so onPrepareDialog hides those sections.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        // The empty metadata object is compared by identity, so only that exact instance or null
        // count as no metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a current song the title becomes the stream title, a blank line and the song,
            // for example "Station", "" and "Song" on three lines; otherwise it is just the stream
            // title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online; current and unique
            // listeners, peak, maximum and bitrate follow on separate lines.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for stream-info results: clears the pending fetch state, then on the UI handler
     * closes the progress dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // Clearing these first keeps the progress dialog's cancel listener from cancelling a
        // finished task and keeps onSaveInstanceState from recording a fetch as pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio257746.this.removeDialog(3);
                    Audio257746.this.fillStreamTrackInfo(item, metadata);
                    Audio257746.this.trackInfoScrollY = 0;
                    Audio257746.this.showingTrackInfo = true;
                    Audio257746.this.showDialog(2);
                    Audio257746.this.shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the primary control color when shuffling and the secondary
     * color otherwise, resetting the shuffle drawable in the non-shuffle cases.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is shuffled first. After onServiceConnected both fields can hold the same
     * instance, so the service copy is shuffled again only when hasSameOrder reports that it
     * differs from the local one. The new mode is stored and the icon updated even with no
     * playlist loaded.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, where getShuffleMode reads it back;
        // commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so only the shuffle button produces a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and tint: OFF shows the plain icon in the secondary color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, stores it under
     * REPEAT_MODE for getRepeatMode, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are toggled opposite each other: pause shows only when playing is true and
     * the service's playlist is this one, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Always returns true with no side effect; callers ignore the result.
     */
    private static boolean prepareControls() {
        return true;
    }

    /**
     * True only when the cache service is bound, the stored path is non-empty and the file it maps
     * to through getFilePath exists on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml, which sends dialog 3 straight to empty
     * stream info instead of a fetch.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when write-settings access is missing: records the pending
     * request and, after the user confirms, opens the system write-settings screen with request
     * code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRingtoneRequest = requestType;
        this.pendingRingtoneTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio257746.this.pendingRingtoneRequest = -1;
                        Audio257746.this.pendingRingtoneTrack = -1;
                        return;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.pelnoren.suaraayamhutan"));
                            Audio257746.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio257746.this.pendingRingtoneRequest = -1;
                        Audio257746.this.pendingRingtoneTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio257746.this.pendingRingtoneRequest = -1;
                Audio257746.this.pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping the track it is on. If the service
     * holds a different playlist nothing changes; otherwise the current index and playback state
     * are carried into the new list before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds the activity's current instance, the index search is
                // skipped and only the playback state is copied below.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item; otherwise that current item is searched in the new list, first as an
                    // item and then by URI. For example, a service index of -1 with the current
                    // item at position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range result leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the new list is handed over in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages and keeps one Toast, updating its text and showing it again.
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
     * Always returns false with no side effect.
     */
    private static boolean logSeekBarState() {
        return false;
    }

    /**
     * Sets the primary and secondary tints and applies them to the control bar. A color of -1
     * means derive the primary from the toolbar theme's text color; if that theme attribute is
     * missing the previous primary stays.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The secondary tint defaults to the primary and is replaced by the theme's secondary text
        // color when the toolbar theme resolves.
        secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // raise them to the primary when active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks a track and hands it to SetRingtoneService: external storage must be mounted, the
     * playlist and index valid, the track not a live stream, and ringtone type 1 needs a phone.
     * Each failure shows a long toast instead; the duration 1 passed in two places is
     * Toast.LENGTH_LONG.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    // isPhone is false only when the telephony service exists and reports no phone
                    // type, and in that case a call ringtone is refused.
                    if (!isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the numeric ringtone type
                    // as extras.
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
    }

    /**
     * Looks the total-time label up lazily and ignores the call if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Always returns true with no side effect.
     */
    private static boolean logNowPlayingText() {
        return true;
    }

    /**
     * Makes a track current and asks the service to play it. The local index is set first, but the
     * service is only involved when the adapter has an item at that index and the service is
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets the activity's playlist before the play request, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", index);
            // The service is started before any bind, so as a started service it does not depend
            // on this activity's binding.
            startService(intent);
            // Dropping the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;
            // When not bound yet a bind is started and updateControls is left to
            // onServiceConnected.
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns false with no side effect; onServiceConnected feeds the result to
     * setAutoPlay.
     */
    private static boolean updateCacheState() {
        return false;
    }

    /**
     * Evaluates to "audio_event"; callers ignore the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the ringtone, notification-sound and alarm-sound strings
     * used in error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even when the title view is absent, so the saved state still carries
     * the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An empty playlist
     * with the current shuffle and repeat modes goes into the manager's static slot, the intent
     * names the four arrays and the JSON file and asks for a save afterwards, and the spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio257746_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Name and id match those given to the builder in onCreate.
        builder.name = "Audio257746/playlist_738698_495624_257746";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio257746_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio257746_track_files);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio257746_track_titles);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio257746_track_descriptions);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio257746_track_types);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257746_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null) {
            // A fresh task on each call; the previous field value is overwritten without being
            // cancelled.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Syncs the cache, binds the playlist to the list, restores the scroll position and performs
     * the one-time auto-play once both the playlist and the service exist.
     */
    private void refreshList() {
        syncCache();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257746));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from saveListState in the activity's private preferences; 0 scrolls to
        // the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service both auto-play requests stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so a
                // paused session of this list is not restarted. Example: autoPlayTrack 2 with a
                // stopped service plays track 2; with the service paused on this list nothing
                // plays, yet both requests are still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method ends here.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
     * an unknown stored name. The playlist and service fallbacks apply only when no preferences
     * object is returned.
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
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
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
     * Saves the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's playback state and current index; refreshList reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The shared test for whether the service is working on this activity's playlist; controls,
     * seeking, previous and next, and service broadcasts all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Puts the progress layout into the refresh item or, if the menu is not created yet, records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Looks the seek bar up if needed, then zeroes it and the elapsed-time label.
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
     * Clears the action view and any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on every call,
     * and with no bar in the layout nothing changes.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // For this playlist the bar is enabled and, once the player is prepared, sized to the
            // duration and set to the current position.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is only filled when it is missing or shows the no_track
                    // placeholder, so text set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second seekBarUpdater chain while playing.
                        this.seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // drag whenever the service is bound.
                        if (fromUser && Audio257746.this.audioService != null) {
                            if (Audio257746.this.isPlayingThisPlaylist()) {
                                Audio257746.this.audioService.seekTo(progress);
                            }
                            Audio257746.this.setCurrentTimeText(TimeFormatter.format(progress));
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
            // Any other case disables and resets the bar, times and title and redraws the list
            // rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.SAVE", null, this,
                Audio257746_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257746_playlist.json");
        Audio257746_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink ticks that toggle the elapsed-time label.
     */
    private void startTitleBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * After stopping, the label is forced visible because a tick may have left it invisible.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and repaints their icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored; the two analytics helpers are called and their results
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id encodes the action and whose item id is the track position: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share and, for downloadable tracks, 19 delete,
     * 13 cancel or 11 and 12 download. onContextItemSelected decodes them, and an invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download entries follow the track's state in the cache.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && cacheService != null) {
                // A finished download offers delete, a queued or running one offers cancel, and
                // anything else offers both download-and-play and plain download.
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio257746_activity_title);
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
        // Asks the shared helper whether the parent can be reached under the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen; if the grant now exists and a request is
     * pending the flow continues to the storage step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneRequest != -1 && pendingRingtoneTrack != -1) {
                    requestStoragePermissionThenSet(pendingRingtoneRequest, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, 0 when there is no playlist; the tap is ignored while the service is
                    // unbound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the local playlist's current index and redraw the list without
                // starting playback.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Handles the entries built by onCreateTrackContextMenu: the group id selects the action and
     * the item id is the track position. Items with id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                // Groups 1 to 3 start the ringtone flow, group 4 shares, group 6 starts the info
                // fetch, and 11 to 19 go through the inner switch.
                Intent intent = null;
                int changed = 0;
                // break outer leaves both switches and ends at the final return true; a plain
                // break in the inner switch reaches the analytics calls instead.
                outer: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With write-settings access already granted the flow goes straight to
                            // the storage step; otherwise the settings screen comes first.
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            int errorResId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = getShareText(audioItem);
                                    // If the built text is empty, a sentence with the app name is
                                    // shared instead.
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId)) : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    errorResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorResId = R.string.error_no_playlist;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Download and play builds a PendingIntent for AudioService's PLAY
                                // action on this track, carrying the playlist id, the manager
                                // prefix, the title when present and a nested PendingIntent that
                                // reloads the playlist file, then passes it with the download as
                                // the auto-play intent.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // IdGenerator.
                                            int requestId = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio257746_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio257746_PlaylistManager.createLoadIntent(this,
                                                    "Audio257746_playlist.json");
                                            playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound the download is
                                                // requested directly; otherwise an explicit DOWNLOAD
                                                // intent with the same auto-play intent starts the
                                                // cache service.
                                                if (cacheService != null) {
                                                    cacheService.download(audioItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            // A null PendingIntent aborts with a toast.
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Download only: the same two paths, with AUTOPLAY false on the
                                // intent path.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Cancelling needs the bound cache service; otherwise the
                                // selection is just consumed.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            cacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when this track is the service's current
                                // track of this playlist.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break outer;
                                // Resets the track's saved progress to 0, also seeking the player
                                // to 0 when the track is the one playing, and redraws the list
                                // when anything changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Deletes the cached file directly, or through a DELETE intent to
                                // the cache service when it is not bound.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Unknown groups fall back to the base class.
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the control bar and list, restores saved state, reads the launch intent, then chooses
     * the playlist source. Order matters: the bundle sets showingTrackInfo and trackInfoPending
     * before loadPlaylist decides its maximum age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio257746_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root element.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list and layout manager must exist before refreshList runs below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A showing dialog and an unfinished fetch both count as track info pending.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track is requested only on a fresh start not opened from a
        // notification; recreation after rotation passes a bundle and gets false.
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built now from the four resource arrays; when the manager is busy its
        // broadcast will deliver the playlist, and only the flags and spinner are set here.
        if (!Audio257746_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio257746_track_types,
                    R.array.Audio257746_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when a track-info dialog was showing or pending, otherwise
                // 86400000 ms.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio257746/playlist_738698_495624_257746";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio257746_track_files,
                        R.array.Audio257746_track_titles,
                        R.array.Audio257746_track_descriptions,
                        R.array.Audio257746_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: both flags get the same expandable result, but only on a
                // fresh start, since a bundle already restored them.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio257746_track_types, R.array.Audio257746_track_files);
            }
            if (Audio257746_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume in this activity.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display, kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColor to derive the tint from the toolbar theme.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView; dialog 3 is the indeterminate
     * progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo keeps onSaveInstanceState from restoring the
                        // dialog.
                        Audio257746.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio257746.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops the fetch and removes the dialog, so the next
                            // showDialog(3) creates it afresh.
                            if (Audio257746.this.trackInfoTask != null) {
                                Audio257746.this.trackInfoTask.cancel(true);
                                Audio257746.this.trackInfoTask = null;
                                Audio257746.this.trackInfoItem = null;
                                Audio257746.this.removeDialog(3);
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
     * Share becomes an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) with a share icon when
     * enabled; refresh is kept only with needRefreshAction, and a spinner requested earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the menu, with false as third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference so later callbacks see null.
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

    /**
     * handled records whether this switch took the item; unhandled ones go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position before the expansion replaces the list.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            // Repeat menu items need a playlist; without one they are left to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // While the service has a prepared track, the text is the now-playing sentence
                    // plus a space and the item URI when shareable; otherwise the current playlist
                    // item goes through getShareText, and an empty result falls back to the app
                    // name sentence.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 1;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 1;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the list position, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        // Lowered here; only onRetainCustomNonConfigurationInstance raises it.
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the track-info strings into the inflated view; dialog 3 starts the fetch
     * that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, divider line, text) is shown only when its field is
            // non-empty, otherwise set to GONE, so empty sections leave no gap.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio257746.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetcher by item kind: live streams use HtmlFetchTask, assets use
            // AssetFetchTask on an opened descriptor, and other items use FileInfoTask on the URI.
            // Without an item a toast runnable is posted.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the fetch and shows the stream dialog with
                    // empty metadata.
                    if (shouldFetchStreamInfo(item.uri)) {
                        this.trackInfoItem = item;
                        Audio257746ResultCallback listener = new Audio257746ResultCallback(this, item);
                        HtmlFetchTask streamTask = new HtmlFetchTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio257746TrackInfoListener listener = new Audio257746TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is set: folder
                        // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio257746ResetRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Audio257746ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step: request codes 1, 2 and 3 come from
     * requestStoragePermissionThenSet, and a grant (0 is PERMISSION_GRANTED) sets the pending
     * track as ringtone type 1, 2 or 4. The pending state is cleared afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    track = this.pendingRingtoneTrack;
                    ringtoneType = 1;
                    setRingtone(track, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    track = this.pendingRingtoneTrack;
                    ringtoneType = 2;
                    setRingtone(track, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    track = this.pendingRingtoneTrack;
                    ringtoneType = 4;
                    setRingtone(track, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneRequest = -1;
        this.pendingRingtoneTrack = -1;
    }

    /**
     * For managed playlists, reacts to the manager's last status: EXPANDED triggers expansion
     * again, and SAVED reloads from the file with the 86400000 ms maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio257746_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is done or in flight, binds the
     * cache service once, registers the three local receivers if absent, and refreshes the
     * controls with whatever is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;
            Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set right away, before the connection arrives, so a second onStart does
            // not bind again.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart; an expandable playlist is saved only when the manager is not already saving
     * or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio257746_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight.
        if (audioServiceBound || bindingAudioService) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so they are looked up fresh after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the bar's background as it is; the text color goes to
     * applyControlColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results: LOADED and EXPANDED install the delivered playlist with
     * the stored modes, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided from the old playlist before it is replaced: the service gets the new
                // one only when bound and either without a playlist or working on the same
                // playlist.
                if (Audio257746.this.audioService == null
                        || Audio257746.this.audioService.getPlaylist() != null
                        && !Audio257746.this.audioService.getPlaylist().isSamePlaylist(Audio257746.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio257746.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio257746.this.getShuffleMode();
                // The manager returns its result through the same static slot that expandPlaylist
                // and savePlaylist fill.
                Playlist loadedPlaylist = Audio257746_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio257746.this.playlist = loadedPlaylist;
                    Audio257746.this.playlist.repeatMode = repeatMode;
                    Audio257746.this.playlist.shuffleMode = shuffleMode;
                    Audio257746.this.syncServicePlaylist(Audio257746.this.playlist);
                    Audio257746.this.refreshList();
                    Audio257746.this.updateModeIcons();
                    // A loaded playlist is saved again right away; expanded ones are not saved
                    // here.
                    Audio257746.this.savePlaylist();
                    if (updateService) {
                        Audio257746.this.audioService.setPlaylist(Audio257746.this.playlist);
                        Audio257746.this.audioService.startPosition = 0;
                    }
                    Audio257746.prepareControls();
                    Audio257746.this.updateControls();
                    Audio257746.logSeekBarState();
                    if (Audio257746.this.audioService != null && Audio257746.this.isPlayingThisPlaylist()
                            && Audio257746.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio257746.this.startTitleBlink();
                    }
                    Audio257746.updateCacheState();
                }
                return;
            }
            // When the manager could not load a saved playlist, it is rebuilt by expansion.
            if ("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio257746.this.expandPlaylist();
                return;
            }
            if ("com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio257746.this.audioService == null
                        || Audio257746.this.audioService.getPlaylist() != null
                        && !Audio257746.this.audioService.getPlaylist().isSamePlaylist(Audio257746.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio257746.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio257746.this.getShuffleMode();
                Playlist expandedPlaylist = Audio257746_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Audio257746.this.playlist = expandedPlaylist;
                    Audio257746.this.playlist.repeatMode = repeatMode;
                    Audio257746.this.playlist.shuffleMode = shuffleMode;
                    Audio257746.this.syncServicePlaylist(Audio257746.this.playlist);
                    Audio257746.this.refreshList();
                    Audio257746.this.updateModeIcons();
                    if (updateService) {
                        Audio257746.this.audioService.setPlaylist(Audio257746.this.playlist);
                        Audio257746.this.audioService.startPosition = 0;
                    }
                    Audio257746.updateCacheState();
                }
                // The spinner stops even if no playlist was delivered.
                Audio257746.this.stopRefreshSpinner();
                return;
            }
            if (!"com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for an unknown status name.
                String status = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio257746.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio257746.updateCacheState();
        }
    }

    /**
     * Keeps the control bar in step with AudioService broadcasts; every broadcast is ignored
     * unless the service's playlist is this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio257746.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no known state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and the new title and zeroes the position; Playing
                    // rebuilds the controls; Paused shows play and blinks the time; Stopped resets
                    // the bar.
                    case Preparing:
                        if (Audio257746.this.audioService != null) {
                            Audio257746.this.setTrackTitle(Audio257746.this.audioService.getNowPlayingText());
                        }
                        Audio257746.this.updatePlayPauseButtons(true);
                        Audio257746.this.stopTitleBlink();
                        if (Audio257746.this.seekBar != null) {
                            Audio257746.this.seekBar.setProgress(0);
                        }
                        Audio257746.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio257746.this.resetSeekBar();
                        Audio257746.this.updatePlayPauseButtons(false);
                        Audio257746.this.stopTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (Audio257746.this.statusText != null
                                && !Audio257746.this.statusText.equals(Audio257746.this.getString(R.string.no_track))) {
                            Audio257746.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio257746.prepareControls();
                        Audio257746.this.updateControls();
                        Audio257746.this.updatePlayPauseButtons(true);
                        Audio257746.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio257746.this.updatePlayPauseButtons(false);
                        Audio257746.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio257746.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and label to the broadcast position, 0 when the extra is missing.
            if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio257746.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    Audio257746.this.seekBar.setProgress(position);
                    Audio257746.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Audio257746.logSeekBarState();
                return;
            }
            if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio257746.logNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a text arriving while the service is
                // stopped and a title is still shown becomes blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio257746.this.audioService != null
                            && Audio257746.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio257746.this.statusText != null
                            && !Audio257746.this.statusText.equals(Audio257746.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio257746.this.getString(R.string.no_track);
                }
                Audio257746.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED has no effect here; ERROR shows its message as the title when present.
            if (!"com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio257746.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. The owner's playlist and player are captured on the main
         * thread in onPreExecute; doInBackground reads the cache service from the worker thread.
         */
        Audio257746 owner;

        /**
         * Snapshots of the owner's playlist and player taken in onPreExecute, so the worker uses
         * the values current when the task started.
         */
        Playlist syncPlaylist;

        AudioService syncAudioService;

        /**
         * Runs on the main thread before the worker starts.
         */
        @Override
        protected final void onPreExecute() {
            syncPlaylist = owner.playlist;
            syncAudioService = owner.audioService;
        }

        /**
         * Walks the snapshot playlist and updates cache entries, returning whether anything
         * changed. Downloaded items keep their pin only while auto-caching is on and the file
         * exists; unpinned DOWNLOADED items are pinned under the same conditions or reset to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = syncPlaylist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // Both background switches are read once per run.
                boolean autoCache = BackgroundSettings.isCacheEnabled();
                boolean autoQueue = BackgroundSettings.isQueueEnabled();
                if (syncAudioService != null) {
                    boolean isCurrentPlaylist = ownerPlaylist.isSamePlaylist(syncAudioService.getPlaylist());
                    // For another playlist the empty item is used, so no row matches as the
                    // current track.
                    AudioItem currentItem = isCurrentPlaylist ? syncAudioService.getCurrentItem() : AudioItem.empty();
                    int count = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentPlaying = item.matches(currentItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(autoCache && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        owner.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.cacheService.setPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // For these entries a QUEUED state starts the download when
                                // auto-queue is on, and a PLAYING or STREAMING state becomes
                                // STOPPED once the item is no longer the current track.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentPlaying)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (syncAudioService.isPlaying()) {
                                    if (syncAudioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!syncAudioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player snapshot only the pin pass runs.
                    int size = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (autoCache && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.cacheService.setPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
