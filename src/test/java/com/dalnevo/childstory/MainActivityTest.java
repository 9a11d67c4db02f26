package com.dalnevo.childstory;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the list screen, each run as a user runs it: the splash opens MainActivity, which
 * talks to MockWebServer in place of the web service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] MP3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    private final MockWebServer server = new MockWebServer();
    /** The body of GET /; empty, the server answers 500, as one that can't be reached. */
    private volatile String list = "";
    /** The AsyncTasks wait here until the test runs them. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        MyRecyclerAdapter.mPlayer = null;
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/") && !list.isEmpty())
                    return new MockResponse().setBody(list);
                if (request.getPath().equals("/1.mp3"))
                    return new MockResponse().setBody(new Buffer().write(MP3));
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String audios(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int id = 1; id <= count; id++) {
            json.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"title\":\"قصه ").append(id)
                    .append("\",\"audio\":\"").append(id).append(".mp3\",\"thumbnail\":\"")
                    .append(server.url("/" + id + ".mp3")).append("\"}");
        }
        return json.append("]").toString();
    }

    /** Starts the app at its launcher and opens the MainActivity that the splash asks for. */
    private void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Statistics.URL_GET_AUDIOS = server.url("/").toString();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        drain();
    }

    /** Runs the AsyncTasks started so far, then what they posted, and lays the list out. */
    private void drain() {
        tasks.runAll();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private MyRecyclerAdapter.AudioViewHolder row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        return (MyRecyclerAdapter.AudioViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private File stored(int id) throws IOException {
        File file = new File(Statistics.ROOT, id + ".mp3");
        Files.write(file.toPath(), MP3);
        return file;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void listShowsTheServedTitlesAndCachesThem() throws Exception {
        list = audios(2);
        start();

        assertEquals("قصه 1", row(0).mText_desc.getText().toString());
        assertEquals("قصه 2", row(1).mText_desc.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());
        assertEquals(View.GONE, MainActivity.lay_retry.getVisibility());
        assertEquals(2, MainActivity.mPrefs.getInt(MainActivity.PREFS_UPDATE, 0));
        java.util.ArrayList<Audio> cached = new DatabaseAdapter(activity).getAllAudios();
        assertEquals(2, cached.size());
        assertEquals(Statistics.ROOT + "/1.mp3", cached.get(0).getCachedThumbnail());
    }

    @Test
    public void offlineStartWithAStoredMp3ShowsTheListFromTheDatabase() throws Exception {
        list = audios(2);
        start();
        stored(1);
        list = "";

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();

        assertEquals(2, MainActivity.audios.size());
        assertEquals("قصه 2", row(1).mText_desc.getText().toString());
        assertEquals(View.GONE, MainActivity.lay_retry.getVisibility());
    }

    @Test
    public void offlineStartWithoutMp3ShowsRetryAndAsksOnceAgain() throws Exception {
        start();

        assertEquals(View.VISIBLE, MainActivity.lay_retry.getVisibility());
        assertEquals(activity.getString(R.string.connection), toast());
        tasks.runAll();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void arrowOpensAndClosesTheSetupPanel() throws Exception {
        list = audios(2);
        start();

        row(0).mArrow.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, row(0).lay_setup_container.getVisibility());
        assertEquals(R.drawable.arrow_ex, image(row(0).mArrow));
        assertEquals(View.GONE, row(1).lay_setup_container.getVisibility());

        row(0).mArrow.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, row(0).lay_setup_container.getVisibility());
        assertEquals(R.drawable.arrow, image(row(0).mArrow));
        assertEquals(View.VISIBLE, row(0).mDownload.getVisibility());
    }

    private void play() {
        for (int id = 1; id <= 2; id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/" + id + ".mp3").toString()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(0).mPlayPause.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The progress loops that wait on the list adapter's handler. */
    private int loops() throws ReflectiveOperationException {
        Handler handler = ((MyRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter()).handler;
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Message message = (Message) head.get(getMainLooper().getQueue()); message != null; message = (Message) next.get(message))
            if (message.getTarget() == handler)
                count++;
        return count;
    }

    @Test
    public void playStreamsTheAudioAndASecondTapStopsIt() throws Exception {
        list = audios(2);
        start();

        play();
        assertTrue(MyRecyclerAdapter.mPlayer.isPlaying());
        assertEquals(R.drawable.pause, image(row(0).mPlayPause));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(60000, row(0).mProgressBar.getMax());
        assertTrue(row(0).mProgressBar.getProgress() >= 1000);
        assertEquals("00:02", row(0).mCurrentDuration.getText().toString());

        row(0).mPlayPause.performClick();
        assertFalse(MyRecyclerAdapter.mPlayer.isPlaying());
        assertEquals(R.drawable.play, image(row(0).mPlayPause));

        // Playing again releases the first player and keeps one progress loop.
        MediaPlayer first = MyRecyclerAdapter.mPlayer;
        play();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(MyRecyclerAdapter.mPlayer.isPlaying());
        assertEquals(1, loops());

        // Row 1 is tapped, then row 0 before row 1 is prepared: only row 0 plays.
        row(1).mPlayPause.performClick();
        play();
        assertTrue(MyRecyclerAdapter.mPlayer.isPlaying());
        assertEquals(R.drawable.pause, image(row(0).mPlayPause));
        assertEquals(R.drawable.play, image(row(1).mPlayPause));
    }

    @Test
    public void downloadWritesTheFileAndMarksItDownloaded() throws Exception {
        list = audios(2);
        start();

        MyRecyclerAdapter.AudioViewHolder row = row(0);
        row.mDownload_big.performClick();
        drain();

        assertArrayEquals(MP3, Files.readAllBytes(new File(Statistics.ROOT, "1.mp3").toPath()));
        assertTrue(MainActivity.audios.get(0).isDownload());
        assertEquals(1, new DatabaseAdapter(activity).getDownloadedList().get(0).getId());
        assertEquals(R.drawable.download_cmp, image(row.mDownload));
        assertEquals(R.drawable.download_cmp_big, image(row.mDownload_big));
        assertEquals(activity.getString(R.string.dl_finished), toast());
    }

    @Test
    public void downloadThatFailsLeavesTheAudioNotDownloaded() throws Exception {
        list = audios(2);
        start();

        MyRecyclerAdapter.AudioViewHolder row = row(1);
        row.mDownload_big.performClick();
        drain();

        assertFalse(MainActivity.audios.get(1).isDownload());
        assertTrue(new DatabaseAdapter(activity).getDownloadedList().isEmpty());
        assertEquals(R.drawable.download_big, image(row.mDownload_big));
        assertEquals(activity.getString(R.string.dl_connection_error), toast());
    }

    @Test
    public void downloadWarnsWhenTheFileIsThereAndAsksForAConnectionOffline() throws Exception {
        list = audios(2);
        start();

        File file = stored(1);
        row(0).mDownload_big.performClick();
        assertEquals(activity.getString(R.string.dl_warning), toast());

        file.delete();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(0).mDownload_big.performClick();
        assertEquals(activity.getString(R.string.check_connection), toast());
        drain();
        assertFalse(file.exists());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws Exception {
        list = audios(2);
        start();
        File file = stored(1);

        row(0).mShare.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file:///" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsRingtoneMakesTheFileTheDefaultRingtone() throws Exception {
        list = audios(2);
        start();
        File file = stored(1);
        // Robolectric's MediaStore fake deletes single items only; without it the resolver keeps
        // what the app asks of MediaStore, as a device's media store would take it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);

        row(0).mSetup.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mText_ringtone).performClick();

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone.startsWith(insert.getUri() + "/"));

        dialog.findViewById(R.id.mText_quit).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlagAndSaysSoWithoutFile() throws Exception {
        list = audios(2);
        start();

        row(0).mDelete.performClick();
        assertEquals(activity.getString(R.string.delete_error), toast());

        File file = stored(1);
        new DatabaseAdapter(activity).update(true, 1);
        assertTrue(MainActivity.audios.get(0).isDownload());
        row(0).mDelete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mText_ok).performClick();

        assertFalse(file.exists());
        assertFalse(MainActivity.audios.get(0).isDownload());
        assertTrue(new DatabaseAdapter(activity).getDownloadedList().isEmpty());
        assertEquals(R.drawable.download, image(row(0).mDownload));
        assertEquals(activity.getString(R.string.delete_file), toast());
    }

    @Test
    public void updateServiceNotifiesOnlyWhenTheServerListsMoreThanTheLastLoad() throws Exception {
        list = audios(2);
        start();
        ServiceController<ServiceManager> service =
                Robolectric.buildService(ServiceManager.class, shadowOf(activity).getNextStartedService()).create();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        service.startCommand(0, 1);
        awaitTask();
        assertEquals(0, shadowOf(notifications).size());

        list = audios(3);
        service.startCommand(0, 2);
        awaitTask();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(R.layout.activity_notification, shadowOf(notifications).getNotification(1).contentView.getLayoutId());

        // Each start and the end of the service stop the Timer before it.
        Timer timer = service.get().timer;
        service.startCommand(0, 3);
        assertTrue(cancelled(timer));
        service.destroy();
        assertTrue(cancelled(service.get().timer));

        // Restarted by the system without the splash, the service checks the app's WS_URL.
        Statistics.URL_GET_AUDIOS = null;
        Robolectric.buildService(ServiceManager.class).create().startCommand(0, 1).destroy();
        assertEquals(activity.getString(R.string.WS_URL), Statistics.URL_GET_AUDIOS);
    }

    /** A cancelled Timer takes no more tasks. */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException cancelled) {
            return true;
        }
    }

    /** The service's Timer starts its task on a thread of its own. */
    private void awaitTask() throws InterruptedException {
        for (int i = 0; i < 500 && !tasks.hasQueuedTasks(); i++)
            Thread.sleep(10);
        drain();
    }

    @Test
    public void appListImageAndBackReachTheAdSdkAndBackStopsPlayback() throws Exception {
        list = audios(2);
        start();
        play();

        activity.findViewById(R.id.img_popup).performClick();
        activity.onBackPressed();

        assertFalse(MyRecyclerAdapter.mPlayer.isPlaying());
        StringBuilder ads = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pandora"))
            ads.append(item.msg).append('\n');
        assertTrue(ads.toString().contains("display app list"));
        assertTrue(ads.toString().contains("display end splash"));
    }
}
