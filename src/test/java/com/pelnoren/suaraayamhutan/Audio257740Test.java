/*
 * Runs one set of tests against two screens, Audio257740 and Audio257741, chosen by the two-digit
 * suffix nn. Each class is found by reflection from the suffix, and the private state of
 * PlaylistScreen is read through its declared fields. The tests cover opening from home and saving
 * the list on close, so that a reopen only loads it. They also cover track info for a bundled
 * track, for a live stream served and then no longer served by a local HttpServer, for a missing
 * file and with no item picked, and setting an alarm sound through SetRingtoneService. The port of
 * the live stream, 87 followed by nn, comes from the same suffix.
 */
package com.pelnoren.suaraayamhutan;

import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.rows;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio257740 and Audio257741, the two screens written for their helpers and managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio257740Test {

    /**
     * Each row gives the suffix, the title of the first track and the title of the track in row 1;
     * the name pattern labels each run by its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2577{0}")
    public static List<Object[]> screens() {
        return asList(new Object[] {"40", "Crow at first light", "Ground alarm"},
                new Object[] {"41", "Roost crow", "Hawk alarm"});
    }

    /**
     * nn is appended to "Audio2577" for class names and to "87" for the server port.
     */
    private final String nn;
    private final String firstTitle;
    private final String secondTitle;
    @Rule public final ScreenTestSupport screens;
    private final AudioService service;

    public Audio257740Test(String nn, String firstTitle, String secondTitle) throws Exception {
        this.nn = nn;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        // The rule is built in the constructor because its manager class depends on the parameter;
        // asSubclass throws if the class found is not an IntentService.
        screens = new ScreenTestSupport(type("_PlaylistManager").asSubclass(IntentService.class));
        service = screens.service;
    }

    private Class<?> type(String suffix) throws ClassNotFoundException {
        return Class.forName("com.pelnoren.suaraayamhutan.Audio2577" + nn + suffix);
    }

    @Before
    public void setUp() throws Exception {
        // The null is cast to Playlist so that invoke receives one null argument and does not read
        // null as the whole argument array.
        type("_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
    }

    /** Opens the screen from its entry on the home screen. */
    private AndromoActivity open() throws Exception {
        return screens.open(type("").asSubclass(AndromoActivity.class)).get();
    }

    /**
     * The field is looked up on PlaylistScreen, not on the runtime class, so the same private
     * fields are reached for both screens; the screen must be a PlaylistScreen for field.get to
     * accept it.
     */
    private static Object get(Object screen, String name) throws Exception {
        Field field = PlaylistScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** Opens track info for a row and waits for its lookup. */
    private void trackInfo(AndromoActivity screen, int row) throws Exception {
        pick(screen, 6, row);
        // trackInfoTask is private, so it is read through get() before waiting for it.
        finish((MetadataTask) get(screen, "trackInfoTask"));
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOne() throws Exception {
        AndromoActivity screen = open();
        // Nothing was saved yet: the manager expands the list from the arrays, and saves it.
        assertEquals(asList("LOAD", "EXPAND"), screens.handled);
        RecyclerView rows = rows(screen);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals(firstTitle, text(rows.getChildAt(0), R.id.row_title));
        // A fresh start plays the first track.
        assertEquals(firstTitle, service.getCurrentItem().title);

        rows.getChildAt(1).performClick();
        screens.deliver();
        assertEquals(secondTitle, service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(secondTitle, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The pause button is clicked through the same screen; after deliver() the service is
        // Paused and the play button is shown again.
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Closed, the screen saves its list; reopened, it loads that list instead of expanding one.
        screens.close();
        screens.deliver();
        screens.handled.clear();
        assertEquals(4, rows(open()).getAdapter().getItemCount());
        assertEquals(asList("LOAD"), screens.handled);
    }

    @Test
    public void trackInfoComesThroughTheHelpers() throws Exception {
        AndromoActivity screen = open();
        // A bundled track: its tags through Audio257740TrackInfoListener.
        trackInfo(screen, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals(service.getPlaylist().getItem(2).title, text(info, R.id.title_text));
        assertEquals(service.getPlaylist().getItem(2).description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The live stream's status page through Audio257740ResultCallback.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt("87" + nn)), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Dawn chorus</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            trackInfo(screen, 3);
        } finally {
            server.stop(0);
        }
        String separator = System.getProperty("line.separator");
        String stream = service.getPlaylist().getItem(3).title;
        // The title joins the stream's title, an empty line and the page's last field, "Dawn
        // chorus".
        assertEquals(stream + separator + separator + "Dawn chorus", get(screen, "trackInfoTitle"));
        assertTrue(((String) get(screen, "trackInfoShoutcast")).startsWith("Stream is online" + separator + "Listeners: 12 (9 unique)"));

        // Unreadable now: Audio257740ResultCallback keeps the uri as bad, and the info still shows,
        // without the status.
        trackInfo(screen, 3);
        // The failed page fetch stores the stream's base uri, the one the server was listening on.
        assertEquals("http://localhost:87" + nn, get(screen, "lastBadHtml"));
        assertEquals(stream, get(screen, "trackInfoTitle"));
        assertEquals("", get(screen, "trackInfoShoutcast"));
        // The dialog is still marked as showing, only without the status text.
        assertEquals(true, get(screen, "showingTrackInfo"));

        // A bundled file that is missing falls back to the item's own text (Audio257740ResetRunnable);
        // no item, to a toast (Audio257740ToastRunnable).
        service.getPlaylist().getItem(0).uri = "missing.mp3";
        trackInfo(screen, 0);
        assertEquals(service.getPlaylist().getItem(0).title, get(screen, "trackInfoTitle"));
        assertEquals("", get(screen, "trackInfoArtist"));
        // Dialog 3 is shown with no item picked for info, and idle() lets the resulting toast
        // appear.
        screen.showDialog(3);
        idle();
        assertEquals(screens.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlarmSoundIsSetThroughSetRingtoneService() throws Exception {
        AndromoActivity screen = open();
        ShadowEnvironment.setExternalStorageState("mounted");
        // From Android 10 the sound goes through the media store, so no storage permission is asked.
        pick(screen, 3, 1);
        screens.deliver();
        // The first started intent is taken because nothing else, such as a permission request,
        // comes before it here.
        Intent set = screens.other.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String p = "com.pelnoren.suaraayamhutan.SetRingtoneService.";
        assertEquals(4, set.getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals("alarm_call.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
        // For nn = "40" the folder is "Audio257740/playlist_738698_495624_257740".
        assertEquals("Audio2577" + nn + "/playlist_738698_495624_2577" + nn, set.getStringExtra(p + "AUDIO_FOLDER"));
    }
}
