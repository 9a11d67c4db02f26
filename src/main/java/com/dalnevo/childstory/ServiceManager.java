/*
 * Background service that periodically fetches the audio list and posts a notification when the
 * list holds more items than a count kept in shared preferences. onStartCommand loads the
 * preferences and makes sure the list URL is set, then restarts a Timer. The Timer's task runs
 * WebServiceManager against Statistics.URL_GET_AUDIOS at once and then once a day. checkNewAudios
 * reads mPrefs, so it needs onStartCommand to have run first.
 */
package com.dalnevo.childstory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceManager extends Service {
    String TAG = "ServiceManager";
    Timer timer;
    public SharedPreferences mPrefs;
    public String PREFS_NAME = "UpdateCheck";
    public String PREFS_UPDATE = "ChangeFlag";
    /**
     * Seconds; startService multiplies by 1000, so 86,400 s becomes 86,400,000 ms, one day between
     * checks.
     */
    long intervalTime = 86400;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be set here, before any response reaches checkNewAudios.
        mPrefs = getBaseContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Restarted by the system after the process died, the service runs without the splash.
        if (Statistics.URL_GET_AUDIOS == null)
            Statistics.URL_GET_AUDIOS = getString(R.string.WS_URL);
        startService();
        // START_STICKY asks the system to restart the service after it is killed. Each start call
        // replaces the Timer, so the check runs at once again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer thread, so no check runs after the service ends.
        timer.cancel();
    }

    /* Use to start service*/
    private void startService() {
        // Cancelling the old Timer before replacing it keeps a single schedule when the service is
        // started again.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new UpdateCheckTask(), 0, intervalTime * 1000);
    }

    private class UpdateCheckTask extends TimerTask {
        public void run() {
            // Runs on the Timer's thread; each tick starts a new WebServiceManager task for the
            // list URL.
            new WebServiceManager(ServiceManager.this).execute(Statistics.URL_GET_AUDIOS);
        }
    }

    /**
     * Example: with 10 stored and a response of 12 audios, a notification is posted; with 10 or
     * fewer, nothing happens. With no count stored the default is 0, so any non-empty list
     * notifies.
     */
    public void checkNewAudios(String response) {
        int mPrefsItems = mPrefs.getInt(PREFS_UPDATE, 0);
        ArrayList<Audio> audios = JsonParser.jsonToAudios(response);
        if (audios.size() > mPrefsItems) {
            generateNotification();
        }

    }

    /**
     * Builds the notice from a custom RemoteViews layout; tapping it opens MainActivity and
     * dismisses it. The fixed id 1 means a new notice replaces an earlier one.
     */
    private void generateNotification() {
        int icon = R.mipmap.ic_launcher;
        CharSequence tickerText = "new audios!";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.activity_notification);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.title, "فایل های صوتی جدید!");
        contentView.setTextViewText(R.id.text, "برای شنیدن فایل های صوتی جدید کلیک کنید!");
        notification.contentView = contentView;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        notification.contentIntent = contentIntent;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification.
        mNotificationManager.notify(1, notification);
    }
}
