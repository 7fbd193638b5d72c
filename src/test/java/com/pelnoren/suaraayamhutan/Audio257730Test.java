package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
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

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257730Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257730> controller;
    private Audio257730 activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            new ServiceBinder<>(service));
        // Opens the screen from the launcher's list.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(Arrays.asList(app.getResources()
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257730.class.getName()));
        controller = Robolectric.buildActivity(Audio257730.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        run();
    }

    /** Its receivers go, as LocalBroadcastManager's instance outlives the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Hands the service the intents the screen started, until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysATap() {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Hen and chicks", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // A fresh launch plays the first track.
        assertEquals("Morning crow", text(R.id.track_title));

        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Hawk warning", service.getCurrentItem().title);
        assertEquals("Hawk warning", text(R.id.track_title));
        activity.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        run();
        assertEquals("Hen and chicks", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionButNoTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Crow");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Red Junglefowl");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        activity.pendingTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning crow", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A rooster greets the sunrise.",
            ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
