/*
 * Robolectric tests that drive AudioCacheService through onStartCommand and through its bound
 * instance, against a local HTTP server. runStartedServices stands in for the system: it takes
 * each service the code started and runs it synchronously, which is how downloads, saves, loads
 * and updates happen. AudioCache broadcasts are collected and reduced by events() to their last
 * segment. AsyncTasks run inline and main-looper work is flushed after each step, so every
 * assertion sees settled state.
 */
package com.elrizo.GarrySandhuSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled with i cast to byte, so the 20000 bytes repeat every 256 values and a byte-wise
     * compare catches truncation or a shift.
     */
    private static final byte[] SONG = new byte[20000];
    private static HttpServer server;

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws IOException {
        for (int i = 0; i < SONG.length; ++i) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The name decides the response: "page.mp3" gets an HTML body typed text/html,
            // "missing.mp3" gets status 404 with the song body, and anything else gets the song as
            // audio/mpeg.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each AsyncTask runs on the calling thread, so its background work and result are done
        // before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache events are recorded; FileDownloader's own broadcasts are not.
        for (String event : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.elrizo.GarrySandhuSongs.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Services and receivers of one test are not to hear the next one's broadcasts. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent("com.elrizo.GarrySandhuSongs.AudioCache.action." + action);
        intent.putExtra("com.elrizo.GarrySandhuSongs.extra." + extra, value);
        // Called directly with start id 1. The idle that follows delivers LocalBroadcastManager
        // broadcasts, which are posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that were started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so services started while another
        // is handled are picked up and the loop ends when none is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(started.getComponent().getClassName());
            // handleIntent runs onHandleIntent on this thread, and idle then delivers its
            // broadcasts, which may start further services.
            Robolectric.buildIntentService(type, started).create().handleIntent();
            idle();
        }
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return events;
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        // The notification as it stands when each progress report has reached the service.
        List<Notification> progress = new ArrayList<>();
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast captures the current download notification, so the
                // progress maximum can be checked afterwards.
                progress.add(shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter("com.elrizo.GarrySandhuSongs.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        String key = uri("song.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        runStartedServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

        String path = service.getItemPath(key);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        // The maximum equals 20000, which shows that the server's content length reached the
        // notification.
        assertEquals(SONG.length, progress.get(0).extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX));

        send("DOWNLOAD", "FROM_URI", key);
        // A second request for a cached key starts no service, answers ALREADY_IN_CACHE and leaves
        // the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("ALREADY_IN_CACHE", events().get(2));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", key);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        assertEquals("DELETED", events().get(3));
    }

    @Test
    public void failedDownloadsSetErrorAndLeaveNoFile() throws Exception {
        // Both names fail after DOWNLOADING, one on a 2xx HTML response and one on a 404, and
        // neither may leave a file or a cached mark.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            // Cleared per name, so each pass sees only its own two events.
            broadcasts.clear();
            String key = uri(name);
            send("DOWNLOAD", "FROM_URI", key);
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertEquals(List.of("DOWNLOADING", "ERROR"), events());
            assertFalse(service.isCached(key));
            assertFalse(new File(service.getItemPath(key)).exists());
        }
    }

    @Test
    public void noDownloadWithoutWritableStorage() {
        // With storage unmounted, downloadItem and deleteItem both return false and no foreground
        // notification is posted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.downloadItem(uri("song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.deleteItem(uri("song.mp3")));
    }

    @Test
    public void boundClientUsesTheService() throws Exception {
        // The binder's service is used directly, as a client in this process would use it.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        String key = uri("bound.mp3");
        assertTrue(bound.downloadItem(key));
        assertTrue(bound.hasItem(key));
        // The item is QUEUED as soon as downloadItem returns, before any started service runs.
        assertEquals(CacheItem.Status.QUEUED, bound.getItem(key).status);
        runStartedServices();
        assertTrue(bound.isCached(key));
        assertTrue(bound.deleteItem(key));
        idle();
        assertFalse(bound.isCached(key));
    }

    @Test
    public void evictedItemLosesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // With capacity 1, a second key evicts the first; the listener records each evicted key
        // with its deletion result.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + ok));
        // "a.mp3" yields a generated name that ends in ".mp3".
        map.setFilename("a", map.generateFilename("a.mp3"));
        map.setCached("a", true);
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        // A real file is created in the cache directory so eviction has one to delete.
        assertTrue(file.createNewFile());

        // Setting a status on new key "b" creates its item. The size becomes 2, above capacity 1,
        // so "a", the least recently used, leaves the map, and because it is cached its file is
        // deleted and "a true" is recorded.
        map.setStatus("b", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void savedCacheIsLoadedBackAfterRegistryRestart() throws Exception {
        // "a" is cached and DOWNLOADED with filename a.mp3, while "b" has progress 40 and
        // CANCELLED, so every written field is checked after reloading.
        service.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        service.setItemFlag("a", true);
        service.setItemProgressStatus("b", 40, CacheItem.Status.CANCELLED);
        service.cache.setFilename("a", "a.mp3");
        send("SAVE_CACHE", "FILENAME", "roundtrip");
        runStartedServices();
        assertTrue(events().contains("SAVED"));

        controller.destroy();
        // With the registration replaced by null, the load must come from the file rather than
        // from memory.
        AudioCacheService.registerMap("roundtrip", null);
        startService();
        send("LOAD_CACHE", "FILENAME", "roundtrip");
        runStartedServices();

        // LOADED must be the last event, after anything earlier in the test.
        assertEquals("LOADED", events().get(events().size() - 1));
        assertTrue(service.isCached("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("a").status);
        // The stored name alone is rebuilt into a full path under the cache directory.
        assertEquals(service.getCacheDirectory() + "/a.mp3", service.getItemPath("a"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem("b").status);
        assertEquals(40, service.getItem("b").progress);
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        Intent onlyIfChanged = new Intent("com.elrizo.GarrySandhuSongs.AudioCache.action.SAVE_CACHE")
                .putExtra("com.elrizo.GarrySandhuSongs.extra.FILENAME", "changes")
                .putExtra("com.elrizo.GarrySandhuSongs.extra.ONLY_IF_CHANGED", true);
        // With nothing changed, ONLY_IF_CHANGED starts no saver; a single status change makes the
        // same request start AudioCacheSaver.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        service.setItemStatus("a", CacheItem.Status.READY);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingCacheFileIsAnErrorAndRecorded() throws Exception {
        send("LOAD_CACHE", "FILENAME", "missing");
        runStartedServices();
        // The loader's FILE_NOT_FOUND reaches this receiver as the service's ERROR event.
        assertEquals(List.of("ERROR"), events());
        // The miss is recorded in the "AudioCacheService" preferences under "notfound_" followed
        // by the filename.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing", false));
    }

    @Test
    public void downloadForInactiveCacheIsRecordedInItsFile() throws Exception {
        // Saving both caches first means each has a file on disk.
        for (String name : new String[] {"first", "second"}) {
            send("SAVE_CACHE", "FILENAME", name);
            runStartedServices();
        }
        send("LOAD_CACHE", "FILENAME", "first");
        runStartedServices();
        String key = uri("first.mp3");
        // The download is queued while "first" is active, but its FileDownloader intent is held
        // back. "second" is loaded before it runs, so the download ends for an inactive cache.
        service.downloadItem(key);
        Intent download = shadowOf(app).getNextStartedService();
        send("LOAD_CACHE", "FILENAME", "second");
        runStartedServices();
        broadcasts.clear();

        // The held download runs only now; runStartedServices then runs whatever the service
        // started in response.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        runStartedServices();

        assertEquals("second", service.currentFilename);
        assertTrue(events().contains("DOWNLOADED"));
        // Reading the file of "first" directly shows that the item was recorded there while
        // "second" stayed current.
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("first"));
        assertTrue(saved.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(key).status);
    }
}
