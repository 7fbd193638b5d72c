package com.pelnoren.suaraayamhutan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher activity and saves pictures of the screens under target/:
 * launcher.png, and Audio257733.png after opening that screen from the launcher's list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenshotTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesTheLauncherAndAScreenOpenedFromIt() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            new ServiceBinder<>(service));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        save(home, "launcher.png");

        ListView list = (ListView) home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(Arrays.asList(app.getResources()
            .getStringArray(R.array.home_screen_classes)).indexOf(Audio257733.class.getName()));
        ActivityController<Audio257733> screen =
            Robolectric.buildActivity(Audio257733.class, shadowOf(home).getNextStartedActivity()).setup();
        // The screen's playlist manager loads, expands and saves its playlist.
        for (Intent intent; (intent = next()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio257733_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio257733_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
        }
        save(screen.get(), "Audio257733.png");
        screen.pause().stop().destroy();
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static void save(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
