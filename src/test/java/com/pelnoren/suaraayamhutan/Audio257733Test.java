/*
 * Checks the Audio257733 screen under Robolectric: play and pause, shuffle and repeat modes that
 * outlive the screen, share text, track info for an asset and for a live stream, setting ringtone,
 * notification and alarm sounds, and downloading a remote row into the audio cache. The rule is
 * given the screen's playlist manager, the downloader, and the cache loader and saver. Helpers
 * open the screen, pick context-menu items by group, and serve the remote row from a local
 * HttpServer on the host and port of that row's uri. The groups used here are 1 to 3 for sound
 * types, 4 for share, 6 for track info, 11 and 12 for download, and 19 for delete.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257733Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257733_PlaylistManager.class,
        FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class);
    private final Application app = screens.app;
    private final AudioService service = screens.service;
    private Audio257733 activity;

    /** Opens the screen from the launcher's list and lets its manager and the service answer. */
    private void open() {
        activity = screens.launch(Audio257733.class).get();
        // The screen has no adapter right after launch; the rows are present only after deliver.
        assertNull(adapter());
        screens.deliver();
    }

    private Intent next() {
        // Idling first records any service started from queued main-thread work before the next
        // started intent is taken; null means none was started.
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) activity.playlistView.getAdapter();
    }

    /** A row's context menu. */
    private ContextMenuBuilder menu(int row) {
        // Scrolling and idling gives the row a bound view, because
        // findViewHolderForAdapterPosition returns null for a row that has none.
        activity.playlistView.scrollToPosition(row);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.playlistView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks an item of a row's context menu, by its group. */
    private void contextMenu(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            // Each item of the given group is selected, in menu order.
            if (menu.getItem(i).getGroupId() == group) activity.onContextItemSelected(menu.getItem(i));
        }
    }

    /** The groups of a row's download entries (11 to 19). */
    private List<Integer> downloads(int row) {
        ContextMenuBuilder menu = menu(row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only groups above 10 are kept, so the sound, share and info entries drop out; an
            // empty list means the row offers no download or delete entry.
            if (menu.getItem(i).getGroupId() > 10) groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Serves the remote row's sound at its address while the job runs. */
    private static void serving(byte[] sound, Job job) throws Exception {
        // localhost:8733 is where the remote row's uri points, as shareBuildsItsText shows; a
        // backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8733), 0);
        server.createContext("/forest_chorus.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            job.run();
        } finally {
            // Stopping the server in finally frees the port even when the job throws, so a later
            // test can bind it again.
            server.stop(0);
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    /** The track-info dialog's text in a view, after the lookup the menu started. */
    private String trackInfo(int row, int viewId) throws Exception {
        contextMenu(row, 6);
        // get waits for the background lookup, and idle runs what the lookup posts to the main
        // thread, so the latest dialog is the one it opened.
        activity.trackInfoTask.get();
        idle();
        return text(ShadowDialog.getLatestDialog(), viewId);
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysATap() {
        open();
        // There are five rows: row 0 is a bundled asset, row 3 is the remote track and row 4 is
        // the live stream Forest live.
        assertEquals(5, adapter().getItemCount());
        assertEquals("Forest live", adapter().getItem(4).title);
        assertSame(PlaylistStatus.SAVED, Audio257733_PlaylistManager.readStatus(activity));
        // A fresh launch plays the first track.
        assertEquals("Dawn crow", text(activity, R.id.track_title));

        activity.playlistView.findViewHolderForAdapterPosition(1).itemView.performClick();
        screens.deliver();
        assertSame(adapter().getItem(1), service.getCurrentItem());
        assertEquals("Alarm call", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Pause and play swap places: once paused, play is VISIBLE and pause is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Two taps on repeat from the launch state give ALL_TRACKS.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Leaving saves the playlist; another visit loads it, and it takes the stored modes.
        Playlist first = service.getPlaylist();
        // Pausing and stopping the first controller is the leaving that saves the playlist; the
        // second controller is added to screens.opened so the rule tracks it as well.
        screens.opened.get(0).pause().stop();
        ActivityController<Audio257733> again = Robolectric.buildActivity(Audio257733.class).setup();
        screens.opened.add(again);
        activity = again.get();
        screens.deliver();
        // A different Playlist object shows that the modes came from the stored copy and not from
        // the object the service already held.
        assertNotSame(first, service.getPlaylist());
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Forest");
        open();
        // Row 0 is the asset, so its artist tag comes back; no title tag was set, and the title
        // line shows the row's own title.
        assertEquals("Jungle Fowl", trackInfo(0, R.id.artist_text));
        assertEquals("Dawn crow", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // Robolectric's showDialog prepares a dialog only when it creates it.
        activity.removeDialog(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8733), 0);
        server.createContext("/7.html", exchange -> {
            // The expected text reuses this body's fields: 3 listeners, 2 unique, peak 7, max 50
            // and 128 kbps, and the last field, Morning chorus, is added to the title after a
            // blank line.
            byte[] body = "<body>3,1,7,50,2,128,Morning chorus</body>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Row 4 is the live stream, so its info dialog carries the status text built from this
            // page.
            assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\n"
                + "Bitrate: 128 kbps", trackInfo(4, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
        assertEquals("Forest live\n\nMorning chorus", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void shareBuildsItsText() {
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Dawn crow",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A remote track's text carries its uri.
        contextMenu(3, 4);
        assertEquals("Listening to Forest chorus http://localhost:8733/forest_chorus.mp3",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefreshWithShuffleOnPlaysInAShuffledOrder() {
        open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        boolean shuffled = false;
        // Up to ten refreshes are tried, because a single shuffled order can match list order.
        // Each round plays from row 0 and presses next four times, and the order counts as
        // shuffled once the current index differs from the step count.
        for (int round = 0; round < 10 && !shuffled; round++) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            screens.deliver();
            activity.playlistView.findViewHolderForAdapterPosition(0).itemView.performClick();
            screens.deliver();
            for (int next = 1; next < 5; next++) {
                activity.findViewById(R.id.next).performClick();
                screens.deliver();
                shuffled |= service.getPlaylist().getCurrentIndex() != next;
            }
        }
        assertTrue(shuffled);
    }

    /** The context menu's sound entries, through the permission steps to SetRingtoneService. */
    @Test
    public void setsEachSoundTypeFromTheContextMenu() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        byte[] asset = read(app.getAssets().open("Audio257733/playlist_738698_495624_257733/dawn_crow.mp3"));
        // Groups 1, 2 and 3 map to types[group - 1]: ringtone, notification and alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextMenu(0, group);
            Intent intent = next();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // handleIntent runs the service's work on this thread, so the new default sound is set
            // before it is read.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void refusesASoundWithoutStorageOrFromALiveStream() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        open();
        // Storage is not mounted yet, so the alarm entry on row 0 gives the no-storage toast;
        // mounting it then lets row 4 reach the live-stream refusal instead.
        contextMenu(0, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(4, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // Neither refusal starts SetRingtoneService or any other service.
        assertNull(next());
    }

    @Test
    public void aFailedCopyLeavesNoSoundRowBehind() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Pointing row 0 at a file that does not exist makes the copy fail inside the service.
        adapter().getItem(0).uri = "missing.mp3";
        contextMenu(0, 1);
        Robolectric.buildIntentService(SetRingtoneService.class, next()).create().handleIntent();
        List<Uri> deleted = shadowOf(app.getContentResolver()).getDeletedUris();
        // Exactly one uri under the external audio table is deleted, so the row made for the sound
        // is removed again, and no ringtone default is set.
        assertEquals(1, deleted.size());
        assertTrue(deleted.get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The remote row downloads into the cache and plays from there; deleted, it offers the download again. */
    @Test
    public void downloadAndPlayFromTheMenuThenDelete() throws Exception {
        // Every AsyncTask runs inline on the calling thread, so the download finishes inside
        // serving, before the server stops.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        byte[] sound = "ID3 forest chorus".getBytes();
        serving(sound, () -> {
            open();
            // Only the remote row 3 offers the two download entries; the asset row 0 and the live
            // row 4 offer none.
            assertEquals(asList(11, 12), downloads(3));
            assertEquals(asList(), downloads(0));
            assertEquals(asList(), downloads(4));
            contextMenu(3, 11);
            screens.deliver();
        });
        // These checks run after the server has stopped, so the bytes and the playback come from
        // the cache file, and isStreaming is false.
        String path = screens.cache.getFilePath(adapter().getItem(3).uri);
        assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));
        assertSame(adapter().getItem(3), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Once the track is cached, the row offers only group 19, the delete entry.
        assertEquals(asList(19), downloads(3));

        contextMenu(3, 19);
        idle();
        // Deleting removes the file and brings back both download entries.
        assertFalse(new File(path).exists());
        assertEquals(asList(11, 12), downloads(3));
    }

    @Test
    public void aDownloadStaysInTheCacheAcrossARestart() throws Exception {
        // The executor is not overridden here, so the download has to finish during deliver inside
        // serving, while the server is still up.
        serving("ID3 forest chorus".getBytes(), () -> {
            open();
            contextMenu(3, 12);
            screens.deliver();
        });
        screens.close();
        // After the screens close and the cache service is destroyed, its map file must exist on
        // disk.
        screens.cache.onDestroy();
        screens.deliver();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: no map in memory, a new cache service.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        screens.bindCache(Robolectric.buildService(AudioCacheService.class).create().get());
        open();
        // Row 3 shows only the delete entry, so the download survived the restart.
        assertEquals(asList(19), downloads(3));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, and each chunk is copied by its actual count
        // because the last one can be short.
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
