/*
 * Checks the Audio257730 screen under Robolectric: its list and transport buttons, its track-info
 * menu entry, and how the elapsed time blinks while paused, which is also checked on Audio257739.
 * The ScreenTestSupport rule opens each screen, and each test drives views and then calls deliver
 * or idles the main looper before it checks the service or the views. A fresh launch already plays
 * the first track, so every tap is checked against that starting state.
 */
package com.pelnoren.suaraayamhutan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.rows;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257730Test {

    /**
     * Both playlist managers are passed because the blink test also opens Audio257739 under the
     * same rule.
     */
    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257730_PlaylistManager.class,
        Audio257739_PlaylistManager.class);
    private Audio257730 activity;

    @Before
    public void setUp() {
        activity = screens.open(Audio257730.class).get();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so this
        // helper only serves rows already laid out, here positions 0 to 2.
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensFromTheLauncherShowsItsTracksAndPlaysATap() {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Hen and chicks", text(row(2), R.id.row_title));
        // A fresh launch plays the first track.
        assertEquals("Morning crow", text(activity, R.id.track_title));

        row(1).performClick();
        screens.deliver();
        assertTrue(screens.service.isPlaying());
        assertEquals("Hawk warning", screens.service.getCurrentItem().title);
        assertEquals("Hawk warning", text(activity, R.id.track_title));
        activity.findViewById(R.id.pause).performClick();
        screens.deliver();
        assertTrue(screens.service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Next from Hawk warning at position 1 lands on Hen and chicks at position 2, so next
        // follows list order on this screen.
        activity.findViewById(R.id.next).performClick();
        screens.deliver();
        assertEquals("Hen and chicks", screens.service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionButNoTags() throws Exception {
        // The transform maps every file descriptor to the key "asset", so the tags below reach
        // whichever asset the lookup opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Crow");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Red Junglefowl");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        // get waits for the background lookup, and idle then lets its result reach the main
        // thread, where the dialog is shown.
        activity.pendingTask.get();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the row's own title and description and not the tags: artist stays GONE
        // even though an artist tag was added.
        assertEquals("Morning crow", text(dialog, R.id.title_text));
        assertEquals("A rooster greets the sunrise.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** The elapsed time blinks while paused and stays steady while playing, here and on Audio257739. */
    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() {
        for (Activity screen : Arrays.asList(activity, screens.open(Audio257739.class).get())) {
            View time = screen.findViewById(R.id.time_current);
            rows(screen).getChildAt(0).performClick();
            screens.deliver();
            // Half a second on the main looper gives any blink timer time to run, so a VISIBLE
            // time here means it does not blink while playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
            screen.findViewById(R.id.pause).performClick();
            screens.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, time.getVisibility());
            screen.findViewById(R.id.play).performClick();
            screens.deliver();
            // No idle comes before this check, so resuming must show the time at once.
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
