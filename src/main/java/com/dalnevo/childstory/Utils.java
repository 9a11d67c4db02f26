/*
 * Helpers for playing, downloading, sharing and registering story audio files kept as `<id>.mp3`
 * under `Statistics.ROOT`, with a zero-length file treated as an unfinished download.
 * `checkFileExist` either runs the user's chosen action on the local file right away or starts
 * `downloadProcess`, and `setFlag` runs the same action later. `playPauseStream` picks between the
 * local file and streaming from the audio's thumbnail URL. UI feedback goes through the static
 * `MainActivity.mainActivity`, which must be set before these methods are called.
 */
package com.dalnevo.childstory;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    static String TAG = "Utils";

    public static String generateFileName(String filename) {
        return filename + ".mp3";
    }


    /**
     * Only starts playback when `isPlaying` is true; otherwise it resets the player and leaves it
     * paused. Any exception from the player is logged and swallowed, so the caller gets no failure
     * signal.
     */
    public static void playPauseStream(Audio mAudio, boolean isPlaying, MediaPlayer mPlayer) {


        /**
         *  checking if the file exists in folder or not
         */

        File mFile = new File(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");

        try {
            if (!isPlaying) {
                mPlayer.reset();
                mPlayer.prepare();
                mPlayer.pause();

            } else {

                // The four checks below are independent rather than else-if, so the branch is
                // chosen by file state: missing with network streams, missing without network
                // shows a toast, non-empty plays locally, and empty streams.
                if (isNetworkAvailable(MainActivity.mainActivity) && !mFile.exists()) {
                    mPlayer.setDataSource(mAudio.getThumbnail());
                    mPlayer.prepare();
                    mPlayer.start();
                }

                if (!isNetworkAvailable(MainActivity.mainActivity) && !mFile.exists()) {
                    Toast.makeText(MainActivity.mainActivity, R.string.stream_connection_error, Toast.LENGTH_SHORT).show();

                }


                if (mFile.exists() && mFile.length() != 0L) {
                    mPlayer.setDataSource(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");
                    mPlayer.prepare();
                    mPlayer.start();
                }
                /**
                 * this means that the download did not complete so we stream the audio instead
                 */
                if (mFile.exists() && mFile.length() == 0L) {

                    mPlayer.setDataSource(mAudio.getThumbnail());
                    mPlayer.prepare();
                    mPlayer.start();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " playPauseStream " + e.getMessage());
        }

    }


    public static long getDuration(MediaPlayer mPlayer) {
        long result = 0;
        if (mPlayer != null) {
            result = mPlayer.getDuration();
        }
        return result;
    }


    public static long getCurrentDuration(MediaPlayer mPlayer) {
        long result = 0;
        if (mPlayer != null) {
            result = mPlayer.getCurrentPosition();
        }
        return result;
    }


    /**
     * Hours are discarded by the modulo, so only minutes and seconds within the hour are shown.
     * For example, 3,725,000 ms leaves 125,000 after the modulo, which gives 2 minutes and 5
     * seconds, formatted as "02:05".
     */
    public static String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int minutes = (int) ((millis % (1000L * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000L * 60 * 60)) % (1000 * 60)) / 1000);

        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so false is returned instead of dereferencing
        // it.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void shareAudio(String mPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/mp3");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + mPath));
        MainActivity.mainActivity.startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    public static void deleteAudioFile(Audio mAudio) {
        File mFile = new File(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");
        mFile.delete();
        // The toast is shown whatever the result of `delete()`, including when the file did not
        // exist.
        Toast.makeText(MainActivity.mainActivity, R.string.delete_file, Toast.LENGTH_SHORT).show();
    }

    public static boolean typeSaveAs(int type, Audio mAudio) {

        /* Save the path and type of the sound file into a content values map */
        File mFile = new File(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, mFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // Types other than ringtone, alarm or notification set no flag, but the row is still
        // inserted and passed to `setActualDefaultRingtoneUri` with that type.
        if (RingtoneManager.TYPE_RINGTONE == type)
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        else if (RingtoneManager.TYPE_ALARM == type)
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        else if (RingtoneManager.TYPE_NOTIFICATION == type)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

        /* Insert the row into the media store */
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(mFile.getAbsolutePath());
        // Deleting an existing media store entry for the same file
        MainActivity.mainActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{mFile.getAbsolutePath()});

        // Because the previous row for this path was deleted just before, this insert leaves one
        // media store entry per file even when called repeatedly. The method always returns true.
        Uri newUri = MainActivity.mainActivity.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(MainActivity.mainActivity, type, newUri);
        return true;
    }

    public static void checkFileExist(final Audio mAudio, final ImageView mImageView, final ImageView mImageViewBig, final int mFlag, final int mPosition) {

        /**
         *  checking if the file exists in folder or not
         */

        File mFile = new File(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");

        // A zero-length file is handled as not downloaded, so it goes to the download path like a
        // missing file.
        if (mFile.exists() && mFile.length() != 0L) {

            // 1: share, 2: download, 3: save as
            if (mFlag == 1) {
                shareAudio(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");

            } else if (mFlag == 2) {
                // A file that is already present gives a warning toast here, whereas `setFlag`
                // gives a finished toast for the same flag.
                Toast.makeText(MainActivity.mainActivity, R.string.dl_warning, Toast.LENGTH_SHORT).show();
            } else if (mFlag == 3) {

                MainActivity.mainActivity.dialogAudio(mPosition);
            }
        } else if (isNetworkAvailable(MainActivity.mainActivity)) {

            // The flag and position travel with the download task so the requested action is not
            // lost.
            downloadProcess(mAudio, mImageView, mImageViewBig, mFlag, mPosition);

        } else {

            Toast.makeText(MainActivity.mainActivity, R.string.check_connection, Toast.LENGTH_SHORT).show();
        }


    }

    public static void downloadProcess(Audio mAudio, ImageView mImageView, ImageView mImageViewBig, int mFlag, int mPosition) {
        // The list order matters to its consumer: the thumbnail URL comes first and the id, as a
        // string, second.
        List<String> mPassing = new ArrayList<>();
        // adding thumbnail of file to the list
        mPassing.add(mAudio.getThumbnail());
        mPassing.add("" + mAudio.getId());

        new DownloadAudioTask(mImageView, mImageViewBig, mAudio, mFlag, mPosition).execute(mPassing);

    }


    /**
     * Uses the same flag codes as `checkFileExist`; any other value does nothing.
     */
    public static void setFlag(Audio mAudio, int mFlag, int mPosition) {

        /**
         *  performs the action chosen by the user once the file is available
         */


        // sharing file located in directory
        if (mFlag == 1) {

            shareAudio(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");

        }

        // showing a toast that file is downloaded
        if (mFlag == 2) {

            Toast.makeText(MainActivity.mainActivity, R.string.dl_finished, Toast.LENGTH_SHORT).show();
        }
        // popping up the save as dialog
        if (mFlag == 3) {

            MainActivity.mainActivity.dialogAudio(mPosition);
        }

    }

    /**
     * Every audio in the list is marked as not playing, but all the view updates go to the single
     * holder passed in, resetting it to play icons with spinners hidden.
     */
    public static void disablePlaying(List<Audio> audios, MyRecyclerAdapter.AudioViewHolder holder) {

        for (Audio audio : audios) {
            audio.setPlaying(false);
            // The small button is only made visible for non-bigger items; the big button is always
            // made visible.
            if (!audio.isBigger())
                holder.mPlayPause.setVisibility(View.VISIBLE);

            holder.mPlayPause_big.setVisibility(View.VISIBLE);
            holder.mPlayPause.setImageResource(R.drawable.play);
            holder.mPlayPause_big.setImageResource(R.drawable.play_big);

            holder.mProgressbar.setVisibility(View.GONE);
            holder.mProgressbar_big.setVisibility(View.GONE);

        }
    }


}
