package com.weldatro.osmanmusic;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
public class StorageChecker {
    /**
     * @return true when external storage is mounted
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
