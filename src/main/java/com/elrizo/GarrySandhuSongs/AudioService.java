package com.elrizo.GarrySandhuSongs;

/**
 * The player's side of the playlist worker. The player itself is not in this project: this only
 * keeps the playlist that it is to use.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
