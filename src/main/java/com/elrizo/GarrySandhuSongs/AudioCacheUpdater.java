/*
 * Each request runs on the worker thread under the saver's foreground notification. The map is
 * found in three steps: the one registered under AUDIO_CACHE_FILENAME, else the one read from that
 * file, else a new one of the default size. The item for KEY then gets PATH's last name, is marked
 * cached and DOWNLOADED, and the whole map is written back to the same file. The broadcast echoes
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT so the download's requester can still act on it.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache that is no longer active: marks the item cached and
 * downloaded in that cache's map (the registered one, else the one in its file), saves the file,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.KEY");
        String path = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.PATH");
        String result = "SAVED";
        try {
            // The same file is both the read source and the write target.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file is not an error here: a fresh map lets the first download for a
                // cache create that cache's file.
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the bare name is stored because AudioCacheMap.getPath rebuilds the path from
            // its own directory; for example, PATH ".../AudioCache/abc.mp3" stores "abc.mp3".
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            // This also calls the map's statusListener, but a map read from file or created here
            // has none set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.KEY", key);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.PATH", path);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY",
                intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY", false));
        // The cast picks the putExtra(String, Parcelable) overload for the generic result of
        // getParcelableExtra.
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
