package com.pelnoren.suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio257739Test {

    private static final String LIVE = "http://localhost:8739";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio257739_PlaylistManager manager;
    /** Services the screen started that the test does not run, e.g. SetRingtoneService. */
    private final List<Intent> other = new ArrayList<>();
    private final List<ActivityController<Audio257739>> opened = new ArrayList<>();
    /** The actions the manager handled, by their last part. */
    private final List<String> handled = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            new ServiceBinder<>(service));
        manager = Robolectric.buildService(Audio257739_PlaylistManager.class).create().get();
        Audio257739_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Screens left open would keep hearing the manager's broadcasts in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<Audio257739> controller : opened) controller.pause().stop().destroy();
    }

    /** Runs the services the screen started, and what their answers start in turn. */
    private void pump() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String started = intent.getComponent().getClassName();
            if (started.equals(Audio257739_PlaylistManager.class.getName())) {
                handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                manager.onHandleIntent(intent);
            } else if (started.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                other.add(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the screen the way a person does: from its entry on the home screen. */
    private ActivityController<Audio257739> open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(asList(home.getResources().getStringArray(R.array.home_screen_classes))
            .indexOf(Audio257739.class.getName()));
        ActivityController<Audio257739> controller =
            Robolectric.buildActivity(Audio257739.class, shadowOf(home).getNextStartedActivity()).setup();
        opened.add(controller);
        pump();
        return controller;
    }

    private static RecyclerView rows(Audio257739 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** The text of a TextView in a view, a screen or a dialog. */
    private static String text(Object in, int id) {
        View root = in instanceof View ? (View) in
            : in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView()
            : ((Audio257739) in).getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View find(View view, Class<?> type) {
        if (view.getClass() == type) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks a context-menu entry: the group is the action, the item id the track's row. */
    private static void pick(Audio257739 screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Opens track info for a row and waits for its lookup; returns the info dialog. */
    private Dialog trackInfo(Audio257739 screen, int row) throws Exception {
        pick(screen, 6, row);
        MetadataTask task = screen.trackInfoTask;
        if (task != null) task.get();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOne() {
        Audio257739 screen = open().get();
        // Nothing was saved yet, so the list is expanded from the resource arrays and saved.
        assertEquals(asList("LOAD", "EXPAND"), handled);
        RecyclerView rows = rows(screen);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Morning crow", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("A live stream from the forest edge.", text(rows.getChildAt(3), R.id.row_description));
        // A fresh start plays the first track once the list is there.
        assertEquals("Morning crow", service.getCurrentItem().title);

        rows.getChildAt(1).performClick();
        pump();
        assertEquals("Warning call", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Warning call", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertSame(service.getPlaylist(), Audio257739_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anAssetsTrackInfoShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(open().get(), 2);
        assertTrue(dialog.isShowing());
        assertEquals("Hen clucking", text(dialog, R.id.title_text));
        assertEquals("A hen keeping her brood close.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theLiveStreamsStatusPageIsShownAndABadOneIsNotFetchedAgain() throws Exception {
        Audio257739 screen = open().get();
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
            server.stop(0);
        }
        String separator = System.getProperty("line.separator");
        assertEquals("Forest edge live" + separator + separator + "Dawn chorus", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + separator + "Listeners: 12 (9 unique)"));
        dialog.dismiss();

        // With the server gone the page cannot be read: the uri is remembered as bad, and the
        // dialog still opens, without the stream's status.
        assertTrue(trackInfo(screen, 3).isShowing());
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Forest edge live", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        pick(screen, 6, 3);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void refreshExpandsThroughTheManagerAndAReopenedScreenLoadsTheSavedList() {
        ActivityController<Audio257739> controller = open();
        Audio257739 screen = controller.get();
        Playlist before = service.getPlaylist();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The manager gets a seed that carries the playlist's key; the tracks go as resource ids.
        assertEquals("Audio257739/playlist_738698_495624_257739", Audio257739_PlaylistManager.getCurrentPlaylist().name);
        pump();
        assertEquals(PlaylistStatus.SAVED, Audio257739_PlaylistManager.getStatus(app));
        Playlist expanded = service.getPlaylist();
        assertNotSame(before, expanded);
        // The manager keeps the expanded list, which a later SAVE writes.
        assertSame(expanded, Audio257739_PlaylistManager.getCurrentPlaylist());
        opened.remove(controller);
        controller.pause().stop().destroy();
        pump();

        handled.clear();
        Audio257739 again = open().get();
        // The saved list is loaded, and written back; nothing is expanded.
        assertEquals(asList("LOAD", "SAVE"), handled);
        assertEquals(4, rows(again).getAdapter().getItemCount());
    }

    @Test
    public void aScreenOpenedWhileTheManagerWorksWaitsForIt() {
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING}) {
            app.getSharedPreferences("com.pelnoren.suaraayamhutan.Audio257739.PlaylistManager", 0).edit()
                .putString("STATUS", status.name()).commit();
            Audio257739 screen = open().get();
            // No load was started: the screen waits for the manager's broadcast.
            assertEquals(status, Audio257739_PlaylistManager.getStatus(app));
            assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
            // Only an expansion, which alone ends by hiding it, shows the refresh spinner.
            Toolbar bar = (Toolbar) find(screen.getWindow().getDecorView(), Toolbar.class);
            assertEquals(status == PlaylistStatus.EXPANDING,
                bar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        }
    }

    @Test
    public void anAlarmSoundIsSetThroughSetRingtoneService() {
        Audio257739 screen = open().get();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState("mounted");
        pick(screen, 3, 1);
        pump();
        Intent set = other.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String p = "com.pelnoren.suaraayamhutan.SetRingtoneService.";
        assertEquals(4, set.getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals("alarm_call.mp3", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).uri);
        assertEquals("Audio257739/playlist_738698_495624_257739", set.getStringExtra(p + "AUDIO_FOLDER"));
    }
}
