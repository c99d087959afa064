package com.draderen.michaellearnstorockofflinealbums;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Reads the tags of the audio file at path. Missing tags are empty strings.
     * @throws RuntimeException when the file can't be read as audio.
     */
    static TrackInfo read(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    /**
     * Reads a track's tags off the main thread and hands the result to the listener, or runs
     * onFailure when the file can't be read as audio, on the main thread. After cancel() neither
     * is called.
     */
    static final class Request implements Runnable {
        private final String path;
        private final TrackInfoListener listener;
        private final Runnable onFailure;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;

        private Request(final String path, final TrackInfoListener listener, final Runnable onFailure) {
            this.path = path;
            this.listener = listener;
            this.onFailure = onFailure;
        }

        static Request start(final String path, final TrackInfoListener listener, final Runnable onFailure) {
            final Request request = new Request(path, listener, onFailure);
            new Thread(request, "TrackInfo").start();
            return request;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            TrackInfo info;
            try {
                info = read(path);
            } catch (RuntimeException e) {
                info = null;
            }
            final TrackInfo result = info;
            mainHandler.post(() -> {
                if (cancelled) {
                    return;
                }
                if (result != null) {
                    listener.onTrackInfo(result);
                } else {
                    onFailure.run();
                }
            });
        }
    }
}
