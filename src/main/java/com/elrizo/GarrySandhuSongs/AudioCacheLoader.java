/*
 * Handles one load request at a time on the IntentService worker thread. A missing file is passed
 * to AudioCacheService.markNotFound, an unreadable one ends as ERROR, and otherwise the map that
 * was read is registered under the file's name. MERGE_AND_DELETE is echoed unchanged, defaulting
 * to false, for the receiver to act on.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file named by FILENAME, registers its map with AudioCacheService, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            AudioCacheService.markNotFound(this, filename);
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word becomes the last segment of the action, as in
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
