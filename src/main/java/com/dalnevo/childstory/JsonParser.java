package com.dalnevo.childstory;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class JsonParser {
    static String TAG = "JsonParser";

    /**
     * Reads the web service's JSON array of {id, title, audio, thumbnail} objects. A body that is
     * not such an array, such as the "" of a failed request, gives an empty list.
     */
    public static ArrayList<Audio> jsonToAudios(String response) {
        ArrayList<Audio> audios = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Audio audio = new Audio();
                audio.setId(object.getInt("id"));
                audio.setTitle(object.getString("title"));
                audio.setAudio(object.getString("audio"));
                audio.setThumbnail(object.getString("thumbnail"));
                audios.add(audio);
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
            audios.clear();
        }
        return audios;
    }
}
