/*
 * Checks the Audio257734 screen under Robolectric: autoplay on launch, taps and the previous
 * button, a track-info dialog that puts each of four tags in its own view, a toast for an asset
 * that cannot be opened, and share text that names artist and genre. contextAction pairs pick with
 * finish on the screen's trackInfoTask, so any lookup a menu action starts has ended before the
 * checks run.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
public class Audio257734Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257734_PlaylistManager.class);
    private Audio257734 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() {
        screen = screens.open(Audio257734.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Picks an action of a row's context menu; a track-info lookup it starts runs to its end. */
    private void contextAction(int group, int position) throws Exception {
        pick(screen, group, position);
        finish(screen.trackInfoTask);
    }

    @Test
    public void showsItsTracksAutoplaysTheFirstAndPlaysATappedOne() {
        assertEquals(4, list.getAdapter().getItemCount());
        // getChildAt counts attached views rather than adapter positions; the list has not been
        // scrolled, so child 1 is row 1.
        assertEquals("Hen and chicks", text(list.getChildAt(1), R.id.row_title));
        // A fresh launch plays the first track once the service is bound.
        assertTrue(screens.service.isPlaying());
        assertEquals("First crow", text(screen, R.id.track_title));

        list.getChildAt(2).performClick();
        screens.deliver();
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(2), screens.service.getCurrentItem());
        assertEquals("Hawk warning", text(screen, R.id.track_title));

        // Prev from Hawk warning at row 2 goes back to Hen and chicks at row 1, and the
        // now-playing text is just the title.
        screen.findViewById(R.id.prev).performClick();
        screens.deliver();
        assertEquals("Hen and chicks", screens.service.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsInTheirPlacesAndAMissingAssetAsAToast() throws Exception {
        // Every asset descriptor reads as one data source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The keys are made with toDataSource from the same string the transform returns, so a
        // lookup on any asset finds these four tags.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dawn Call");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Jungle Fowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");

        contextAction(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each tag lands in its own view, and the title line shows the tag Dawn Call, not the
        // row's title First crow.
        assertEquals("Dawn Call", text(dialog, R.id.title_text));
        assertEquals("Jungle Fowl", text(dialog, R.id.artist_text));
        assertEquals("Forest", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));

        // This screen tells of an asset it cannot open with a toast, not with a dialog.
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.mp3";
        // Row 1's uri now names a file that does not exist, so the lookup cannot open it.
        contextAction(6, 1);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextNamesArtistAndGenre() throws Exception {
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // Setting artist and genre on the item itself, with no tags, is enough: the share text is
        // built as "title (artist, genre)" from the item's fields.
        item.artist = "Jungle Fowl";
        item.genre = "Birdsong";
        // Group 4 is share, and it starts an ACTION_SEND activity.
        contextAction(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First crow (Jungle Fowl, Birdsong)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
