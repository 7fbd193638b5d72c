/*
 * Tests the Audio257745 screen: its list and autoplay on launch, and playing a tapped row through
 * AudioService. It also tests the track-info dialog, which here takes the title from an asset's
 * tags and turns a missing asset into the no-track toast. The share text lists album, then artist,
 * then year. Each context action that starts a lookup waits for the screen's infoTask before the
 * dialog or toast is checked.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257745Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257745_PlaylistManager.class);
    private Audio257745 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        screen = screens.open(Audio257745.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        pick(screen, group, position);
        // This screen holds its lookup in infoTask, which finish waits on.
        finish(screen.infoTask);
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Rooster at dawn", text(list.getChildAt(1), R.id.row_title));
        // A fresh launch plays the first track once the service is bound.
        assertTrue(screens.service.isPlaying());
        // The first row, "Hen calling", is playing after launch, before any tap.
        assertEquals("Hen calling", text(screen, R.id.track_title));

        list.getChildAt(2).performClick();
        screens.deliver();
        assertEquals("Alarm call", screens.service.getCurrentItem().title);
        assertTrue(screens.service.isPlaying());
        assertEquals("Alarm call", text(screen, R.id.track_title));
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
        // Unlike Audio257744, this screen replaces the item's title with the tag title "Mother
        // Hen".
        assertEquals("Mother Hen", text(dialog, R.id.title_text));
        assertEquals("Jungle Fowl", text(dialog, R.id.artist_text));
        assertEquals("Forest", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A hen calling her chicks to food.", text(dialog, R.id.description_text));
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
        // For row 1 the text puts the album before the artist: "Forest, Jungle Fowl, 2019".
        contextAction(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Rooster at dawn (Forest, Jungle Fowl, 2019)",
            share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
