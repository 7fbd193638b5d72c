package com.pelnoren.suaraayamhutan;

import android.content.Intent;

/**
 * An audio screen: its playlist comes through Audio257741_PlaylistManager (loaded from its saved
 * file, or expanded from the four resource arrays and saved), plays through AudioService, and each
 * track offers track info, ringtone, notification and alarm sound, and sharing. The body is
 * PlaylistScreen's; this screen names its manager's actions (from getPrefix()) and extras, its
 * resources and its track-info helpers.
 */
public class Audio257741 extends PlaylistScreen {

    private static final String PLAYLIST_NAME = "Audio257741/playlist_738698_495624_257741";
    private static final String PLAYLIST_FILE = "Audio257741_playlist.json";
    /** The manager keeps these extras private; their names are the ones all managers share. */
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";

    @Override
    boolean isLoadingOrExpanding() {
        return Audio257741_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isExpanding() {
        return Audio257741_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio257741_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent() {
        return Audio257741_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    String getMaxAgeExtra() {
        return Audio257741_PlaylistManager.EXTRA_MAX_AGE;
    }

    @Override
    Intent createSaveIntent() {
        return new Intent(Audio257741_PlaylistManager.getPrefix() + "action.SAVE", null, this, Audio257741_PlaylistManager.class)
                .putExtra(Audio257741_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    }

    @Override
    Intent createExpandIntent() {
        Intent intent = new Intent(Audio257741_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio257741_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio257741_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio257741_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio257741_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio257741_track_types);
        intent.putExtra(Audio257741_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio257741_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio257741_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLoadedBroadcast() {
        return Audio257741_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    }

    @Override
    String getNotLoadedBroadcast() {
        return Audio257741_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    }

    @Override
    String getExpandedBroadcast() {
        return Audio257741_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    }

    @Override
    String getErrorBroadcast() {
        return Audio257741_PlaylistManager.BROADCAST_ERROR;
    }

    @Override
    String getStatusExtra() {
        return Audio257741_PlaylistManager.EXTRA_STATUS;
    }

    @Override
    int getTitleId() {
        return R.string.Audio257741_activity_title;
    }

    @Override
    int getRowLayoutId() {
        return R.layout.audio_list_row_audio257741;
    }

    @Override
    String getPlaylistName() {
        return PLAYLIST_NAME;
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new Audio257741ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTagsListener(AudioItem item) {
        return new Audio257741TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTagsStep(AudioItem item) {
        return new Audio257741ResetRunnable(this, item);
    }

    @Override
    Runnable createNoItemStep() {
        return new Audio257741ToastRunnable(this);
    }

    // The track-info steps under the names the helpers call.

    /** A stream's result, from Audio257741ResultCallback. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        showStreamInfo(item, info);
    }

    /** Ends the lookup. */
    static void dismissTrackInfoProgress(Audio257741 activity) {
        activity.endTrackInfoLookup();
    }

    /** Dialog 2 opens at its top for a new track. */
    static void updateTrackInfoFields(Audio257741 activity) {
        activity.scrollTrackInfoToTop();
    }

    /** The looked-up track is no longer pending. */
    static void prepareTrackInfoDialog(Audio257741 activity) {
        activity.clearPendingTrackInfo();
    }
}
