/*
 * Drives the playlist worker service through Robolectric by handing it intents and capturing the
 * local broadcasts it sends back. setUp registers one receiver for the expanded, loaded,
 * not-loaded, saved and error broadcasts and makes a "songs" playlist current, which expand then
 * fills from resource arrays. handle runs one intent on a freshly created worker, drains the main
 * looper so the broadcasts arrive, and returns the last one. The tests cover expanding, saving and
 * loading back, stale, missing and unreadable files, error and cancel statuses, and how the status
 * queries read the stored status.
 */
package com.elrizo.GarrySandhuSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as PREFIX plus "action." or "broadcast." plus the event
     * name.
     */
    private static final String PREFIX = Audioplayer_1588024890_94e9e9863c_PlaylistManager.getPackagePrefix();
    /**
     * Extra keys use this fixed string rather than PREFIX.
     */
    private static final String EXTRA = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.";

    /**
     * The receiver appends broadcasts in arrival order, and JUnit creates a new test instance for
     * each test, so the list starts empty every time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        // Any category on a broadcast intent must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The saved-file test later expects this id "songs" and title "Songs" to come back from
        // disk.
        Audioplayer_1588024890_94e9e9863c_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("songs", "Songs").build());
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from collecting broadcasts sent in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Hands the intent to a new worker, as the system does, and returns the last broadcast. */
    private Intent handle(Intent intent) {
        // Each call builds a new worker, so no state on the service object carries over between
        // intents; only static and stored state can.
        Robolectric.buildIntentService(Audioplayer_1588024890_94e9e9863c_PlaylistManager.class, intent)
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // If the worker sent no broadcast, this lookup throws instead of returning a stale intent.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * With a null name nothing is saved, because SAVE_AFTER_EXPANDING is false and the filename
     * extra is null.
     */
    private Intent expand(String saveAs) {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", saveAs)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAs != null);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * The worker compares the file's age with maxAge, so a small value can mark a freshly saved
     * file as stale.
     */
    private Intent load(String fileName, long maxAge) {
        return handle(Audioplayer_1588024890_94e9e9863c_PlaylistManager.createLoadIntent(app, fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandFillsCurrentPlaylistFromArrays() {
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(expand(null)).getAction());
        Playlist playlist = Audioplayer_1588024890_94e9e9863c_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals("songs", playlist.id);
        // Expanding must also hand the same playlist object to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[1], playlist.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], playlist.tracks.get(1).file);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand("saved")).getAction());
        Playlist expanded = Audioplayer_1588024890_94e9e9863c_PlaylistManager.getCurrentPlaylist();
        // Clearing the current playlist means only the load below can set it again.
        Audioplayer_1588024890_94e9e9863c_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1588024890_94e9e9863c_PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1588024890_94e9e9863c_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Songs", playlist.title);
        assertEquals(expanded.tracks.size(), playlist.tracks.size());
        for (int i = 0; i < playlist.tracks.size(); ++i) {
            assertEquals(expanded.tracks.get(i).file, playlist.tracks.get(i).file);
            assertEquals(expanded.tracks.get(i).description, playlist.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).trackType, playlist.tracks.get(i).trackType);
        }
    }

    @Test
    public void loadTellsStaleMissingAndUnreadableFiles() throws Exception {
        handle(expand("aged"));
        // After sleeping 20 ms the file is older than the 5 ms limit but well within 60000 ms, so
        // the same file gives NOT_LOADED with STALE and then LOADED.
        Thread.sleep(20);
        Intent stale = load("aged", 5);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load("aged", 60000).getAction());

        assertEquals("NOT_FOUND", status(load("absent", 0)));

        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // These few bytes cannot be read as a saved playlist.
            out.write(new byte[] {0, 1, 2});
        }
        // An unreadable file leaves the status at LOADING.
        assertEquals("LOADING", status(load("broken", 0)));
        // The stored status stays LOADING, so isLoading reports true, as the table in
        // statusQueriesFollowStoredStatus also shows.
        assertTrue(Audioplayer_1588024890_94e9e9863c_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameAreErrors() {
        Audioplayer_1588024890_94e9e9863c_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding has nothing to fill and reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(handle(expand(null))));
        // A SAVE intent without a filename reports ERROR_SAVING, and the stored status must then
        // not count as saving.
        assertEquals("ERROR_SAVING", status(handle(new Intent(PREFIX + "action.SAVE"))));
        assertFalse(Audioplayer_1588024890_94e9e9863c_PlaylistManager.isSaving(app));
    }

    @Test
    public void cancelStopsWorkThatFollows() {
        Audioplayer_1588024890_94e9e9863c_PlaylistManager worker = Robolectric.buildIntentService(
                Audioplayer_1588024890_94e9e9863c_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, the entry point the system calls when an intent
        // is delivered, while the next two intents go straight to onHandleIntent on the same
        // worker. The test expects both of them to report cancelled statuses.
        worker.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        worker.onHandleIntent(expand(null));
        worker.onHandleIntent(Audioplayer_1588024890_94e9e9863c_PlaylistManager.createLoadIntent(app, "absent"));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 holds the first broadcast from the expand, and the last entry comes from the
        // load.
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(broadcasts.size() - 1)));
    }

    @Test
    public void statusQueriesFollowStoredStatus() {
        // Each row gives a stored status and the expected loading, saving and expanding answers.
        // For example, EXPANDING counts as all three, SAVING counts only as saving, LOADING counts
        // only as loading, and SAVED counts as none.
        String[][] cases = {
                // status, loading, saving, expanding
                {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "true", "false"},
                {"LOADING", "true", "false", "false"},
                {"SAVED", "false", "false", "false"},
        };
        for (String[] row : cases) {
            // commit writes synchronously, so the queries below read the new status. row[0] is the
            // assertion message, so a failure names the status that broke.
            app.getSharedPreferences(Audioplayer_1588024890_94e9e9863c_PlaylistManager.SHARED_PREFERENCES_FILE, 0)
                    .edit().putString("STATUS", row[0]).commit();
            assertEquals(row[0], Boolean.parseBoolean(row[1]), Audioplayer_1588024890_94e9e9863c_PlaylistManager.isLoading(app));
            assertEquals(row[0], Boolean.parseBoolean(row[2]), Audioplayer_1588024890_94e9e9863c_PlaylistManager.isSaving(app));
            assertEquals(row[0], Boolean.parseBoolean(row[3]), Audioplayer_1588024890_94e9e9863c_PlaylistManager.isExpanding(app));
        }
    }
}
