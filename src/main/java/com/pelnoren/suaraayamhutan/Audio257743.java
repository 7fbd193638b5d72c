/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and per-track context
 * actions, and drives playback through a bound AudioService. A second bound service,
 * AudioCacheService, tracks which tracks are downloaded, queued or playing, and a playlist manager
 * service loads, expands and saves the playlist and answers through local broadcasts. onCreate
 * builds the playlist or asks the manager for it, onStart binds both services and registers the
 * receivers, and onStop undoes both. The activity and the service can hold the same Playlist
 * object, and shuffle and repeat modes live in a named preferences file. Setting a ringtone passes
 * through a write-settings step and a storage-permission step that hand the track along in
 * pendingRequestCode and pendingTrackIndex.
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
import java.util.ArrayList;
import java.util.List;

public class Audio257743 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState copies it from the
     * live view, onCreate restores it, and onPrepareDialog scrolls back to it. It is reset to 0
     * each time new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog's sections. showTrackInfo or the TrackInfoListener callback
     * fills these fields, and they are saved and restored across recreation. A null or empty value
     * hides the matching heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and cleared when the fetch ends or is cancelled. It is parceled
     * into the saved state, so a recreated activity can prepare the progress dialog again.
     */
    AudioItem trackInfoItem;

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it.
     * onPrepareDialog fills the views only when it is set, and onSaveInstanceState reads the
     * scroll offset only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The running metadata fetch: an HtmlFetchTask, an AssetFetchTask or a FileInfoTask.
     * Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose page fetch called onError. While it matches, that stream's
     * info dialog skips the fetch. The field is volatile, so a write from any thread is seen by
     * reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources have to be expanded by the playlist manager. It decides between
     * loading and building the list in onCreate, saving it in onStop and reloading it in
     * onRestart. It is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh start that did not come from the notification. The first autoplay
     * attempt, in onServiceConnected or refreshList, sets it back to false whether or not it plays
     * anything.
     */
    private boolean autoPlayFirst;
    private boolean retrievedNonConfigurationInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by all instances. isParentReachable consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Refresh menu item, or null when the menu has no refresh entry. startProgressWhenReady
     * remembers a spinner request that came before the menu existed, and needRefreshAction decides
     * whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate resolves it. The share actions use it to put the app name into the
     * fallback share text.
     */
    int appId = -1;

    private static boolean enabled = true;
    /**
     * Ringtone request carried through the permission dialogs. The code is the context menu group,
     * 1 to 3, and -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. activeColor goes on the transport buttons and time labels, and
     * inactiveColor goes on shuffle and repeat while those are off. applyColors replaces both
     * starting values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used at
     * most once and takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * Visibility of the current-time label on the next blink tick. The blinkController runnable
     * flips it on each tick while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread along with the activity, so the runnables posted to it run there.
     * This is why background callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;

    /**
     * Views looked up lazily and cached. titleView and seekBar are set back to null in onStop, and
     * titleView also in playTrack, so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * The list shown by the adapter. It can be replaced by the service's own instance when both
     * hold the same playlist, or by a list the playlist manager has loaded or expanded.
     */
    private Playlist playlist;

    /**
     * connecting is true from bindService until the connection callback, so onStart does not bind
     * twice. onStop unbinds if either connecting or audioBound is set.
     */
    private boolean connecting = false;
    private boolean audioBound = false;
    private boolean cacheBound = false;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and it is compared with the "no track" string to decide whether a title may be
     * replaced.
     */
    private String statusText;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;

    private AudioService audioService;
    private AudioCacheService extractService;
    private AudioCacheApi cacheApi;

    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu actions and the share action. Each one hides its menu entries
     * and blocks the matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Content of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Gives the localized name used in the ringtone error toasts. Only the three RingtoneManager
     * types are accepted, and any other value throws IllegalArgumentException, so callers pass the
     * same constants that setRingtone receives.
     */
    private String getTypeName(int type){
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone entry stays available.
     * Otherwise any phone type other than PHONE_TYPE_NONE counts as a phone, and tablets without
     * telephony report NONE.
     */
    private boolean hasPhone(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the method returns
     * true and the write-settings step is skipped.
     */
    private boolean canWriteSettings(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity, as judged
     * by isSamePlaylist. Button states, seeking, prev and next, and every audio broadcast are
     * gated on it.
     */
    private boolean isPlayingCurrentPlaylist(){
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * First step for setting a ringtone on API 23 and above. The request is remembered, and on OK
     * the system screen for managing write settings opens for this package with request code 50,
     * which onActivityResult picks up. Cancel, or the back key, clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int messageId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(messageId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.pelnoren.suaraayamhutan"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so it has to tell them apart by the which
     * argument. Only BUTTON_POSITIVE continues, and BUTTON_NEGATIVE falls into the listener's
     * default branch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is still pending, the flow moves on to the storage-permission step, which sets
     * the pending fields again itself. If the permission is still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else{
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups, so each code chooses the ringtone
     * type. For example, choosing "ringtone" on track 4 requests the permission with code 1, and a
     * grant then calls setRingtone(4, TYPE_RINGTONE). The pending fields are cleared afterwards in
     * every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the request was canceled, both arrays will be empty.
        switch(requestCode){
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

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A controlColor of -1 means no colour was supplied. The active colour is then taken from the
     * toolbar theme's text colour, and if that theme attribute is missing the current activeColor
     * is kept. The inactive colour is the theme's secondary text colour derived from the active
     * one, or the active colour itself when there is no toolbar theme.
     */
    private void applyColors(int controlColor) {
        if (controlColor == -1) {
            // No control color was given, derive it from the toolbar theme.
            int windowToolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if(windowToolbarStyleId != 0){
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, windowToolbarStyleId));
            }
        }
        else{
            activeColor = controlColor;
        }

        // Starts out equal to activeColor, so without a toolbar theme the shuffle and repeat
        // indicators look the same whether they are on or off.
        inactiveColor = activeColor;

        int windowToolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(windowToolbarStyleId != 0){
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, windowToolbarStyleId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if(playImageView != null){
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if(pauseImageView != null){
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if(titleText != null){
            titleText.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if(currentTime != null){
            currentTime.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if(prevImageView != null){
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if(nextImageView != null){
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted as "off" at first. updateShuffleIcon and updateRepeatIcon
        // re-tint them once the modes are read, for example in onServiceConnected.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(shuffleView != null){
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatView != null){
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if(totalTime != null){
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is already
     * shown. SEQUENTIAL and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode){
        ImageButton view;

        view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, and the other modes use the plain repeat
     * drawable. OFF, and any unlisted mode, gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode){
        ImageView view;

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if(view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to this activity's list and to the service's list, the saved preference
     * is updated, and the icon is refreshed. Either list may be missing. The menu passes a null
     * message, which shows no toast, while the shuffle button passes a confirmation text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        Playlist servicePlaylist = null;

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when this activity has no list or hasSameOrder
            // reports that the orders differ, which avoids shuffling the same order a second time
            // after the activity's list was just shuffled.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null){
                // Stored under the enum constant's name, which getShuffleMode turns back into the
                // enum with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * playVisible is true only when playing is true and the service is on this playlist. In that
     * case the pause button is shown and the play button is hidden, and otherwise it is the
     * reverse. The buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing){
        boolean playVisible = false;

        if(playing && isPlayingCurrentPlaylist()){
            playVisible = true;
        }

        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null){
            if(playVisible) {
                playButton.setVisibility(View.GONE);
            }
            else{
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null){
            if(playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode goes to the service, then to this activity's list, then to the icon and the
     * "REPEAT_MODE" preference. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null){
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Returns false for a null uri or for the uri that failed last time, and true for any other
     * uri.
     */
    private boolean isDifferentFromLastHtml(String html){
        if(html == null || html.equals(lastBadHtml)){
            return false;
        }

        return true;
    }

    /**
     * Fills the track info fields and shows the dialog. The work is posted to the handler because
     * the fetch callbacks that call this method may not run on the UI thread.
     * ShoutcastInfo.empty() is compared by identity, so only that exact instance, or null,
     * produces the basic view without stream details.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo){
        metadataTask = null;
        trackInfoItem = null;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog
                // builds a fresh one and prepares it again.
                removeDialog(GETTING_TRACK_INFO_DIALOG);

                String shoutcastInfoText;

                if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()){
                    trackInfoTitle = item.title;
                    shoutcastInfoText = "";
                }
                else{
                    String lineEnding = System.getProperty("line.separator");

                    // The stream's current song goes below the item title after a blank line. For
                    // example, item "Radio" with song "Tune" gives "Radio", an empty line, then
                    // "Tune". An empty song title leaves just "Radio".
                    if(shoutcastInfo.getSongTitle().length() > 0){
                        trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastInfo.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    shoutcastInfoText = "";

                    // Any non-zero status counts as online. The listener, peak, maximum and
                    // bitrate lines follow, separated by the platform line separator.
                    if(shoutcastInfo.status != 0){
                        shoutcastInfoText += getString(R.string.metadata_status_online);
                    }
                    else{
                        shoutcastInfoText += getString(R.string.metadata_status_offline);
                    }

                    shoutcastInfoText +=
                            lineEnding +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            shoutcastInfo.currentListeners,
                                            shoutcastInfo.uniqueListeners
                                    ) +
                                    lineEnding +
                                    getString(
                                            R.string.metadata_peak_listeners, shoutcastInfo.peakListeners
                                    ) +
                                    lineEnding +
                                    getString(
                                            R.string.metadata_max_listeners, shoutcastInfo.maxListeners
                                    ) +
                                    lineEnding +
                                    getString(
                                            R.string.metadata_bitrate, shoutcastInfo.bitrate
                                    );
                }

                trackInfoShoutcast = shoutcastInfoText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isDifferentFromLastHtml(item.uri);
            }
        };

        if(handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty
     * text, and later messages only replace that text and show it again.
     */
    private void showToast(String message){
        if(message != null && message.length() > 0) {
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
     * Second step of the ringtone flow. Without the storage permission, the user either sees an
     * explanation first or is asked directly, and the answer arrives in onRequestPermissionsResult
     * under the same request code. With the permission already granted, the ringtone is set at
     * once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.

                int messageId = R.string.file_save_permission_request;

                // The explanation's OK button asks for the permission using pendingRequestCode,
                // which holds requestCode at this point. Cancel or the negative button drops the
                // request.
                showConfirmDialog(getString(messageId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio257743.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else{
            // requestCode is the context menu group: 1 is ringtone, 2 is notification sound and 3
            // is alarm. Any other code sets nothing, but the pending fields are still cleared.
            switch(requestCode){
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

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    static private String getEventName(){
        String activityType = "Audio";
        String lcActivityType = activityType.toLowerCase();
        return lcActivityType + "_event";
    }

    /**
     * Negative positions are ignored. The RecyclerView uses -1, NO_POSITION, for a row that has no
     * adapter position.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0){
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item's group id selects the action and its item id carries the track position, and
     * onContextItemSelected decodes both. Entries appear only for a valid index, and the ringtone
     * entry also needs a phone. The track info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)){
            AudioItem audioItem = playlist.getItem(position);

            if(audioItem != null){
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasPhone()){
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled){
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled){
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled){
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries follow the track's state in the cache.
            if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() && extractService != null){
                CacheItem.CacheState state = extractService.getItem(audioItem.uri).state;
                if(extractService.isCached(audioItem.uri)){
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING){
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else{
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Makes the tapped row current and tells the service to play that index with the whole
     * playlist. If the service is not bound yet, the same play intent is also used to bind, and
     * updateControls then runs from onServiceConnected instead. The method reads recyclerView's
     * adapter, so it must not run before onCreate has set recyclerView.
     */
    private void playTrack(int position){
        if(playlist != null){
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if(audioItem != null && audioService != null){
            audioService.setPlaylist(playlist);
            // The service is told to start from position 0 with autoplay off, so playback starts
            // from the play intent's TRACK_INDEX rather than from any earlier position.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // update.
            titleView = null;

            if(!audioBound){
                connecting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Builds the controls and list, restores the saved state, and then either builds the playlist
     * from resources or asks the playlist manager for it. When the manager is already loading or
     * expanding, for example after a rotation, no new request is sent. Only the flags are
     * recomputed, and only on a fresh start, and the spinner shows if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub stub;

        setToolbarTitle(R.string.Audio257743_activity_title);

        stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, so R.id.music_controls still
            // finds it later in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if(inflatedView == null){
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null){
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if(prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if(nextButton != null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if(repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later handlers, so the layout from
        // setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if(appId == -1){
            appId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling "LastBad7Html". A parceled trackInfoItem also counts as restoring track info,
        // because the progress dialog will start its fetch again.
        if(savedInstanceState != null){
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null){
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service connects and updateControls
            // replaces it.
            if(statusText != null){
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if(intent != null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch. A recreation or a launch from the notification
        // leaves the current playback alone.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        if(!Audio257743_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                    this, R.array.Audio257743_track_types, R.array.Audio257743_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                // Skip the maximum age when track info is being restored.

                long minInterval = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                // minInterval goes to the manager as its maximum age in milliseconds. On a normal
                // start it is 86,400,000, which is 24 hours. With the track info dialog open or
                // being restored it is 0.
                loadPlaylist(minInterval);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // and shown at once. No manager round trip or saved JSON file is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio257743/playlist_738698_495624_257743";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Audio257743_track_files, R.array.Audio257743_track_titles,
                        R.array.Audio257743_track_descriptions, R.array.Audio257743_track_types);

                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the activity's class name, and expandPlaylist uses the same value, so
                // both ways of building the list give it the same id.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            if(savedInstanceState == null){
                playlistExpandable =
                        Playlist.isExpandable(
                        this, R.array.Audio257743_track_types, R.array.Audio257743_track_files
                    );

                needRefreshAction = playlistExpandable;
            }

            if(Audio257743_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);

        // Save the current screen rotation.

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if(display != null){
            rotation = display.getRotation();
        }

        // Starts with colours from the theme. onToolbarSwatchReady calls applyColors again with
        // any colour it gets.
        applyColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio257743_activity_title);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track info dialog
     * is therefore built once and refilled by onPrepareDialog, while the progress dialog is
     * removed after each fetch. Cancelling the progress dialog cancels the running task and
     * forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(Audio257743.this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null){
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when the platform shows it again after
     * recreation. For the track info dialog it fills the fields. For the progress dialog it starts
     * the metadata fetch, so showing that dialog is what begins the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Each section below, artist, album, year, stream details and description, shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(tv != null) {
                        // An empty or null title falls back to the "track has no title" string
                        // rather than leaving the view blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View layout = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(layout != null){
                            layout.setVisibility(View.VISIBLE);
                        }

                        if(line != null){
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(layout != null){
                            layout.setVisibility(View.GONE);
                        }

                        if(line != null){
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(layout != null){
                            layout.setVisibility(View.VISIBLE);
                        }

                        if(line != null){
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(layout != null){
                            layout.setVisibility(View.GONE);
                        }

                        if(line != null){
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(layout != null){
                            layout.setVisibility(View.VISIBLE);
                        }

                        if(line != null){
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(layout != null){
                            layout.setVisibility(View.GONE);
                        }

                        if(line != null){
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(layout != null){
                            layout.setVisibility(View.VISIBLE);
                        }

                        if(line != null){
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(layout != null){
                            layout.setVisibility(View.GONE);
                        }

                        if(line != null){
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(layout != null){
                            layout.setVisibility(View.VISIBLE);
                        }

                        if(line != null){
                            line.setVisibility(View.VISIBLE);
                        }

                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null){
                                // The scroll is posted so it runs after the dialog has been laid
                                // out. Scrolling at once would be clamped to the content height
                                // from before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else{
                        if(layout != null){
                            layout.setVisibility(View.GONE);
                        }

                        if(line != null){
                            line.setVisibility(View.GONE);
                        }

                        if(tv != null){
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Read into a final local so the callbacks below keep this item even after the
                // field is cleared.
                final AudioItem item = trackInfoItem;

                if(item != null) {
                    if (item.type.isLiveStream()) {
                        // Don't fetch a page that failed last time; show the basic info instead.
                        if(!isDifferentFromLastHtml(item.uri)){
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        // Kept set while the fetch runs, so onSaveInstanceState can parcel it and
                        // a recreated activity can start the fetch again.
                        trackInfoItem = item;

                        HtmlFetchTask.ResultCallback loadHtmlCallback =
                                new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            // onResult follows with ShoutcastInfo.empty(), which shows the basic info.
                            @Override
                            public void onError(String url, int code) {
                                // Only records the failing uri, so the next request for the same
                                // stream skips the fetch.
                                lastBadHtml = item.uri;
                            }
                        };

                        // The stream uri itself is fetched. Live streams go this way, and
                        // everything else is handled below as a file tag lookup.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(loadHtmlCallback);
                        metadataTask = htmlFetchTask;
                        htmlFetchTask.execute(item.uri);
                        return;
                    }

                    trackInfoItem = item;

                    // Shared by the asset and file tasks. On success it fills the dialog fields,
                    // and on failure it only removes the progress dialog and shows the message as
                    // a toast when there is one.
                    TrackInfoListener audioInfoCallback =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                metadataTask = null;
                                trackInfoItem = null;

                                removeDialog(GETTING_TRACK_INFO_DIALOG);

                                // A file without tags shows its info with the tags empty.
                                trackInfoTitle = item.title;
                                // A null result leaves artist, album and year empty, so those
                                // sections are hidden.
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                showDialog(TRACK_INFO_DIALOG);
                            }

                            @Override
                            public void onTrackInfoFailed(String msg) {
                                metadataTask = null;
                                trackInfoItem = null;

                                removeDialog(GETTING_TRACK_INFO_DIALOG);

                                if (msg != null) {
                                    showToast(msg);
                                }
                            }
                        };

                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(audioInfoCallback);
                        metadataTask = task;

                        try {
                            String filename = item.uri;

                            String folder = playlist != null ? playlist.folder : null;

                            // Asset tracks live below the playlist's folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3", and an empty folder
                            // opens "a.mp3".
                            if(folder != null && !"".equals(folder)){
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);

                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            trackInfoItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    FileInfoTask task = new FileInfoTask(audioInfoCallback);
                    metadataTask = task;
                    task.execute(item.uri);
                }
                else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
        }
    }

    /**
     * Cancels any running metadata fetch and drops the references to the item and the service
     * before the activity goes away.
     */
    @Override
    protected void onDestroy(){
        if(metadataTask != null){
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared with "no track" elsewhere.
     */
    private void setTrackTitle(String title){
        statusText = title;

        if(titleView == null){
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null){
            titleView.setText(title);
        }
    }

    private void setTotalTime(String timeString){
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null){
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null){
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Callbacks for the AudioService binding. When it connects, this handles the shared playlist,
     * the autoplay on start and the state of the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.service.get();
            audioBound = true;

            // Done first, so the seek bar and buttons show the service's state before any playlist
            // change below.
            updateControls();

            // A paused track of this list makes the current-time label start blinking.
            if(audioService != null && isPlayingCurrentPlaylist()){
                // If the audio service is paused, the blink controller didn't get updated,
                // so do it now.

                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if(playlist != null && audioService != null) {
                // If the audio service has no playlist, give it the current playlist.

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds this same playlist, the activity takes over the
                // service's instance, so the current index and state match what is playing. If the
                // service has no list or an empty one, it receives this activity's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service has the same list, use the service's list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay never interrupts playback of this same list. It runs when the service
                // is stopped, or when it is paused on a different list. For example, a service
                // paused on this list gives false and nothing starts.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over autoPlayFirst. Both flags are
                // cleared after one attempt, even when canAutoPlay is false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset, and audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding. When it connects, the shared cache file is opened,
     * this screen's own cache file is merged into it, and the entries are reconciled with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            extractService = (AudioCacheService) b.service.get();
            cacheBound = true;

            extractService.openCache("audio_cache.dat");
            extractService.loadAndMerge("Audio257743_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Background pass that lines up the cache service's entries with the playlist and the player.
     * The caller must set activity and items before execute, as syncCache does. items is a
     * separate list, so changes to the playlist do not affect the loop. The result is a Boolean
     * telling whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio257743 activity;
        List<AudioItem> items;

        @Override
        protected final Object doInBackground(Object[] paramArray){
            if(activity.playlist == null || activity.extractService == null){
                return new Boolean(false);
            }

            int playlistSize;
            int index;

            boolean changes = false;

            // autoPin decides whether existing downloads stay pinned, and autoDownload decides
            // whether queued entries are started.
            boolean autoPin = BackgroundSettings.isCacheEnabled();
            boolean autoDownload = BackgroundSettings.isQueueEnabled();

            if(activity.audioService != null){
                String trackUri;
                boolean isCurrent;

                AudioItem item;
                // Defaults to the empty item, so when the service is on another playlist no track
                // matches it below.
                AudioItem currentItem = AudioItem.empty();

                if(activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())){
                    isCurrent = true;
                    currentItem = activity.audioService.getCurrentItem();
                }
                else{
                    isCurrent = false;
                }

                boolean isCurrentItem;

                playlistSize = items.size();

                for(index = 0; index < playlistSize; ++index){
                    if(isCancelled()){
                        break;
                    }

                    item = items.get(index);

                    if(item == null){
                        continue;
                    }

                    trackUri = item.uri;

                    isCurrentItem = item.matches(currentItem);

                    if(activity.extractService.isDownloaded(trackUri)){
                        CacheItem cacheItem = activity.extractService.getItem(trackUri);

                        // A pinned download stays pinned only when autoPin is on and its local
                        // file still exists. Otherwise it is unpinned.
                        if(cacheItem.pinned){
                            boolean keepPinned = false;

                            if(autoPin && activity.extractService != null) {
                                String localUri = cacheItem.filePath;

                                if (localUri != null && localUri.length() > 0) {
                                    String filePath = activity.extractService.getFilePath(localUri);
                                    File file = new File(filePath);
                                    keepPinned = file.exists();
                                }
                            }

                            if(!keepPinned){
                                activity.extractService.setPinned(trackUri, false);
                                changes = true;
                            }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                            boolean keepPinned = false;

                            if(autoPin && activity.extractService != null) {
                                String localUri = cacheItem.filePath;

                                if (localUri != null && localUri.length() > 0) {
                                    String filePath = activity.extractService.getFilePath(localUri);
                                    File file = new File(filePath);
                                    keepPinned = file.exists();
                                }
                            }

                            if(keepPinned) {
                                activity.extractService.setPinned(trackUri, true);
                            } else{
                                activity.extractService.setItemStatus(trackUri,
                                        CacheItem.CacheState.NONE);
                            }

                            changes = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // A queued entry starts downloading only when the queue setting is on and
                        // the track is downloadable and not a live stream.
                        if(autoDownload && cacheState == CacheItem.CacheState.QUEUED){
                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.extractService.startDownload(item.uri);
                            }
                        }
                        else if(cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING){
                            if(!isCurrent || !isCurrentItem) {
                                activity.extractService.setItemStatus(trackUri,
                                        CacheItem.CacheState.STOPPED);
                                changes = true;
                            }
                        }
                    }

                    // The current track's state is written from the live service whether or not it
                    // is downloaded: STREAMING or PLAYING while playing, PAUSED while paused. A
                    // stopped player leaves the entry as it is.
                    if(isCurrent && isCurrentItem) {
                        if(activity.audioService.isPlaying()){
                            if(activity.audioService.isStreaming()){
                                activity.extractService.setItemStatus(
                                        trackUri, CacheItem.CacheState.STREAMING
                                );
                            }
                            else {
                                activity.extractService.setItemStatus(
                                        trackUri, CacheItem.CacheState.PLAYING
                                );
                            }

                            changes = true;
                        }
                        else if(activity.audioService.isPaused()){
                            activity.extractService.setItemStatus(
                                    trackUri, CacheItem.CacheState.PAUSED
                            );

                            changes = true;
                        }
                    }
                }
            }
            else{
                AudioItem item;

                playlistSize = items.size();

                for(index = 0; index < playlistSize; ++index){
                    if(isCancelled()){
                        break;
                    }

                    item = items.get(index);

                    if(item == null){
                        continue;
                    }

                    String trackUri = item.uri;

                    if(activity.extractService.isDownloaded(trackUri)){
                        CacheItem cacheItem = activity.extractService.getItem(trackUri);

                        if(cacheItem.pinned){
                            boolean keepPinned = false;

                            if(autoPin && activity.extractService != null) {
                                String localUri = cacheItem.filePath;

                                if (localUri != null && localUri.length() > 0) {
                                    String filePath = activity.extractService.getFilePath(localUri);
                                    File file = new File(filePath);
                                    keepPinned = file.exists();
                                }
                            }

                            if(!keepPinned){
                                activity.extractService.setPinned(trackUri, false);
                                changes = true;
                            }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                            boolean keepPinned = false;

                            if(autoPin && activity.extractService != null) {
                                String localUri = cacheItem.filePath;

                                if (localUri != null && localUri.length() > 0) {
                                    String filePath = activity.extractService.getFilePath(localUri);
                                    File file = new File(filePath);
                                    keepPinned = file.exists();
                                }
                            }

                            if(keepPinned) {
                                activity.extractService.setPinned(trackUri, true);
                            } else{
                                activity.extractService.setItemStatus(trackUri,
                                        CacheItem.CacheState.NONE);
                            }

                            changes = true;
                        }
                    }
                }
            }

            return new Boolean(changes);
        }

        @Override
        protected final void onPostExecute(Object obj){
            // The list is redrawn only when something changed and the task was not cancelled.
            if(((Boolean) obj).booleanValue()){
                if(!isCancelled()) {
                    if(activity.recyclerView != null){
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled(){
        }
    }

    /**
     * Handles the AudioService's local broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's list, so another list's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()){
                return;
            }

            if ("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be the exact name of a PlaybackState constant, because
                // valueOf does not accept any other text.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                switch (playerState) {
                    // Preparing shows the new track's text, switches to the pause button and
                    // resets the progress display to 0:00.
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null){
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared after a stop, unless it already shows the "no
                        // track" text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls sets the duration and starts the once-a-second progress
                        // updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }

                // Every state change redraws the rows, so the list reflects the current track and
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar is cached, that is after
                // updateControls has run since the last onStop.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.pelnoren.suaraayamhutan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.NOW_PLAYING_TEXT");

                // An empty text becomes "no track". A non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows "no track".
                if(nowPlayingText == null || nowPlayingText.length() == 0){
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))){
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.pelnoren.suaraayamhutan.broadcast.ERROR".equals(action)){
                String errorMessage = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.ERROR_MESSAGE");

                // An error broadcast without a message is ignored. A message replaces the track
                // title.
                if(errorMessage == null){
                    return;
                }

                setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded list, a missing saved list, a finished
     * expansion and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged;

                // Worked out before the swap below. playlistChanged is true when the service has
                // no list or holds the same list as the old one, and false when the service is
                // unbound. So when it is true audioService is never null, and the new list is
                // handed over.
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playlistChanged = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }
                else{
                    playlistChanged = false;
                }

                // Keep current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat and shuffle modes are read from preferences, so the loaded list takes
                // the user's current modes and not the ones stored in the file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio257743_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list again through the manager, which reads it from
                    // setCurrentPlaylist.
                    savePlaylist();

                    if(playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if(audioService != null && isPlayingCurrentPlaylist()){
                        // If the audio service is paused, the blink controller didn't get updated,
                        // so do it now.

                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we don't have a saved playlist, then build the expanded playlist.
                expandPlaylist();
            }
            else if("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without saving here, because expandPlaylist
                // asks the manager to save after expanding. The spinner is hidden whether or not a
                // list came back.
                boolean playlistChanged;

                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playlistChanged = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }
                else{
                    playlistChanged = false;
                }

                // Keep current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio257743_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefresh();
            }
            else if("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS");

                // The status has to be a PlaylistStatus constant name. Only ERROR_EXPANDING stops
                // the spinner, and other errors leave it running.
                if (stateString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track and player state.
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Callers have already set playlist to loadedPlaylist, so playlist is the new list here.
        // Nothing happens when the service is unbound.
        if(audioService == null || loadedPlaylist == null){
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null){
            // If the service holds a different object that the playlist reports as the same, the
            // service's current track is found in the new list. If the service is playing some
            // other playlist, the method returns and leaves the service alone.
            if(!servicePlaylist.equals((Object) playlist)){
                if(!servicePlaylist.isSamePlaylist(loadedPlaylist)){
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // The service's index is used as is only while it still points at the service's
                // current item. Otherwise the item is looked for in the new list, first by
                // equality and then by uri. For example, a track that moved from 3 to 5 is found
                // at 5.
                if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null){
                        index = loadedPlaylist.indexOf(currentItem);

                        if(index == -1){
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else{
                        index = -1;
                    }
                }

                // A track that is not found leaves the new list's current index unchanged.
                if(loadedPlaylist.isValidIndex(index)){
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the player's state, so rows and saved preferences show playing or
            // paused correctly.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and the playlist is there.
     */
    private void syncCache() {
        // Needs both the bound cache service and a playlist, and otherwise does nothing. The items
        // are copied into a new list for the background loop.
        if(extractService != null && playlist != null){
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for(int i = 0; i < playlist.size(); ++i){
                items.add(playlist.getItem(i));
            }
            cacheSyncTask.items = items;
            cacheSyncTask.execute();
        }
    }

    /**
     * Syncs the cache, puts the list into the adapter and scrolls back to the saved row. The
     * adapter is created on the first call, and later calls only swap its playlist.
     */
    private void refreshList() {
        syncCache();
        if(recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio257743
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences, separate from the named file that getPrefs returns.
        // savePreferences writes "listIndex" here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null){
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The same autoplay rule as in onServiceConnected, for a list that arrives after the
        // service is already bound. It plays only when the service is stopped, or paused on
        // another list.
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean listsAreEqual = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean listsAreEqual = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference stores a RepeatMode name, with OFF as the default. The playlist and service
     * fallbacks are reached only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;

        if(prefs != null) {
            String stateString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(stateString);
        }

        if(repeatMode == null){
            if(playlist != null){
                return playlist.repeatMode;
            }
            else if(audioService != null){
                return audioService.getRepeatMode();
            }
            else{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirror of getRepeatMode for shuffle: the "PLAYLIST_MODE" name, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;

        if(prefs != null) {
            String stateString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(stateString);
        }

        if(shuffleMode == null){
            if(playlist != null){
                return playlist.shuffleMode;
            }
            else if(audioService != null){
                return audioService.getShuffleMode();
            }
            else{
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION saved as 0. When there is a playlist,
     * its playback state and current index are saved too.
     */
    private void savePreferences(){
        if(layoutManager == null){
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(position == RecyclerView.NO_POSITION){
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null){
                editor.putInt("listIndex", position);

                if(playlist != null){
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The manager reads the list to save from setCurrentPlaylist, not from the intent, so the list
     * has to be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.SAVE",
                null, Audio257743.this, Audio257743_PlaylistManager.class);

        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257743_playlist.json");

        Audio257743_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Gives the manager an empty list with the right name, id and modes, together with the four
     * resource array ids, and asks it to expand and then save to the JSON file. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio257743_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio257743/playlist_738698_495624_257743";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio257743_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio257743_track_files
        );
        intent.putExtra(
                "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio257743_track_titles
        );
        intent.putExtra(
                "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio257743_track_descriptions
        );
        intent.putExtra(
                "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio257743_track_types
        );

        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257743_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Asks the manager for the saved JSON list. It answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when nothing usable is there, which leads to an expansion. minimumInterval is sent as the
     * maximum age in milliseconds.
     */
    private void loadPlaylist(long minimumInterval) {
        Intent intent = new Intent("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.action.LOAD",
                null, Audio257743.this, Audio257743_PlaylistManager.class);

        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio257743_playlist.json");
        intent.putExtra("com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumInterval);

        startService(intent);
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and that a ringtone is set only on a phone. Each failed
     * check shows a long toast and stops. SetRingtoneService then receives the item, the folder
     * and the type.
     */
    private void setRingtone(int trackIndex, int type){
        String externalStorageState = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(externalStorageState)){
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getTypeName(type)
            );

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if(playlist == null){
            Toast toast = Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
            );

            toast.show();
            return;
        }

        AudioItem audioItem = null;

        if(playlist.isValidIndex(trackIndex)){
            audioItem = playlist.getItem(trackIndex);
        }

        if(audioItem == null){
            Toast toast = Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
            );

            toast.show();
            return;
        }

        if(audioItem.type.isLiveStream()){
            String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE){
            Toast toast = Toast.makeText(
                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
            );

            toast.show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * The item id is the track position, and -1 goes to super. Every handled group returns true,
     * even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if(position != -1){
            switch(item.getGroupId()){
                // Groups 1 to 3 skip the write-settings step when it is already granted, and go on
                // to the storage-permission step with the group as request code.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if(shareEnabled) {
                        Intent intent = null;

                        if(playlist != null){
                            AudioItem audioItem = playlist.getItem(position);

                            if(audioItem != null) {
                                // The share text comes from the selected track. An empty result is
                                // replaced with a line naming the app, so the text is never empty.
                                String description = getNowPlayingText(audioItem);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else{
                                String toastText = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            String toastText = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog. Its onPrepareDialog starts
                // the actual lookup.
                case 6: {
                    AudioItem audioItem = playlist == null ? null
                            : playlist.getItem(position);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                    break;

                case 11: {
                    AudioItem audioItem = playlist == null ? null
                            : playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0 a PendingIntent matching an earlier one would be reused, so
                            // distinct codes keep the intents for different tracks apart.
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playServiceIntent = new Intent(
                                    "com.pelnoren.suaraayamhutan.audio.action.PLAY", null, this, AudioService.class
                            );
                            playServiceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", position);

                            playServiceIntent.putExtra(
                                    "com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0
                            );

                            if(currentPlaylist != null) {
                                playServiceIntent.putExtra(
                                        "com.pelnoren.suaraayamhutan.extra.PLAYLIST_ID", currentPlaylist.id
                                );
                            }

                            playServiceIntent.putExtra(
                                    "com.pelnoren.suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio257743_PlaylistManager.getActionPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra("com.pelnoren.suaraayamhutan.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent =
                                    Audio257743_PlaylistManager.createLoadIntent(
                                            this, "Audio257743_playlist.json"
                                    );

                            // A load intent for the playlist manager goes along with the play
                            // intent, under the PLAYLIST_LOAD_INTENT extra.
                            playServiceIntent.putExtra(
                                    "com.pelnoren.suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.next(), loadPlaylistIntent, 0
                                    )
                            );

                            PendingIntent pending = PendingIntent.getService(this, id,
                                    playServiceIntent, 0);

                            if (pending != null) {
                                Intent intent;

                                // When bound, the cache service downloads and starts the play
                                // intent itself. When unbound, a DOWNLOAD intent with the autoplay
                                // extras starts the cache service instead.
                                if (extractService != null) {
                                    extractService.download(audioItem.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY_INTENT", pending);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                String toastText = getString(
                                        R.string.error_unable_to_start_audio_service
                                );

                                Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    AudioItem audioItem = playlist == null ? null
                            : playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            if (extractService != null) {
                                extractService.startDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelnoren.suaraayamhutan.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service, and otherwise nothing happens.
                case 13: {
                    if (playlist != null && extractService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            extractService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing and stopping act only when the chosen row is the current track of the
                // list the service is playing. Any other row is ignored.
                case 16:
                {
                    boolean playingSelectedTrack = false;

                    if (audioService != null && playlist != null) {
                        boolean playingList =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingList) {
                            playingSelectedTrack = playlist.isCurrentIndex(position);
                        }
                    }

                    if (playingSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

                case 17:
                {
                    boolean playingSelectedTrack = false;

                    if (audioService != null && playlist != null) {
                        boolean playingList =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingList) {
                            playingSelectedTrack = playlist.isCurrentIndex(position);
                        }
                    }

                    if (playingSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

                // Resets a track's saved progress to 0. The current track is also sought to its
                // start, and a track that is not current is reset only in the cache.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean trackUpdated = false;

                        boolean playingSelectedTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);

                        if (playingSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (extractService != null) {
                                extractService.setProgress(playlist.getUri(position), 0);
                            }

                            trackUpdated = true;
                        }
                        else if (extractService != null) {
                            extractService.setProgress(playlist.getUri(position), 0);

                            trackUpdated = true;
                        }

                        if(trackUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the downloaded file, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                case 19: {
                    AudioItem audioItem = playlist == null ? null
                            : playlist.getItem(position);

                    if (audioItem != null) {
                        Intent intent;

                        if (extractService != null) {
                            extractService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.pelnoren.suaraayamhutan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.pelnoren.suaraayamhutan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

                default: return super.onContextItemSelected(item);
            }
        }
        else{
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the transport and mode buttons. The play, pause and stop buttons do nothing while
     * the service is unbound. Prev and next fall back to moving this activity's own current index
     * when the service is not on this list.
     */
    @Override
    public void onClick(View view) {
        if(view == null){
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Play resumes at the list's current index, or index 0 when there is no playlist.
                int trackIndex = 0;

                if(playlist != null){
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra(
                        "com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", trackIndex
                );

                intent.putExtra(
                        "com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0
                );

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);

                return;
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(intent);

                return;
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(intent);

                return;
            } else {
                // Only the local current row moves. Nothing plays until the play button or a row
                // is pressed.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }

                    return;
                } else {
                    String toastText = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(intent);

                return;
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }

                    return;
                } else {
                    String toastText = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            switch(shuffleMode){
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }

            return;
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode){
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

            return;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player with a START intent and binds the cache service, then registers the three
     * local receivers. Each one is registered only when its field is null, so repeated onStart
     * calls do not register it twice. onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!audioBound && !connecting){
            connecting = true;

            Intent intent = new Intent("com.pelnoren.suaraayamhutan.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.pelnoren.suaraayamhutan.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound){
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection callback arrives, so a second onStart does not bind again
            // before it.
            cacheBound = true;
        }

        if(audioReceiver == null){
            IntentFilter receiverFilter = new IntentFilter("com.pelnoren.suaraayamhutan.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null){
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter receiverFilter = new IntentFilter("com.pelnoren.suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null){
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if(playlistReceiver == null){
            IntentFilter receiverFilter = new IntentFilter("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null){
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Resets the controls to "no track" until the service connects and updates them again.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views that
     * the next start looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio257743_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || connecting){
            unbindService(playerConnection);
            audioBound = false;
            connecting = false;
        }
        if (cacheBound){
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null){
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * When the manager has an expanded list, it is expanded again. When it has a saved list, the
     * list is reloaded with the 86,400,000 ms maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable){
            AdHelper.refresh();

            PlaylistStatus status = Audio257743_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retrievedNonConfigurationInstance = false;
    }

    /**
     * Stores the track info fields under the keys that onCreate reads. The scroll offset is taken
     * from the live view only while the dialog is showing, and is left out of the bundle
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null){
            View tv = trackInfoView.findViewById(R.id.scrollview);

            if(tv != null){
                trackInfoScrollY = tv.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retrievedNonConfigurationInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged. The control colour,
     * including -1, goes on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if(backgroundColor != -1){
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if(layout != null){
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is always shown as an action. The refresh item is kept only when
     * needRefreshAction is set, and a spinner asked for before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction){
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Setup the current selection for shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null) {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null){
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = submenu.findItem(itemId);

                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Setup the current selection for repeat mode.
        item = menu.findItem(R.id.repeat_mode);

        if(item != null) {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null){
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                // Repeat entries default to off. ONE_TRACK and ALL_TRACKS choose the single and
                // all entries.
                switch(repeatMode){
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = submenu.findItem(itemId);

                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;

        // Handle presses on the action bar items
        switch(item.getItemId()){
            case R.id.refresh:
                {
                    // Saves the scroll position before rebuilding the list, so refreshList can
                    // return to it.
                    savePreferences();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                result = true;
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected also gets the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries are not handled here and go on to super.
                if(playlist == null){
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);

                result = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist == null){
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                result = true;
                break;

            case R.id.repeat_mode_single:
                if(playlist == null){
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                result = true;
                break;

            case R.id.share:
                {
                    String description = "";

                    // When the service has a prepared track, the share text is "listening to" plus
                    // its now-playing text, followed by the uri when the item can be shared.
                    // Otherwise the current playlist item is used, and an empty text falls back to
                    // the app name.
                    if(audioService != null && audioService.isPrepared()){
                        String nowPlaying = audioService.getNowPlayingText();

                        if(nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))){
                            description = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null && currentItem.isShareable()){
                            if(description.length() > 0){
                                description = description + " ";
                            }

                            description = description + currentItem.uri;
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1){
                        description = getNowPlayingText(playlist.getCurrentItem());
                    }

                    if(description.length() == 0){
                        description = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(intent);
                }

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;

            case R.id.goto_current_track:
                {
                    String toastText = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    toast.show();
                }

                result = true;
                break;
        }

        if(!result){
            if(super.onOptionsItemSelected(item)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the spinner and forgets any request to start it.
     */
    private void hideRefresh(){
        if(refreshItem != null){
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows the spinner on the refresh item, or remembers to show it once onCreateOptionsMenu
     * creates the item.
     */
    private void updateRefreshItem(){
        if(refreshItem != null){
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else{
            startProgressWhenReady = true;
        }
    }

    /**
     * Reacts only to the user's drags. The service seeks only when it is playing this list, and
     * the time label follows the thumb whenever the service is bound.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Updates the bar and time label, then runs again 1000 ms later while the service keeps
     * playing. The loop ends by itself once playback stops, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null){
                if(seekBar != null) {
                    int pos = audioService.getPosition();

                    if(pos != -1){
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else{
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible while paused. Ticks do
     * nothing until the label has been cached.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null){
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the label visible. It acts only when the label is cached.
     */
    private void stopBlink(){
        if(blinkController != null) {
            if(currentTimeView != null){
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Syncs the seek bar, the times, the title and the buttons with the service. With the service
     * on this list, the bar is enabled and set from the prepared player. Otherwise everything is
     * reset to 0:00 and "no track" and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null){
            if(audioService != null){
                if(isPlayingCurrentPlaylist()){
                    // Show the current progress.
                    seekBar.setEnabled(true);

                    if(audioService.isPrepared()){
                        seekBar.setMax(audioService.getDuration());

                        // The service's text replaces the title only when no title is set yet or
                        // it shows "no track", so an error message already shown is kept.
                        if(titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))){
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int pos = audioService.getPosition();

                        String posText;

                        if(pos != -1){
                            seekBar.setProgress(pos);
                            posText = TimeFormatter.format(pos);
                        }
                        else{
                            seekBar.setProgress(0);
                            posText = "0:00";
                        }

                        setCurrentTime(posText);

                        int duration = audioService.getDuration();

                        if(duration != -1){
                            posText = TimeFormatter.format(duration);
                        }
                        else{
                            posText = "0:00";
                        }

                        setTotalTime(posText);

                        // Starts the once-a-second progress updater, but only while actually
                        // playing.
                        if(audioService.isPlaying()){
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else{
                        seekBar.setProgress(0);
                    }

                    seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                    updatePlayPauseButtons(audioService.isPlaying());

                    return;
                }
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for a track. For example, title "Song", album "A" and artist "B" give
     * "Song (A, B)", and a shareable item adds a space and its uri. With no title the uri alone is
     * used. The result is wrapped in the "listening to" string.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if(item != null) {
            String itemTitle = item.title;

            if(itemTitle != null && itemTitle.length() > 0){
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumExists = album != null && album.length() > 0;

                boolean artistExists = artist != null && artist.length() > 0;

                boolean yearExists = year != null && year.length() > 0;

                if(albumExists || artistExists || yearExists) {
                    String albumString = itemTitle + " (";
                    if (albumExists) {
                        albumString += album;
                        if (artistExists) {
                            albumString += ", " + artist;
                        }
                        if (yearExists) {
                            albumString += ", " + year;
                        }
                    } else if (artistExists) {
                        albumString += artist;
                        if (yearExists) {
                            albumString += ", " + year;
                        }
                    } else if (yearExists) {
                        albumString += year;
                    }

                    itemTitle = albumString + ")";
                }

                if(item.isShareable()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                }
                else {
                    title = itemTitle;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the shared themeHelper, with the "material" key, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable(){
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
