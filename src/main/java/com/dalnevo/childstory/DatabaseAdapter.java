/*
 * Stores audio entries in one SQLite table keyed by id and mirrors download flags into
 * MainActivity.audios. The writable database is opened when the adapter is constructed,
 * openDatabase only returns that handle, and closeDatabase closes it, so callers create a fresh
 * adapter per unit of work. Inserts replace any row with the same id through the table's conflict
 * clause. update changes one row's download flag and then rebuilds the in-memory flags from
 * getDownloadedList.
 */
package com.dalnevo.childstory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseAdapter extends SQLiteOpenHelper {

	static String DATABASE_NAME;
	/**
	 * Raising this version makes onUpgrade drop and recreate the table, which discards every
	 * stored row.
	 */
	static int DATABASE_VERSION = 2;

	String TAG = "DB";

	String TABLE_NAME = "audios";

	String KEY_AUDIO_ID = "id";
	String KEY_AUDIO_TITLE = "title";
	String KEY_AUDIO_AUDIO = "audio";
	String KEY_AUDIO_THUMBNAIL = "thumb";
	String KEY_AUDIO_THUMBNAIL_CACHED = "cached_thumb";
	String KEY_AUDIO_DOWNLOAD = "download";

	String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * UNIQUE with ON CONFLICT REPLACE means inserting an id that already exists deletes the old
	 * row and writes the new one, so addAudio works as an upsert.
	 */
	String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" 
					+ KEY_AUDIO_ID    				+ " INTEGER, "
					+ KEY_AUDIO_TITLE      			+ " TEXT,"
					+ KEY_AUDIO_AUDIO   			+ " TEXT,"
					+ KEY_AUDIO_THUMBNAIL   		+ " TEXT,"
					+ KEY_AUDIO_THUMBNAIL_CACHED   + " TEXT,"
					+ KEY_AUDIO_DOWNLOAD   			+ " INTEGER, "
					+ "UNIQUE(" + KEY_AUDIO_ID + ") ON CONFLICT REPLACE )";


	/**
	 * This initializer must stay below CREATE_TABLE and the other string fields: instance
	 * initializers run in textual order, and for a new database getWritableDatabase calls
	 * onCreate, which needs CREATE_TABLE already set.
	 */
	SQLiteDatabase db = this.getWritableDatabase();

	public DatabaseAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.e(TAG, "Creating database...");
			// Errors are logged and swallowed, so a failed create leaves no table and later
			// queries fail inside their own catch blocks.
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		db.execSQL(DATABASE_UPGRADE);
		onCreate(db);
	}
	
	/**
	 * Nothing is opened here; the handle comes from construction, and after closeDatabase it is
	 * the closed handle unless update has reassigned it.
	 */
	public SQLiteDatabase openDatabase(){
		return db;
	}
	
	public void closeDatabase(){
		if(db != null){
			db.close();
		}
	}
	
	public void addAudiosArray(ArrayList<Audio> mList) {
		Log.e(TAG, "add items: "+mList.size());
		for(Audio audio : mList){
			addAudio(audio);
			Log.e(TAG, "db > "+audio.getId());
		}
	}

	public void addAudio(Audio audio) {
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_AUDIO_ID, audio.getId());
			values.put(KEY_AUDIO_TITLE, audio.getTitle());
			values.put(KEY_AUDIO_AUDIO, audio.getAudio());
			values.put(KEY_AUDIO_THUMBNAIL, audio.getThumbnail());
			values.put(KEY_AUDIO_THUMBNAIL_CACHED, audio.getCachedThumbnail());
			// The boolean is stored as 1 or 0, and the readers treat only 1 as downloaded.
			values.put(KEY_AUDIO_DOWNLOAD, (audio.isDownload()?1:0));
			
			
			db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
	}

	public ArrayList<Audio> getAllAudios() {
		ArrayList<Audio> arrayList = new ArrayList();
		try {
			// On any exception the rows read so far are returned, so a failure mid-cursor yields a
			// partial list rather than an error.
			Cursor audioCursor = db.query(TABLE_NAME, new String[] { "*" }, null, null, null, null, null);
			while (audioCursor.moveToNext()) {
				Integer id    				= audioCursor.getInt(audioCursor.getColumnIndex(KEY_AUDIO_ID));
				String title      			= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_TITLE));
				String thumbnail      		= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_THUMBNAIL));
				String cached_thumbnail     = audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_THUMBNAIL_CACHED));
				String audio      			= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_AUDIO));
				boolean download  			= (audioCursor.getInt(audioCursor.getColumnIndex(KEY_AUDIO_DOWNLOAD)) == 1 ? true : false);

				Audio item = new Audio();
				item.setId(id);
				item.setTitle(title);
				item.setAudio(audio);
				item.setThumbnail(thumbnail);
				item.setCachedThumbnail(cached_thumbnail);
				item.setDownload(download);

				arrayList.add(item);
			}
			audioCursor.close();
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
		return arrayList;
	}

	public void update(boolean state, int id) {
		int download = 0;
		if (state) {
			download = 1;
		} else {
			download = 0;
		}
		try {
			// Fetching the handle again reopens the database if closeDatabase has already closed
			// it.
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_AUDIO_DOWNLOAD, download);
			// The id is concatenated into the where clause; an id with no row changes nothing and
			// still triggers the resync below.
			db.update(TABLE_NAME, values, (KEY_AUDIO_ID + " = " + id) , null);
			
			updateAudiosDownloadState();
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
	}

	public ArrayList<Audio> getDownloadedList() {
		ArrayList<Audio> downloadedList = new ArrayList();
		try {
			downloadedList.clear();
			String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_AUDIO_DOWNLOAD + " = 1";
			Cursor audioCursor = db.rawQuery(selectQuery, null);
			while (audioCursor.moveToNext()) {
				Integer id    				= audioCursor.getInt(audioCursor.getColumnIndex(KEY_AUDIO_ID));
				String title      			= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_TITLE));
				String thumbnail      		= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_THUMBNAIL));
				String cached_thumbnail     = audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_THUMBNAIL_CACHED));
				String audio      			= audioCursor.getString(audioCursor.getColumnIndex(KEY_AUDIO_AUDIO));
				boolean download  			= (audioCursor.getInt(audioCursor.getColumnIndex(KEY_AUDIO_DOWNLOAD)) == 1 ? true : false);

				Audio item = new Audio();
				item.setId(id);
				item.setTitle(title);
				item.setAudio(audio);
				item.setThumbnail(thumbnail);
				item.setCachedThumbnail(cached_thumbnail);
				item.setDownload(download);

				downloadedList.add(item);
			}
			audioCursor.close();
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
		}
		return downloadedList;

	}

	/**
	 * Resets every in-memory flag first, then sets true for each audio whose id appears among rows
	 * with download = 1, so entries absent from the table end up false. Cost grows with audios
	 * times downloaded rows.
	 */
	public void updateAudiosDownloadState() {
		ArrayList<Audio> downloadedList = getDownloadedList();
		for (Audio audio : MainActivity.audios) {
			audio.setDownload(false);
		}
		for (Audio audio : MainActivity.audios) {
			for (Audio downloaded : downloadedList) {
				if (audio.getId() == downloaded.getId())
				{
					audio.setDownload(true);
				}
			}
		}
	}
}
