/*
 * Full-screen splash that sets up process-wide values and then hands over to MainActivity.
 * onCreate sets the ad features and the layout, fills Statistics and the database name, and
 * schedules MainActivity to open after three seconds, closing the splash.
 */
package com.dalnevo.childstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pandora.Pandora;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
    String TAG = "SplashActivity";
    Handler handler;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The ad library is set up before the layout is inflated.
        setAdvertisement();
        setContentView(R.layout.activity_splash);
        activity = SplashActivity.this;
        // Runs before MainActivity is scheduled, so the statics are set by the time it opens.
        launchApp();
        handler = new Handler();
        startMainActivity();
    }

    private void launchApp() {
        try {
            // The app folder lives on external storage. mkdir creates only the last level of the
            // path. Any exception is logged and skips the remaining assignments.
            Statistics.ROOT = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);
            File root = new File(Statistics.ROOT);
            if (!root.exists())
                root.mkdir();
            Statistics.URL_GET_AUDIOS = getString(R.string.WS_URL);
            DatabaseAdapter.DATABASE_NAME = getString(R.string.db_name);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    private void startMainActivity() {
        // Opens MainActivity after 3000 ms; finish removes the splash from the back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }, 3000);
    }

    private void setAdvertisement() {
        Pandora.create(this, "identity").active_end_splash().active_middle_splash().active_app_list().active_banner();
    }
}
