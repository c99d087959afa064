package com.draderen.michaellearnstorockofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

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
    private static final String EXTRA_PREFIX =
            "com.sampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.";

    /**
     * The path last typed in the file chooser.
     */
    String selectedPath = "";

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
    private final AlbumScreen.TrackInfoLookup trackInfoLookup = new AlbumScreen.TrackInfoLookup();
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
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> showTrack(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) ->
        {
            FileChooser.show(this, selectedPath, new ItemResultListener(this, tracks.get(position)));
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
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
                AlbumScreen.playlistBroadcasts(Audio472459_PlaylistManager.getPrefix()));

        startService(Audio472459_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        removeTrackInfoTimeout();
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
            startService(AlbumScreen.expandIntent(this, Audio472459_PlaylistManager.class,
                    Audio472459_PlaylistManager.getPrefix() + "action.EXPAND", EXTRA_PREFIX, PLAYLIST_FILENAME,
                    new int[] {R.array.audio472459_files, R.array.audio472459_titles,
                            R.array.audio472459_descriptions, R.array.audio472459_track_types}));
        }
        else
        {
            showTracks();
        }
    }

    private void showTracks()
    {
        AlbumScreen.listTracks(trackList, Audio472459_PlaylistManager.getLoadedPlaylist(), tracks);
    }

    /**
     * Shows the progress dialog (3) and reads the tags of the track's local file off the main
     * thread. A track with no local file is shown at once with its own fields only.
     */
    private void showTrack(final AudioItem item)
    {
        showDialog(3);
        trackInfoLookup.start(item, new TrackInfoDialogRunnable(this, item), new TrackInfoReadyListener(this, item),
                new TrackInfoErrorRunnable(this));
    }

    /**
     * Uses the selected file for the item and saves the playlist.
     */
    final void onFileSelection(final AudioItem item, final SelectedFile selectedFile)
    {
        item.path = selectedFile.path;
        startService(AlbumScreen.managerIntent(this, Audio472459_PlaylistManager.class,
                Audio472459_PlaylistManager.getPrefix() + "action.SAVE", EXTRA_PREFIX, PLAYLIST_FILENAME));
        showTracks();
    }

    /**
     * Removes the pending time-out of the track info request.
     */
    final void removeTrackInfoTimeout()
    {
        trackInfoLookup.removeTimeout();
    }

    /**
     * Forgets the running track info request, so a late result is ignored.
     */
    final void resetTrackInfoRequest()
    {
        trackInfoLookup.forget();
    }

    /**
     * Composes the text of the track dialog from its fields.
     */
    final void updateTrackInfo()
    {
        trackText = AlbumScreen.compose(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog = AlbumScreen.createDialog(this, id, trackText);
        return (dialog != null) ? dialog : super.onCreateDialog(id);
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
