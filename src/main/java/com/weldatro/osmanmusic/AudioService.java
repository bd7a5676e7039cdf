/*
 * Stand-in: the app's playback service is not part of this code. It keeps only the two calls
 * the playlist manager makes, each keeping the playlist it is handed as the one to play.
 */
package com.weldatro.osmanmusic;

/**
 * The app's playback service, as far as the playlist manager reaches it.
 */
public class AudioService {
    /**
     * Volatile because the playlist manager sets it from its worker thread while other threads
     * read it.
     */
    static volatile Playlist playlist;

    /** @param loaded playlist just loaded, now the one to play */
    static void onPlaylistLoaded(Playlist loaded) {
        // Replaces whatever playlist was held before; nothing else is kept.
        playlist = loaded;
    }

    /** @param expanded playlist just expanded, now the one to play */
    static void onPlaylistExpanded(Playlist expanded) {
        // Replaces whatever playlist was held before, including a loaded one.
        playlist = expanded;
    }
}
