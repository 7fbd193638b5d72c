/*
 * Tests the Audio257746 screen under Robolectric, with each test opened fresh through the
 * ScreenTestSupport rule. That rule is built with Audio257746_PlaylistManager and supplies the
 * activity controller, the row list, the shared playback service and a deliver step that each test
 * calls before checking results. The tests check three things: the expanded rows and playback
 * started by a tap, and the track-info dialog for a bundled asset and for a live stream whose
 * status page comes from a loopback HTTP server. The third is that stopping and restarting the
 * screen saves the playlist, then reloads it with a repeat mode taken from shared preferences and
 * writes that mode back to the playlist's JSON file.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.rows;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257746Test {

    /**
     * The initializer on the next field reads screens.app, and Java runs field initializers in
     * textual order, so this rule field must stay declared first.
     */
    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257746_PlaylistManager.class);
    private final Application app = screens.app;
    /**
     * These three are set again by openFromHome before every test, so no test sees another's
     * activity.
     */
    private ActivityController<Audio257746> controller;
    private Audio257746 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        controller = screens.open(Audio257746.class);
        screen = controller.get();
        list = rows(screen);
    }

    /** Opens a row's track info; the lookup it starts runs to its end. */
    private Dialog trackInfo(int position) throws Exception {
        // After the row is picked, finish runs the lookup task to its end so the dialog already
        // holds the looked-up data. The latest dialog is returned, so each call must open exactly
        // one new dialog.
        pick(screen, 6, position);
        finish(screen.trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeShowsItsExpandedTracksAndPlaysATappedOne() {
        // There are four rows; row 3 is the live stream entry, which the track-info test later
        // points at the loopback server.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Forest edge live", text(list.getChildAt(3), R.id.row_title));
        // assertSame checks identity, so the service must hold the very object the manager loaded,
        // not an equal copy.
        assertSame(Audio257746_PlaylistManager.getLoadedPlaylist(), screens.service.getPlaylist());

        // Tapping row 1 starts its track; deliver runs before the checks, which read both the
        // service and the screen's own title view.
        list.getChildAt(1).performClick();
        screens.deliver();
        assertTrue(screens.service.isPlaying());
        assertEquals("Rooster at first light", screens.service.getCurrentItem().title);
        assertEquals("Rooster at first light", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoKeepsTheRowTitleForAnAssetAndShowsALiveStreamsStatusPage() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so the metadata registered
        // under that key on the next lines is what the retriever returns for the bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Jungle Fowl");
        Dialog dialog = trackInfo(0);
        // The tag title "Tag title" is ignored in favour of the row's own title, while the artist
        // still comes from the tag.
        assertEquals("Hen at the nest", text(dialog, R.id.title_text));
        assertEquals("Jungle Fowl", text(dialog, R.id.artist_text));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // Port 0 lets the system choose a free loopback port, which is read back when building the
        // row's uri.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only "/7.html" is served while the row's uri below has no path, so the lookup must add
        // that path itself to get an answer.
        server.createContext("/7.html", exchange -> {
            // The body length in bytes, not characters, goes out as the response length, so the
            // page is encoded before sending.
            byte[] page = "<html><body>3,1,7,50,5,128,Morning chorus</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ((PlaylistAdapter) list.getAdapter()).getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort();
            dialog = trackInfo(3);
        } finally {
            // Stopping in finally is safe for the assertions because trackInfo has already run the
            // lookup to its end.
            server.stop(0);
        }
        assertTrue(dialog.isShowing());
        String nl = System.getProperty("line.separator");
        // The title joins the row title and the page's stream title with a blank line, using the
        // platform line separator.
        assertEquals("Forest edge live" + nl + nl + "Morning chorus", text(dialog, R.id.title_text));
        // Only the start is compared since more status lines follow; the page supplies a listener
        // count of 3 and a unique count of 5.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + nl + "Listeners: 3 (5 unique)"));
    }

    @Test
    public void aReloadAfterARestartTakesTheCurrentModesAndWritesThemBack() throws Exception {
        // Pausing and stopping the screen saves its playlist, which the SAVED status then
        // confirms.
        controller.pause().stop();
        screens.deliver();
        assertEquals(PlaylistStatus.SAVED, Audio257746_PlaylistManager.readStatus(app));
        // The repeat mode is written while the screen is stopped, and commit is synchronous, so
        // the restart below is certain to see ALL_TRACKS.
        app.getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0).edit()
            .putString("REPEAT_MODE", "ALL_TRACKS").commit();

        // The restarted screen reloads and again hands the manager's loaded playlist to the
        // service.
        controller.restart().resume();
        screens.deliver();
        assertEquals(PlaylistStatus.SAVED, Audio257746_PlaylistManager.readStatus(app));
        assertSame(Audio257746_PlaylistManager.getLoadedPlaylist(), screens.service.getPlaylist());
        // A fresh storage reads the JSON file from disk, so these checks see what was written back
        // rather than the in-memory playlist.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "Audio257746_playlist.json");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, storage.getPlaylist(app).repeatMode);
        assertEquals(4, storage.getPlaylist(app).size());
    }
}
