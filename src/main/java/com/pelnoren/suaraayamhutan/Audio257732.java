/*
 * Shows a fixed audio playlist in a RecyclerView above a bar of playback controls. Playback runs
 * through a bound AudioService and track downloads through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the Audio257732_PlaylistManager service; its answers come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list, merges the service's play
 * state into it and redraws the rows. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them, so service work belongs to the started
 * period in between. Clicks and menu entries become intents or calls on the services, while
 * AudioServiceReceiver and a one-second progressUpdater move the seek bar, times and title;
 * shuffle and repeat modes persist in shared preferences.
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
 * Acts as its own click, row click and row context menu listener: refreshTrackList passes this
 * same instance three times to PlaylistAdapter, so row taps reach onItemClick and row menus are
 * built by onCreateTrackContextMenu.
 */
public class Audio257732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle key under which lastHtml survives a configuration change; onCreate reads it back with
     * the same key.
     */
    private static final String STATE_LAST_HTML = "LastBad7Html";

    /**
     * Dialog ids for the managed showDialog mechanism: onCreateDialog builds a dialog for each id
     * once, and onPrepareDialog refills it every time it is shown until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROCESSING_FILE = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_ALLOW_WRITE_SETTINGS = 50;

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity's own preferences
     * written by savePlaybackState; of these only LIST_INDEX is read back here, to restore the
     * list scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * AUTO_PLAY_TRACK_INDEX and FROM_NOTIFICATION are launch intent extras read in onCreate: the
     * first names a track to start, the second turns off auto-play on start.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * REPEAT_MODE and PLAYLIST_MODE are keys in the shared app preferences from getAppPreferences,
     * holding the enum constant names of the saved repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Given as the name of every playlist built here, both in onCreate and in
     * expandPlaylistFromResources.
     */
    private static final String PLAYLIST_LOCATION = "Audio257732/playlist_738698_495624_257732";
    /**
     * The playlist manager is given this file name for LOAD, SAVE and EXPAND requests, and the
     * download-and-play entry wraps a LOAD request for it in a PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio257732_playlist.json";
    /**
     * Once the cache service binding completes, it opens AUDIO_CACHE_FILENAME first and then
     * merges PLAYLIST_CACHE_FILENAME into it.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio257732_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_TYPE = "Audio";

    /**
     * Sentinel for no color yet: defaultSoundColor starts at it, onToolbarSwatchReady ignores a
     * swatch color equal to it, and applyThemeColors takes it to mean the toolbar theme's text
     * color.
     */
    private static final int DEFAULT_TOOLBAR_COLOR = -1;   // uninitialized

    /**
     * Replaced in onCreate by AppInfo.getAppNameId while still at the sentinel, and later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int defaultSoundColor = DEFAULT_TOOLBAR_COLOR;

    /**
     * The sound request waiting on a permission, with -1 meaning none. The type is 1, 2 or 3 for
     * ringtone, notification and alarm, matching the context menu groups, and also serves as the
     * permission request code; the index is the playlist position. Both are reset to -1 when the
     * request completes, is refused or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded list, and by
     * the service's own list in onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;     // playlist used for the Recycler View items
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated taps on shuffle or repeat replace its
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;                  // background color of the music controls
    /**
     * normalIconColor tints play, pause, previous, next and the title and time texts;
     * activeIconColor tints the shuffle and repeat indicators and is the color updateShuffleIcon
     * and updateRepeatIcon give sequential shuffle and repeat off. applyThemeColors overwrites
     * both starting values.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop or a disconnect it
     * still holds the last service object; audioServiceBound tells whether the binding is live.
     */
    private AudioService audioService;                          // set when our connection to the service is complete
    private boolean audioServiceBound = false;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and clears it, which keeps a receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;          // receives broadcasts from the audio service
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true as soon as bindService is called in onStart, before the connection arrives, so a
     * second onStart does not bind again; audioCacheService stays null until onServiceConnected
     * runs.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Marks an audio service bind that has been requested but not yet connected, so onStart does
     * not issue a second bind and onStop still unbinds a request that is pending.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and the share action; all start true and
     * nothing shown here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOnActionBar = true;
    /**
     * Current phase of the elapsed-time blink, flipped on each run of the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * The most recently started cache reconciliation task; onStop cancels it so it stops walking
     * the playlist once the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created during construction of the activity, so it is tied to the main looper and runnables
     * posted to it run on the main thread; used to remove or show dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1; // invalid value, will be updated later

    // UI elements
    private View trackInfoView;
    /**
     * Last text handed to the title view, kept even when the view is not found. It is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Variables for saving/restoring configuration data when device orientation changes
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, copied into its views by onPrepareDialog. They and
     * trackInfoScrollY go into the saved instance state so that an info dialog open during a
     * rotation comes back filled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched: the track info menu entry sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and it is saved under
     * "GettingTrackInfo" so it survives a rotation.
     */
    AudioItem pendingTrack;         // track used for processing file result after dialog is displayed
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * each fetch callback clears it.
     */
    MetadataTask currentTask;
    /**
     * Uri of a live stream whose status fetch gave no information; isNewTrackHtml compares against
     * it so the same stream is not fetched again. Declared volatile so a write made on another
     * thread is seen by the main thread.
     */
    volatile String lastHtml;
    /**
     * True when the resource playlist must go through the playlist manager; then the list is
     * loaded on create, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * Used up by refreshTrackList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance; // set while the activity is retained for a configuration change
    /**
     * Track index from the launch intent, -1 when absent; reset to -1 after the first auto-play
     * attempt.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the refresh item is kept in the options menu; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheApi cacheServiceConnection2;
    /**
     * refreshSpinning records a spinner requested before the menu existed, so onCreateOptionsMenu
     * can show it later; refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    boolean showingTrackInfo;       // set to true when the track info dialog displays so we can restore it after an orientation change

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ThemeHelper sharedDialogs = new AndromoActivity.ThemeHelper();


    //**************************
    // Callback methods
    //**************************

    private String describeTrack(AudioItem item) {
        // Builds the share text for one item. An item with a title and album "A", no artist and
        // year "1999" gives "Song (A, 1999)", followed by its uri when isShareable is true. An
        // untitled item gives only its uri, and a null item gives an empty name. In both of those
        // cases the text is still wrapped in R.string.listening_to.
        String trackDescription = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Album, artist and year are joined with ", " inside one pair of parentheses in
                // that order, skipping empty ones; an artist "B" and year "1999" without album
                // give "Song (B, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    itemName += " (";
                    if (haveAlbum) {
                        itemName += album;
                        if (haveArtist) itemName += ", " + artist;
                        if (haveYear) itemName += ", " + year;
                    } else if (haveArtist) {
                        itemName += artist;
                        if (haveYear) itemName += ", " + year;
                    } else if (haveYear) {
                        itemName += year;
                    }
                    itemName += ")";
                }
                if (item.isShareable()) {
                    if (itemName.length() > 0) itemName += " ";
                    itemName += item.uri;
                }
                trackDescription = itemName;
            } else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * A negative index is dropped; any other index plays that row at once through playTrackAt.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        // get rid of any weird values
        if (itemIndex < 0)
            return;

        // play the selected track
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes its action and the item id carries the playlist index,
     * both decoded by onContextItemSelected. A missing playlist or invalid index leaves the menu
     * empty, the track info entry needs an existing item, the ringtone entry also needs a phone
     * radio, and download entries need a bound cache service and a downloadable, non-live item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // set 6 to allow us to distinguish the view track info item from other items in the same group
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                // The download entries follow the track's state in the cache.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream() && audioCacheService != null) {
                    // The cache state is only consulted when the file is not cached yet: a queued
                    // or downloading entry gets a cancel entry, and any other state gets the two
                    // download entries.
                    CacheItem.CacheState state = audioCacheService.getItem(item.uri).state;
                    if (audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio257732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PLAYLIST_TYPE;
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
        return sharedDialogs.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the system write-settings screen, a held permission resumes a pending sound
     * request through saveWithPermission with its stored type and index; a refused permission
     * drops the pending request. Every request code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ALLOW_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    saveWithPermission(pendingRequestType, pendingRequestIndex);
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar clicks by view id; play, pause and stop do nothing while no service
     * object is held.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // The service is given this playlist before the play intent so the TRACK_INDEX extra
            // refers to it. startPosition restarts from 0 for a user-initiated play.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this same playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows redraw, so nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The next mode is chosen from the saved preference, not from the playlist field,
                // so the button toggles between SEQUENTIAL and SHUFFLE even before a playlist
                // exists.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saving the
                // mode and showing a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist index, as set in
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition == -1) { // true for sub-menu items
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Groups 1 to 3 share one pattern: the group number becomes the request type, which
        // saveWithPermission and onRequestPermissionsResult map to ringtone, notification and
        // alarm. Without the write-settings right the user first goes through
        // requestWriteSettings.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSystemSettings())
                    saveWithPermission(1, itemPosition);
                else
                    requestWriteSettings(1, itemPosition);
                return true;
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSystemSettings())
                    saveWithPermission(2, itemPosition);
                else
                    requestWriteSettings(2, itemPosition);
                return true;
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSystemSettings())
                    saveWithPermission(3, itemPosition);
                else
                    requestWriteSettings(3, itemPosition);
                return true;
            }
            break;
        // Share builds a plain text ACTION_SEND intent from describeTrack; a missing playlist or
        // item only shows a toast.
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null) {
                        String trackDescription = describeTrack(selectedItem);
                        // Falls back to naming the app when the description is empty.
                        if (trackDescription.length() == 0) {
                            String appName = AppInfo.getAppName(this, defaultSoundColor);
                            trackDescription = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Track info stores the item in pendingTrack and shows the progress dialog;
        // onPrepareDialog for that dialog starts the actual fetch.
        case 6:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemPosition);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingTrack = item2;
                    showDialog(DIALOG_PROCESSING_FILE);
                }
            }
            break;
        // Download and play wraps a play request in a PendingIntent that goes to the cache service
        // with the download, as the intent to fire for auto-play.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemPosition);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so Android
                    // does not treat it as the same PendingIntent as an earlier one built from an
                    // equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist thisPlaylist = playlist;
                    String trackTitle = selectedItem.title;
                    Intent playIntent = new Intent("com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", itemPosition);
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                    if (thisPlaylist != null) {
                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", thisPlaylist.id);
                    }
                    // Besides index and player type, the play intent carries the playlist id, the
                    // playlist manager's action prefix, the title when there is one, and a
                    // PendingIntent that starts a LOAD of PLAYLIST_FILENAME.
                    String actionPrefix = Audio257732_PlaylistManager.getActionPrefix();
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio257732_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same uri, the
                        // auto-play flag and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            // The cache service is not bound, so start it with the download request.
                            boolean autoPlay = true;
                            Intent cacheIntent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", autoPlay);
                            cacheIntent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
            break;
        // Download only works like download and play, but without a play intent and with auto-play
        // false.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemPosition);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(selectedItem.uri);
                    } else {
                        boolean autoPlay = false;
                        Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", autoPlay);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the case breaks and the event still
        // counts as handled.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemPosition);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                    return true;
                }
            }
            break;
        // Groups 14 and 15 both play the row exactly as a tap does.
        case 14:
        case 15:
            playTrackAt(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop from the menu act only when the row is the service's current track in
        // this same playlist. A pending auto-play request is cleared as well.
        case 16:
            // group 16 handles pause menu item
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17:
            // group 17 handles stop menu item
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        // For the service's current track in this playlist the player is also rewound to 0; in
        // both branches the cached progress of the uri is set to 0 when the cache service is
        // bound.
        case 18: {
            // group 18 handles reset menu item
            boolean positionChanged = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                    }
                    positionChanged = true;
                } else if (audioCacheService != null) {
                    // The track is not the service's current track, so only reset its cached progress.
                    audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                    positionChanged = true;
                }
                if (positionChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        // Delete removes the downloaded file, directly through a bound cache service or otherwise
        // through a DELETE intent that starts it.
        case 19:
            // group 19 handles delete menu item
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemPosition);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every case that breaks reaches this return, so the event counts as handled even when
        // nothing was done; only the default case and sub-menu items go to super.
        return true;
    }

    /**
     * Sets up the control bar, the list, saved dialog state, auto-play flags and the playlist
     * source; services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager delivers the service broadcasts to this activity.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio257732_activity_title);

        // inflate the view stub for the layout containing the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub; -1 is View.NO_ID, so the inflated root
        // keeps the id its own layout gives it. When inflation returns null the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Grab the UI elements.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up once and gets this activity as click listener; buttons absent
        // from the layout are skipped.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide R.id.recycler, as it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only assigned while still at the sentinel.
        if (defaultSoundColor == DEFAULT_TOOLBAR_COLOR)
            defaultSoundColor = AppInfo.getAppNameId(this);

        boolean returningFromOrientationChange = false;
        if (savedInstanceState != null) {
            // Restore state members from saved instance.
            returningFromOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A rotation counts as returning when the info dialog was showing or a fetch was
            // pending; either way the playlist load below asks for a fresh file.
            showingTrackInfo = returningFromOrientationChange;
            lastHtml = savedInstanceState.getString(STATE_LAST_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                returningFromOrientationChange = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back into the view.
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // check the intent for a request to start playing a specific track
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            // AUTO_PLAY_TRACK_INDEX defaults to -1, meaning none, and FROM_NOTIFICATION to false.
            launchedFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto-play only on a fresh start that was not launched from the notification.
        autoPlayOnStart = (savedInstanceState == null && !launchedFromNotification);

        // When the playlist manager is idle the activity picks the source itself; when it is busy
        // loading or expanding, its finished list arrives later through PlaylistManagerReceiver.
        if (!Audio257732_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether we have a resource playlist.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio257732_track_types, R.array.Audio257732_track_files);
            // An expandable playlist is loaded asynchronously and keeps the refresh item in the
            // menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the playlist file asynchronously; a restored track info dialog forces a fresh load.
                boolean forceRefresh = (showingTrackInfo || returningFromOrientationChange);
                // The max age is 0 for a forced refresh and otherwise 86,400,000 ms, that is 24
                // hours.
                long maxAgeMillis = (forceRefresh ? 0L : 86400000L);
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Create a basic playlist from resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. Its id is the class name, the same id
                // expandPlaylistFromResources gives its list.
                playlistBuilder.name = PLAYLIST_LOCATION;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio257732_track_files,
                                                    R.array.Audio257732_track_titles, R.array.Audio257732_track_descriptions,
                                                    R.array.Audio257732_track_types);
                playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start expandability is computed here; after a rotation it already came
            // from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio257732_track_types, R.array.Audio257732_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion started earlier is still running.
            if (Audio257732_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window service is assumed present; only the display may be null.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies another one.
        applyThemeColors(DEFAULT_TOOLBAR_COLOR);
    }

    /**
     * Builds a dialog the first time its id is shown; later shows reuse it until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel keeps a closed dialog from being
                            // shown again after a rotation.
                            Audio257732.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio257732.this.showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_PROCESSING_FILE:
            // Indeterminate spinner shown while track info is fetched. Cancelling it while a task
            // runs cancels the task and removes the dialog, so the next show builds and prepares a
            // fresh one.
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrack = null;
                        Audio257732.this.removeDialog(DIALOG_PROCESSING_FILE);
                    }
                }
            });
            return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept as an always-visible action when shareOnActionBar is set and removed
        // otherwise.
        if (shareOnActionBar) {
            // Initialize the action and show it.
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded; its reference is stored so
        // showRefreshAction can attach the spinner, and a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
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

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
        // Only shows a message; the list is not scrolled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the scroll and playback state, then asks the playlist manager to rebuild
        // the list from resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Share prefers the service's now-playing text while it is prepared, skipping the no_track
        // placeholder, and appends the current item's uri when it is shareable. Otherwise it
        // describes the playlist's current item, and an empty result falls back to naming the app.
        case R.id.share:
            String trackDescription = "";
            if (audioService != null && audioService.isPrepared()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, name);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = describeTrack(playlist.getCurrentItem());
            }
            if (trackDescription.length() == 0) {
                String appName = AppInfo.getAppName(this, defaultSoundColor);
                trackDescription = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // Unhandled items, including the shuffle entries, are offered to super and its answer is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state on each pause, so refreshTrackList can scroll
     * back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. In the info dialog, each of artist, album, year,
     * stream status and description hides its heading, divider and text when empty and shows them
     * otherwise, and an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String heading = (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    titleView.setText(heading);
                }
                View trackInfoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.GONE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.GONE);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setVisibility(View.GONE);
                } else {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.VISIBLE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }

                trackInfoHeaderView = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.GONE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.GONE);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setVisibility(View.GONE);
                } else {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.VISIBLE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }

                trackInfoHeaderView = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.GONE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.GONE);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setVisibility(View.GONE);
                } else {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.VISIBLE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }

                trackInfoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.GONE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.GONE);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setVisibility(View.GONE);
                } else {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.VISIBLE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }

                trackInfoHeaderView = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.GONE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.GONE);
                    if (trackInfoTextView != null)
                        trackInfoTextView.setVisibility(View.GONE);
                } else {
                    if (trackInfoHeaderView != null)
                        trackInfoHeaderView.setVisibility(View.VISIBLE);
                    if (trackInfoLineView != null)
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the views' current layout pass; it is only restored when there
                            // is a description to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                }

            }
        } else if (id == DIALOG_PROCESSING_FILE) {
            // For the progress dialog the fetch for pendingTrack starts here. Live streams go to
            // HtmlFetchTask unless isNewTrackHtml rejects their uri, assets go to AssetFetchTask
            // with an opened file descriptor, and other tracks go to FileInfoTask with their uri.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastHtml skips the fetch and shows info with
                    // ShoutcastInfo.empty().
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrack = item;
                        // The listener shows the result and keeps the uri of a stream that gave no status in lastHtml.
                        final HtmlFetchTask.ResultCallback listener = new TrackInfoDialogListener(this, item);
                        HtmlFetchTask tsk = new HtmlFetchTask(listener);
                        // currentTask is set before execute so the progress dialog's cancel
                        // listener can stop the task.
                        currentTask = tsk;
                        tsk.execute(new String[] {item.uri});
                    } else {
                        // A stream whose uri is null or equals lastHtml gets no fetch; its info
                        // shows at once with empty stream status.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A track without tags (info null) shows empty tag fields.
                            TrackInfo tags = info != null ? info : new TrackInfo("", "", "", "");
                            String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            currentTask = null;
                            pendingTrack = null;
                            Audio257732.this.removeDialog(DIALOG_PROCESSING_FILE);
                            // A missing or empty tag title falls back to the playlist title. The
                            // tag fields replace any earlier dialog contents, the stream section
                            // is cleared, and the info dialog is then shown.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Audio257732.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) { // a local file may be an asset
                        AssetFetchTask tsk = new AssetFetchTask(listener);
                        currentTask = tsk;
                        try {
                            String fileName = item.uri;
                            if (playlist == null)
                                throw new IOException("Playlist not loaded");
                            String playlistFolder = playlist.folder;
                            // The asset path joins the playlist folder and the uri when the folder
                            // is set, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3";
                            // otherwise the uri alone is opened.
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
                            tsk.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A missing asset or an unloaded playlist drops the fetch; removing
                            // the dialog is posted to run after this prepare call returns.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio257732.this.removeDialog(DIALOG_PROCESSING_FILE);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask tsk = new FileInfoTask(listener);
                        currentTask = tsk;
                        tsk.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the dialog is removed right
                // after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio257732.this.removeDialog(DIALOG_PROCESSING_FILE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved shuffle and repeat modes, read from
        // preferences each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                int menuItemID = (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the starting choice for the repeat entry.
                int menuItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                case OFF:
                    menuItemID = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemID = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
        // The request code is the type stored by saveWithPermission, and the index comes from
        // pendingRequestIndex because a permission result carries none. A refused or empty result
        // sets nothing.
        switch (type) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(type, permissions, grantResults);
            break;
        }
        // The pending request is cleared in every case, including request codes passed to super.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from being stopped, an expandable playlist follows the manager's status:
        // EXPANDED asks for a new expansion, SAVED reloads the file with a 24 hour max age, and
        // other states do nothing. The ad refresh also happens only for an expandable playlist.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio257732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents and flags so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is stored only while a fetch is in progress.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString(STATE_LAST_HTML, lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Retrieve the scroll position for restoration.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it shows; otherwise no
            // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and redraws the player state. The
     * cache binding flag is set when the bind is requested, while audioServiceBound waits for
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (audioServiceBound == false && bindRequested == false) {
            // The bind intent carries the START action and player type 0, with BIND_AUTO_CREATE
            // creating the service if needed.
            bindRequested = true;
            Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // We also need a receiver to receive broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track change and error
            // broadcasts. Registering with LocalBroadcastManager means only senders in this
            // process reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Outcomes from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio257732.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // audioService keeps its earlier value across onStop, so on a restart this draws from that
        // object until onServiceConnected sets it again; on a first start it clears the controls.
        refreshPlayerState();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio257732_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service.
        if (audioServiceBound || bindRequested) {
            // A bind that is only requested is unbound as well, since bindService was already
            // called for it.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Remove the broadcast receivers.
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

        // Null out UI element references.
        trackTitleView = null;
        // The title view and seek bar are looked up again on next use; hiding the refresh action
        // also clears refreshSpinning.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int detailsPrimaryColor) {
        // A swatch color other than -1 becomes the control bar background; the icons are then
        // retinted with detailsPrimaryColor, where -1 means the toolbar theme's text color.
        if (swatchTitleColor != DEFAULT_TOOLBAR_COLOR) {
            toolbarColor = swatchTitleColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(detailsPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    //**********************
    // Private methods
    //**********************

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local playlist, the icon and the app preferences,
        // then shows the toast when one is given; the options menu passes null, so it shows none.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // Save the current repeat mode in app preferences for next time.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor appPrefsEdit = prefs.edit();
            if (appPrefsEdit != null) {
                appPrefsEdit.putString(REPEAT_MODE, repeatMode.name());
                // commit writes the preference synchronously before returning.
                appPrefsEdit.commit(); // save the item
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list takes the mode and is shuffled when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled as well unless hasSameOrder reports it already
                // matches the local list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon and preference follow, as in applyRepeatMode.
        updateShuffleIcon(shuffleMode);
        // Save the current shuffle mode in app preferences for next time.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor appPrefsEdit = prefs.edit();
            if (appPrefsEdit != null) {
                appPrefsEdit.putString(PLAYLIST_MODE, shuffleMode.name());
                appPrefsEdit.commit(); // save the item
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing entry reads as OFF. The stored name must be a RepeatMode constant, since
            // valueOf throws IllegalArgumentException otherwise.
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()); // default
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The playlist and service fallbacks apply only when no preferences object came back.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // A missing entry reads as SEQUENTIAL; as with repeat, the name must be a ShuffleMode
            // constant.
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()); // default
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";      // like "audio_event"
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * True only when a service object exists and its playlist is the same playlist as the one
     * shown. Service broadcasts, seeking and previous and next are gated on this, so a service
     * playing another list leaves this screen's controls idle.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast is created on first use and
     * its text replaced.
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
     * Marks the row current, then gives the service this playlist with position 0 and auto-play
     * off and asks it to play the row by index. The item is read through the adapter, which must
     * be a PlaylistAdapter; without a service object or an item only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next title update looks it up again.
            trackTitleView = null;
            // When the binding is gone, the same PLAY intent is used to bind again; otherwise the
            // controls are redrawn at once.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The time and title views are looked up lazily and reused; a missing view is skipped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitleText(String titleText) {
        // statusText is kept even when the view is missing, so the text still reaches the saved
        // state.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void applyThemeColors(int color) {
        // A color of -1 takes the toolbar theme's text color when the theme attribute resolves,
        // and keeps the previous color when it does not; any other color is used as given.
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            normalIconColor = color;
        }
        // activeIconColor starts equal to normalIconColor and is replaced by the theme's secondary
        // text color when the attribute resolves.
        activeIconColor = normalIconColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), normalIconColor);
        }
        // Player views
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(normalIconColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(normalIconColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat indicators take activeIconColor, all other controls
        // normalIconColor.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(normalIconColor);
    }

    private void refreshPlayerState() {
        // Set the seekbar attributes and progress.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Does nothing without a seek bar in the layout.
        if (seekBar == null)
            return;
        // When the service is missing or plays another list, everything resets to no_track and
        // "0:00"; otherwise duration, position, title and play state are copied from the service.
        if (audioService == null || !isPlayingPlaylist()) {
            // Clear the controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            // Set up the stream seekbar and information display.
            seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; an unprepared track
            // shows progress 0.
            if (audioService.isPrepared()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);
                // The now-playing text replaces the title only when no title view is cached, no
                // title was set, or the title is the no_track placeholder, so an error message
                // shown earlier stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }

                int position = audioService.getPosition();
                String text = null;
                // A position of -1 shows as progress 0 and "0:00"; a duration of -1 also shows as
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = audioService.getDuration();
                text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(text);
                // While playing, progressUpdater runs one second later and keeps rescheduling
                // itself.
                if (audioService.isPlaying()) { // if we're playing
                    seekBar.postDelayed(progressUpdater, 1000); // start updating the seekbar
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags move the player, and only while the service plays this playlist; the
            // elapsed time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Set the service play position.
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void refreshShuffleIcon() {
        updateShuffleIcon(getSavedShuffleMode());
    }

    private void refreshRepeatIcon() {
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        if (audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Pushes the current playlist into the list and then handles a pending auto-play.
     */
    private void refreshTrackList() {
        // The cache sync starts first, before any adapter exists.
        syncCache();
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap its playlist.
        if (adapter == null) {
            // Connect the recycler view with the adapter.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio257732);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        // Scroll to the last saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the first fully visible row saved by savePlaybackState, or 0 when none was
        // saved.
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Start auto-play here when the playlist arrives after the audio service is bound.
        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a service. An explicit index wins and is used up
            // after one try; otherwise a fresh start plays track 0.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so
                // playback already running on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending the method ends here; without a service the whole block is
                // skipped and both flags stay set for onServiceConnected.
                return;
            }
            // The start-up auto-play is used up whether or not anything played.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file for repeat and shuffle modes, separate from the per-activity
     * preferences that hold scroll and playback state.
     */
    private SharedPreferences getAppPreferences() {
        final String prefsName = "com.pelnoren.suaraayamhutan.AudioActivity";
        return this.getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, with 0 when no row is fully visible, plus the playback
     * state name and current index when a playlist exists; nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the elapsed time visible, so a blink stopped in its hidden phase
     * does not leave the time blank; does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in activeIconColor; SHUFFLE keeps the current drawable
     * and tints it with normalIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int iconColor = normalIconColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = activeIconColor;
                break;
            case SHUFFLE:
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeIconColor, and ONE_TRACK shows the repeat-one icon
     * in normalIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int iconColor = normalIconColor;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = activeIconColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(colorAccent);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows one of play and pause and hides the other.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // consider the play/pause button status to be playing if we are playing the active playlist
        isPlaying = isPlaying && isPlayingPlaylist();
        // Playing counts only when the service plays this playlist, so a service busy with another
        // list leaves the play button visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False only when a TelephonyManager reports PHONE_TYPE_NONE; without a TelephonyManager the
     * device is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Before Android M, API 23, the write-settings right is an install-time permission, so this
     * returns true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending sound request and asks whether to open the write-settings screen.
     */
    private void requestWriteSettings(final int prior, final int current) {
        pendingRequestType = prior;
        pendingRequestIndex = current;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                // Yes = positive = -1
                // No = negative = -2
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with
                            // REQUEST_ALLOW_WRITE_SETTINGS, and onActivityResult resumes from
                            // there; Cancel, any other button and dismissing the dialog clear the
                            // pending request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
                            break;
                        default: // same as DialogInterface.BUTTON_NEGATIVE
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String confirmationMessage,
                                   DialogInterface.OnClickListener confirmationListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmationMessage)
                .setPositiveButton(android.R.string.ok, confirmationListener)
                .setNegativeButton(android.R.string.cancel, confirmationListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylistFromResources() {
        // Schedule the expansion to happen asynchronously in the service intent.
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio257732_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_LOCATION;
        playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        // A playlist built with no tracks, carrying the name, id and saved modes, is handed over
        // through setCurrentPlaylist before the service starts.
        Audio257732_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257732_track_files);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257732_track_titles);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257732_track_descriptions);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257732_track_types);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void loadPlaylistFile(long maxAge) {
        // Schedule the loading to happen asynchronously in the service intent.
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.action.LOAD", null, this, Audio257732_PlaylistManager.class);
        // The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver
        // falls back to expanding from resources.
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        // Schedule the saving to happen asynchronously in the service intent.
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.action.SAVE", null, this, Audio257732_PlaylistManager.class);
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list reaches the manager through setCurrentPlaylist rather than the intent, so it is
        // set before the service is started.
        Audio257732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the spinner on the refresh item or, while the menu does not exist yet, records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * True when the uri is non-null and differs from lastHtml; a null uri gives false, so no fetch
     * starts for it.
     */
    private boolean isNewTrackHtml(String title) {
        return (title != null && !title.equals(lastHtml));
    }

    /**
     * Fills the info dialog for a stream. Fetch state is cleared at once, and the dialog work is
     * posted to the main-thread handler, so it runs on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrack = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio257732.this.removeDialog(DIALOG_PROCESSING_FILE);
                    String shoutcastInfo = null;
                    // Both null and the ShoutcastInfo.empty() instance, compared by reference,
                    // mean no status: the dialog shows only the playlist title and description.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        // With status, the song title goes under the track title after two line
                        // separators, so "Radio" and "Song" become "Radio", an empty line, then
                        // "Song". Five status lines follow: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        final String cr = System.getProperty("line.separator");
                        // Append the title from the shoutcast status info, if any.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + cr + cr + info.getSongTitle()
                                : item.title;
                        // Any nonzero status counts as online.
                        String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = status + cr + current + cr + peak + cr + max + cr + bitrate;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio257732.this.showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }

    }

    /**
     * Hands a new playlist to the service, carrying over the service's current track and playback
     * state. When the service holds a different object that does not describe the same playlist,
     * the method returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    // Merge only when both lists describe the same playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own current index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri, giving -1 when absent.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) // try again with the uri
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track absent from the new list leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service had a list, including when
                // that list is the local object itself.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the playlist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Records the request and checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
     * requested with the type as request code, after an explanation dialog when Android suggests
     * one, and the method returns so onRequestPermissionsResult can finish the job.
     */
    private void saveWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        // Yes = positive = -1
                        // No = negative = -2
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio257732.this,
                                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        // With the permission, types 1, 2 and 3 become ringtone, notification and alarm; any other
        // type sets nothing, and the pending request is cleared either way.
        switch (type) {
        case 1:
            setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSystemSound(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void setSystemSound(final int index, int type) {
        // Checks in turn that external storage is mounted, that the index names an item, that it
        // is not a live stream and, for a ringtone, that the device has a phone; each failure
        // shows a toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache flags of each playlist track with the background settings and the
     * service's current state on a background thread. It returns a Boolean telling whether
     * anything changed, and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;
            // The playlist and cache service are read once at the start, so a list replaced
            // meanwhile does not affect this run; audioService is read from the field throughout.
            final Playlist playlist = Audio257732.this.playlist;
            final AudioCacheService audioCacheService = Audio257732.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                return new Boolean(listChanged);
            }
            // Check whether any pinned files must be unpinned, or vice versa.
            boolean backgroundCacheEnabled = BackgroundSettings.isCacheEnabled();
            // Both background settings are read once per run.
            boolean backgroundDownloadEnabled = BackgroundSettings.isQueueEnabled();
            AudioItem currentItem;
            // With a service, the current track only counts when the service plays this same
            // playlist; otherwise currentItem is AudioItem.empty().
            if (audioService != null) {
                boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (inCurrentPlaylist) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                // The loop checks isCancelled on each step, so the cancel in onStop ends it early.
                for (int i = 0, sz = playlist.size(); i < sz && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String filePath = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);
                        // Only tracks the cache reports as downloaded get their pin and state
                        // adjusted.
                        if (audioCacheService.isDownloaded(filePath)) {
                            CacheItem cacheItem = audioCacheService.getItem(filePath);
                            if (cacheItem.pinned) {
                                // Unpin the item unless caching is enabled and its file still exists.
                                boolean createPin = (backgroundCacheEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                // A pinned track stays pinned only while caching is enabled and
                                // its cached file exists.
                                if (!createPin) {
                                    audioCacheService.setPinned(filePath, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin a downloaded item if caching is enabled and its file exists, or else set it to NONE.
                                boolean createPin = (backgroundCacheEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                // A downloaded, unpinned track is pinned under the same test and
                                // reset to NONE when the test fails; either way the list counts as
                                // changed.
                                if (createPin) {
                                    audioCacheService.setPinned(filePath, true);
                                } else {
                                    audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            // Start download if item is queued and that is enabled.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued tracks start downloading when the queue setting is on;
                            // PLAYING or STREAMING entries that are not the service's current
                            // track in this list become STOPPED.
                            if (backgroundDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // Mark tracks that are no longer playing as stopped.
                                if (!inCurrentPlaylist || !isCurrentTrack) {
                                    audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the live player state, whether or not it is downloaded.
                        if (inCurrentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) { // if we're playing
                                if (audioService.isStreaming()) { // if we're streaming
                                    audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (audioService.isPaused()) { // if we're paused
                                audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                // The audio service isn't available, so only the pinned and downloaded states are checked.
                for (int i = 0, sz = playlist.size(); i < sz && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String filePath = item.uri;
                        if (audioCacheService.isDownloaded(filePath)) {
                            CacheItem cacheItem = audioCacheService.getItem(filePath);
                            if (cacheItem.pinned) {
                                // The item is pinned.
                                boolean createPin = (backgroundCacheEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (!createPin) {
                                    audioCacheService.setPinned(filePath, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin a downloaded item if caching is enabled and its file exists, or else set it to NONE.
                                boolean createPin = (backgroundCacheEnabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                if (createPin) {
                                    audioCacheService.setPinned(filePath, true);
                                } else {
                                    audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // Skips the redraw after a cancel, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && listChanged && recyclerView != null) {
                // Notify the adapter of any changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // end AudioCacheServiceReceiver


    /**
     * Defines callbacks for the cache service binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the service object from the binder, opens the audio cache file and merges the
            // playlist cache file into it in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // Open the shared cache file and load it.
            audioCacheService.openCache(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            // The sync runs only if a playlist is already there; otherwise refreshTrackList starts
            // it later.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the reference dropped, the download and delete entries fall back to starting
            // the cache service with intents.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist.
            if (!isPlayingPlaylist()) {
                // If we are not playing the active playlist, ignore these broadcasts.
                return;
            }
            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play button and shuffle options.
                String stateName = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, since valueOf throws
                // IllegalArgumentException otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Preparing shows the pause button and resets the elapsed time before playback
                // starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the bar and blanks a real title, leaving the no_track text in
                // place.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Clear the title unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                // Playing redraws the whole bar, which also schedules progressUpdater again.
                case Playing:
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts blinking the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and elapsed time.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the now-playing text display.
                String title = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title shows
                // something else, the title is blanked instead, matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitleText(title);
            } else if ("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message is ignored.
                String message = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    } // end AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // end SetRingtoneReceiver

    /**
     * Swaps a loaded or expanded list from the playlist manager into the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Hand the new list to the service if it has no list or is playing the same list.
                boolean restartIfPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // restartIfPlaying was computed before the playlist field is replaced, so it
                // compares the service's list with the old local list: true when the service has
                // none or plays the same playlist.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The new list takes the saved repeat and shuffle modes, not the ones stored with
                // it.
                Playlist newPlaylist = Audio257732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Merge the service's play data into the new playlist.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    refreshShuffleIcon();
                    refreshRepeatIcon();

                    // The loaded list is written back straight away.
                    savePlaylistFile();

                    // A service that had no list or the same playlist gets the new list again with
                    // position 0.
                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The bar is redrawn last, once the service holds the new list.
                    refreshPlayerState();

                    // Blink the elapsed time if the service is paused on the active list.
                    if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }

                }
            } else if ("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // Expand the playlist from resources.
                expandPlaylistFromResources();
            } else if ("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                // Hand the new list to the service if it has no list or is playing the same list.
                boolean restartIfPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Expansion follows the same steps as loading, but does not save here, as the
                // expand request asked the manager to save, and does not redraw the bar; the
                // spinner stops even when no list came back.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio257732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Merge the service's play data into the new playlist.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    refreshShuffleIcon();
                    refreshRepeatIcon();

                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if ("com.pelnoren.suaraayamhutan.Audio257732.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // Errors carry a PlaylistStatus name, which must be a constant for valueOf; only
                // ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String playlistStatus = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }

                }
            }
        }

    } // end PlaylistManagerReceiver

    /**
     * Defines callbacks for the audio service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object from the binder, redraws the controls and starts the blink
            // when the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            // Set up the current player state.
            refreshPlayerState();

            // Blink the elapsed time if the service is paused on the active list.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            // A non-empty service list for the same playlist replaces the local one, so the rows
            // show the service's position and state.
            if (playlist != null && audioService != null) {
                // Check whether we already have a playlist in the audio service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist yet, so use the current playlist.
                    audioService.setPlaylist(playlist);
                    // A service with no list or an empty one receives the local list instead.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is decided after that exchange: it runs when the service is stopped,
                // or paused on another playlist, and both auto-play requests are used up either
                // way.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Update the shuffle and repeat button icons.
            updateShuffleIcon(getSavedShuffleMode());
            // The shuffle and repeat icons follow the saved preferences, not the service.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService still holds the old object.
            audioServiceBound = false;
        }
    };

    /**
     * Each run flips the elapsed time between visible and invisible; stopBlinking forces it
     * visible again.
     */
    private BlinkController blinkController = new BlinkController(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Copies the service position into the seek bar and elapsed time once a second while playing.
     * It stops rescheduling when the service object is gone, when onStop has dropped the seek bar,
     * or when playback is no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                String positionStr;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    positionStr = "0:00";
                }
                setCurrentTimeText(positionStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
