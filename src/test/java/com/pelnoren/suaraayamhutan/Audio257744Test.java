package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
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
public class Audio257744Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio257744> controller;
    private Audio257744 screen;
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
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257744.class.getName()));
        controller = Robolectric.buildActivity(Audio257744.class, shadowOf(home).getNextStartedActivity()).setup();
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

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private void select(int group, int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(group);
        screen.onContextItemSelected(menuItem);
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        select(group, position);
        if (screen.metadataTask != null) screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the next one is made anew. */
    private void closeInfoDialog() {
        screen.removeDialog(2);
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(3, list.getChildCount());
        assertEquals("Morning crow",
            ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // A fresh launch plays the first track once the service is bound.
        assertTrue(service.isPlaying());
        assertEquals("Feeding call", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        list.getChildAt(2).performClick();
        deliverToService();
        assertSame(item(2), service.getCurrentItem());

        screen.findViewById(R.id.prev).performClick();
        deliverToService();
        assertEquals("Morning crow", service.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheItemsTitleWithTheTagsAndAMissingAssetWithoutThem() throws Exception {
        // Every asset descriptor reads as one data source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Clearing");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2021");

        // This screen keeps the item's own title and shows the tags' artist, album and year.
        contextAction(6, 0);
        assertEquals("Feeding call", dialogText(R.id.title_text));
        assertEquals("Jungle Fowl", dialogText(R.id.artist_text));
        assertEquals("Clearing", dialogText(R.id.album_text));
        assertEquals("2021", dialogText(R.id.year_text));
        assertEquals("A hen calling her brood to food.", dialogText(R.id.description_text));
        closeInfoDialog();

        // An asset that cannot be opened still opens the dialog, with title and description only.
        item(1).uri = "missing.mp3";
        contextAction(6, 1);
        assertEquals("Morning crow", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));
        assertEquals("A cock crowing at the edge of the clearing.", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsRememberedAndNotFetchedAgain() throws Exception {
        item(2).type = AudioItem.TrackType.LIVE_STREAM;
        item(2).uri = "http://localhost:1/stream";

        contextAction(6, 2);
        assertEquals("http://localhost:1/stream", screen.lastBad7Html);
        assertEquals("Danger call", dialogText(R.id.title_text));
        closeInfoDialog();

        // The next lookup starts no fetch and shows the dialog at once.
        select(6, 2);
        assertNull(screen.metadataTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Danger call", dialogText(R.id.title_text));
    }

    @Test
    public void sharedTextNamesArtistAlbumAndYear() throws Exception {
        item(0).artist = "Jungle Fowl";
        item(0).album = "Clearing";
        item(0).year = "2021";
        contextAction(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Feeding call (Jungle Fowl, Clearing, 2021)",
            share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
