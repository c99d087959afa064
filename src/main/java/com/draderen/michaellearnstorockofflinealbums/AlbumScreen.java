package com.draderen.michaellearnstorockofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the playlist broadcasts they receive, the EXPAND request for
 * their album, their track list and their dialogs (2, track info; 3, progress).
 */
final class AlbumScreen {
    /** After this many milliseconds the track info dialog is shown without tags. */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 5000L;

    private AlbumScreen() {
    }

    /**
     * A screen's track info request: the tags of a track's local file are read off the main thread
     * with the fallback posted as a time-out. A track with no local file gets the fallback at once.
     */
    static final class TrackInfoLookup {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable timeout;
        private TrackInfo.Request request;

        void start(final AudioItem item, final Runnable fallback, final TrackInfoListener listener,
                final Runnable onFailure) {
            if (!hasLocalFile(item)) {
                fallback.run();
                return;
            }
            removeTimeout();
            forget();
            timeout = fallback;
            handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLISECS);
            request = TrackInfo.Request.start(item.path, listener, () -> {
                removeTimeout();
                forget();
                onFailure.run();
            });
        }

        /** Removes the pending time-out. */
        void removeTimeout() {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
                timeout = null;
            }
        }

        /** Forgets the running request, so a late result is ignored. */
        void forget() {
            if (request != null) {
                request.cancel();
                request = null;
            }
        }
    }

    /** The LOADED, NOT_LOADED, EXPANDED and SAVED broadcasts of a playlist manager. */
    static IntentFilter playlistBroadcasts(final String actionPrefix) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** A request to a playlist manager for the playlist file. */
    static Intent managerIntent(final Context context, final Class<?> manager, final String action,
            final String extraPrefix, final String filename) {
        final Intent intent = new Intent(action, null, context, manager);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        return intent;
    }

    /** EXPAND the current playlist from the album's four string arrays, and save it after. */
    static Intent expandIntent(final Context context, final Class<?> manager, final String action,
            final String extraPrefix, final String filename, final int[] arrayResIds) {
        final Intent intent = managerIntent(context, manager, action, extraPrefix, filename);
        intent.putExtra(extraPrefix + "FILES_RES_ID", arrayResIds[0]);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", arrayResIds[1]);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrayResIds[2]);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrayResIds[3]);
        intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Lists the playlist's tracks, each with its title and path. */
    static void listTracks(final ListView trackList, final Playlist playlist, final List<AudioItem> tracks) {
        tracks.clear();
        final List<String> rows = new ArrayList<>();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                tracks.add(item);
                rows.add(item.title + "\n" + item.path);
            }
        }
        trackList.setAdapter(new ArrayAdapter<>(trackList.getContext(), android.R.layout.simple_list_item_1, rows));
    }

    private static boolean hasLocalFile(final AudioItem item) {
        return item.path != null && new File(item.path).isFile();
    }

    /** The text of the track info dialog: the fields that are not empty, one a line. */
    static String compose(final String... fields) {
        final StringBuilder text = new StringBuilder();
        for (String value : fields) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    /** Dialog 2 shows the track info text, dialog 3 the progress; null for any other id. */
    static Dialog createDialog(final Activity activity, final int id, final String text) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.track_info)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(activity.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                return progress;
            default:
                return null;
        }
    }
}
