/*
 * Static checks on Environment.getExternalStorageState, with a private constructor so the class is
 * never instantiated. Each call reads the state afresh, so two calls can answer differently when
 * the storage is mounted or unmounted in between.
 */
package com.galvovel.izurvive.util;

import android.os.Environment;

/**
 * State of the external storage that holds the map files.
 */
public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Mounted at all, read-write or read-only. Enough to open a map that is already there.
     */
    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Gives the same answer as isStorageMounted: true for both the read-write and the read-only
     * mounted states.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a read-write mount lets downloads and deletions go through.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
