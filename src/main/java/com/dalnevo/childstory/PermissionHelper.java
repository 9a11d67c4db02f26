package com.dalnevo.childstory;

/**
 * MainActivity holds one of these and calls nothing on it: the app targets SDK 22, so its
 * permissions are granted at install and none is asked for at run time.
 */
public class PermissionHelper {
}
