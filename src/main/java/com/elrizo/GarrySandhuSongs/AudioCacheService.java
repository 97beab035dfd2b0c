/*
 * Keeps one active audio cache map for the service, starts item downloads through a separate
 * downloader service, and persists or reloads maps through separate saver and loader services that
 * report back by local broadcasts. Requests arrive either as start-command actions or as direct
 * calls through the local binder, and four receivers registered in onCreate react to downloader,
 * saver, loader and updater results. Maps pass between these services through a static
 * filename-to-map registry, and in-flight filenames stop a second save or load of the same file
 * from starting. A count of started downloads keeps the service in the foreground until the last
 * one ends, and then the cache is saved if it changed since the last save.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService manages an active cache and downloads and creates Notifications as needed.
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry from cache filename to map, shared with the loader and saver services. It
     * stays null until the first registerMap call creates it, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so all
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Filename of the load in flight, or "" when none. startLoader refuses a request equal to it,
     * and the loader receiver acts on a normal result only when the filename matches it.
     */
    private String loadingFilename;
    /**
     * File the active cache belongs to, set by switchCache. It is the default target of the save
     * and load actions, it tags every download this service starts, and a downloader broadcast
     * carrying it counts as belonging to the active cache.
     */
    String currentFilename = "";
    /**
     * A load deferred until the running save finishes. The saver receiver starts it after a save
     * ends, whether that save succeeded, was cancelled or failed.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save in flight, or "" when none. startSaver refuses to start a second save
     * of the same name.
     */
    private String savingFilename;

    /**
     * Only a successful SAVED result sets this, so a cancelled or failed save leaves earlier
     * changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and every completed load. Both times start at 0, so nothing
     * counts as changed until one of those events happens.
     */
    private long lastChangeTime;

    /**
     * Keys of downloads in flight. The set is null rather than empty when no downloads remain, so
     * every removal resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised only by showForegroundNotification and lowered by each end event for a pending key.
     * It is clamped at zero, and reaching zero triggers saveIfChanged and leaves the foreground.
     */
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Attached to every map the service adopts. It turns each delete outcome reported by the map
     * into a DELETED broadcast or an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed. onCreate replaces it if it is null or the shared
     * EMPTY map, and then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Stamps lastChangeTime so the next saveIfChanged writes the map, broadcasts the new status,
     * and forwards the change to externalListener when one is set.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    private CacheListener.StatusListener externalListener;

    /**
     * Handles the three outcomes of the saver service. Results for any filename other than
     * savingFilename are ignored, so a stale save cannot clear the marker of the current one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the marker lets startSaver accept this filename again. The deferred
                    // load is started only after that.
                    savingFilename = "";
                    // if we requested a new cache load during the save, start that now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * startSaver silently drops a null or empty filename, and also a filename that is already
     * being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * Handles two kinds of load results. A merge-and-delete load adopts the map loaded for another
     * file, folds the current cache into it, and then discards the source file. A normal load that
     * matches loadingFilename switches the active cache to the loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged = false;
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging the current file into itself is skipped. In that case merged
                        // stays false, so no LOADED broadcast is sent.
                        if (!filename.equals(currentFilename)) {
                            // null means no map is registered under that name, so there is nothing
                            // to adopt and merged stays false.
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // Merge the current cache into the loaded map
                                if (map != cache && cache != null) {
                                    // Adds the current cache's entries into the loaded map. The
                                    // same-map check prevents the map from merging into itself.
                                    map.merge(cache);
                                }
                                // The adopted map, which now holds both sets of entries, becomes
                                // the active cache and is registered under currentFilename instead
                                // of the source name.
                                cache = map;
                                AudioCacheService.registerMap(currentFilename, cache);
                                // Deletes the source file in the background. The callback ignores
                                // the result, so a failed delete produces no broadcast.
                                File loadedFile = getFileStreamPath(filename);
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }).execute(loadedFile.getAbsolutePath());
                                }
                                // Flags the source filename as not found in the preferences and
                                // removes it from the registry, because its entries now live under
                                // currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.registerMap(filename, null);
                                merged = true;
                            }
                        }
                        // LOADED is broadcast for a merge only after the map was actually taken
                        // over.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    } else if (filename.equals(loadingFilename)) {
                        // If no map is registered under this name, switchCache installs an empty
                        // map. Its startLoader call then returns at once, because loadingFilename
                        // still equals the filename. Clearing loadingFilename below is what lets a
                        // later load of the same file start.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged and no error is
                // broadcast. For a normal load, an ERROR broadcast is sent only when the filename
                // matches the load in flight.
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped entirely.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Ignores a null or empty filename and a repeat of the load already in flight. loadingFilename
     * is set before the service starts, so the loader's result is always checked against it.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * Handles results from the updater service, which the downloader receiver starts for downloads
     * tagged with a cache file other than the active one. Only keys still in pendingDownloads
     * lower the active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY", false);
                    // The autoplay intent fires before any bookkeeping. If its sender has
                    // cancelled it, the exception is swallowed and the rest of the handling still
                    // runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore the error
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Example: two started downloads make the count 2. The first end brings it
                        // to 1 and nothing else happens. The second brings it to 0, which saves
                        // the cache if it changed and stops the foreground state, removing the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key that is not pending still gets its DOWNLOADED broadcast, but the
                        // count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the downloader. An event is processed when it is tagged with the
     * current cache filename, or, failing that, when its key is already in the active cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.AUDIO_CACHE_FILENAME");
            boolean downloadCacheActive = (filename != null && filename.equals(currentFilename));

            if ("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
                // Marks the item as downloading and records it as pending, so that its later end
                // event lowers the count.
                if (key != null && key.length() > 0 && (downloadCacheActive || cache.contains(key))) {
                    String path = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    broadcastDownloadingStatus(key, path);
                }
            } else if ("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (downloadCacheActive || cache.contains(key)) {
                        String path = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH");
                        // The status change below fires statusListener, which stamps
                        // lastChangeTime so that the save at zero downloads actually writes.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore the error
                                }
                            }
                        }
                        // Computed before the key is removed below, because afterwards
                        // isPending(key) would be false. A download tagged with the active cache
                        // counts even if its key was never pending.
                        boolean isPending = (downloadCacheActive || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to the updater service
                    // with all original extras plus the filename, key and path. This happens even
                    // when the key was also handled above because it is in the active cache.
                    if (!downloadCacheActive) {
                        String path = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.KEY", key);
                            updaterIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (downloadCacheActive || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.elrizo.GarrySandhuSongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elrizo.GarrySandhuSongs.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH");
                    String displayName = "";
                    if (filepath != null) {
                        // The display name is the part after the last '/', or after the last '\\'
                        // when there is no '/'. For example, "/music/a.mp3" gives "a.mp3". A path
                        // with no separator is used whole, and a null path gives "".
                        int index = filepath.lastIndexOf('/');
                        if (index < 0) {
                            index = filepath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = filepath.substring(index + 1);
                        }
                        else {
                            displayName = filepath;
                        }
                    }
                    // Reuses the single cached builder and posts under the same id that
                    // startForeground used, so the foreground notification itself is updated. Both
                    // byte counts are cast to int.
                    Notification notification = getNotificationBuilder().setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progress, false).build();

                    // Issue the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (downloadCacheActive || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (downloadCacheActive || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (downloadCacheActive || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // A downloader message is sent in the FILE extra of an ERROR broadcast.
                    // Without a message, the generic error broadcast is sent with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (downloadCacheActive || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches start commands by action. START and SET_ITEM do nothing beyond creating the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
            // A missing filename falls back to the active file. When neither is set, startSaver
            // drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change happened after the
            // last successful save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elrizo.GarrySandhuSongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to the count. Every call uses the same id, so repeated downloads share
     * one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Increment a counter of active downloads
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry, which the caller needs
     * because ConcurrentHashMap rejects null values. The registry is created lazily on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local clients get a binder that wraps this instance and call its public methods
        // directly. Returning true from onUnbind asks the system to call onRebind for later binds.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one used in getNotificationBuilder. The
        // channel is created only on API 26 and above, where channels exist, with low importance
        // and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.mapListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered at most once, guarded by its null check. The in-flight
        // filenames are reset alongside it, so no stale save or load is awaited.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the receiver and its intent filters
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters every receiver and then saves if anything changed. The save must come before the
     * cache is nulled, because saveIfChanged reads this.cache. startSaver publishes the map in the
     * static registry, so the saver can still reach it after the listeners are detached here.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Writes under currentFilename. When that is "", startSaver drops the request.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, this.cache);
        }
    }

    /**
     * First constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Makes the map registered under filename the active cache. If none is registered, it installs
     * and registers an empty map and requests a load. If one is registered, it attaches this
     * service's listeners and, when doMerge is set, folds the previous cache into it.
     * currentFilename is updated in both cases.
     */
    final void switchCache(String filename, boolean doMerge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            this.cache.statusListener = this.statusListener;
            registerMap(filename, this.cache);
            startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            if (doMerge && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }
            this.cache = map;
        }
        this.currentFilename = filename;
    }

    /**
     * Returns null for a null or empty filename, for an uncreated registry, and for an unknown
     * name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename) : null;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // The saver intent carries only the filename, so the map is published in the registry
        // first for the saver to find. savingFilename is set before the service starts so that its
        // result can be matched.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            saverIntent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Sets a flag named "notfound_" plus the filename in the private preferences. apply() writes
     * it asynchronously.
     */
    static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The set is created on demand. Adding a key that is already present leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final void broadcastDeleted(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI", key);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI", key);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, so it must not be null.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.STATUS", status.name());
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloadingStatus(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI", key);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both the message and the item key.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null key and when no downloads are pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * These setters do nothing once onDestroy has nulled the cache.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flagged) {
        if (cache != null) {
            cache.setCached(key, flagged);
        }
    }
    /**
     * Returns true when the key is already pending, when a cached file for it still exists, or
     * when a download starts. It returns false for a null cache, an empty URI, or unwritable
     * storage. A cached flag whose file is gone falls through to a fresh download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true; // already started
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The caller's overwrite flag only bypasses this cache check. The downloader itself is
            // always told not to overwrite.
            if (!overwrite && cache.isCached(fromUri)) {
                // The item is in cache, so don't download it
                String filepath = cache.getPath(fromUri);
                File localFile = new File(filepath);
                if (localFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filepath);
                    return true;
                }
            }
            if (ExternalStorage.isWritable()) {
                // The foreground notification is shown and activeDownloads is incremented only for
                // a download that starts, since only its end lowers them again.
                Notification notification =
                        getNotificationBuilder().setContentText("")
                                .build();
                showForegroundNotification(notification);
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // If the cache directory does not exist, create it.
                dir.mkdirs();
                // Stores the newly generated name first, so that getPath below returns the new
                // download target.
                String uniqueFilename = cache.generateFilename(fromUri);
                cache.setFilename(fromUri, uniqueFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI", fromUri);
                String filepath = cache.getPath(fromUri);
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH", filepath);
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TIMESTAMP", timestamp);
                if (autoplayIntent != null) {
                    intent.putExtra("com.elrizo.GarrySandhuSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Don't force file download if it already exists
                intent.putExtra("com.elrizo.GarrySandhuSongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // The downloader is told to reject HTML responses.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.GarrySandhuSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The key is recorded as pending only after the downloader service has been asked
                // to start.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused by every later notification, so each progress update changes this same
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("") // no ticker
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastAlreadyInCache(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns "" when onDestroy has cleared the cache.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final String getItemPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public final String getItemFilename(String key) {
        return (cache != null) ? cache.getFilename(key) : "";
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no cache.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns true for any cached key while storage is writable, even when the path is empty and
     * nothing is deleted. The real outcome arrives later as a DELETED or ERROR broadcast. If the
     * file is already gone, the entry is reset at once and no broadcast is sent.
     */
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0 && ExternalStorage.isWritable() && cache.isCached(key)) {
            String filepath = cache.getPath(key);
            if (filepath != null && filepath.length() > 0) {
                File file = new File(filepath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                // Through the setters, which skip a cache that onDestroy cleared.
                                setItemFlag(key, false);
                                setItemStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filepath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    }).execute(filepath);
                }
                else {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a plain download with no overwrite and no autoplay, using the same rules and result
     * as startDownload.
     */
    public final boolean downloadItem(String key) {
        boolean autoplay = false;
        PendingIntent autoplayIntent = null;
        boolean overwrite = false;
        return startDownload(key, overwrite, autoplay, autoplayIntent);
    }
}
