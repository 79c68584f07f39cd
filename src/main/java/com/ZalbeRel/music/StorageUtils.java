/*
 * Static check of external storage state; read-only or absent storage returns false.
 */
package com.ZalbeRel.music;

import android.os.Environment;

final class StorageUtils {

    /**
     * @return true when external storage is mounted for reading and writing.
     */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
