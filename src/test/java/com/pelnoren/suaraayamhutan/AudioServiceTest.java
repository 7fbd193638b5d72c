/*
 * Tests AudioService playback driven by start commands, under Robolectric. ShadowMediaPlayer
 * supplies one-second remote tracks, and the main looper's clock is advanced to reach track ends.
 * setUp records the service's local broadcasts, creates the service and hands it a two-track
 * remote playlist for the Audio257730 screen. received() turns the recorded broadcasts into short
 * strings and clears them, so each assertion sees only what the latest steps sent. The tests cover
 * play, pause, resume and stop, next and previous, repeat modes, playback errors, a play request
 * whose playlist must be loaded first, and a pause that arrives during preparation.
 */
package com.pelnoren.suaraayamhutan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.pelnoren.suaraayamhutan.";
    private static final String ONE = "http://localhost/one.mp3";
    private static final String TWO = "http://localhost/two.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track lasts 1000 ms and has no preparation delay, so one idle(1000) reaches a
        // track's end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is only created, not started; commands arrive later through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The list has the same two remote files as the shadow's media info, so either track can
        // be prepared.
        playlist = playlist(new String[] {ONE, TWO}, "REMOTE", "REMOTE");
        service.setPlaylist(playlist);
    }

    /**
     * Titles are fixed to One and Two, so callers pass exactly two files; types give each track's
     * kind, such as REMOTE or ASSET.
     */
    private static Playlist playlist(String[] files, String... types) {
        return new Playlist.PlaylistBuilder(P + "Audio257730", "Audio257730/list")
            .addTracks(files, new String[] {"One", "Two"}, new String[2], types).build();
    }

    private void send(String action, int index) {
        // Every command uses startId 1. idle(0) runs the main-looper tasks already due without
        // moving the clock, so no track ends here.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void idle(int millis) {
        // idleFor moves the looper clock forward, which fires completions and errors scheduled
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, each as its action's last part and its extras' values. */
    private List<String> received() {
        List<String> out = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The action loses its prefix, and the extras' values follow in sorted key order so
            // the text is stable, for example "STATE_CHANGED 0 Playing".
            String text = intent.getAction().substring((P + "broadcast.").length());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : new TreeSet<>(extras.keySet())) text += " " + extras.get(key);
            }
            out.add(text);
        }
        broadcasts.clear();
        return out;
    }

    @Test
    public void playsPausesResumesAndStopsWithItsBroadcasts() {
        // Playing index 1 sends, in order, the track change, the now-playing text, Preparing, and
        // then Playing once the zero-delay preparation ends.
        send(service.getPlayAction(), 1);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED 0 Preparing",
            "STATE_CHANGED 0 Playing"), received());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent reopens the playlist's own screen and marks
        // that it came from the notification.
        Intent screen =
            shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio257730", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // The seek is reported as POSITION_CHANGED 500 before the Paused state.
        service.seekTo(500);
        send(service.getPauseAction(), -1);
        assertEquals(asList("POSITION_CHANGED 500", "STATE_CHANGED 0 Paused"), received());
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 1);
        assertEquals(asList("STATE_CHANGED 0 Playing"), received());
        assertEquals(500, service.getPosition());

        // Stop resets the position to -1 and releases the foreground notification.
        send(service.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED 0 Stopped"), received());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesByNextPreviousAndAtTrackEndByRepeatMode() {
        // Play at index 0, then next moves to index 1 and previous returns to index 0.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // OFF: the first track's end plays the second, the second's end stops.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());

        // With ONE_TRACK, track 1's end restarts the same index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of track 1, the last one, wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A list another screen hands over while a track plays does not start when it ends.
        service.setPlaylist(new Playlist.PlaylistBuilder(P + "Audio257733", "Audio257733/list")
            .addTracks(new String[] {ONE, TWO}, new String[] {"One", "Two"}, new String[2],
                new String[] {"REMOTE", "REMOTE"}).build());
        // The handed-over list's first track does not start, so the service is stopped once the
        // running track ends.
        idle(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatCannotBePlayedEndsInError() {
        String broken = "http://localhost/broken.mp3";
        // The shadow player raises error code 1 with extra 0 at 100 ms into playback of this
        // source.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        // The ASSET track names a bundled file that does not exist, and the REMOTE one carries the
        // scheduled error.
        playlist = playlist(new String[] {"missing.mp3", broken}, "ASSET", "REMOTE");
        service.setPlaylist(playlist);

        // A bundled track that is not there fails at once.
        send(service.getPlayAction(), 0);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED 0 Preparing",
            "STATE_CHANGED 0 Stopped", "ERROR Unable to play this track"), received());
        // A player error during playback ends it the same way.
        send(service.getPlayAction(), 1);
        // Advancing 100 ms reaches the scheduled error while track Two is playing.
        idle(100);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED 0 Preparing",
            "STATE_CHANGED 0 Playing", "STATE_CHANGED 0 Stopped", "ERROR Unable to play this track"), received());
        assertTrue(service.isStopped());
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistAndThenPlays() {
        // With no playlist, the play request carries the playlist id, the manager's action prefix,
        // the title to show and a PendingIntent that loads the list.
        service.setPlaylist(null);
        Intent loadIntent = new Intent("manager.action.LOAD").setClassName(context, "Manager");
        PendingIntent load = PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "audio.action.PLAY")
            .putExtra(P + "extra.TRACK_INDEX", 1)
            .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "manager.")
            .putExtra(P + "extra.TITLE", "Two")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        // The service fires the load intent and shows the given title while it waits.
        assertEquals("manager.action.LOAD",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Two", service.getNowPlayingText());

        // The list is handed over before the broadcast, which is built from the same "manager."
        // prefix with the DEFAULT category; that broadcast then starts track 1.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            new Intent("manager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPauseWhilePreparingHoldsAndOnlyTheSameListsPausedTrackResumes() {
        // This command is not idled, so preparation has not finished when the pause arrives; the
        // pause must still leave the service paused.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getPauseAction(), -1);

        // Another screen's list with the same file plays it from its start, under its own title.
        Playlist other = new Playlist.PlaylistBuilder(P + "Audio257733", "Audio257733/list")
            .addTracks(new String[] {ONE}, new String[] {"Other"}, new String[1], new String[] {"REMOTE"}).build();
        service.setPlaylist(other);
        // Broadcasts from the earlier steps and from setPlaylist are discarded, so only those of
        // the next play are compared.
        received();
        send(service.getPlayAction(), 0);
        // Play on the same file from another list starts that list's own item and sends a full
        // preparation sequence.
        assertSame(other.getItem(0), service.getCurrentItem());
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Other", "STATE_CHANGED 0 Preparing",
            "STATE_CHANGED 0 Playing"), received());
    }
}
