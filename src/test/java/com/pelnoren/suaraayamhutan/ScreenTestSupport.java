package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share, as a rule: a bound AudioService, screens opened from HomeActivity's
 * list, the services they start run, and the screens closed after each test.
 */
final class ScreenTestSupport extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /** The download cache the screens bind. */
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** The actions the playlist managers handled, by their last part. */
    final List<String> handled = new ArrayList<>();
    /** Started services that are neither AudioService nor a manager, e.g. SetRingtoneService. */
    final List<Intent> other = new ArrayList<>();
    /** Screens closed after the test: their receivers would outlive it in LocalBroadcastManager. */
    final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<Class<? extends IntentService>> managers;

    /**
     * The playlist managers given, and any other IntentService given such as FileDownloader, handle
     * the intents sent to them, each on a new instance.
     */
    @SafeVarargs
    ScreenTestSupport(Class<? extends IntentService>... managers) {
        this.managers = Arrays.asList(managers);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            new ServiceBinder<>(service));
        bindCache(cache);
    }

    /** Makes the screens bind this cache service from now on. */
    void bindCache(AudioCacheService cache) {
        this.cache = cache;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    }

    @Override
    protected void after() {
        close();
        // Its receivers would outlive the test in LocalBroadcastManager.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Closes the screens opened so far. */
    void close() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** Opens a screen from HomeActivity's list, as a person does, and runs what it started. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> screen = launch(type);
        deliver();
        return screen;
    }

    /** Opens a screen from HomeActivity's list, and leaves what it started waiting. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(homeList(home)).performItemClick(Arrays.asList(app.getResources()
            .getStringArray(R.array.home_screen_classes)).indexOf(type.getName()));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    /** Hands the services the screens started their intents, until none is left. */
    void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String started = intent.getComponent().getClassName();
            if (started.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (started.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
                // The screens bind the cache with no action; Robolectric lists a bind as a start too.
                continue;
            } else if (manager(started) != null) {
                if (intent.getAction() != null) {
                    handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
                Robolectric.buildIntentService(manager(started), intent).create().handleIntent().destroy();
            } else {
                other.add(intent);
            }
        }
    }

    private Class<? extends IntentService> manager(String name) {
        for (Class<? extends IntentService> manager : managers) {
            if (manager.getName().equals(name)) return manager;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** HomeActivity's list of screens, its rows made. */
    static ListView homeList(HomeActivity home) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /** A screen's track list, laid out so that every row has a view. */
    static RecyclerView rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** Picks a context-menu entry: the group is the action, the item id the track's row. */
    static void pick(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Lets a track-info lookup the screen started, if any, run to its end. */
    static void finish(MetadataTask task) throws Exception {
        if (task != null) task.get();
        idle();
    }

    /** The text of a TextView in a view, a screen or a dialog. */
    static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id)
            : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
