package com.dalnevo.childstory;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start that users run, in Robolectric as the app's host, and left out of the normal test
 * run: `mvn test -Dtest=AppStart` with the stand-in server of stubs/server on port 8080. It starts
 * the launcher, lets the splash's 3 s pass, opens the MainActivity that the splash asks for, waits
 * for the list and prints the titles that the list shows on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        View loading = main.findViewById(R.id.avi);
        for (int i = 0; i < 400 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Audios from " + Statistics.URL_GET_AUDIOS + ":");
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.mText_desc)).getText());
        if (MainActivity.lay_retry.getVisibility() == View.VISIBLE)
            System.out.println("  none: the server did not answer, and the retry panel shows");
    }
}
