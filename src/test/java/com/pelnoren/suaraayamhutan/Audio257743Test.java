package com.pelnoren.suaraayamhutan;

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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio257743Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio257743_PlaylistManager manager;
    private ActivityController<Audio257743> controller;
    private Audio257743 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        manager = Robolectric.buildService(Audio257743_PlaylistManager.class).create().get();

        // The launcher lists the screen and opens it.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(asList(app.getResources().getStringArray(R.array.home_screen_classes))
            .indexOf(Audio257743.class.getName()));
        controller = Robolectric.buildActivity(Audio257743.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
    }

    /** Hands the intents the screen started to the manager and the service, until none are left. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String target = intent.getComponent().getClassName();
            if (target.equals(Audio257743_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
            if (target.equals(AudioService.class.getName())) service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOneThroughTheService() {
        RecyclerView recycler = rows();
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Dawn live", ((TextView) recycler.getChildAt(3).findViewById(R.id.row_title)).getText());

        recycler.getChildAt(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Hen and chicks", service.getCurrentItem().title);
        assertEquals("Hen and chicks", ((TextView) screen.findViewById(R.id.track_title)).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgainForTheBasicInfo() throws Exception {
        trackInfo(3);
        for (int i = 0; i < 250 && screen.metadataTask != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dawn live", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        trackInfo(3);
        assertNull(screen.metadataTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReloadAfterARestartKeepsTheTrackTheServiceMovedOnTo() {
        rows().getChildAt(1).performClick();
        deliver();
        Playlist shown = service.getPlaylist();
        controller.pause().stop();
        deliver();
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        controller.restart().resume();
        deliver();
        assertNotSame(shown, service.getPlaylist());
        assertSame(service.getPlaylist(), Audio257743_PlaylistManager.getCurrentPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
