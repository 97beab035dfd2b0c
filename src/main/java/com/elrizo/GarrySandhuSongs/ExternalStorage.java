/*
 * True only when external storage is mounted read-write; a read-only mount reports a different
 * state.
 */
package com.elrizo.GarrySandhuSongs;

import android.os.Environment;

public final class ExternalStorage {
    private ExternalStorage() {
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
