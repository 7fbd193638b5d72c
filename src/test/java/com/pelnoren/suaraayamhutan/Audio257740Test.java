package com.pelnoren.suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio257740 and Audio257741, the two screens written for their helpers and managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio257740Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2577{0}")
    public static List<Object[]> screens() {
        return asList(new Object[] {"40", "Crow at first light", "Ground alarm"},
                new Object[] {"41", "Roost crow", "Hawk alarm"});
    }

    private final String nn;
    private final String firstTitle;
    private final String secondTitle;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private IntentService manager;
    private final List<String> handled = new ArrayList<>();
    private final List<Intent> other = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public Audio257740Test(String nn, String firstTitle, String secondTitle) {
        this.nn = nn;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
    }

    private Class<?> type(String suffix) throws ClassNotFoundException {
        return Class.forName("com.pelnoren.suaraayamhutan.Audio2577" + nn + suffix);
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            new ServiceBinder<>(service));
        manager = (IntentService) Robolectric.buildService(type("_PlaylistManager").asSubclass(IntentService.class)).create().get();
        type("_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    /** Runs the services the screen started, and what their answers start in turn. */
    private void pump() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String started = intent.getComponent().getClassName();
            if (started.equals(manager.getClass().getName())) {
                handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                handle.invoke(manager, intent);
            } else if (started.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                other.add(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the screen from its entry on the home screen. */
    private AndromoActivity open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(asList(home.getResources().getStringArray(R.array.home_screen_classes))
            .indexOf(type("").getName()));
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(
            type("").asSubclass(AndromoActivity.class), shadowOf(home).getNextStartedActivity()).setup();
        opened.add(controller);
        pump();
        return controller.get();
    }

    private static RecyclerView rows(AndromoActivity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Object get(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** Picks a context-menu entry: the group is the action, the item id the track's row. */
    private static void pick(AndromoActivity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Opens track info for a row and waits for its lookup. */
    private void trackInfo(AndromoActivity screen, int row) throws Exception {
        pick(screen, 6, row);
        MetadataTask task = (MetadataTask) get(screen, "trackInfoTask");
        if (task != null) task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOne() throws Exception {
        AndromoActivity screen = open();
        // Nothing was saved yet: the manager expands the list from the arrays, and saves it.
        assertEquals(asList("LOAD", "EXPAND"), handled);
        RecyclerView rows = rows(screen);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals(firstTitle, text(rows.getChildAt(0), R.id.row_title));
        // A fresh start plays the first track.
        assertEquals(firstTitle, service.getCurrentItem().title);

        rows.getChildAt(1).performClick();
        pump();
        assertEquals(secondTitle, service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(secondTitle, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Closed, the screen saves its list; reopened, it loads that list instead of expanding one.
        opened.remove(0).pause().stop().destroy();
        pump();
        handled.clear();
        assertEquals(4, rows(open()).getAdapter().getItemCount());
        assertEquals(asList("LOAD"), handled);
    }

    @Test
    public void trackInfoComesThroughTheHelpers() throws Exception {
        AndromoActivity screen = open();
        // A bundled track: its tags through $17.
        trackInfo(screen, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals(service.getPlaylist().getItem(2).title, text(info, R.id.title_text));
        assertEquals(service.getPlaylist().getItem(2).description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The live stream's status page through $16.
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
        assertEquals(stream + separator + separator + "Dawn chorus", get(screen, "trackInfoTitle"));
        assertTrue(((String) get(screen, "trackInfoShoutcast")).startsWith("Stream is online" + separator + "Listeners: 12 (9 unique)"));

        // Unreadable now: $16 keeps the uri as bad, and the info still shows, without the status.
        trackInfo(screen, 3);
        assertEquals("http://localhost:87" + nn, get(screen, "lastBadHtml"));
        assertEquals(stream, get(screen, "trackInfoTitle"));
        assertEquals("", get(screen, "trackInfoShoutcast"));
        assertEquals(true, get(screen, "showingTrackInfo"));

        // A bundled file that is missing falls back to the item's own text ($18); no item, to a toast ($19).
        service.getPlaylist().getItem(0).uri = "missing.mp3";
        trackInfo(screen, 0);
        assertEquals(service.getPlaylist().getItem(0).title, get(screen, "trackInfoTitle"));
        assertEquals("", get(screen, "trackInfoArtist"));
        screen.showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlarmSoundIsSetThroughSetRingtoneService() throws Exception {
        AndromoActivity screen = open();
        ShadowEnvironment.setExternalStorageState("mounted");
        // From Android 10 the sound goes through the media store, so no storage permission is asked.
        pick(screen, 3, 1);
        pump();
        Intent set = other.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String p = "com.pelnoren.suaraayamhutan.SetRingtoneService.";
        assertEquals(4, set.getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals("alarm_call.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
        assertEquals("Audio2577" + nn + "/playlist_738698_495624_2577" + nn, set.getStringExtra(p + "AUDIO_FOLDER"));
    }
}
