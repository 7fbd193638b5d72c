package com.pelnoren.suaraayamhutan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher activity and saves pictures of the screens under target/:
 * launcher.png, and Audio257733.png after opening that screen from the launcher's list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenshotTest {

    @Rule public final ScreenTestSupport screens = new ScreenTestSupport(Audio257733_PlaylistManager.class);

    @Test
    public void savesTheLauncherAndAScreenOpenedFromIt() throws Exception {
        save(Robolectric.setupActivity(HomeActivity.class), "launcher.png");
        // The screen's playlist manager loads, expands and saves its playlist.
        save(screens.open(Audio257733.class).get(), "Audio257733.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        ScreenTestSupport.idle();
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
