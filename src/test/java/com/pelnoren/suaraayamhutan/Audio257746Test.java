package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257746Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio257746_PlaylistManager manager;
    private ActivityController<Audio257746> controller;
    private Audio257746 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        manager = Robolectric.buildService(Audio257746_PlaylistManager.class).create().get();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView homeList = (ListView) home.findViewById(android.R.id.list);
        shadowOf(homeList).populateItems();
        shadowOf(homeList).performItemClick(Arrays.asList(home.getResources()
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257746.class.getName()));
        controller = Robolectric.buildActivity(Audio257746.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    /** A screen left open would disturb the next test class's broadcasts and clock. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Hands the intents the screen started to its manager and the service, until none are left. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String target = intent.getComponent().getClassName();
            if (target.equals(Audio257746_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
            if (target.equals(AudioService.class.getName())) service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a row's track info; the lookup it starts runs to its end. */
    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        if (screen.trackInfoTask != null) screen.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromHomeShowsItsExpandedTracksAndPlaysATappedOne() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Forest edge live",
            ((TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        assertSame(Audio257746_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());

        list.getChildAt(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Rooster at first light", service.getCurrentItem().title);
        assertEquals("Rooster at first light",
            ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoKeepsTheRowTitleForAnAssetAndShowsALiveStreamsStatusPage() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Jungle Fowl");
        Dialog dialog = trackInfo(0);
        assertEquals("Hen at the nest", text(dialog, R.id.title_text));
        assertEquals("Jungle Fowl", text(dialog, R.id.artist_text));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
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
            server.stop(0);
        }
        assertTrue(dialog.isShowing());
        String nl = System.getProperty("line.separator");
        assertEquals("Forest edge live" + nl + nl + "Morning chorus", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + nl + "Listeners: 3 (5 unique)"));
    }

    @Test
    public void aReloadAfterARestartTakesTheCurrentModesAndWritesThemBack() throws Exception {
        controller.pause().stop();
        deliver();
        assertEquals(PlaylistStatus.SAVED, Audio257746_PlaylistManager.readStatus(app));
        app.getSharedPreferences("com.pelnoren.suaraayamhutan.AudioActivity", 0).edit()
            .putString("REPEAT_MODE", "ALL_TRACKS").commit();

        controller.restart().resume();
        deliver();
        assertEquals(PlaylistStatus.SAVED, Audio257746_PlaylistManager.readStatus(app));
        assertSame(Audio257746_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "Audio257746_playlist.json");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, storage.getPlaylist(app).repeatMode);
        assertEquals(4, storage.getPlaylist(app).size());
    }
}
