/*
 * Checks the Audio257732 screen under Robolectric: a tap plays a row, the transport buttons move
 * through the list and pause it, and the track-info entry shows tags read from the bundled track.
 * Only this screen's playlist manager is given to the rule, and every step that reaches the
 * service is followed by deliver before its result is checked.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
public class Audio257732Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257732_PlaylistManager.class);
    private Audio257732 screen;

    @Before
    public void openFromHome() {
        screen = screens.open(Audio257732.class).get();
    }

    @Test
    public void showsItsTracksAndPlaysTheOneTapped() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        // Row 1 on this screen is Hen and chicks, and next from it reaches Hawk warning, so this
        // list's order differs from Audio257730's.
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hen and chicks", text(row, R.id.row_title));

        row.performClick();
        screens.deliver();
        assertTrue(screens.service.isPlaying());
        assertEquals("Hen and chicks", screens.service.getCurrentItem().title);
        assertEquals("Hen and chicks", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Hawk warning", text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertTrue(screens.service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** A bundled track's info dialog is titled by its own title tag, not by its playlist title. */
    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // The transform maps every descriptor to "bundled track", and the tags are keyed by the
        // DataSource made from that same string, so they reach the asset the lookup opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), METADATA_KEY_TITLE, "Kokok");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), METADATA_KEY_ARTIST,
                "Red Junglefowl");
        // Group 6 is the track-info entry, picked on row 0; currentTask.get waits for the lookup
        // before idle lets the dialog appear.
        pick(screen, 6, 0);
        screen.currentTask.get();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Unlike on Audio257730, the title tag Kokok replaces the playlist title, while the
        // description still comes from the row; album is GONE because no album tag was set.
        assertEquals("Kokok", text(dialog, R.id.title_text));
        assertEquals("Red Junglefowl", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A rooster greets the first light.", text(dialog, R.id.description_text));
    }
}
