package com.dalnevo.childstory;

/**
 * Process-wide values. ROOT and URL_GET_AUDIOS stay null until SplashActivity.launchApp() sets
 * them; a ServiceManager started without the splash sets URL_GET_AUDIOS itself.
 */
public class Statistics {
    public static final String KEY_URL = "url";
    public static String URL_GET_AUDIOS;
    public static String ROOT;
}
