/*
 * Holds playlist metadata and an ordered track list. PlaylistFile.save writes a timestamp, six
 * header strings, a track count and four strings per track with DataOutputStream, and load reads
 * them back in the same order, so the two must change together. PlaylistFile and PlaylistExpander
 * each keep a volatile state that can be set to CANCELLED from another thread. Their track loops
 * check it between tracks and keep a partial playlist when it is set. The public constructor
 * copies a loaded file's playlist.
 */
package com.elrizo.GarrySandhuSongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile saves and loads one; PlaylistExpander builds one from
 * lists of track fields.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public String artist = "";
    public String genre = "";
    public String album = "";
    public String artwork = "";
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside code gets a Playlist only from a PlaylistFile or a PlaylistExpander.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file must have loaded, or have been built with a playlist, or file.playlist is null and
        // this throws NullPointerException. context is not read.
        this(file.playlist.id, file.playlist.title);
        artist = file.playlist.artist;
        genre = file.playlist.genre;
        album = file.playlist.album;
        artwork = file.playlist.artwork;
        // The list is new but the Track objects are shared; their fields are final, so neither
        // playlist can change the other's tracks.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in a file of the app's own. timestamp is when it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * volatile so a CANCELLED written by another thread is seen by the load loop.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the app has no such file; a file that ends too soon
         * leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                // The order here mirrors save: timestamp, id, title, artist, genre, album,
                // artwork, count, then file, title, description and type for each track.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the title.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.artist = in.readUTF();
                loaded.genre = in.readUTF();
                loaded.album = in.readUTF();
                loaded.artwork = in.readUTF();
                // A cancel ends the loop early, leaving the rest of the file unread.
                for (int count = in.readInt(); count > 0 && !isCancelled(); --count) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned even after a cancel, so the tracks read so far are kept while the state
                // stays CANCELLED.
                playlist = loaded;
                if (!isCancelled()) {
                    state = PlaylistFileState.FINISHED;
                }
            } catch (EOFException | UTFDataFormatException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                for (String field : new String[] {playlist.id, playlist.title, playlist.artist,
                        playlist.genre, playlist.album, playlist.artwork}) {
                    // A null header field is written as "", so it loads back as an empty string.
                    out.writeUTF(field != null ? field : "");
                }
                // The count comes before the tracks so load knows how many groups of four to read.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            }
            // Reached only when no exception was thrown; a failed write leaves the state RUNNING.
            state = PlaylistFileState.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and title from parallel lists of track fields.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public String artist;
        public String genre;
        public String album;
        public String artwork;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The arrays are parallel: titles, descriptions and trackTypes need at least files.length
         * entries, or indexing throws. Calls can be chained to append more groups. The state moves
         * to RUNNING only from PENDING, so an earlier cancel is kept and adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The four metadata fields are copied here, so they can be set at any time before build.
         * The same instance is returned on every call, including after a cancel, when it holds the
         * tracks added so far.
         */
        public Playlist build() {
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
