package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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
public class Audio257745Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257745> controller;
    private Audio257745 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView homeList = (ListView) home.findViewById(android.R.id.list);
        shadowOf(homeList).populateItems();
        shadowOf(homeList).performItemClick(Arrays.asList(home.getResources()
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257745.class.getName()));
        controller = Robolectric.buildActivity(Audio257745.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        deliverToService();
    }

    /** A screen left open would move the main-thread clock of later test classes. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Hands the service the intents the screen started it with, then runs the main thread. */
    private void deliverToService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        if (screen.infoTask != null) screen.infoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(3, list.getChildCount());
        assertEquals("Rooster at dawn", text(list.getChildAt(1), R.id.row_title));
        // A fresh launch plays the first track once the service is bound.
        assertTrue(service.isPlaying());
        assertEquals("Hen calling", text(screen.getWindow().getDecorView(), R.id.track_title));

        list.getChildAt(2).performClick();
        deliverToService();
        assertEquals("Alarm call", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Alarm call", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagTitleAndAMissingAssetAsNoTrack() throws Exception {
        // Every asset descriptor reads as one data source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Mother Hen");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");

        contextAction(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mother Hen", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Jungle Fowl", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Forest", text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2019", text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A hen calling her chicks to food.",
            text(dialog.getWindow().getDecorView(), R.id.description_text));
        dialog.dismiss();

        // This screen tells of an asset it cannot open with the no-track toast.
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.mp3";
        contextAction(6, 1);
        assertEquals(screen.getString(R.string.no_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextNamesAlbumArtistAndYearInThatOrder() throws Exception {
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        item.artist = "Jungle Fowl";
        item.album = "Forest";
        item.year = "2019";
        contextAction(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Rooster at dawn (Forest, Jungle Fowl, 2019)",
            share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
