/*
 * Main screen that lists audio clips in a single-column RecyclerView, filled from a web request
 * made on start or, if that request fails, from the database when the app's external folder holds
 * at least one .mp3 file. onCreate publishes the activity and its lists through static fields,
 * binds the adapter to the shared `audios` list and starts both the request and ServiceManager.
 * getActivityResult takes the request outcome as a success flag plus response text, appends to
 * `audios`, caches the list and refreshes the rows. Per-item dialogs let the user set a clip as
 * ringtone, alarm or notification, or delete its downloaded file. Pressing back shows an end
 * splash and releases the adapter's media player.
 */
package com.dalnevo.childstory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pandora.Pandora;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    static String TAG = "MainActivity";
    RecyclerView mRecycler;
    MyRecyclerAdapter mRecyclerAdapter;
    private Button mRetry;
    private TextView mTitle, mText_retry;
    private ImageView mPopup;
    /**
     * `audios` is the list the adapter displays, so changes to it show once the adapter is
     * notified; onCreate replaces both lists with new empty ones.
     */
    public static ArrayList<Audio> audios, downloadedAudios;
    private Toolbar mToolbar;
    private Typeface mTypeface_title, mTypeface_retry, mTypeface_ok, mTypeface_appList, mTypeface_exit;
    private Typeface mTypeface_ringtone, mTypeface_alarm, mTypeface_notification, mTypeface_quit, mTypeface_cancel, mTypeface_deleteDesc;
    private Typeface mTypeface_btn_retry, mTypeface_videoList;
    /**
     * Retry panel, made visible when a request fails and no .mp3 file is stored, and hidden after
     * a successful one.
     */
    public static RelativeLayout lay_retry;
    private TextView mText_cancel, mText_deleteDialog, mText_ok;
    private TextView mText_ringtone, mText_notification, mText_alarm, mText_quit;
    private Audio mAudio;
    private DatabaseAdapter db;
    private PermissionHelper mPermissionHelper;
    /**
     * Static handle to the current instance, used as the Context for the database, adapter, web
     * request and toasts.
     */
    public static MainActivity mainActivity;
    /**
     * PREFS_UPDATE is the key under which the list size after a successful request is stored.
     */
    public static String PREFS_NAME = "UpdateCheck", PREFS_UPDATE = "ChangeFlag";
    public static SharedPreferences mPrefs;
    private AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before the DatabaseAdapter, adapter and WebServiceManager below, which all
        // receive it.
        mainActivity = MainActivity.this;
        // New lists on every creation, so a recreated activity starts empty; `audios` must exist
        // before setupRecycler hands it to the adapter.
        audios = new ArrayList<>();
        downloadedAudios = new ArrayList<>();
        db = new DatabaseAdapter(mainActivity);
        mToolbar = findViewById(R.id.toolbar);
        mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        mPopup = findViewById(R.id.img_popup);
        lay_retry = findViewById(R.id.lay_retry);
        mText_retry = findViewById(R.id.mText_retry);
        mRetry = findViewById(R.id.mRetry);
        // The loading-indicator style comes from the launching intent's "indicator" extra.
        String indicator = getIntent().getStringExtra("indicator");
        avi = findViewById(R.id.avi);
        avi.setIndicator(indicator);
        mPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pandora.get().displayAppList();
            }
        });
        // The adapter is in place before the request is sent, so refreshList always has an adapter
        // to notify.
        onCreateView();
        getAudios();
        setFont();
        Intent serviceIntent = new Intent(mainActivity, ServiceManager.class);
        startService(serviceIntent);
    }

    private void onCreateView() {
        mRecycler = findViewById(R.id.recyclerView);
        setupRecycler();
    }

    private void setupRecycler() {
        // A span count of 1 gives one item per row, a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 1);
        mRecycler.setLayoutManager(gridLayoutManager);
        // The adapter holds the same list object, so appending to `audios` plus
        // notifyDataSetChanged updates the rows without a new adapter.
        mRecyclerAdapter = new MyRecyclerAdapter(mainActivity, audios);
        mRecycler.setAdapter(mRecyclerAdapter);
    }

    /**
     * Redraws every row and hides the loading indicator; getActivityResult calls it at the end of
     * both branches.
     */
    public void refreshList() {
        mRecyclerAdapter.notifyDataSetChanged();
        stopAnim();
    }

    private void getAudios() {
        WebServiceManager ws = new WebServiceManager(mainActivity);
        ws.execute(Statistics.URL_GET_AUDIOS);
    }

    /**
     * Builds a popup with two entries: both close it, and the exit entry also finishes the
     * activity.
     */
    private PopupWindow popupDisplay() {
        final PopupWindow popupWindow = new PopupWindow(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_layout, null);
        TextView mText_appList = view.findViewById(R.id.mText_appList);
        TextView mText_exit = view.findViewById(R.id.mText_exit);

        mTypeface_appList = Typeface.createFromAsset(mText_appList.getContext().getAssets(), "font/font.otf");
        mText_appList.setTypeface(mTypeface_appList);
        mTypeface_exit = Typeface.createFromAsset(mText_exit.getContext().getAssets(), "font/font.otf");
        mText_exit.setTypeface(mTypeface_exit);
        mText_appList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        mText_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                finish();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        // Focusable and outside-touchable with a background drawable set, so a touch outside the
        // popup closes it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        return popupWindow;
    }

    /**
     * Loads font/font.otf from the assets for the toolbar title, retry text and retry button, one
     * createFromAsset call per view.
     */
    private void setFont() {
        mTitle = mToolbar.findViewById(R.id.toolbar_title);
        mTypeface_title = Typeface.createFromAsset(mTitle.getContext().getAssets(), "font/font.otf");
        mTitle.setTypeface(mTypeface_title);
        mTypeface_retry = Typeface.createFromAsset(mText_retry.getContext().getAssets(), "font/font.otf");
        mText_retry.setTypeface(mTypeface_retry);
        mTypeface_btn_retry = Typeface.createFromAsset(mRetry.getContext().getAssets(), "font/font.otf");
        mRetry.setTypeface(mTypeface_btn_retry);
    }

    /**
     * Precondition: dialogAudio must have assigned the four text views before this runs.
     */
    private void setDialogFont() {
        mTypeface_ringtone = Typeface.createFromAsset(mText_ringtone.getContext().getAssets(), "font/font.otf");
        mText_ringtone.setTypeface(mTypeface_ringtone);
        mTypeface_alarm = Typeface.createFromAsset(mText_alarm.getContext().getAssets(), "font/font.otf");
        mText_alarm.setTypeface(mTypeface_alarm);
        mTypeface_notification = Typeface.createFromAsset(mText_notification.getContext().getAssets(), "font/font.otf");
        mText_notification.setTypeface(mTypeface_notification);
        mTypeface_quit = Typeface.createFromAsset(mText_quit.getContext().getAssets(), "font/font.otf");
        mText_quit.setTypeface(mTypeface_quit);
    }

    /**
     * Precondition: dialogDelete must have assigned its three text views before this runs.
     */
    private void setDeleteDialogFont() {
        mTypeface_deleteDesc = Typeface.createFromAsset(mText_deleteDialog.getContext().getAssets(), "font/font.otf");
        mText_deleteDialog.setTypeface(mTypeface_deleteDesc);
        mTypeface_ok = Typeface.createFromAsset(mText_ok.getContext().getAssets(), "font/font.otf");
        mText_ok.setTypeface(mTypeface_ok);
        mTypeface_cancel = Typeface.createFromAsset(mText_cancel.getContext().getAssets(), "font/font.otf");
        mText_cancel.setTypeface(mTypeface_cancel);
    }

    /**
     * On failure, the stored list is used only when the external folder named after the app holds
     * a file ending in .mp3; otherwise the retry panel is shown and the list is requested again.
     * On success, the JSON response is parsed and appended.
     */
    public void getActivityResult(boolean result, String response) {
        boolean flag;
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(mainActivity);
        // The folder is the external storage root followed by "/" and the app_name string.
        String mPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);
        File mFile = new File(mPath);
        File[] list;
        try {
            if (!result) {
                list = mFile.listFiles();
                flag = false;
                // the folder may not exist yet
                if (list != null) {
                    for (File f : list) {
                        // The loop stops at the first match, so `flag` ends true if any file name
                        // ends with ".mp3". The check is case sensitive: "a.MP3" does not match.
                        // Example: files a.txt then b.mp3 set flag false, then true, then break.
                        if (f.getName().endsWith(".mp3")) {
                            flag = true;
                            break;
                        } else
                            flag = false;
                    }
                }
                if (flag) {
                    // Appends rather than replaces, so anything already in `audios` stays.
                    audios.addAll(databaseAdapter.getAllAudios());
                    AudioManager.cacheAudios(mainActivity, audios);
                } else {
                    lay_retry.setVisibility(View.VISIBLE);
                    getAudios();
                }
            } else {
                audios.addAll(JsonParser.jsonToAudios(response));
                lay_retry.setVisibility(View.GONE);
                Log.e(TAG, "audios size > " + audios.size());
                // The stored count is the list size after appending. For example, 12 parsed clips
                // added to an empty list store 12. commit() writes synchronously.
                mPrefs.edit().putInt(PREFS_UPDATE, audios.size()).commit();
                AudioManager.cacheAudios(mainActivity, audios);
            }
            // After a failed fetch with nothing stored in the database, warn the user. The branch
            // above has already requested the list again; a second request here would add the
            // list twice once the server answers. A successful fetch never reaches this branch.
            if (databaseAdapter.getAllAudios().size() == 0 && !result) {
                Toast.makeText(mainActivity, R.string.connection, Toast.LENGTH_LONG).show();
            }
            refreshList();
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    /**
     * `position` indexes `audios`; a value outside the list throws before the dialog is built. The
     * chosen clip goes into the field `mAudio`, which the click handlers read when clicked.
     */
    public void dialogAudio(int position) {
        final AlertDialog.Builder mAudioDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_audio_dialog, findViewById(R.id.layout_root));
        int width = getResources().getDimensionPixelSize(R.dimen.layout_root_width);
        int height = getResources().getDimensionPixelSize(R.dimen.layout_root_height);
        mText_ringtone = layout.findViewById(R.id.mText_ringtone);
        mText_alarm = layout.findViewById(R.id.mText_alarm);
        mText_notification = layout.findViewById(R.id.mText_notification);
        mText_quit = layout.findViewById(R.id.mText_quit);
        mAudio = audios.get(position);
        mAudioDialog.setView(layout);
        final AlertDialog alertDialog = mAudioDialog.create();
        // A transparent window background lets the custom layout's own shape show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // The size from the dimension resources is applied after show(), once the dialog has a
        // window.
        alertDialog.getWindow().setLayout(width, height);
        setDialogFont();
        mText_ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ringtone, alarm and notification options leave the dialog open; only the
                // quit entry closes it.
                Utils.typeSaveAs(RingtoneManager.TYPE_RINGTONE, mAudio);
                Toast.makeText(MainActivity.mainActivity, R.string.set_ringtone, Toast.LENGTH_SHORT).show();
            }
        });
        mText_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.typeSaveAs(RingtoneManager.TYPE_ALARM, mAudio);
                Toast.makeText(MainActivity.mainActivity, R.string.set_alarm, Toast.LENGTH_SHORT).show();
            }
        });
        mText_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.typeSaveAs(RingtoneManager.TYPE_NOTIFICATION, mAudio);
                Toast.makeText(MainActivity.mainActivity, R.string.set_notification, Toast.LENGTH_SHORT).show();
            }
        });
        mText_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The parameter `mAudio` hides the field of the same name, so these handlers act on the passed
     * clip. Cancel only closes the dialog.
     */
    public void dialogDelete(Audio mAudio, ImageView mImageView, ImageView mImageViewBig) {
        final AlertDialog.Builder mDialogDelete = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layoutDelete = inflater.inflate(R.layout.custom_delete_dialog, findViewById(R.id.layoutDelete_root));
        int mWidth = getResources().getDimensionPixelSize(R.dimen.layout_delete_width);
        int mHeight = getResources().getDimensionPixelSize(R.dimen.layout_delete_height);
        mText_cancel = layoutDelete.findViewById(R.id.mText_cancel);
        mText_ok = layoutDelete.findViewById(R.id.mText_ok);
        mText_deleteDialog = layoutDelete.findViewById(R.id.mText_deleteDialog);
        mDialogDelete.setView(layoutDelete);
        final AlertDialog alertDialog = mDialogDelete.create();
        alertDialog.show();
        alertDialog.getWindow().setLayout(mWidth, mHeight);
        setDeleteDialogFont();
        mText_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        mText_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the file is deleted, both row icons revert to the download images,
                // and the download flag is cleared in the object and in the database row with the
                // clip's id.
                Utils.deleteAudioFile(mAudio);
                mImageView.setImageResource(R.drawable.download);
                mImageViewBig.setImageResource(R.drawable.download_big);
                mAudio.setDownload(false);
                db.update(false, mAudio.getId());
                alertDialog.dismiss();
            }
        });
    }

    public void stopAnim() {
        avi.hide();
    }

    @Override
    public void onBackPressed() {
        // The end splash is shown before the default back handling, and the adapter's media player
        // is released after it.
        Pandora.get().displayEndSplash();
        super.onBackPressed();
        MyRecyclerAdapter.releaseMediaPlayer();
    }
}
