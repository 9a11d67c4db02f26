/*
 * Downloads one audio file in the background and shows progress in a horizontal dialog. The first
 * list parameter holds the source URL at index 0 and the name passed to Utils.generateFileName at
 * index 1. The body is read fully into memory, read again from a second stream to drive progress,
 * then written under Statistics.ROOT. On success onPostExecute swaps both icons, sets the download
 * flag in memory and in the database, and calls Utils.setFlag with the flag and position given to
 * the constructor.
 */
package com.dalnevo.childstory;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadAudioTask extends AsyncTask<List<String>, String, Void> {

	ImageView mImageView = new ImageView(MainActivity.mainActivity);
	ImageView mImageViewBig = new ImageView(MainActivity.mainActivity);
	Audio mAudio;
	static String TAG = "DownloadAudioTask";
	int mPosition = 0;
	DatabaseAdapter db = new DatabaseAdapter(MainActivity.mainActivity);
	int mFlag = 0;
	boolean mDownloaded = false;
	/**
	 * Static, so each task's onPreExecute replaces it, and onProgressUpdate and onPostExecute act
	 * on whichever dialog was created last.
	 */
	public static ProgressDialog mProgressDialog;

	public DownloadAudioTask(
			ImageView mImageView, 
			ImageView mImageViewBig,
			Audio mAudio, 
			int mFlag, 
			int mPosition) {

		this.mImageView = mImageView;
		this.mImageViewBig = mImageViewBig;
		this.mAudio = mAudio;
		this.mFlag = mFlag;
		this.mPosition = mPosition;
	}

	@Override
	protected void onPreExecute() {
		Log.e(TAG, "preExecute");
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(MainActivity.mainActivity);
		setProgressDialog(mProgressDialog);
	}

	@Override
	protected Void doInBackground(List<String>... params) {
		URL mUrl;
		try {
			mUrl = new URL(params[0].get(0));

			URLConnection conn   = mUrl.openConnection();
			// Returns -1 when the server sends no length, which is why progress is only published
			// for a positive value.
			int contentLength 	 = conn.getContentLength();
			// Each openStream call makes its own request, so the URL is fetched twice; conn itself
			// only supplies the length.
			DataInputStream stream 		= new DataInputStream(mUrl.openStream());
			InputStream inputStream = new BufferedInputStream(mUrl.openStream(), 8192);

			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = stream.read(chunk)) != -1) {
				received.write(chunk, 0, read);
			}
			stream.close();
			byte[] buffer = received.toByteArray();

			String mPath = Statistics.ROOT + "/" + Utils.generateFileName(params[0].get(1));
			File mAudioFile = new File(mPath);
			// Creates the file if absent; an existing file is overwritten by the FileOutputStream
			// below.
			mAudioFile.createNewFile();

			DataOutputStream fos = new DataOutputStream(new FileOutputStream(mAudioFile));

			// second stream is only read to report progress; the file content comes from buffer
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = inputStream.read(data)) != -1) {
				total += count;
				if (contentLength > 0) {
					// total is a long so total * 100 cannot overflow; 4096 of 16384 bytes gives
					// 409600 / 16384 = 25.
					publishProgress("" + (int) ((total * 100) / contentLength));
				}
			}
			inputStream.close();
			fos.write(buffer);
			// flushing output
			fos.flush();
			// closing streams
			fos.close();
			mDownloaded = true;

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// resource is only logged, while other I/O failures also post a toast to the UI
			// thread, since doInBackground runs off it.
			Log.e(TAG, ""+e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, ""+e.getMessage());
			MainActivity.mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MainActivity.mainActivity, R.string.dl_connection_error, Toast.LENGTH_LONG).show();

				}
			});
		}

		return null;
	}

	protected void onProgressUpdate(String... progress) {
		// Progress travels as a string and is parsed back to the 0 to 100 value that setMax(100)
		// expects.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	/**
	 * This runs even when doInBackground caught an exception. Only when the file was written does it
	 * mark the audio as downloaded in memory and in the database.
	 */
	protected void onPostExecute(Void result) {
		Log.e(TAG, "postExecute");
		super.onPostExecute(result);
		if (!mDownloaded) {
			db.closeDatabase();
			mProgressDialog.dismiss();
			return;
		}
		mImageView.setImageResource(R.drawable.download_cmp);
		mImageViewBig.setImageResource(R.drawable.download_cmp_big);
		mAudio.setDownload(true);
		db.update(true, mAudio.getId());
		db.closeDatabase();
		mProgressDialog.dismiss();
		Utils.setFlag(mAudio, mFlag, mPosition);
	}

	private void setProgressDialog(ProgressDialog mProgressDialog) {
		mProgressDialog.setMessage("درحال دانلود فایل صوتی");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

}
