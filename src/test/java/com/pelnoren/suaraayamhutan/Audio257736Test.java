/*
 * Tests the Audio257736 screen under Robolectric. The tests check that the screen lists its four
 * tracks and that a tapped row plays through the bound AudioService. They also check that the
 * track-info dialog fills its fields from an asset's tags, falls back to the item's own title when
 * there are none, and closes quietly when no item was picked. The ScreenTestSupport rule opens the
 * screen before each test, and screens.deliver() hands queued service work over before the
 * service's state is asserted.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
public class Audio257736Test {

    /**
     * The rule is built around this screen's playlist manager, and its service field is the
     * AudioService that the screen binds to.
     */
    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257736_PlaylistManager.class);
    private Audio257736 screen;

    /** Opens the screen as the home screen's list does, with AudioService bound. */
    @Before
    public void openFromHome() {
        screen = screens.open(Audio257736.class).get();
    }

    /**
     * Returns a field's text only while the view is VISIBLE and null otherwise, so a field the
     * dialog hides because its tag is missing reads as null.
     */
    private String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void showsItsTracksAndPlaysTheOneTapped() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition below returns a holder only for a row that has been
        // laid out, so this count also shows that all four rows exist.
        assertEquals(4, list.getAdapter().getItemCount());
        // A fresh launch plays the first track.
        screens.deliver();
        assertEquals("Dawn crow", screens.service.getCurrentItem().title);

        // The click changes nothing until deliver() passes the play request to the service, which
        // is why the assertions come after it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        screens.deliver();
        assertTrue(screens.service.isPlaying());
        assertEquals("Alarm call", screens.service.getCurrentItem().title);
        assertEquals("Alarm call", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Group 6 is the context action that starts the track-info lookup; get() blocks until the
     * background task ends, and idle() then runs the main-thread work that shows the dialog.
     */
    private Dialog trackInfo(int position) throws Exception {
        pick(screen, 6, position);
        screen.pendingTask.get();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrElseItsOwnTitle() throws Exception {
        // Every asset file descriptor is mapped to the one data-source key "tagged", so the
        // metadata added below is found whatever asset the track uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), METADATA_KEY_TITLE, "Kokok");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), METADATA_KEY_ARTIST, "Red junglefowl");

        View info = trackInfo(0).findViewById(R.id.scrollview);
        assertEquals("Kokok", text(info, R.id.title_text));
        assertEquals("Red junglefowl", text(info, R.id.artist_text));
        // No album tag was added, so the album field is hidden and text() yields null.
        assertNull(text(info, R.id.album_text));
        assertEquals("A rooster's crow at first light.", text(info, R.id.description_text));

        // An asset without tags shows the track's own title, and no artist. (Robolectric's showDialog
        // prepares only a dialog it creates.)
        screen.removeDialog(2);
        // "untagged" has no metadata registered, so the retriever finds no title and the dialog
        // falls back to row 2's own title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "untagged");
        info = trackInfo(2).findViewById(R.id.scrollview);
        assertEquals("Clucking", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoWithoutAnItemOnlyClosesTheProgressDialog() {
        // Dialog 3 is asked for while no track has been picked for info; the asserts require that
        // it and dialog 2 are both gone and that no toast was raised.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }
}
