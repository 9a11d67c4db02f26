/*
 * Syncs a fetched list of audios into the local database. cacheAudios loads the stored rows and
 * keeps only incoming items that have no stored match by id with an mp3 under Statistics.ROOT;
 * matched items get the stored cached path copied onto them. Each kept item goes through
 * cacheProcess, which assigns its file path and bumps a static counter, and when the counter
 * reaches the queue size updateAudios inserts the kept list. The static fields carry the context,
 * list and counter between these calls, so one sync must finish before another starts.
 */
package com.dalnevo.childstory;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class AudioManager {

	static String TAG = "AudioManager";
	static Context mContext;
	static ArrayList<Audio> newAudios;
	/**
	 * cacheQueueSize and currentIndex are compared in cacheProcess; with an empty kept list the
	 * loop never runs, so updateAudios is never called and nothing is written.
	 */
	static int cacheQueueSize;
	static int currentIndex;

	public static void cacheAudios(Context context, ArrayList<Audio> newList) {
		mContext = context;
		ArrayList<Audio> backupList = new ArrayList<Audio>();
		DatabaseAdapter db = new DatabaseAdapter(context);
		try{
			db.openDatabase();
			backupList = db.getAllAudios();
			db.closeDatabase();
			newAudios = filterNewAudios(backupList, newList);

			Log.e(TAG, "new list: "+newAudios.size());
			cacheAudios(newAudios);
		}catch(Exception ex){
			Log.e(TAG, ""+ex.getMessage());
			db.closeDatabase();

		}
	}

	private static void cacheAudios(ArrayList<Audio> list) {
		cacheQueueSize = list.size(); 

		Log.e(TAG, "cache list: "+list.size());
		currentIndex = 0;
		for (Audio mAudio : list) {
			cacheProcess(mAudio);
		}

	}

	public static void cacheProcess(Audio audio) {
		// The path is ROOT/<id>.mp3, the same name filterNewAudios checks for; id 7 gives
		// ROOT/7.mp3.
		audio.setCachedThumbnail(Statistics.ROOT + "/" + audio.getId() + ".mp3");
		currentIndex++;

		Log.e(TAG, currentIndex + " > " + cacheQueueSize);
		if(currentIndex == cacheQueueSize){
			Log.e(TAG, "end of list " + currentIndex);
			updateAudios();
		}
	}

	private static void updateAudios(){
		DatabaseAdapter db = new DatabaseAdapter(mContext);
		try {
			db.openDatabase();
			db.addAudiosArray(newAudios);
			Log.e(TAG, "/ " + "data base SIZE ->: " + db.getAllAudios().size());
			db.closeDatabase();
			
			Log.e(TAG, "updateAudios (has been added to db!) :> "+newAudios.size());
		} catch (Exception ex) {
			Log.e(TAG, "" + ex.getMessage());
			db.closeDatabase();
		}
	}
	
	private static ArrayList<Audio> filterNewAudios(ArrayList<Audio> oldAudios, ArrayList<Audio> newAudios){
          ArrayList<Audio> temp = new ArrayList<Audio>();

          Log.e(TAG, "db: "+oldAudios.size());
          Log.e(TAG, "ws: "+newAudios.size());

          for(Audio wa : newAudios){
        	  boolean found = false;
        	  String cachePath = "";
        	  for(Audio da : oldAudios){
        		  if(wa.getId()==da.getId() && new File(Statistics.ROOT + "/" + da.getId() + ".mp3").exists() ){
        			  found = true;
        			  cachePath = da.getCachedThumbnail();
        			  break;
        		  }
        	  }
        	  if(!found){
        		  temp.add(wa);
        	  }else{
        		  wa.setCachedThumbnail(cachePath);
        	  }
          }
          return temp;
	}
}
