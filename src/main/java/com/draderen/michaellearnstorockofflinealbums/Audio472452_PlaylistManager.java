package com.draderen.michaellearnstorockofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the current playlist on a
 * worker thread and reports the outcome through local broadcasts.
 */
public class Audio472452_PlaylistManager extends IntentService {
	
	//current playlist for this application session
	private static Playlist currentPlaylist;
	
	//current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the calling thread in onStartCommand() and read on the worker thread, so it must stay
	 * volatile. It is never reset, so once a CANCEL arrives, every later intent handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate(), which runs before any onStartCommand() or onHandleIntent() call, so
	 * the broadcast calls below can rely on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	//PlaylistLoader for loading and saving the current playlist
	private volatile Playlist.PlaylistFile loader;
	
	//PlaylistExpander for operations on the current playlist
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
		//add this extra, whether or not it will be used
		i.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist(). The 86400000 ms (24 h) default
		// in onHandleIntent() only applies when this extra is absent.
		i.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null on cancel, loader error, stale data, a missing file or an I/O failure. Cancel
	 * leaves the status at LOADING; a loader error sets ERROR_LOADING. For example, with a max age of 86400000 and a
	 * timestamp 90000000 ms old, the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load. A timestamp
				// later than this gives a negative age and counts as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return result;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				else if (maxAgeMillisecs > 0) {
					//a non-positive max age disables the age check
					final long age = now - loader.timestamp;
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				//set the playlist for the current playing session
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The value persists in preferences, so it can
	 * be left over from an earlier run. valueOf() throws if the stored text names no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus().
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Can be used in top level code to differentiate actions meant for this PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early so the error path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				//do nothing else
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME", filename);
				//send for local broadcast
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts. The preferences copy feeds the static is*()
	 * checks. commit() writes synchronously, so readers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//remember for later
		final SharedPreferences prefs = getSharedPreferences("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus() before this.
		intent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		//playlist related
		if (playlistId != null) {
			intent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		//send local broadcast
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish. Loading is cancelled in any other state, and expanding
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			//we will let saving complete
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//filename from extras
				final String filename = intent.getStringExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME");
				//max age of a playlist in milliseconds
				long maxAgeMillisecs = intent.getLongExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				//check filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so a cancel during the load wins even when a playlist was
				// returned.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent myintent = new Intent();
					myintent.setAction("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
					myintent.addCategory(Intent.CATEGORY_DEFAULT);
					//SET CURRENT PLAYLIST!!!
					currentPlaylist = playlist;
					myintent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME", filename);
					myintent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					//send local broadcast
					broadcaster.sendBroadcast(myintent);
					return;
				}
				else {
					Intent myintent = new Intent();
					myintent.setAction("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					myintent.addCategory(Intent.CATEGORY_DEFAULT);
					//propagate status too
					myintent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.STATUS", status.name());
					myintent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME", filename);
					//send local broadcast
					broadcaster.sendBroadcast(myintent);
					return;
				}
			} else if ("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					//Find arguments
					int filesResId = intent.getIntExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0); //0 means not found
					int titlesResId = intent.getIntExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0); //0 means not found
					int descriptionsResId = intent.getIntExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //0 means not found
					int trackTypesResId = intent.getIntExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //0 means not found
					String filename = intent.getStringExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								//copy settings from the current playlist
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() discards any result, and currentPlaylist stays
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						//reset the playing session
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent myintent = new Intent();
							myintent.setAction("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myintent.addCategory(Intent.CATEGORY_DEFAULT);
							//NB! SET CURRENT PLAYLIST!!!!
							currentPlaylist = expandedPlaylist;
							myintent.putExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							//send local broadcast for this action
							broadcaster.sendBroadcast(myintent);
						}
						// Saving starts only after PLAYLIST_EXPANDED is sent, so listeners get
						// EXPANDED before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//at least don't set the playlist id
					broadcastError(null, null);
					return;
				}
			} else if ("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.exampledev.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				//already handled in onStartCommand()
				return;
			}
		}
	}
	
	/**
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 *
	 * Cancellation is handled here on the calling thread, before the intent
	 * is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than on the worker, which runs one intent at a time; a queued
			// CANCEL would only be seen after the current work ends.
			if ("com.exampledev.michaellearnstorockofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass; onHandleIntent() just returns on it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
