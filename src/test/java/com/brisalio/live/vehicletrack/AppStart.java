/*
 * Runs the app as a whole under Robolectric rather than checking it: after the TrackingServer is
 * started and reset, SplashActivity is set up and the main looper is idled in a loop. Whenever the
 * application has recorded a started activity that names a component, the current screen is saved
 * as a numbered PNG, and the named activity is built from that same intent and becomes current.
 * Started intents with no component, such as permission requests, are dropped. When time runs out
 * the last screen is saved too, so there is one more file than there were starts.
 */
package com.brisalio.live.vehicletrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test suite): starts the server stand-in, launches SplashActivity and keeps the main
 * looper going, starting each activity the app asks for and writing a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        File screens = new File("target/screens");
        screens.mkdirs();
        // The run length comes from the system property start.seconds, 15 by default; with
        // -Dstart.seconds=40 the loop runs for 40000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The counter goes up before each write, so the files sort in the order the
                // screens were shown: 1-SplashActivity.png, then 2- with the next activity's name.
                screenshot(activity, new File(screens, ++shown + "-" + activity.getClass().getSimpleName() + ".png"));
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("Started " + activity.getClass().getSimpleName());
            }
            Thread.sleep(50);
        }
        screenshot(activity, new File(screens, ++shown + "-" + activity.getClass().getSimpleName() + ".png"));
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + file);
    }
}
