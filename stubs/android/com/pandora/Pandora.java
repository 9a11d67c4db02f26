/*
 * Stand-in for the Pandora ad SDK, which no registry here serves. It shows no ads: each call logs
 * what the SDK would show, under the tag "Pandora".
 */
package com.pandora;

import android.app.Activity;
import android.util.Log;

public class Pandora {
    static final String TAG = "Pandora";
    private static Pandora instance;
    private final String identity;

    private Pandora(String identity) {
        this.identity = identity;
    }

    public static Pandora create(Activity activity, String identity) {
        instance = new Pandora(identity);
        Log.i(TAG, "create " + identity + " for " + activity.getClass().getSimpleName());
        return instance;
    }

    public static Pandora get() {
        return instance;
    }

    public Pandora active_end_splash() {
        return active("end splash");
    }

    public Pandora active_middle_splash() {
        return active("middle splash");
    }

    public Pandora active_app_list() {
        return active("app list");
    }

    public Pandora active_banner() {
        return active("banner");
    }

    public void displayAppList() {
        Log.i(TAG, "display app list of " + identity);
    }

    public void displayEndSplash() {
        Log.i(TAG, "display end splash of " + identity);
    }

    private Pandora active(String ad) {
        Log.i(TAG, "active " + ad);
        return this;
    }
}
