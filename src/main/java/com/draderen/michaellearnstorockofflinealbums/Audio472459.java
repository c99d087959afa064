package com.draderen.michaellearnstorockofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album screen: lists the album's tracks, shows the tags of a track when it is tapped and lets a
 * local file be chosen for a track when it is long-pressed.
 */
public class Audio472459 extends Activity
{
    /**
     * Name of the file the playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "Audio472459.playlist";
    /**
     * After this many milliseconds the track dialog is shown without tags.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;
    private static final String EXTRA_PREFIX =
            "com.sampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.";

    /**
     * The path last typed in the file chooser.
     */
    String selectedFile = "";

    /**
     * Fields of the track dialog (2).
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set when the track dialog has new text.
     */
    boolean showingTrackInfo;

    private String trackText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    private TrackInfo.Request trackInfoRequest;
    private ListView trackList;
    private final List<AudioItem> tracks = new ArrayList<>();
    private BroadcastReceiver playlistReceiver;

    /**
     * Sets up the screen and asks the playlist manager to load the saved playlist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle(R.string.audio472459_title);
        trackList = (ListView) findViewById(R.id.tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> showTrack(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) ->
        {
            FileChooser.show(this, selectedFile, new ItemResultListener(this, tracks.get(position)));
            return true;
        });

        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                onPlaylistBroadcast(intent.getAction());
            }
        };
        final String prefix = Audio472459_PlaylistManager.getPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audio472459_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        removeDismissHandler();
        resetTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * A playlist that is not loaded is expanded from the album's resources and saved; a loaded,
     * expanded or saved one is listed.
     */
    private void onPlaylistBroadcast(final String action)
    {
        if (action.endsWith(".PLAYLIST_NOT_LOADED"))
        {
            Audio472459_PlaylistManager.setLoadedPlaylist(
                    new Playlist("Audio472459", getString(R.string.audio472459_title)));
            final Intent intent = managerIntent("EXPAND");
            intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio472459_files);
            intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio472459_titles);
            intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio472459_descriptions);
            intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio472459_track_types);
            intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
            startService(intent);
        }
        else
        {
            showTracks();
        }
    }

    private Intent managerIntent(final String action)
    {
        final Intent intent = new Intent(Audio472459_PlaylistManager.getPrefix() + "action." + action,
                null, this, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        return intent;
    }

    private void showTracks()
    {
        final Playlist playlist = Audio472459_PlaylistManager.getLoadedPlaylist();
        tracks.clear();
        final List<String> rows = new ArrayList<>();
        if (playlist != null)
        {
            for (AudioItem item : playlist.tracks)
            {
                tracks.add(item);
                rows.add(item.title + "\n" + item.path);
            }
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Shows the progress dialog (3) and reads the tags of the track's local file off the main
     * thread. A track with no local file is shown at once with its own fields only.
     */
    private void showTrack(final AudioItem item)
    {
        showDialog(3);
        if (item.path == null || !new File(item.path).isFile())
        {
            new TrackInfoDialogRunnable(this, item).run();
            return;
        }
        removeDismissHandler();
        resetTrackInfoRequest();
        trackInfoTimeout = new TrackInfoDialogRunnable(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        final Runnable failure = new TrackInfoErrorRunnable(this);
        trackInfoRequest = TrackInfo.Request.start(item.path, new TrackInfoReadyListener(this, item), () ->
        {
            removeDismissHandler();
            resetTrackInfoRequest();
            failure.run();
        });
    }

    /**
     * Uses the selected file for the item and saves the playlist.
     */
    final void onFileSelection(final AudioItem item, final SelectedFile selectedFile)
    {
        item.path = selectedFile.path;
        startService(managerIntent("SAVE"));
        showTracks();
    }

    /**
     * Removes the pending time-out of the track info request.
     */
    final void removeDismissHandler()
    {
        if (trackInfoTimeout != null)
        {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /**
     * Forgets the running track info request, so a late result is ignored.
     */
    final void resetTrackInfoRequest()
    {
        if (trackInfoRequest != null)
        {
            trackInfoRequest.cancel();
            trackInfoRequest = null;
        }
    }

    /**
     * Composes the text of the track dialog from its fields.
     */
    final void updateTrackInfo()
    {
        final StringBuilder text = new StringBuilder();
        for (String value : new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath})
        {
            if (value != null && value.length() > 0)
            {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        trackText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
        case 2:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo)
        {
            ((AlertDialog) dialog).setMessage(trackText);
            showingTrackInfo = false;
        }
    }
}
