/*
 * Tests the Audio257743 screen, keeping its ActivityController so that tests can drive pause,
 * stop, restart and resume. The tests cover playing a tapped row through AudioService and track
 * info for a live stream whose status page cannot be read. A failed page is not fetched on the
 * next lookup. They also check that a reload after a restart keeps the track the service moved on
 * to while stopped, and that track info for an asset without tags shows the dialog while an
 * unreadable one shows a toast.
 */
package com.pelnoren.suaraayamhutan;

import static com.pelnoren.suaraayamhutan.ScreenTestSupport.finish;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.idle;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.pick;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.rows;
import static com.pelnoren.suaraayamhutan.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio257743Test {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257743_PlaylistManager.class);
    private final AudioService service = screens.service;
    /**
     * Kept from setUp so that the restart test can move the same activity through its lifecycle.
     */
    private ActivityController<Audio257743> controller;
    private Audio257743 screen;

    @Before
    public void setUp() {
        // The launcher lists the screen and opens it.
        controller = screens.open(Audio257743.class);
        screen = controller.get();
    }

    @Test
    public void opensFromHomeShowsItsTracksAndPlaysOneThroughTheService() {
        RecyclerView recycler = rows(screen);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Dawn live", text(recycler.getChildAt(3), R.id.row_title));

        recycler.getChildAt(1).performClick();
        screens.deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Hen and chicks", service.getCurrentItem().title);
        assertEquals("Hen and chicks", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgainForTheBasicInfo() throws Exception {
        // No server listens for the stream's status page here, so the lookup is expected to fail.
        pick(screen, 6, 3);
        // Waits up to 250 rounds of 20 ms, about 5 seconds, for the background lookup to clear
        // metadataTask; each idle() runs main-thread work the task posted.
        for (int i = 0; i < 250 && screen.metadataTask != null; i++) {
            Thread.sleep(20);
            idle();
        }
        // One more idle() runs work posted after the task cleared, which includes showing the
        // dialog.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dawn live", text(dialog, R.id.title_text));
        // The failed page leaves no stream status, so the status field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // This pick finds the failed page remembered and starts no task, so metadataTask stays
        // null and the dialog appears after one idle().
        pick(screen, 6, 3);
        assertNull(screen.metadataTask);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReloadAfterARestartKeepsTheTrackTheServiceMovedOnTo() {
        rows(screen).getChildAt(1).performClick();
        screens.deliver();
        Playlist shown = service.getPlaylist();
        // The screen is paused and stopped while row 1 plays, so the next step moves the service
        // on while the screen is not showing.
        controller.pause().stop();
        screens.deliver();
        // The service's next action is sent straight to onStartCommand, which moves playback from
        // index 1 to 2.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        idle();

        controller.restart().resume();
        screens.deliver();
        // On restart the screen reloads the list as a new Playlist instance, which the manager
        // also holds, and that list keeps index 2 rather than the index shown before the stop.
        assertNotSame(shown, service.getPlaylist());
        assertSame(service.getPlaylist(), Audio257743_PlaylistManager.getCurrentPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsAndOfAnUnreadableOneToasts() throws Exception {
        // The "asset" key has no tags registered, so the dialog's title falls back to the row's
        // title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        pick(screen, 6, 0);
        finish(screen.metadataTask);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(rows(screen).getChildAt(0), R.id.row_title), text(dialog, R.id.title_text));
        dialog.dismiss();

        // Registering an exception for the same key makes the next read throw, and the toast then
        // shows that exception's message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"),
            new IllegalArgumentException("Unreadable file"));
        pick(screen, 6, 0);
        finish(screen.metadataTask);
        assertEquals("Unreadable file", ShadowToast.getTextOfLatestToast());
    }
}
