/*
 * Background worker that loads, expands and saves one playlist file, reporting each outcome
 * through local broadcasts. Requests arrive as intents and are handled one at a time on the
 * IntentService worker thread. A load reads the file into the static current playlist. An expand
 * rebuilds that playlist from four string-array resources and can then save it, and a save writes
 * the current playlist to a file. Progress is recorded as a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static query methods can read it from other components.
 * A cancel intent is seen in onStartCommand on the main thread and marks the running task
 * cancelled, which the worker checks after each task returns.
 */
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

public class Audio472455_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.STATUS";

	public static final String PREFS_NAME = "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager";

	/**
	 * Default maximum playlist age for a load, 86,400,000 ms, which is 24 hours; used only when
	 * the load intent carries no max-age extra.
	 */
	public static final long EXPIRY_TIME = 86400000L;

	/**
	 * Current file task, shared by load and save; written on the worker thread and read or
	 * cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the worker after loading and before
	 * expanding; nothing in this class resets it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Playlist shared across service instances: set after a successful load or expand or through
	 * setCurrentPlaylist, and the input of every expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The max age is 0, and loadPlaylist checks age only when the limit is above 0, so a load
        // built here accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_TIME * 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found a stale file
     * or found no file; the status written here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long expiryTime) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistFile();
		if (loadTask == null) {
			return playlist;
		}

		try {
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			// A cancelled load that did not fail returns null without a new status, so status
			// stays LOADING and onHandleIntent reports the cancellation itself.
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loadTask.timestamp;
			// A timestamp in the future (negative age) also counts as stale. Example: with a limit
			// of 86,400,000 and a file saved 90,000,000 ms ago, age exceeds the limit, so status
			// becomes STALE and null is returned.
			if (expiryTime > 0 && (age < 0 || age > expiryTime)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Only a fresh, converted playlist reaches AudioService.onPlaylistLoaded.
			playlist = loadTask.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
    
    /**
     * Reads the status last persisted by setStatus, so it works from any context whether or not
     * the service is running; UNKNOWN if nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.draderen.michaellearnstorockofflinealbums.Audio472455.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistFile task stored in loadTask, so onDestroy sees it
     * and, because status is SAVING, leaves it alone. Success sends BROADCAST_PLAYLIST_SAVED with
     * the filename; a null playlist, a null or empty filename, or an IOException sends
     * BROADCAST_ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistFile(playlist);
		if (loadTask == null) {
			return;
		}

		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first so broadcasts sent right after carry the new status, then persists
	 * it for getStatus.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newValue.name());
				// commit writes synchronously on this worker thread, so the stored status is in
				// place before the next broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Reports a failure with the current status name; filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * These read the persisted status, so they reflect the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this LocalBroadcastManager, which needs a
		// Context and so is obtained here.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled when the service is destroyed, but not
		// while status is SAVING, since loadTask then holds the save task; a running or pending
		// expand is always cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null
                && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, dispatching by action.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }

        String action = intent.getAction();
        Playlist playlist;
        long expiry;
        
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to EXPIRY_TIME, while buildLoadIntent sends 0, which
			// turns the age check off.
			expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_TIME);
        	// A null or empty filename ends the request with ERROR_LOADING and an error broadcast
        	// before any file access.
        	if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
        	}
        	
			playlist = loadPlaylist(filename, expiry);
			// Cancellation is checked after the load returns, because a cancel intent can arrive
			// on the main thread during it; it overrides any load result with CANCELLED_LOADING.
			if (cancelled || (loadTask != null && (loadTask.isCancelled()))
					|| (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers
					// calling getCurrentPlaylist get this playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}

			// Reached for stale, missing or failed loads; EXTRA_STATUS carries STALE, NOT_FOUND or
			// ERROR_LOADING so receivers can tell them apart.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a current playlist from an earlier load, expand or
			// setCurrentPlaylist; without one the request ends with ERROR_EXPANDING.
			Playlist initialPlaylist = currentPlaylist;
			if (initialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = initialPlaylist.id;
			// Each resource id defaults to 0, and getStringArray is called on all four, so the
			// intent must carry all four array ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding is turned off for an empty filename; a missing filename still
			// passes through and makes savePlaylist report ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylist.id);
				return;
			} else if (initialPlaylist != null) {
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypeStrings = null;
				Resources resources = getResources();
				if (resources != null) {
					expandTask = new Playlist.PlaylistExpander(initialPlaylist.id,
                            initialPlaylist.title);
					if (expandTask != null) {
						// The four arrays are read here and passed to expand in this order: files,
						// titles, descriptions, track types.
						filenames = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypeStrings = resources.getStringArray(trackTypesResId);
						expandTask.description = initialPlaylist.description;
						expandTask.album = initialPlaylist.album;
                        expandTask.artist = initialPlaylist.artist;
                        expandTask.artwork = initialPlaylist.artwork;
						playlist = expandTask.expand(filenames, titles,
                                descriptions, trackTypeStrings).build();
					}
				}
			}

			// An expand cancelled from the main thread ends with CANCELLED_EXPANDING instead of
			// its result.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// Status is EXPANDED before AudioService and receivers hear of the playlist, so
				// status queries made from them already see it.
				setStatus(PlaylistStatus.EXPANDED);
				// The listener and the broadcast below get the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread after the expanded broadcast, so it
				// writes the new current playlist.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if nothing was loaded or expanded it is null
			// and savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind a running load or expand; the queued ACTION_CANCEL later does
	 * nothing in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// stopSelf ends the service, which leads to onDestroy cancelling any task still
			// pending or running.
			stopSelf();
		}
		// The super call still queues every intent, the cancel intent included, for the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
    }
	
}
