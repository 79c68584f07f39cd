/*
 * Playlist holds a list's metadata fields and its AudioItem tracks. PlaylistLoader stores a
 * playlist as a line-per-value UTF-8 text file in internal storage. Loading takes two calls in
 * order: load opens the shared reader and reads the header, then read reads the tracks and closes
 * it. PlaylistExpander builds a playlist from parallel arrays instead. Its state can be cancelled
 * from another thread, and the loop checks for that before each track.
 */
package com.ZalbeRel.music;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    /**
     * Final, so it is filled in place; the loader and expander give each item its position as its
     * index.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads a playlist from, or saves one to, a plain text file in the app's internal storage: a
     * line for the time it was saved, a line for each of the playlist's fields, then four lines for
     * each track (file, title, description, track type). An empty line stands for a missing value.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread polling isPending, isRunning or hasFailed sees the latest
         * state.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        /**
         * Opened by load and closed by read, or by load itself when the header is rejected.
         */
        private BufferedReader reader;

        /** Makes a loader, to load a playlist file. */
        PlaylistLoader() {
        }

        /** Makes a saver of the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header: the saved time and the playlist's fields. A header
         * that is not a playlist's leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // Stays RUNNING after a good header until read sets DONE. If openFileInput throws, it
            // also stays RUNNING.
            state = LoadState.RUNNING;
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                // An empty file gives null, which parseLong also rejects with
                // NumberFormatException, so an empty file fails just like a line such as "12x".
                timestamp = Long.parseLong(reader.readLine());
            } catch (NumberFormatException e) {
                state = LoadState.FAILED;
                reader.close();
                return;
            }
            playlist = new Playlist();
            // The six header lines are read in the same order that save writes them; lines missing
            // at the end of the file become null.
            playlist.id = readValue();
            playlist.name = readValue();
            playlist.title = readValue();
            playlist.description = readValue();
            playlist.author = readValue();
            playlist.category = readValue();
        }

        /**
         * Reads the tracks that follow the header that load read.
         *
         * @return the loaded playlist.
         */
        Playlist read(Context context) throws IOException {
            // Call only after load has returned without failing, since read needs the open reader
            // and the playlist that load made.
            try {
                String location;
                while ((location = reader.readLine()) != null) {
                    AudioItem item = new AudioItem();
                    // Indexes follow file order: 0, 1, 2 and so on.
                    item.index = playlist.tracks.size();
                    // Each record starts with its location line. A final record cut short gets
                    // null for its missing title, description or track type.
                    item.location = location;
                    item.title = readValue();
                    item.description = readValue();
                    item.trackType = readValue();
                    playlist.tracks.add(item);
                }
            } finally {
                // Closed even if a read throws; state then stays RUNNING rather than DONE.
                reader.close();
            }
            state = LoadState.DONE;
            return playlist;
        }

        /** Writes the playlist, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name. try-with-resources closes the
            // writer even when a write fails.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(timestamp + "\n");
                // The order must match load's readValue calls, or the fields come back shifted.
                for (String value : new String[] { playlist.id, playlist.name, playlist.title, playlist.description, playlist.author, playlist.category }) {
                    writeValue(writer, value);
                }
                for (AudioItem item : playlist.tracks) {
                    writeValue(writer, item.location);
                    writeValue(writer, item.title);
                    writeValue(writer, item.description);
                    writeValue(writer, item.trackType);
                }
            }
            state = LoadState.DONE;
        }

        private String readValue() throws IOException {
            String line = reader.readLine();
            // Both end of file and an empty line give null, so a field saved as "" reads back as
            // null.
            return (line == null || line.isEmpty()) ? null : line;
        }

        private static void writeValue(Writer writer, String value) throws IOException {
            // Each value takes exactly one line, with null written as an empty line.
            writer.write((value == null ? "" : value) + "\n");
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Makes a playlist from the parallel arrays of its tracks' files, titles, descriptions and
     * track types. A cancel stops the work at its next track.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        String title;
        String description;
        String author;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the addTracks loop and by build.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read at the same index, so each must be at least as long as files.
         * Each call numbers its items from 0, so a second call starts again at 0 while appending
         * to the same list.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before this call is kept; no tracks are then added.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // Checked before each track: after a cancel during a 10-track call, only the tracks
            // already added are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.index = i;
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                tracks.add(item);
            }
            return this;
        }

        /**
         * @return the new playlist with this expander's id, name, metadata and tracks.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            // The new playlist gets its own list holding the same item objects.
            playlist.tracks.addAll(tracks);
            // After a cancel, build still returns the tracks gathered so far, but the state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return playlist;
        }

        /**
         * Can be called at any time, even after build has set DONE.
         */
        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
