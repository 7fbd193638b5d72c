/*
 * Tests Playlist directly, with Robolectric supplying the application context that file storage
 * needs. It covers building items from parallel arrays, saving to and loading from an app-private
 * JSON file through PlaylistStorage, and load failures. It also checks how advance and previous
 * move the current index under each repeat mode and under shuffle.
 */
package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of n asset tracks named t0.mp3 to t(n-1).mp3, using each file name also as
     * the title and the description.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder("Owner", "Owner/list")
            .addTracks(files, files, files, types).build();
    }

    @Test
    public void builderMakesItemsFromArrays() {
        // The four arrays are parallel: entry i of the files, titles, descriptions and types makes
        // item i.
        Playlist list = new Playlist.PlaylistBuilder("Owner", "Owner/list").addTracks(
            new String[] {"a.mp3", "http://localhost/b.mp3", "http://localhost/live"},
            new String[] {"A", "B", "Live"}, new String[] {"da", "db", "dl"},
            new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();

        assertEquals(3, list.size());
        assertEquals("Owner/list", list.folder);
        assertEquals(0, list.getCurrentIndex());
        AudioItem asset = list.getItem(0);
        assertEquals("a.mp3", asset.uri);
        assertEquals("A", asset.title);
        assertEquals("da", asset.description);
        assertTrue(asset.isAsset());
        // An ASSET item is not downloadable while a REMOTE one is; of the three types, only
        // LIVE_STREAM reports a live stream.
        assertFalse(asset.isDownloadable());
        assertTrue(list.getItem(1).isDownloadable());
        assertFalse(list.getItem(1).type.isLiveStream());
        assertTrue(list.getItem(2).type.isLiveStream());
        assertEquals(1, list.indexOfUri("http://localhost/b.mp3"));
    }

    @Test
    public void storageSavesAndReadsBackAPlaylist() throws Exception {
        Playlist saved = playlist(3);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        // The timestamp is taken when save runs, so after loading it must fall between before and
        // the time of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(saved).save(context, "list.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "list.json");
        Playlist loaded = storage.getPlaylist(context);

        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("t2.mp3", loaded.getCurrentItem().title);
        assertTrue(loaded.getCurrentItem().isAsset());
    }

    @Test
    public void storageReportsAMissingFileAndAFileWithoutAPlaylist() throws Exception {
        try {
            new Playlist.PlaylistStorage().load(context, "missing.json");
            // A missing file makes load throw FileNotFoundException. Unreadable content instead
            // returns normally, marks the storage as failed and gives a null playlist.
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "bad.json");
        assertTrue(storage.hasFailed());
        assertNull(storage.getPlaylist(context));
    }

    @Test
    public void advanceAtTheEndsFollowsTheRepeatMode() {
        Playlist list = playlist(2);
        list.setCurrentIndex(1);
        // With repeat OFF at the last track, TRACK_ENDED returns false and keeps index 1.
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.getCurrentIndex());

        // ONE_TRACK replays the same track when it ends, but a MANUAL advance at the last track
        // still returns false.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.getCurrentIndex());
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: forward from 1 to 0, and back from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());

        // With repeat OFF, previous at index 0 stays at 0.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    /**
     * The loop starts at index 3 and advances until advance returns false. It must visit all five
     * indices, so the shuffled order starts at the current track and covers every track once.
     */
    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() throws Exception {
        Playlist list = playlist(5);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            played.add(list.getCurrentIndex());
        } while (list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, played.size());

        // So does a shuffled list saved away from its first track, once loaded back.
        list.setCurrentIndex(3);
        new Playlist.PlaylistStorage(list).save(context, "shuffled.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "shuffled.json");
        Playlist loaded = storage.getPlaylist(context);
        played.clear();
        do {
            played.add(loaded.getCurrentIndex());
        } while (loaded.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, played.size());
    }
}
