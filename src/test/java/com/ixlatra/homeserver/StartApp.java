package com.ixlatra.homeserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The app's start here: launches MainActivity as Android's launcher would and prints what the
 * screen shows once its connection check is done. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        View errorView = activity.findViewById(R.id.errorView);
        if (errorView.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) activity.findViewById(R.id.errorText)).getText());
        } else {
            System.out.println("WebView loaded " + loadedUrl(activity));
        }
    }

    /** Launches MainActivity and waits for its connection check to show a page or an error. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View errorView = activity.findViewById(R.id.errorView);
        waitUntil(() -> loadedUrl(activity) != null || errorView.getVisibility() == View.VISIBLE, 10_000);
        return activity;
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, while the activity's worker thread goes on. */
    static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
