/*
 * Fetches a URL's body on a background thread, turning any failure into an empty string. It then
 * delivers the result on the main thread to whichever owner was given to the constructor. The
 * `type` field, set only by the constructor, decides whether the result goes to
 * `MainActivity.getActivityResult` with a non-empty flag or to `ServiceManager.checkNewAudios` as
 * the raw string.
 */
package com.dalnevo.childstory;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebServiceManager extends AsyncTask<String, Void, String> {
    MainActivity mainActivity;
    ServiceManager service;

    final int ACTIVITY = 1;
    final int SERVICE = 2;
    int type;
    String TAG = "WebServiceManager";

    public WebServiceManager(MainActivity mainActivity) {

        this.mainActivity = mainActivity;
        type = ACTIVITY;
    }

    /**
     * The constructor used decides the callback. The MainActivity constructor reports to
     * getActivityResult, and the ServiceManager one reports to checkNewAudios.
     */
    public WebServiceManager(ServiceManager service) {

        this.service = service;
        type = SERVICE;
    }


    @Override
    protected String doInBackground(String... params) {

        // Only the first parameter is used as the URL; extra ones are ignored.
        return sendHttpRequest(params[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        if (type == ACTIVITY) {
            mainActivity.getActivityResult(hasResponse(response), response);
        } else {
            service.checkNewAudios(response);
        }

    }


    /**
     * Each call builds its own client with 10-second connect, read and write timeouts. An empty
     * string signals failure to callers.
     */
    private String sendHttpRequest(String url) {

        String responseData = "";
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .build();


            Response response = client.newCall(request).execute();

            // A non-2xx status closes the response and throws, and the catch below turns that into
            // the empty default.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            responseData = response.body().string();

        } catch (Exception e) {
            e.getMessage();
        }

        return responseData;
    }


    /**
     * Non-empty means success; a null response throws inside the try and is caught, so the result
     * stays false.
     */
    private boolean hasResponse(String response) {

        boolean result = false;

        try {

            if (response.equals("")) {
                result = false;
            } else {
                result = true;
            }

        } catch (Exception ex) {
            ex.getMessage();
        }

        return result;
    }


}
