package com.dalnevo.childstory;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startCreatesTheFolderAndOpensTheListAfterThreeSeconds() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = splash.get();
        File root = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        assertTrue(root.isDirectory());
        assertEquals(root.getPath(), Statistics.ROOT);
        assertEquals(activity.getString(R.string.WS_URL), Statistics.URL_GET_AUDIOS);
        assertEquals(activity.getString(R.string.db_name), DatabaseAdapter.DATABASE_NAME);

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The list's request waits, so the loading view is still up.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertTrue(main.findViewById(R.id.recyclerView).isShown());
        assertTrue(main.findViewById(R.id.avi).isShown());
    }
}
