package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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
public class Audio257734Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257734> controller;
    private Audio257734 screen;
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
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257734.class.getName()));
        controller = Robolectric.buildActivity(Audio257734.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        deliverToService();
    }

    /** A screen left open would leak into later tests' main-thread clock. */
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        if (screen.trackInfoTask != null) screen.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(3, list.getChildCount());
        assertEquals("Hen and chicks",
            ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // A fresh launch plays the first track once the service is bound.
        assertTrue(service.isPlaying());
        assertEquals("First crow", text(R.id.track_title));

        list.getChildAt(2).performClick();
        deliverToService();
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(2), service.getCurrentItem());
        assertEquals("Hawk warning", text(R.id.track_title));

        screen.findViewById(R.id.prev).performClick();
        deliverToService();
        assertEquals("Hen and chicks", service.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsInTheirPlacesAndAMissingAssetAsAToast() throws Exception {
        // Every asset descriptor reads as one data source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dawn Call");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");

        contextAction(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dawn Call", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Jungle Fowl", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Forest", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());

        // This screen tells of an asset it cannot open with a toast, not with a dialog.
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.mp3";
        contextAction(6, 1);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextNamesArtistAndGenre() throws Exception {
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.artist = "Jungle Fowl";
        item.genre = "Birdsong";
        contextAction(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First crow (Jungle Fowl, Birdsong)",
            share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
