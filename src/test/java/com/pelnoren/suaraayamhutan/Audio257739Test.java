/*
 * Tests the Audio257739 screen, its static playlist manager and the way both work with
 * AudioService. The tests open the screen from home, check the manager's LOAD-then-EXPAND
 * sequence, and play a tapped row. They read track info for a bundled asset and for a live stream
 * whose status page a local HttpServer serves. They also check that the screen waits while the
 * manager is already busy, and that an alarm sound is handed to SetRingtoneService. The static
 * current playlist is cleared before each test so that no test sees a list kept by an earlier one.
 */
package com.pelnoren.suaraayamhutan;

import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.rows;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio257739Test {

    /**
     * This is the live stream row's uri; the local server below listens on the same port, and the
     * screen stores this exact string once the page fails.
     */
    private static final String LIVE = "http://localhost:8739";

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257739_PlaylistManager.class);
    /**
     * This initializer may read screens because fields are initialized in declaration order and
     * the rule is declared first.
     */
    private final AudioService service = screens.service;

    @Before
    public void setUp() {
        // The manager keeps the playlist in a static field, which would otherwise carry over
        // between tests in the same process.
        Audio257739_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio257739 open() {
        return screens.open(Audio257739.class).get();
    }

    /**
     * Searches depth-first and matches the exact class only, so a subclass of the type is never
     * returned; it gives null when nothing matches.
     */
    private static View find(View view, Class<?> type) {
        if (view.getClass() == type) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens track info for a row and waits for its lookup; returns the info dialog. */
    private Dialog trackInfo(Audio257739 screen, int row) throws Exception {
        pick(screen, 6, row);
        // Waits for the screen's track-info task to end so that the dialog it shows is the latest
        // one.
        finish(screen.trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOne() {
        Audio257739 screen = open();
        // Nothing was saved yet, so the list is expanded from the resource arrays and saved.
        assertEquals(asList("LOAD", "EXPAND"), screens.handled);
        RecyclerView rows = rows(screen);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Morning crow", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("A live stream from the forest edge.", text(rows.getChildAt(3), R.id.row_description));
        // A fresh start plays the first track once the list is there.
        assertEquals("Morning crow", service.getCurrentItem().title);

        rows.getChildAt(1).performClick();
        screens.deliver();
        assertEquals("Warning call", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Warning call", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The service plays the very Playlist instance the manager holds, not a copy.
        assertSame(service.getPlaylist(), Audio257739_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anAssetsTrackInfoShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(open(), 2);
        assertTrue(dialog.isShowing());
        assertEquals("Hen clucking", text(dialog, R.id.title_text));
        assertEquals("A hen keeping her brood close.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theLiveStreamsStatusPageIsShownAndABadOneIsNotFetchedAgain() throws Exception {
        Audio257739 screen = open();
        // Port 8739 matches LIVE, and the screen requests /7.html on that host for the stream's
        // status page.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8739), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Dawn chorus</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Dialog dialog;
        try {
            dialog = trackInfo(screen, 3);
        } finally {
            // The server is stopped in finally so that the port is freed even if the lookup
            // throws, and the later lookup in this test finds nothing listening.
            server.stop(0);
        }
        String separator = System.getProperty("line.separator");
        // The title joins the stream's own title, an empty line and the last field of the page.
        assertEquals("Forest edge live" + separator + separator + "Dawn chorus", text(dialog, R.id.title_text));
        // The asserted values show that the screen reads the page's first field as listeners and
        // its fifth as unique listeners.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + separator + "Listeners: 12 (9 unique)"));
        dialog.dismiss();

        // With the server gone the page cannot be read: the uri is remembered as bad, and the
        // dialog still opens, without the stream's status.
        assertTrue(trackInfo(screen, 3).isShowing());
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Forest edge live", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        // Because LIVE is now stored in lastBadHtml, this third pick starts no task.
        pick(screen, 6, 3);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void aScreenOpenedWhileTheManagerWorksWaitsForIt() {
        // Each busy status is written under the manager's preferences file and STATUS key, and
        // commit() makes the write synchronous, so the screen sees it when it opens.
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING}) {
            screens.app.getSharedPreferences("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager", 0).edit()
                .putString("STATUS", status.name()).commit();
            Audio257739 screen = open();
            // No load was started: the screen waits for the manager's broadcast.
            assertEquals(status, Audio257739_PlaylistManager.getStatus(screens.app));
            // The adapter stays null because no list is shown until the manager broadcasts that it
            // has finished.
            assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
            // Only an expansion, which alone ends by hiding it, shows the refresh spinner.
            Toolbar bar = (Toolbar) find(screen.getWindow().getDecorView(), Toolbar.class);
            assertEquals(status == PlaylistStatus.EXPANDING,
                bar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        }
    }

    @Test
    public void anAlarmSoundIsSetThroughSetRingtoneService() {
        Audio257739 screen = open();
        shadowOf(screens.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState("mounted");
        // Group 3 on row 1 is the alarm action; the permission and the mounted storage state are
        // set up before it is picked.
        pick(screen, 3, 1);
        screens.deliver();
        // other collects started intents that the rule does not handle itself; the last of them is
        // the one from this pick.
        Intent set = screens.other.get(screens.other.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String p = "com.pelnoren.suaraayamhutan.SetRingtoneService.";
        assertEquals(4, set.getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals("alarm_call.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
        // The folder combines the screen's name with its playlist resource name.
        assertEquals("Audio257739/playlist_738698_495624_257739", set.getStringExtra(p + "AUDIO_FOLDER"));
    }
}
