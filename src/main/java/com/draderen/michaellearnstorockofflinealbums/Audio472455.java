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
 * Album screen: lists the album's tracks, shows a track's details when it is tapped and lets a
 * local file be chosen for a track when it is long-pressed.
 */
public class Audio472455 extends Activity {
	
	/**
	 * Name of the file the playlist is saved to.
	 */
	static final String PLAYLIST_FILENAME = "Audio472455.playlist";
	
	/**
	 * After this many milliseconds the track dialog is shown without tags.
	 */
	static final long TRACK_INFO_TIMEOUT = 5000L;
	
	//the path last typed in the file chooser
	String errorMessage = "";
	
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(R.string.audio472455_title);
		trackList = (ListView) findViewById(R.id.tracks);
		trackList.setOnItemClickListener((parent, view, position, id) -> showTrackDetails(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			FileChooser.show(this, errorMessage, new ItemFileChooserListener(this, tracks.get(position)));
			return true;
		});
		
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPlaylistBroadcast(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		startService(Audio472455_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		stopTrackInfoRequest();
		prepareTrackDialog();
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
			Intent intent = managerIntent(Audio472455_PlaylistManager.ACTION_EXPAND);
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio472455_files);
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio472455_titles);
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio472455_descriptions);
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio472455_track_types);
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
			startService(intent);
		}
		else {
			showTracks();
		}
	}
	
	private Intent managerIntent(String action) {
		Intent intent = new Intent(action, null, this, Audio472455_PlaylistManager.class);
		intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		return intent;
	}
	
	private void showTracks() {
		Playlist playlist = Audio472455_PlaylistManager.getCurrentPlaylist();
		tracks.clear();
		List<String> rows = new ArrayList<>();
		if (playlist != null) {
			for (AudioItem item : playlist.tracks) {
				tracks.add(item);
				rows.add(item.title + "\n" + item.path);
			}
		}
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}
	
	/**
	 * Shows the progress dialog (id 3) and reads the tags of the track's local file off the main
	 * thread. A track with no local file is shown at once with its own details only.
	 */
	private void showTrackDetails(final AudioItem item) {
		showDialog(3);
		if (item.path == null || !new File(item.path).isFile()) {
			new ShowTrackDialogRunnable(this, item).run();
			return;
		}
		stopTrackInfoRequest();
		prepareTrackDialog();
		trackInfoTimeout = new ShowTrackDialogRunnable(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
		final Runnable failure = new TrackInfoFailureRunnable(this);
		trackInfoRequest = TrackInfo.Request.start(item.path, new TrackInfoCallback(this, item), () -> {
			stopTrackInfoRequest();
			prepareTrackDialog();
			failure.run();
		});
	}
	
	/**
	 * Uses the selected file for the item and saves the playlist.
	 */
	final void onItemFileChooser_Result(AudioItem item, SelectedFile selectedFile) {
		item.path = selectedFile.path;
		startService(managerIntent(Audio472455_PlaylistManager.ACTION_SAVE));
		showTracks();
	}
	
	//removes the pending time-out of the track info request
	final void stopTrackInfoRequest() {
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}
	
	//forgets the running track info request, so a late result is ignored
	final void prepareTrackDialog() {
		if (trackInfoRequest != null) {
			trackInfoRequest.cancel();
			trackInfoRequest = null;
		}
	}
	
	//composes the details of the track dialog from its fields
	final void updateTrackDetails() {
		StringBuilder details = new StringBuilder();
		for (String value : new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackNotes, trackDescription}) {
			if (value != null && value.length() > 0) {
				details.append(details.length() > 0 ? "\n" : "").append(value);
			}
		}
		trackDetails = details.toString();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackDetails)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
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
