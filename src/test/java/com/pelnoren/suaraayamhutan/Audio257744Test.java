/*
 * Tests the Audio257744 screen: its list and autoplay, playing a tapped row, and moving back with
 * the prev button. It also tests the track-info dialog, which keeps the item's own title but shows
 * tag artist, album and year, and still opens for a missing asset. A live stream whose status page
 * fails is stored in lastBad7Html and not fetched again. The share action's text names artist,
 * album and year in that order. Tests change AudioItem fields through the adapter to set up each
 * case before picking a context action.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257744Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257744_PlaylistManager.class);
    private Audio257744 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        screen = screens.open(Audio257744.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Returns the adapter's own AudioItem, so changing its fields changes what the screen and
     * service use.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        pick(screen, group, position);
        // Waits for the lookup started by the pick, if one was started.
        finish(screen.metadataTask);
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the next one is made anew. */
    private void closeInfoDialog() {
        screen.removeDialog(2);
    }

    /**
     * Returns "" rather than null for a hidden field, so a missing tag can be compared with an
     * empty string.
     */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog, id) : "";
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 1 is "Morning crow" while the first track, played on launch, is "Feeding call".
        assertEquals("Morning crow", text(list.getChildAt(1), R.id.row_title));
        // A fresh launch plays the first track once the service is bound.
        assertTrue(screens.service.isPlaying());
        assertEquals("Feeding call", text(screen, R.id.track_title));

        list.getChildAt(2).performClick();
        screens.deliver();
        assertSame(item(2), screens.service.getCurrentItem());

        // From row 2, prev goes back to row 1, whose title becomes the service's now-playing text.
        screen.findViewById(R.id.prev).performClick();
        screens.deliver();
        assertEquals("Morning crow", screens.service.getNowPlayingText());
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
        // Row 2 is turned into a live stream on port 1, where no server listens, so fetching its
        // status page fails.
        item(2).type = AudioItem.TrackType.LIVE_STREAM;
        item(2).uri = "http://localhost:1/stream";

        contextAction(6, 2);
        assertEquals("http://localhost:1/stream", screen.lastBad7Html);
        assertEquals("Danger call", dialogText(R.id.title_text));
        closeInfoDialog();

        // The next lookup starts no fetch and shows the dialog at once.
        pick(screen, 6, 2);
        // The uri is already in lastBad7Html, so no task is started and the dialog appears after
        // one idle().
        assertNull(screen.metadataTask);
        idle();
        assertEquals("Danger call", dialogText(R.id.title_text));
    }

    @Test
    public void sharedTextNamesArtistAlbumAndYear() throws Exception {
        item(0).artist = "Jungle Fowl";
        item(0).album = "Clearing";
        item(0).year = "2021";
        // Group 4 is the share action; with artist "Jungle Fowl", album "Clearing" and year "2021"
        // the text lists them in that order in parentheses.
        contextAction(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Feeding call (Jungle Fowl, Clearing, 2021)",
            share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
