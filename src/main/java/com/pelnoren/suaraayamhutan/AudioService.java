package com.pelnoren.suaraayamhutan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands over with setPlaylist through one MediaPlayer: bundled
 * tracks from the assets, other tracks from their uri. Screens bind with START, drive it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and follow it through local broadcasts. While a
 * track plays, a foreground notification reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.pelnoren.suaraayamhutan.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The download cache file that all screens share. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The playlist a manager loaded last. Managers set it from their worker thread before they
     * broadcast PLAYLIST_LOADED, which is when a play-after-download request picks it up.
     */
    private static Playlist loadedPlaylist;

    /** Where the next prepared track starts, in ms; a seek before it is prepared lands here. */
    int startPosition;
    /** Whether a play-after-download request still plays once its playlist is loaded. */
    private boolean autoPlay;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist currentItem was played from. */
    private Playlist currentPlaylist;
    /** Whether currentItem plays from its uri over the network. */
    private boolean streaming;
    /** A pause asked for while the track was preparing; it stays paused once prepared. */
    private boolean pauseWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private int playerType;
    private int pendingIndex;
    /**
     * Hears from the manager of a play-after-download request's playlist once: the playlist it
     * loaded plays from the requested track, unless autoplay was turned off meanwhile.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.unregisterReceiver(this);
            Playlist loaded = takeLoadedPlaylist();
            if (autoPlay && loaded != null
                    && intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")) {
                autoPlay = false;
                playlist = loaded;
                play(pendingIndex);
            }
        }
    };

    public static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The managers pass the playlist that is about to be replaced by its expansion; a replaced
     * playlist is not picked up later.
     */
    public static synchronized void onPlaylistExpanded(Playlist playlist) {
        if (loadedPlaylist != null && loadedPlaylist.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    private static synchronized Playlist takeLoadedPlaylist() {
        Playlist playlist = loadedPlaylist;
        loadedPlaylist = null;
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
        }
    }

    /**
     * Screens bind with the START intent, or with a PLAY intent when they were not bound yet;
     * either way the binder is all they get here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play-after-download request for a playlist the service does not hold has the
            // playlist's manager load it from its file, and plays once it is loaded.
            if (loadIntent != null && (playlist == null || playlistId == null
                    || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index,
                    intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        player.release();
        super.onDestroy();
    }

    private void waitForPlaylist(String managerPrefix, int index, String title,
            PendingIntent loadIntent) {
        pendingIndex = index;
        autoPlay = true;
        if (title != null) setNowPlayingText(title);
        broadcastManager.unregisterReceiver(playlistReceiver);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    /**
     * Resumes when the track at index is the paused one of the same playlist, otherwise plays it
     * from its start.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (state == PlaybackState.Paused && playlist.isSamePlaylist(currentPlaylist)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Makes the track at index current and prepares it; an invalid index plays nothing. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentPlaylist = playlist;
        pauseWhenPrepared = false;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        player.reset();
        streaming = false;
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A track that the download cache holds plays from its cached file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                streaming = cache == null || !cache.isCached(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail() {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist moves on by its repeat and shuffle modes: ONE_TRACK keeps the track, ALL_TRACKS
     * wraps round at the end, and OFF stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.isSamePlaylist(currentPlaylist)
                && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mirrors the state into the playlist and broadcasts it. The notification is in the
     * foreground while a track is preparing or playing, stays without it while paused and goes
     * when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (playlist != null) {
            Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only stores the playlist; nothing plays until a PLAY intent arrives. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** -1 while no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track that is neither bundled nor in the download cache plays from its uri over the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public void seekTo(int position) {
        if (!isPrepared()) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /** The modes are the playlist's own. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
