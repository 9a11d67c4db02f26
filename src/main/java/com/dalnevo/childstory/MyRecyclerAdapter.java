/*
 * Shows a list of Audio items as rows that open into an expanded setup area, and plays one item at
 * a time through a single static MediaPlayer. Either play button goes through the same sequence:
 * stop whatever is playing and reset the row that started it, then resume or start the tapped row
 * through startPlaying. startPlaying picks a local mp3 under Statistics.ROOT or the item's stream
 * URL, shows spinners while the player prepares, then switches to pause icons and starts a
 * progress loop that ticks once per second. currentPosition, previousPosition and previousHolder
 * record the active row, so stop and progress updates reach the right views. Share, download,
 * setup and delete are handed to Utils and MainActivity.
 */
package com.dalnevo.childstory;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.AudioViewHolder> {
    /**
     * Also passed as the payload to notifyItemChanged, so a rebind caused by the arrow carries
     * this string.
     */
    static String TAG = "MyRecyclerAdapter";
    /**
     * Indexed by adapter position; every listener and playback call reads its item by the position
     * captured when the row was bound.
     */
    List<Audio> audioList;
    /**
     * Static so releaseMediaPlayer() can reach it without an adapter. startPlaying() releases it
     * and replaces it with a new instance each time.
     */
    static MediaPlayer mPlayer;
    private MainActivity context;
    boolean isPlaying = false;
    DatabaseAdapter db;
    /**
     * Created with the adapter, so the progress loop posts to the looper of the thread that built
     * it.
     */
    Handler handler = new Handler();
    /**
     * NO_POSITION means no row has started playback yet. progressbarUpdate() compares this with
     * the holder's adapter position, so only the active row's views are updated.
     */
    int currentPosition = RecyclerView.NO_POSITION;
    /**
     * The row that a play button last started. With previousHolder it tells the play handlers
     * which row's views to reset when playback stops. When it equals the tapped position, the tap
     * resumes that same row.
     */
    int previousPosition = RecyclerView.NO_POSITION;
    HashMap<Integer, AudioViewHolder> map;
    AudioViewHolder previousHolder;

    public MyRecyclerAdapter(MainActivity context, List<Audio> audioList) {
        this.context = context;
        this.audioList = audioList;
        db = new DatabaseAdapter(context);
        map = new HashMap<>();
    }

    /**
     * The constructor looks up one row's views once, then styles its spinners and text.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder {
        ImageView mPlayPause, mArrow, mDelete, mShare, mPlayPause_big, mDownload_big, mDownload, mSetup;
        RelativeLayout lay_setup_container, lay_adapter_container;
        ProgressBar mProgressBar;
        TextView mText_desc, mDuration, mCurrentDuration;
        ProgressBar mProgressbar, mProgressbar_big;

        public AudioViewHolder(View itemView) {
            super(itemView);
            mPlayPause = itemView.findViewById(R.id.mPlayPause);
            mArrow = itemView.findViewById(R.id.mArrow);
            mDelete = itemView.findViewById(R.id.mDelete);
            mShare = itemView.findViewById(R.id.mShare);
            mPlayPause_big = itemView.findViewById(R.id.mPlayPause_big);
            mDownload_big = itemView.findViewById(R.id.mDownload_big);
            mDownload = itemView.findViewById(R.id.mDownload);
            mSetup = itemView.findViewById(R.id.mSetup);
            lay_setup_container = itemView.findViewById(R.id.lay_setup_container);
            lay_adapter_container = itemView.findViewById(R.id.lay_adapter_container);
            mProgressBar = itemView.findViewById(R.id.mProgressBar);
            mText_desc = itemView.findViewById(R.id.mText_desc);
            mDuration = itemView.findViewById(R.id.mDuration);
            mCurrentDuration = itemView.findViewById(R.id.mCurrentDuration);
            mProgressbar = itemView.findViewById(R.id.mProgressbar);
            mProgressbar_big = itemView.findViewById(R.id.mProgressbar_big);
            // Tints both indeterminate spinners with the same colour, using MULTIPLY.
            mProgressbar.getIndeterminateDrawable().setColorFilter(0xFFED4137, PorterDuff.Mode.MULTIPLY);
            mProgressbar_big.getIndeterminateDrawable().setColorFilter(0xFFED4137, PorterDuff.Mode.MULTIPLY);
            // Fonts are loaded from assets each time a holder is created: one for the description
            // and a number font for both time labels.
            Typeface typeface = Typeface.createFromAsset(mText_desc.getContext().getAssets(), "font/font.otf");
            mText_desc.setTypeface(typeface);
            Typeface typeface_duration = Typeface.createFromAsset(mDuration.getContext().getAssets(), "font/number.ttf");
            mDuration.setTypeface(typeface_duration);
            Typeface typeface_current_duration = Typeface.createFromAsset(mCurrentDuration.getContext().getAssets(), "font/number.ttf");
            mCurrentDuration.setTypeface(typeface_current_duration);

        }
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_audio, viewGroup, false);
        return new AudioViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a recycled holder is only
        // reused for the row at the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, final int position) {
        // An expanded row shows the setup container and hides the compact play and download
        // buttons. Its time labels start at zero and at the duration of whatever the shared player
        // currently holds.
        if (audioList.get(position).isBigger()) {
            holder.mArrow.setImageResource(R.drawable.arrow_ex);
            holder.lay_setup_container.setVisibility(View.VISIBLE);
            holder.mPlayPause.setVisibility(View.INVISIBLE);
            holder.mDownload.setVisibility(View.INVISIBLE);
            holder.mCurrentDuration.setText(Utils.getTimeString(0));
            holder.mDuration.setText(Utils.getTimeString(Utils.getDuration(mPlayer)));
        } else {
            holder.mArrow.setImageResource(R.drawable.arrow);
            holder.lay_setup_container.setVisibility(View.GONE);
            holder.mPlayPause.setVisibility(View.VISIBLE);
            holder.mDownload.setVisibility(View.VISIBLE);
        }
        holder.mText_desc.setText(audioList.get(position).getTitle());
        holder.mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the setup container. The payload has this same holder bound
                // again, so its playing state and the map entry stay with it.
                audioList.get(position).setBigger(!audioList.get(position).isBigger());
                notifyItemChanged(position, TAG);
            }
        });
        // Example: row 2 is playing and row 5 is tapped. The first branch stops and resets row 2,
        // then the position check below starts row 5. If row 2 itself is tapped, it is only
        // stopped, which acts as a pause. A second tap on row 2 finds the player idle with
        // previousPosition equal to 2, so it starts row 2 again on a fresh player.
        holder.mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mFile = new File(Statistics.ROOT + "/" + audioList.get(position).getId() + ".mp3");
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                    switchToPlayMode(previousHolder, audioList.get(previousPosition));
                } else if (mPlayer != null && !mPlayer.isPlaying() && previousPosition == position) {
                    if (Utils.isNetworkAvailable(MainActivity.mainActivity) || mFile.exists()) {
                        startPlaying(audioList.get(position), holder);
                    } else {
                        Toast.makeText(MainActivity.mainActivity, R.string.stream_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
                // This runs after the branches above: a new row takes the current and previous
                // slots, then starts. Before anything has played, previousPosition is NO_POSITION,
                // so the first tap always lands here.
                if (position != previousPosition) {
                    currentPosition = position;
                    previousPosition = position;
                    previousHolder = holder;
                    if (Utils.isNetworkAvailable(MainActivity.mainActivity) || mFile.exists()) {
                        startPlaying(audioList.get(position), holder);
                    } else {
                        Toast.makeText(MainActivity.mainActivity, R.string.stream_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete dialog is offered only when the local mp3 exists; both download
                // buttons are passed along to it.
                File mFile = new File(Statistics.ROOT + "/" + audioList.get(position).getId() + ".mp3");
                if (!mFile.exists()) {
                    Toast.makeText(MainActivity.mainActivity, R.string.delete_error, Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity.mainActivity.dialogDelete(audioList.get(position), holder.mDownload, holder.mDownload_big);
                }
            }
        });
        // The share, big download and setup buttons all call Utils.checkFileExist and differ only
        // in the mode number they pass.
        holder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.checkFileExist(audioList.get(position), holder.mDownload, holder.mDownload_big, 1, position);
            }
        });
        holder.mDownload_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.checkFileExist(audioList.get(position), holder.mDownload, holder.mDownload_big, 2, position);
            }
        });
        holder.mSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.checkFileExist(audioList.get(position), holder.mDownload, holder.mDownload_big, 3, position);
            }
        });
        // Repeats the compact button's stop, resume and start sequence for the expanded layout.
        holder.mPlayPause_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File mFile = new File(Statistics.ROOT + "/" + audioList.get(position).getId() + ".mp3");
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                    switchToPlayMode(previousHolder, audioList.get(previousPosition));
                } else if (previousPosition == position) {
                    if (Utils.isNetworkAvailable(MainActivity.mainActivity) || mFile.exists()) {
                        startPlaying(audioList.get(position), holder);
                    } else {
                        Toast.makeText(MainActivity.mainActivity, R.string.stream_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
                if (position != previousPosition) {
                    currentPosition = position;
                    previousPosition = position;
                    previousHolder = holder;
                    if (Utils.isNetworkAvailable(MainActivity.mainActivity) || mFile.exists()) {
                        startPlaying(audioList.get(position), holder);
                    } else {
                        Toast.makeText(MainActivity.mainActivity, R.string.stream_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Keeps the first holder bound to each position; later binds for the same position leave
        // the entry unchanged.
        if (!map.containsKey(position))
            map.put(position, holder);

    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * Stops the player but keeps the instance; startPlaying releases it on the next start.
     */
    public static void releaseMediaPlayer() {
        if (mPlayer != null)
            mPlayer.stop();

    }

    /**
     * The runnable reposts itself every 1000 ms on the adapter's handler, in place of the loop that
     * the previous playback started. Views update only while the player plays, this audio is
     * flagged as playing and this holder is the current row.
     */
    private void progressbarUpdate(final ProgressBar mProgressBar, final TextView mCurrentDuration, final TextView mDuration, final Audio mAudio, final AudioViewHolder holder) {
        // Removes the earlier loop, and anything else posted on this handler, so only one ticker
        // runs.
        handler.removeCallbacksAndMessages(null);
        // When this is called on the UI thread, as it is from onPrepared, the first tick runs at
        // once; later ticks come through the handler.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter-position check skips a holder that has since been bound to a
                // different row.
                if (mPlayer != null && mPlayer.isPlaying() && mAudio.isPlaying() && currentPosition == holder.getAdapterPosition()) {
                    mProgressBar.setMax((int) Utils.getDuration(mPlayer));
                    mProgressBar.setProgress(mPlayer.getCurrentPosition());
                    mCurrentDuration.setText(Utils.getTimeString(Utils.getCurrentDuration(mPlayer)));
                    // The right-hand label shows the time left, counting down. For example, a
                    // duration of 180000 with 45000 elapsed passes 135000 to getTimeString.
                    mDuration.setText(Utils.getTimeString(Utils.getDuration(mPlayer) - Utils.getCurrentDuration(mPlayer)));
                }
                // Reposts even when the check fails, so the loop keeps running until the next call
                // removes it.
                handler.postDelayed(this, 1000);
            }
        });

    }

    /**
     * Returns a row to idle: clears the audio's playing flag, shows the play icons and hides both
     * spinners. The compact button stays hidden while the row is expanded.
     */
    private void switchToPlayMode(AudioViewHolder holder, Audio mAudio) {
        mAudio.setPlaying(false);
        if (!mAudio.isBigger())
            holder.mPlayPause.setVisibility(View.VISIBLE);
        holder.mPlayPause_big.setVisibility(View.VISIBLE);
        holder.mPlayPause.setImageResource(R.drawable.play);
        holder.mPlayPause_big.setImageResource(R.drawable.play_big);
        holder.mProgressbar.setVisibility(View.GONE);
        holder.mProgressbar_big.setVisibility(View.GONE);
    }

    /**
     * Used while prepareAsync runs: the play buttons are hidden and the spinners shown, with the
     * compact spinner only on a collapsed row.
     */
    private void switchToPrepareMode(AudioViewHolder holder, Audio mAudio) {
        holder.mPlayPause.setVisibility(View.INVISIBLE);
        holder.mPlayPause_big.setVisibility(View.GONE);
        if (!mAudio.isBigger())
            holder.mProgressbar.setVisibility(View.VISIBLE);
        holder.mProgressbar_big.setVisibility(View.VISIBLE);
    }

    /**
     * While playback runs, the buttons show pause icons, and the next tap goes to the stop branch
     * of the click handlers.
     */
    private void switchToStopMode(AudioViewHolder holder, Audio mAudio) {
        if (!mAudio.isBigger())
            holder.mPlayPause.setVisibility(View.VISIBLE);
        holder.mPlayPause_big.setVisibility(View.VISIBLE);
        holder.mPlayPause.setImageResource(R.drawable.pause);
        holder.mPlayPause_big.setImageResource(R.drawable.pause_big);
        holder.mProgressbar.setVisibility(View.GONE);
        holder.mProgressbar_big.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null mPlayer; both callers check isPlaying first. After reset the player is idle
     * and isPlaying is false, so the next tap on the same row takes the resume branch, which
     * starts from the beginning on a new player.
     */
    private void stopPlaying() {
        mPlayer.pause();
        mPlayer.reset();
    }

    //play local or stream mp3 file
    private void startPlaying(final Audio mAudio, final AudioViewHolder holder) {
        // The previous player is released and a new one created for every start. This audio is
        // flagged as playing only after Utils.disablePlaying() runs.
        File mFile = new File(Statistics.ROOT + "/" + mAudio.getId() + ".mp3");
        try {
            if (mPlayer != null)
                mPlayer.release();
            mPlayer = new MediaPlayer();
            Utils.disablePlaying(audioList, holder);
            mAudio.setPlaying(true);
            String data = "";
            // The stream URL from getThumbnail is used when the device is online and there is no
            // local file. The local path is used when the file exists and is non-empty, and the
            // URL again when the file exists but is empty. Callers only get here with a network
            // connection or an existing file.
            if (Utils.isNetworkAvailable(MainActivity.mainActivity) && !mFile.exists()) {
                data = mAudio.getThumbnail();
                mPlayer.setDataSource(mAudio.getThumbnail());
            }
            if (mFile.exists() && mFile.length() != 0) {
                data = mAudio.getThumbnail();
                mPlayer.setDataSource(mFile.getPath());
            }
            if (mFile.exists() && mFile.length() == 0) {
                data = mAudio.getThumbnail();
                mPlayer.setDataSource(mAudio.getThumbnail());
            }
            Log.e("sami", "data: " + data);
            switchToPrepareMode(holder, mAudio);
            // Prepares in the background. The spinner stays until onPrepared starts playback,
            // shows the pause icons and starts the progress loop.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    Log.e("sami", "on prepared");
                    mp.start();
                    switchToStopMode(holder, mAudio);
                    progressbarUpdate(holder.mProgressBar, holder.mCurrentDuration, holder.mDuration, mAudio, holder);
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.e("sami", "on complete");
                    // At the natural end the row returns to play mode with its bar at zero.
                    // previousPosition is kept, so tapping the same row again takes the resume
                    // branch.
                    switchToPlayMode(holder, mAudio);
                    holder.mProgressBar.setProgress(0);
                    isPlaying = false;
                }
            });
        } catch (IOException e) {
            // An IOException from setDataSource is only logged.
            Log.e(TAG, e.getMessage() + ".............");
        }
    }

}
