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
 * Album screen: lists the album's tracks, shows a track's details when it is tapped and lets a
 * local file be chosen for a track when it is long-pressed.
 */
public class Audio472455 extends Activity {
	
	/**
	 * Name of the file the playlist is saved to.
	 */
	static final String PLAYLIST_FILENAME = "Audio472455.playlist";
	
	private static final String EXTRA_PREFIX = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.";
	
	//the path last typed in the file chooser
	String typedPath = "";
	
	//fields of the track dialog (id 2)
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackNotes;
	String trackDescription;
	
	//set when the track dialog has new details
	boolean newTrackDialogNeeded;
	
	private String trackDetails = "";
	private final AlbumScreen.TrackInfoLookup trackInfoLookup = new AlbumScreen.TrackInfoLookup();
	private ListView trackList;
	private final List<AudioItem> tracks = new ArrayList<>();
	private BroadcastReceiver playlistReceiver;
	
	
	/**
	 * Sets up the screen and asks the playlist manager to load the saved playlist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(R.string.audio472455_title);
		trackList = findViewById(R.id.tracks);
		trackList.setOnItemClickListener((parent, view, position, id) -> showTrackDetails(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			FileChooser.show(this, typedPath, new ItemFileChooserListener(this, tracks.get(position)));
			return true;
		});
		
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPlaylistBroadcast(intent.getAction());
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,
				AlbumScreen.playlistBroadcasts(Audio472455_PlaylistManager.getActionPrefix()));
		
		startService(Audio472455_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		removeTrackInfoTimeout();
		forgetTrackInfoRequest();
		super.onDestroy();
	}
	
	/**
	 * A playlist that is not loaded is expanded from the album's resources and saved; a loaded,
	 * expanded or saved one is listed.
	 */
	private void onPlaylistBroadcast(String action) {
		if (Audio472455_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
			Audio472455_PlaylistManager.setCurrentPlaylist(
					new Playlist("Audio472455", getString(R.string.audio472455_title)));
			startService(AlbumScreen.expandIntent(this, Audio472455_PlaylistManager.class,
					Audio472455_PlaylistManager.ACTION_EXPAND, EXTRA_PREFIX, PLAYLIST_FILENAME,
					new int[] {R.array.audio472455_files, R.array.audio472455_titles,
							R.array.audio472455_descriptions, R.array.audio472455_track_types}));
		}
		else {
			showTracks();
		}
	}
	
	private void showTracks() {
		AlbumScreen.listTracks(trackList, Audio472455_PlaylistManager.getCurrentPlaylist(), tracks);
	}
	
	/**
	 * Shows the progress dialog (id 3) and reads the tags of the track's local file off the main
	 * thread. A track with no local file is shown at once with its own details only.
	 */
	private void showTrackDetails(final AudioItem item) {
		showDialog(3);
		trackInfoLookup.start(item, new ShowTrackDialogRunnable(this, item), new TrackInfoCallback(this, item),
				new TrackInfoFailureRunnable(this));
	}
	
	/**
	 * Uses the selected file for the item and saves the playlist.
	 */
	final void onItemFileChooser_Result(AudioItem item, SelectedFile selectedFile) {
		item.path = selectedFile.path;
		startService(AlbumScreen.managerIntent(this, Audio472455_PlaylistManager.class,
				Audio472455_PlaylistManager.ACTION_SAVE, EXTRA_PREFIX, PLAYLIST_FILENAME));
		showTracks();
	}
	
	//removes the pending time-out of the track info request
	final void removeTrackInfoTimeout() {
		trackInfoLookup.removeTimeout();
	}
	
	//forgets the running track info request, so a late result is ignored
	final void forgetTrackInfoRequest() {
		trackInfoLookup.forget();
	}
	
	//composes the details of the track dialog from its fields
	final void updateTrackDetails() {
		trackDetails = AlbumScreen.compose(trackTitle, trackArtist, trackAlbum, trackYear, trackNotes, trackDescription);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = AlbumScreen.createDialog(this, id, trackDetails);
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && newTrackDialogNeeded) {
			((AlertDialog) dialog).setMessage(trackDetails);
			newTrackDialogNeeded = false;
		}
	}
	
}
