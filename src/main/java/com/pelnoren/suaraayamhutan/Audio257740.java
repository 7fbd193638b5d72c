package com.pelnoren.suaraayamhutan;

import android.content.Intent;

/**
 * An audio screen: its playlist comes through Audio257740_PlaylistManager (loaded from its saved
 * file, or expanded from the four resource arrays and saved), plays through AudioService, and each
 * track offers track info, ringtone, notification and alarm sound, and sharing. The body is
 * PlaylistScreen's; this screen names its manager's public constants, its resources and its
 * track-info helpers.
 */
public class Audio257740 extends PlaylistScreen {

    private static final String PLAYLIST_NAME = "Audio257740/playlist_738698_495624_257740";
    private static final String PLAYLIST_FILE = "Audio257740_playlist.json";

    @Override
    boolean isLoadingOrExpanding() {
        return Audio257740_PlaylistManager.isBusyLoading(this);
    }

    @Override
    boolean isExpanding() {
        return Audio257740_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio257740_PlaylistManager.isBusySaving(this);
    }

    @Override
    Intent createLoadIntent() {
        return Audio257740_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    String getMaxAgeExtra() {
        return Audio257740_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
    }

    @Override
    Intent createSaveIntent() {
        return new Intent(Audio257740_PlaylistManager.ACTION_SAVE, null, this, Audio257740_PlaylistManager.class)
                .putExtra(Audio257740_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    }

    @Override
    Intent createExpandIntent() {
        Intent intent = new Intent(Audio257740_PlaylistManager.ACTION_EXPAND, null, this, Audio257740_PlaylistManager.class);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio257740_track_files);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio257740_track_titles);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio257740_track_descriptions);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio257740_track_types);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio257740_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio257740_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio257740_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLoadedBroadcast() {
        return Audio257740_PlaylistManager.BROADCAST_LOADED;
    }

    @Override
    String getNotLoadedBroadcast() {
        return Audio257740_PlaylistManager.BROADCAST_NOT_LOADED;
    }

    @Override
    String getExpandedBroadcast() {
        return Audio257740_PlaylistManager.BROADCAST_EXPANDED;
    }

    @Override
    String getErrorBroadcast() {
        return Audio257740_PlaylistManager.BROADCAST_ERROR;
    }

    @Override
    String getStatusExtra() {
        return Audio257740_PlaylistManager.EXTRA_STATUS;
    }

    @Override
    int getTitleId() {
        return R.string.Audio257740_activity_title;
    }

    @Override
    int getRowLayoutId() {
        return R.layout.audio_list_row_audio257740;
    }

    @Override
    String getPlaylistName() {
        return PLAYLIST_NAME;
    }

    @Override
    HtmlFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
        return new Audio257740ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTagsListener(AudioItem item) {
        return new Audio257740TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTagsStep(AudioItem item) {
        return new Audio257740ResetRunnable(this, item);
    }

    @Override
    Runnable createNoItemStep() {
        return new Audio257740ToastRunnable(this);
    }

    // The track-info steps under the names the helpers call.

    /** A stream's result, from Audio257740ResultCallback. */
    void onShoutcastInfoFetched(AudioItem item, ShoutcastInfo info) {
        showStreamInfo(item, info);
    }

    /** Ends the lookup. */
    void removeTrackInfoDialog() {
        endTrackInfoLookup();
    }

    /** Dialog 2 opens at its top for a new track. */
    void mayShowTrackInfo() {
        scrollTrackInfoToTop();
    }

    /** The looked-up track is no longer pending. */
    void createTrackInfoDialog() {
        clearPendingTrackInfo();
    }
}
