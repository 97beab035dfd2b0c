/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named playlist file and
 * rejects it if it is older than the allowed age. An expand rebuilds the static currentPlaylist
 * with tracks from four string-array resources and can then save it. A save writes currentPlaylist
 * to a named file. Every status change goes to a volatile field and to SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can answer from any Context. Cancel intents
 * are handled in onStartCommand on the main thread; they mark the running file job and expander
 * cancelled, and the worker checks these marks after each step.
 */
package com.elrizo.GarrySandhuSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588024890_94e9e9863c_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on
     * before the intent is queued.
     */
    protected static final String ACTION_LOAD = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.action.CANCEL";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILENAME = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_FILES_RES_ID = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Actions of the replies. Depending on the outcome, each carries EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID or EXTRA_STATUS: LOADED has name and id, NOT_LOADED has status and name,
     * EXPANDED has id, SAVED has name, and ERROR has status plus whichever of name and id is
     * known.
     */
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_PLAYLIST_ID = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.elrizo.GarrySandhuSongs.PlaylistManager.extra.STATUS";
    /**
     * Preferences file that holds the last status, as an enum name, under the key STATUS.
     */
    protected static final String SHARED_PREFERENCES_FILE = "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager";
    protected static final String STATUS = "STATUS";
    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. It is the input to expand and save, and is replaced after each
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588024890_94e9e9863c_PlaylistManager() {
        super("Audioplayer_1588024890_94e9e9863c_PlaylistManager");
        // Held only in memory; the preferences file is not written until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends a max age of 0, which turns off the age check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588024890_94e9e9863c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the read is cancelled, fails, finds no file or
     * finds a stale file. Only the last three cases set a status. The new PlaylistFile is kept in
     * the field so a cancel intent or onDestroy can mark it cancelled while it is being read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        this.playlistFile = new Playlist.PlaylistFile();

        try {
            // The clock is read before the file, so the age is measured from the start of the
            // request.
            long currentTimestamp = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);

            // This path sets no status, so the status stays as onHandleIntent left it (LOADING).
            if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                return null;
            } else {
                // A negative age, meaning the file's stamp lies after now, also counts as stale.
                // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago,
                // 90,000,000 > 86,400,000 gives STALE and null; with a max age of 0 the same file
                // is accepted.
                long fileAge = (currentTimestamp - this.playlistFile.timestamp);
                if (maxAgeMilliseconds > 0 && (fileAge < 0 ||
                        fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here; currentPlaylist itself is replaced
                    // later by onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, and because its catch comes
            // first a missing file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Matches the start of every action and broadcast name above, but not the extra keys, which
     * use a shorter prefix.
     */
    public static String getPackagePrefix() {
        return "com.elrizo.GarrySandhuSongs.Audioplayer_1588024890_94e9e9863c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, is rejected with ERROR_SAVING and an error
     * broadcast before anything is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so a cancel intent can reach it. onDestroy leaves it alone because the
        // status is SAVING at this point.
        this.playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            this.playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts; the persisted copy is what the static readers
     * see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is current before the
     * broadcast that follows. If prefs or the editor is null, only the field changes.
     */
    private void saveStatus(
            final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the failing status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These static checks read only the persisted status, so they work without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf needs a PlaylistStatus constant name,
     * which saveStatus writes through name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file job is marked cancelled, unless a save is under way, which is
        // left to finish. A pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null &&
                (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
                        this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets a status first and then ends with exactly one
     * broadcast of success or failure, except a successful expand that also saves, which adds the
     * save's own broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
            // day. createLoadIntent always sends 0 instead.
            long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING even when a playlist came back.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // file state was FAILED.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Copied to a local so that a setCurrentPlaylist call during the expand does not
            // change the playlist being expanded.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.id;

            // A missing resource id extra reads as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns off saving. A null name does not, and the save then ends in
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Kept in the field so a cancel intent or onDestroy can stop it. The current
                    // playlist's metadata is copied over before the tracks are added.
                    this.playlistExpander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    this.playlistExpander.artist = playlistToExpand.artist;
                    this.playlistExpander.genre = playlistToExpand.genre;
                    this.playlistExpander.album = playlistToExpand.album;
                    this.playlistExpander.artwork = playlistToExpand.artwork;

                    playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // A cancelled expander takes precedence over a playlist that was still built.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Order: AudioService is notified, currentPlaylist is replaced and EXPANDED is
                // broadcast, and only then is the optional save run, with its own SAVED or ERROR
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist still validates currentPlaylist and the name, and can turn this into
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread while an earlier intent may still be running on the worker thread.
     * For this reason a cancel sets the flags here instead of waiting in the queue behind the work
     * it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy. super still queues the cancel
                // intent, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
