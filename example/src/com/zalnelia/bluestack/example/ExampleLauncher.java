/*
 * Drives ExampleActivity for a fixed wall-clock time, polling after each short looper slice for
 * activities it has started and opening each one in turn. Each opened screen gets 3 s of looper
 * time, is saved as a numbered PNG and is then closed, which sends the SDK's dismissal callbacks
 * back to the example so its chain goes on.
 */
package com.zalnelia.bluestack.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.soltebex.views.CloseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Launches the example under Robolectric (the Android host here) and lets its main looper run for
 * example.seconds. It plays the system's part: each screen the SDK starts is opened, drawn to
 * target/example-N.png and closed as a person would. The example's own screen is drawn to
 * target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    /**
     * Count of screens opened so far; it numbers the PNG files, and while it is 0 the example's
     * own screen is drawn before opening.
     */
    private int mScreens = 0;

    @Test
    public void run() throws Exception {
        // Robolectric's media player plays the rewarded ad's video for 2 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("bluestack.baseUrl") + "video/ad.mp4"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // example.seconds is in whole seconds, default 25, so the loop runs for about 25000 ms of
        // wall time.
        long end = System.currentTimeMillis() + Long.getLong("example.seconds", 25) * 1000;
        while (System.currentTimeMillis() < end) {
            runLooper(10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // An intent started from the application context is recorded on the application's
            // shadow, not the activity's, so both are polled.
            if (started == null) {
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Intents with no component, such as an implicit view intent, cannot be built as an
            // activity here and are skipped.
            if (started != null && started.getComponent() != null) {
                if (mScreens == 0) {
                    draw(activity, "target/example.png");
                }
                open(started);
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // Throws if the named class is not an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        runLooper(3000);
        draw(screen, "target/example-" + (++mScreens) + ".png");
        View close = findCloseButton(screen.getWindow().getDecorView());
        // The debug screen is always finished directly, even if it holds a CloseButton; other
        // screens are closed through their button so the SDK runs its own close path.
        if (close != null && !(screen instanceof com.soltebex.gyrodebug.BlueStackDebugActivity)) {
            close.performClick();
        } else {
            screen.finish();
        }
        // Lets the close callbacks run before the main loop polls again.
        runLooper(500);
    }

    /**
     * Sleeps 10 ms and advances the looper 10 ms per pass, so SDK timers and wall time keep pace;
     * the do-while runs at least one pass even for 0.
     */
    private static void runLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    private static void draw(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a bitmap needs a width and a height above
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ExampleActivity.log(activity.getClass().getSimpleName() + " drawn to " + file);
    }

    /**
     * Depth-first in child order; returns the first CloseButton found, or null.
     */
    private static View findCloseButton(View view) {
        if (view instanceof CloseButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCloseButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
