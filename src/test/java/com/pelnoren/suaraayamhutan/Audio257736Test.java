package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257736Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257736> controller;
    private Audio257736 screen;

    /** Opens the screen as the home screen's list does, with AudioService bound. */
    @Before
    public void openFromHome() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(Arrays.asList(home.getResources()
                .getStringArray(R.array.home_screen_classes)).indexOf(Audio257736.class.getName()));
        controller = Robolectric.buildActivity(Audio257736.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Its receivers leave the LocalBroadcastManager, which outlives the test. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Hands the intents the screen started to AudioService. */
    private void deliverToService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void showsItsTracksAndPlaysTheOneTapped() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // A fresh launch plays the first track.
        deliverToService();
        assertEquals("Dawn crow", service.getCurrentItem().title);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliverToService();
        assertTrue(service.isPlaying());
        assertEquals("Alarm call", service.getCurrentItem().title);
        assertEquals("Alarm call", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen.pendingTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrElseItsOwnTitle() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), METADATA_KEY_TITLE, "Kokok");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), METADATA_KEY_ARTIST, "Red junglefowl");

        View info = trackInfo(0).findViewById(R.id.scrollview);
        assertEquals("Kokok", text(info, R.id.title_text));
        assertEquals("Red junglefowl", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("A rooster's crow at first light.", text(info, R.id.description_text));

        // An asset without tags shows the track's own title, and no artist. (Robolectric's showDialog
        // prepares only a dialog it creates.)
        screen.removeDialog(2);
        DataSource.setFileDescriptorTransform((fd, offset) -> "untagged");
        info = trackInfo(2).findViewById(R.id.scrollview);
        assertEquals("Clucking", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoWithoutAnItemOnlyClosesTheProgressDialog() {
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }
}
