/*
 * Checks the Audio257735 screen under Robolectric: a tap plays a row, the screen starts no service
 * beyond those the rule was given, and the track-info dialog keeps the row's own title while
 * filling the other fields from tags. Each test opens the screen itself, and the tag test sets its
 * metadata before opening.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257735Test {

    /**
     * AudioCacheLoader is listed so that starting it does not count as another service;
     * screens.other gathers the rest.
     */
    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257735_PlaylistManager.class,
        AudioCacheLoader.class);

    @Test
    public void opensFromTheHomeScreenShowsItsTracksAndPlaysOne() {
        Audio257735 screen = screens.open(Audio257735.class).get();

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Clucking", text(row, R.id.row_title));

        row.performClick();
        // Every service it started is AudioService, its manager or the cache loader.
        screens.deliver();
        assertEquals(emptyList(), screens.other);
        assertTrue(screens.service.isPlaying());
        assertEquals("Clucking", screens.service.getCurrentItem().title);
        assertEquals("Clucking", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsUnderTheTracksOwnTitle() throws Exception {
        // Every descriptor source gets one key, so the tags reach the asset descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The tags are keyed by the DataSource made from the transform's key, so the lookup on row
        // 1's asset finds all four.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Placeholder sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        Audio257735 screen = screens.open(Audio257735.class).get();

        // Group 6 on row 1, Clucking; get waits for the lookup, and idle lets its result show the
        // dialog.
        pick(screen, 6, 1);
        screen.trackInfoTask.get();
        idle();

        // The track-info dialog is looked up by its id, 2, rather than as the latest dialog, and
        // its views are found through the decor view.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        // The title stays Clucking although a title tag was set, unlike on Audio257732 where the
        // tag wins; artist, album and year come from the tags, and the description comes from the
        // row.
        assertEquals("Clucking", text(info, R.id.title_text));
        assertEquals("Red junglefowl", text(info, R.id.artist_text));
        assertEquals("Placeholder sounds", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A hen calling her chicks.", text(info, R.id.description_text));
    }
}
