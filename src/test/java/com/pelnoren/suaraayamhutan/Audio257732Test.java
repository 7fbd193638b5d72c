package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257732Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257732> controller;
    private Audio257732 screen;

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
                .getStringArray(R.array.home_screen_classes)).indexOf(Audio257732.class.getName()));
        controller = Robolectric.buildActivity(Audio257732.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
    }

    /** The screen unregisters its receivers from the app-wide LocalBroadcastManager, so no later test hears it. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Hands what the screen sent to the audio service over to it, and runs the main thread. */
    private void deliver() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTracksAndPlaysTheOneTapped() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hen and chicks", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Hen and chicks", service.getCurrentItem().title);
        assertEquals("Hen and chicks", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Hawk warning", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** A bundled track's info dialog is titled by its own title tag, not by its playlist title. */
    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), METADATA_KEY_TITLE, "Kokok");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), METADATA_KEY_ARTIST,
                "Red Junglefowl");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.currentTask.get();
        shadowOf(getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kokok", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Red Junglefowl", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A rooster greets the first light.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
