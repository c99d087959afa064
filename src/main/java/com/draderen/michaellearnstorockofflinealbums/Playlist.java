package com.draderen.michaellearnstorockofflinealbums;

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
 * An album's playlist: its id, title, metadata and tracks.
 */
class Playlist {
    final String id;
    final String title;
    String description;
    String album;
    String artist;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves it to, a file private to the app. The state field may be set
     * to CANCELLED from another thread, which stops a load between tracks.
     */
    static class PlaylistFile {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Marks the start of a playlist file; content without it is not a playlist. */
        private static final int MAGIC = 0x504c5331;

        volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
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

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(final Context context, final String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    state = LoadState.FAILED;
                    return;
                }
                final long savedMillis = in.readLong();
                final Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.description = readString(in);
                loaded.album = readString(in);
                loaded.artist = readString(in);
                loaded.artwork = readString(in);
                for (int n = in.readInt(); n > 0; n--) {
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                timestamp = savedMillis;
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (EOFException | UTFDataFormatException e) {
                state = LoadState.FAILED;
            }
        }

        void save(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeInt(MAGIC);
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.album);
                writeString(out, playlist.artist);
                writeString(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        Playlist toPlaylist(final Context context) {
            return playlist;
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a new playlist with the given id, title and metadata, one track per entry of the
     * files array. cancel() may be called from another thread while tracks are added.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final Playlist playlist;
        private volatile State state = State.PENDING;
        String description;
        String album;
        String artist;
        String artwork;

        PlaylistExpander(final String id, final String title) {
            playlist = new Playlist(id, title);
        }

        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * @return the new playlist, or null when expanding was cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String entry(final String[] values, final int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }
    }
}
