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
 * Album screen: lists the album's tracks, shows a track's info when it is tapped and lets a local
 * file be chosen for a track when it is long-pressed.
 */
public class Audio472452 extends Activity {

	// -------------------------------------------------------------------------
	/**
	 * Name of the file the playlist is saved to.
	 */
	static final String PLAYLIST_FILENAME = "Audio472452.playlist";

	private static final String EXTRA_PREFIX =
			"com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.";

	// -------------------------------------------------------------------------
	/**
	 * The path last typed in the file chooser.
	 */
	String chosenPath = "";

	// fields of the track info dialog (2)
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;

	// -------------------------------------------------------------------------
	/**
	 * Set when the track info dialog has new text.
	 */
	boolean infoReady;

	private String infoText = "";
	private final AlbumScreen.TrackInfoLookup trackInfoLookup = new AlbumScreen.TrackInfoLookup();
	private ListView trackList;
	private final List<AudioItem> tracks = new ArrayList<>();
	private BroadcastReceiver playlistReceiver;

	// -------------------------------------------------------------------------
	/**
	 * Sets up the screen and asks the playlist manager to load the saved playlist.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(R.string.audio472452_title);
		trackList = findViewById(R.id.tracks);
		trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			FileChooser.show(this, chosenPath, new Audio472452_FileChooserListener(this, tracks.get(position)));
			return true;
		});

		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				onPlaylistBroadcast(intent.getAction());
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
				AlbumScreen.playlistBroadcasts(Audio472452_PlaylistManager.getActionPrefix()));

		startService(Audio472452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		removeTrackInfoTimeout();
		forgetTrackInfoRequest();
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	/**
	 * A playlist that is not loaded is expanded from the album's resources and saved; a loaded,
	 * expanded or saved one is listed.
	 */
	private void onPlaylistBroadcast(final String action) {
		if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
			Audio472452_PlaylistManager.setCurrentPlaylist(
					new Playlist("Audio472452", getString(R.string.audio472452_title)));
			startService(AlbumScreen.expandIntent(this, Audio472452_PlaylistManager.class,
					Audio472452_PlaylistManager.getActionPrefix() + "action.EXPAND", EXTRA_PREFIX, PLAYLIST_FILENAME,
					new int[] {R.array.audio472452_files, R.array.audio472452_titles,
							R.array.audio472452_descriptions, R.array.audio472452_track_types}));
		} else {
			AlbumScreen.listTracks(trackList, Audio472452_PlaylistManager.getCurrentPlaylist(), tracks);
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Shows the progress dialog and reads the tags of the track's local file off the main thread.
	 * A track with no local file is shown at once with its own fields only.
	 */
	private void showTrackInfo(final AudioItem item) {
		showDialog(3);
		trackInfoLookup.start(item, new Audio472452_TrackInfoFallback(this, item), new Audio472452_TrackInfoCallback(this, item),
				new Audio472452_TrackInfoFailure(this));
	}

	// -------------------------------------------------------------------------
	/**
	 * Uses the selected file for the item and saves the playlist.
	 */
	final void useSelectedFile(final AudioItem item, final SelectedFile selectedFile) {
		item.path = selectedFile.path;
		startService(AlbumScreen.managerIntent(this, Audio472452_PlaylistManager.class,
				Audio472452_PlaylistManager.getActionPrefix() + "action.SAVE", EXTRA_PREFIX, PLAYLIST_FILENAME));
		AlbumScreen.listTracks(trackList, Audio472452_PlaylistManager.getCurrentPlaylist(), tracks);
	}

	// removes the pending time-out of the track info request
	final void removeTrackInfoTimeout() {
		trackInfoLookup.removeTimeout();
	}

	// composes the text of the track info dialog from its fields
	final void composeTrackInfo() {
		infoText = AlbumScreen.compose(infoTitle, infoArtist, infoAlbum,
				infoGenre, infoComment, infoPath);
	}

	// forgets the running track info request, so a late result is ignored
	final void forgetTrackInfoRequest() {
		trackInfoLookup.forget();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog = AlbumScreen.createDialog(this, id, infoText);
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && infoReady) {
			((AlertDialog) dialog).setMessage(infoText);
			infoReady = false;
		}
	}
}
