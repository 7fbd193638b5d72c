package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257735Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257735> screenController;

    @Before
    public void bindAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
    }

    /** Stopping the screen takes its receivers out of LocalBroadcastManager, which outlives a test. */
    @After
    public void closeScreen() {
        screenController.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheHomeScreenShowsItsTracksAndPlaysOne() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio257735.class.getName()));
        screenController = Robolectric.buildActivity(Audio257735.class, shadowOf(home).getNextStartedActivity());
        Audio257735 screen = screenController.setup().get();
        idle();

        // Bundled tracks only: the list is built at once, with no playlist manager.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Clucking", text(row, R.id.row_title));

        row.performClick();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
            service.onStartCommand(started, 0, 1);
        }
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Clucking", service.getCurrentItem().title);
        assertEquals("Clucking", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsUnderTheTracksOwnTitle() throws Exception {
        // Every descriptor source gets one key, so the tags reach the asset descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Placeholder sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        screenController = Robolectric.buildActivity(Audio257735.class);
        Audio257735 screen = screenController.setup().get();

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.trackInfoTask.get();
        idle();

        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Clucking", text(info, R.id.title_text));
        assertEquals("Red junglefowl", text(info, R.id.artist_text));
        assertEquals("Placeholder sounds", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A hen calling her chicks.", text(info, R.id.description_text));
    }
}
