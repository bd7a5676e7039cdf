package com.weldatro.osmanmusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, artist, artwork, album and genre, and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    String artist = "";
    String artworkUri = "";
    String album = "";
    String genre = "";
    final List<Track> tracks = new ArrayList<>();

    /**
     * One track of a playlist.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        /**
         * @param file track file
         * @param title title
         * @param description description
         * @param trackType track type
         */
        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * @param id playlist id
     * @param name playlist name
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds a playlist from what a loader read.
     *
     * @param loader loader that has loaded a playlist file
     * @param context the application's environment
     * @throws IOException when the file does not hold a playlist
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            id = json.getString("id");
            name = json.getString("name");
            artist = json.getString("artist");
            artworkUri = json.getString("artworkUri");
            album = json.getString("album");
            genre = json.getString("genre");
            JSONArray array = json.getJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new Track(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Loads a playlist file, or saves a playlist to one, as plain JSON.
     */
    static class PlaylistLoader {
        /**
         * Where a load or save stands.
         */
        enum LoaderState {
            READY, LOADING, PAUSED, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        volatile LoaderState state = LoaderState.READY;
        long savedTimeMillis;
        private JSONObject json;
        private Playlist playlist;

        /** Creates a loader for loading. */
        PlaylistLoader() {
        }

        /** @param playlist playlist to save */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file, including the time it was saved.
         *
         * @param context the application's environment
         * @param filename full path to the file
         * @throws IOException FileNotFoundException when there is no file, IOException when
         *         it can't be read
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            boolean loaded = false;
            try (InputStream in = new FileInputStream(filename)) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                savedTimeMillis = json.getLong("savedTimeMillis");
                loaded = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.LOADING) {
                    state = loaded ? LoaderState.LOADED : LoaderState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist, with the time now as the time it was saved.
         *
         * @param context the application's environment
         * @param filename full path to the file
         * @throws IOException when the file can't be written
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = new FileOutputStream(filename)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject()
                        .put("savedTimeMillis", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("artist", playlist.artist)
                        .put("artworkUri", playlist.artworkUri)
                        .put("album", playlist.album)
                        .put("genre", playlist.genre)
                        .put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** @return whether the load was cancelled */
        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Expands a playlist into tracks from arrays of files, titles, descriptions and types.
     */
    static class PlaylistExpander {
        /**
         * Where an expansion stands.
         */
        enum ExpanderState {
            READY, EXPANDING, PAUSED, EXPANDED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.READY;
        String artist = "";
        String artworkUri = "";
        String album = "";
        String genre = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * @param id playlist id
         * @param name playlist name
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes a track of each i-th entry of the arrays, until cancelled.
         *
         * @param files track files
         * @param titles track titles
         * @param descriptions track descriptions
         * @param trackTypes track types
         * @return this expander
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == ExpanderState.EXPANDING) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /** @return the expanded playlist */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.artist = artist;
            playlist.artworkUri = artworkUri;
            playlist.album = album;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /** Stops the expansion. */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /** @return whether the expansion was cancelled */
        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
