/*
 * Each request runs on the worker thread. It goes foreground first, then looks up the in-memory
 * map by FILENAME and writes it to the private file of the same name with AudioCacheMap.write. A
 * missing registration and a failed write both end as ERROR; only a completed write reports SAVED.
 * The static startForeground is shared with AudioCacheUpdater, so both show the same notification
 * id on the "audio_cache" channel.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so it shows a notification on the service's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any lookup or I/O, so the foreground notification is up for as long as the
        // write takes.
        startForeground(this);
        String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the starting value so that both a null map and an IOException fall through to
        // it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
