/*
 * Runs thirteen playlist manager IntentServices, each named by a two-digit suffix, through the
 * same tests with the parameterized runner. Direct tests send a manager action intents built by
 * intent and expand, running each on a fresh instance through run. They then read three things:
 * the broadcasts kept by the receiver registered in listen, the STATUS in shared preferences, and
 * the static Playlist field found by slot. Screen tests open the matching Audio2577 activity from
 * the launcher and check which actions its manager handled. The rules all managers share are run
 * for suffix 43 only.
 */
package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Every playlist manager through one round, and each screen through its own manager, opened from the
 * launcher; the rules the managers share once, on Audio257743's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and send. The key name is appended to it, e.g.
     * EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.pelnoren.suaraayamhutan.PlaylistManager.extra.";

    /**
     * One parameter per manager suffix. The name "{0}" labels each run with its suffix, so a
     * failing run is reported as e.g. [43].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String nn : new String[] {"30", "32", "33", "34", "35", "36", "39", "40", "41", "43", "44", "45", "46"}) {
            list.add(new Object[] {nn});
        }
        return list;
    }

    private final String nn;
    /**
     * Resolved from the suffix when the test is constructed. A suffix with no such class fails the
     * construction with ClassNotFoundException.
     */
    private final Class<? extends IntentService> manager;
    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Assigned in the constructor because the rule needs the manager class, and that class depends
     * on the parameter.
     */
    @Rule public final ScreenTestSupport screens;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String nn) throws ClassNotFoundException {
        this.nn = nn;
        manager = (Class<? extends IntentService>) Class.forName(
                "com.pelnoren.suaraayamhutan.Audio2577" + nn + "_PlaylistManager");
        screens = new ScreenTestSupport(manager);
    }

    /**
     * The activity with the same suffix, e.g. "33" gives Audio257733. asSubclass throws
     * ClassCastException if the class is not an Activity.
     */
    private Class<? extends Activity> screen() throws ClassNotFoundException {
        return Class.forName("com.pelnoren.suaraayamhutan.Audio2577" + nn).asSubclass(Activity.class);
    }

    /**
     * Lays the track list out first so every row has a view, then reads the title in the row at
     * itemCount - 1, the last track.
     */
    private String lastRowTitle(Activity screen) {
        RecyclerView rows = ScreenTestSupport.rows(screen);
        return ScreenTestSupport.text(rows.getChildAt(rows.getAdapter().getItemCount() - 1), R.id.row_title);
    }

    /**
     * On the first open, the manager handles LOAD then EXPAND and leaves the playlist file saved.
     * On the second open, after the file was edited, it must load the edit without expanding. A
     * menu refresh then expands again and brings back the original title.
     */
    @Test
    public void aScreenSavesItsListLoadsItBackAndRefreshes() throws Exception {
        screens.open(screen());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), screens.handled);
        assertTrue(app.getFileStreamPath("Audio2577" + nn + "_playlist.json").exists());
        // Closing the screen and then delivering runs any services started while it closed, before
        // handled is cleared for the second open.
        screens.close();
        screens.deliver();
        // The saved file, edited.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "Audio2577" + nn + "_playlist.json");
        Playlist saved = storage.getPlaylist(app);
        String title = saved.getItem(saved.size() - 1).title;
        // Only the last item's title changes; the original is kept in title for comparison after
        // the refresh.
        saved.getItem(saved.size() - 1).title = "Edited live";
        new Playlist.PlaylistStorage(saved).save(app, "Audio2577" + nn + "_playlist.json");

        screens.handled.clear();
        Activity screen = screens.open(screen()).get();
        assertEquals("LOAD", screens.handled.get(0));
        // With LOAD first and no EXPAND, the edited title shown below can only have come from the
        // saved file.
        assertFalse(screens.handled.contains("EXPAND"));
        assertEquals("Edited live", lastRowTitle(screen));

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Selecting refresh sets an action view on the item. Delivering then runs the manager's
        // EXPAND, and its reply clears that view again.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() != null);
        screens.deliver();
        assertEquals("EXPAND", screens.handled.get(screens.handled.size() - 1));
        assertEquals(null, refresh.getActionView());
        assertEquals(title, lastRowTitle(screen));
    }

    /**
     * Another screen's track plays at 400 ms, and opening this screen must keep that same item
     * playing at or past that position. The first round then plays this screen's own track, so the
     * second round repeats the check with it.
     */
    @Test
    public void openingAScreenKeepsWhatPlays() throws Exception {
        // Another screen's track plays at 400 ms.
        String other = nn.equals("33") ? "30" : "33";
        Playlist playing = new Playlist.PlaylistBuilder("com.pelnoren.suaraayamhutan.Audio2577" + other,
            "Audio2577" + other + "/playlist_738698_495624_2577" + other).addTracks(new String[] {"clucking.mp3"},
            new String[] {"Other hen"}, new String[] {""}, new String[] {"ASSET"}).build();
        AudioService service = screens.service;
        service.setPlaylist(playing);
        // Sends the play action with TRACK_INDEX 0 straight to the service, so clucking.mp3 plays
        // without any screen being open.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
            "com.pelnoren.suaraayamhutan.extra.TRACK_INDEX", 0), 0, 1);
        // Runs the main-thread work left by starting playback before seeking.
        ScreenTestSupport.idle();
        service.seekTo(400);
        for (int round = 0; round < 2; round++) {
            AudioItem item = service.getCurrentItem();
            screens.open(screen());
            // assertSame checks that opening the screen did not replace the service's current item
            // with another object.
            assertSame(item, service.getCurrentItem());
            assertTrue(service.isPlaying());
            assertTrue(service.getPosition() >= 400);
            // Then this screen's own track, reopened.
            ScreenTestSupport.rows(screens.opened.get(0).get()).getChildAt(1).performClick();
            screens.deliver();
            service.seekTo(400);
            screens.close();
        }
    }

    /**
     * Before each test, adds every broadcast of this manager's five result actions to broadcasts
     * in arrival order; last() reads the newest.
     */
    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * For suffix 43 this gives com.pelnoren.suaraayamhutan.Audio257743.PlaylistManager. followed
     * by a dot. Actions and broadcasts append "action." or "broadcast." and a name to it.
     */
    private String prefix() {
        return "com.pelnoren.suaraayamhutan.Audio2577" + nn + ".PlaylistManager.";
    }

    /**
     * An action intent carrying a file name. A null filename still puts the FILENAME extra, with a
     * null value.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * An EXPAND that saves to filename afterwards. Every manager gets Audio257733's four track
     * arrays, so the expanded content is the same for every suffix.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio257733_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio257733_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio257733_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio257733_track_types);
    }

    /** Runs the intent on one manager instance, as its worker thread would, and delivers the broadcasts. */
    private IntentServiceController<? extends IntentService> run(Intent intent) {
        // create() then handleIntent() calls onHandleIntent on the test thread. Idling the main
        // looper afterwards delivers the local broadcasts it sent to the receiver from listen.
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Finds the playlist by type, not by name: the first declared static field of type Playlist.
     * It is made accessible, and passing null as the instance works because the field is static.
     */
    private Field slot() {
        for (Field field : manager.getDeclaredFields()) {
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError("no playlist slot");
    }

    /**
     * The preferences file is named after the prefix without its trailing dot; the result is null
     * when no STATUS was stored.
     */
    private String status() {
        return app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * Checks that the newest broadcast has the given result action and returns one of its string
     * extras. It throws IndexOutOfBoundsException if no broadcast arrived.
     */
    private String last(String broadcast, String extra) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
        return intent.getStringExtra(EXTRA + extra);
    }

    private void seed() throws Exception {
        // Puts an empty playlist into the manager's static slot before an expansion.
        slot().set(null, new Playlist.PlaylistBuilder("Audio2577" + nn, "Audio2577" + nn + "/playlist").build());
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        seed();
        // The expansion broadcasts PLAYLIST_EXPANDED first. Because SAVE_AFTER_EXPANDING is set,
        // PLAYLIST_SAVED is the last broadcast.
        run(expand("round.json"));
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        last("PLAYLIST_SAVED", "FILENAME");
        assertEquals("SAVED", status());

        // Emptying the slot means the playlist read after LOAD can only have come from round.json.
        slot().set(null, null);
        // With a maximum age of 0, the file just written still counts as FRESH, unlike with the 10
        // ms limit in sharedRules.
        run(intent("LOAD", "round.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("Audio2577" + nn, last("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) slot().get(null);
        // The seed was empty, so all five items, the last one titled Forest live, came from the
        // Audio257733 arrays.
        assertEquals(5, loaded.size());
        assertEquals("Forest live", loaded.getItem(4).title);
    }

    /**
     * Rules every manager shares are checked once, on manager 43; the other twelve runs return at
     * once and pass.
     */
    @Test
    public void sharedRules() throws Exception {
        if (!nn.equals("43")) {
            return;
        }
        // Missing, unreadable and stale files, and no file name.
        run(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED", "STATUS"));
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // "{}" is readable JSON with no playlist in it, and it is reported as ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{}".getBytes("UTF-8"));
        }
        run(intent("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED", "STATUS"));
        seed();
        run(expand("old.json"));
        // The 20 ms sleep puts old.json past the 10 ms maximum age, so the LOAD below reports
        // STALE.
        Thread.sleep(20);
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED", "STATUS"));
        // An empty file name gets the general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", last("ERROR", "STATUS"));

        // Saving with no playlist is an error.
        slot().set(null, null);
        run(intent("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", last("ERROR", "STATUS"));

        // A cancel stops the queued expansion.
        seed();
        // The service is driven by hand so the CANCEL reaches onStartCommand before the queued
        // EXPAND is handled. That expansion then broadcasts CANCELLED_EXPANDING and writes no
        // file.
        Audio257743_PlaylistManager service =
                Robolectric.buildIntentService(Audio257743_PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(expand("cancelled.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", last("ERROR", "STATUS"));
        assertFalse(app.getFileStreamPath("cancelled.json").exists());

        // The status helpers read the stored status.
        assertFalse(Audio257743_PlaylistManager.isLoadingOrExpanding(app));
        // Writing EXPANDING straight into the status preferences flips the helpers' answers, so
        // they follow the stored value.
        app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio257743_PlaylistManager.isLoadingOrExpanding(app));
        // EXPANDING counts both as loading-or-expanding and as saving-or-expanding.
        assertTrue(Audio257743_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(PlaylistStatus.EXPANDING, Audio257743_PlaylistManager.getStatus(app));
    }
}
