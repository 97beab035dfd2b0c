/*
 * Each request runs on the worker thread. If TO_PATH exists and OVERWRITE is unset, the request
 * answers DOWNLOADED with no network access. Otherwise it opens FROM_URI, optionally sends Accept,
 * and rejects non-2xx codes and listed MIME types. It then streams into the part file with
 * throttled progress and renames it. Any failure deletes the part file and broadcasts ERROR with
 * the exception message. The cancelled flag, set in onDestroy, ends the copy loop.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED, each with the extras of the request. The data goes to a ".part" file that
 * takes the name TO_PATH only once it is complete.
 */
public class FileDownloader extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while the copy loop reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The request's extras are copied first so listeners can match events by FROM_URI or TO_PATH;
     * extras added afterwards override any of the same key.
     */
    private void broadcast(Intent request, String event, Intent extras) {
        Intent broadcast = new Intent("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // Writing beside the target means the existence check above never takes a half-written
        // file for a finished one.
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 200 and 206 pass, while 304 and 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.elrizo.GarrySandhuSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared, without parameters: "text/html;
            // charset=utf-8" becomes "text/html". Entries in the list must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on in TOTAL_BYTES as
            // is.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so at most the chunk in hand is
                // written after a cancel.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra("com.elrizo.GarrySandhuSongs.extra.PROGRESS_BYTES", received)
                                .putExtra("com.elrizo.GarrySandhuSongs.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked after the streams have closed, so the part file is no longer open when it is
            // deleted.
            if (cancelled) {
                partial.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (partial.renameTo(file)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                // The catch below turns this into ERROR and removes the part file.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // This also covers failures before streaming began, when the part file may not exist
            // yet.
            partial.delete();
            broadcast(intent, "ERROR", new Intent()
                    .putExtra("com.elrizo.GarrySandhuSongs.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
