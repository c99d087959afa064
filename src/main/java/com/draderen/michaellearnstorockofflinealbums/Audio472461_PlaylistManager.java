/*
 * Loads a playlist from a file, expands it with track data from string-array resources, and saves
 * it, reporting each outcome by local broadcast. Work is requested with LOAD, EXPAND, SAVE and
 * CANCEL intents, which onHandleIntent runs one at a time on the IntentService worker thread.
 * CANCEL is also caught in onStartCommand on the main thread, so it can flag the loader or
 * expander that is running. Each status change goes both into a volatile field and into
 * SharedPreferences under "STATUS", which the static helpers read without a service instance. The
 * loaded or expanded playlist lives in a static field: EXPAND needs it set by an earlier LOAD or
 * by setCurrentPlaylist, and SAVE writes whatever it holds.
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

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, but extras use PM_EXTRA_PREFIX, which
     * lacks the Audio472461 segment, so receivers must use the constants rather than build names
     * from getPrefix.
     */
    public static String getPrefix() { return "com.draderen.michaellearnstorockofflinealbums.Audio472461.PlaylistManager."; }
    private static final String PM_ACTION_PREFIX = getPrefix() + "action.";
    private static final String PM_BROADCAST_PREFIX = getPrefix() + "broadcast.";
    private static final String PM_EXTRA_PREFIX = "com.draderen.michaellearnstorockofflinealbums.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.draderen.michaellearnstorockofflinealbums.Audio472461.PlaylistManager";
    
    private static final String ACTION_LOAD = PM_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = PM_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = PM_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = PM_ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent has no
     * max-age extra, and createLoadIntent always adds one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    
    private static final String BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so every later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Used for loading and also replaced by savePlaylist, so it may hold a save in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast path
        // relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // During a save the loader is writing the playlist, so it is left alone; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // onStartCommand -- cancel loading or expanding.
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so the cancel takes effect at
        // once instead of waiting in the queue. The intent still goes to super and is queued,
        // later reaching the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel(); // cancels expanding
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    // CREATE an intent to LOAD a playlist from a file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file at any age through its maxAgeMillis <=
        // 0 test.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename sets ERROR_LOADING before any file access; the
                // error broadcast includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns and takes priority over
                // its result. A cancelled expander left from an earlier EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, so receivers
                    // learn from this extra why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist changes only when a load succeeds; a failed or stale
                    // load keeps the previous one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null; 
                String playlistId = null;
                boolean save = false;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = oldPlaylist.id;
                // All four array ids default to 0 when the extra is missing, so callers must
                // supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename still passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources resources = (oldPlaylist != null) ? getResources() : null;
                    if (resources != null) {
                        // The new expander keeps the old playlist's id and title and copies its
                        // artist, album, artwork and description, so only the tracks come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = oldPlaylist.artist;
                            expander.album  = oldPlaylist.album;
                            expander.artwork = oldPlaylist.artwork;
                            expander.description  = oldPlaylist.description;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins even when a playlist was built, and the id sent
                // is the old playlist's.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs on the same worker thread after the broadcast, so the status
                    // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again. A null currentPlaylist or filename turns
                // SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand().
            }
        }
    }

    /**
     * Returns null after a cancel, a failed load, a stale file, a missing file or an I/O error.
     * Each case except the cancel sets its own status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the moment
                // of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without a status change, leaving LOADING in place for the
                // caller's check; a failed load is an error.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // For example, with the default 86,400,000 ms limit, a file stamped 90,000,000
                    // ms earlier becomes STALE. A timestamp in the future gives a negative age,
                    // which is rejected unless maxAgeMillis <= 0.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN. A stored value can come from an earlier
        // run of the service, since preferences outlast it.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusVal = PlaylistStatus.valueOf(statusName);
        }
        return statusVal;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work from any component with a context
     * and no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusVal = readStatus(contextWrapper);
        return (statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusVal = readStatus(contextWrapper);
        return (statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the preference are updated together. commit writes synchronously, so a
     * readStatus right after this returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets onDestroy see a SAVING status and leave this file
            // operation alone.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED and the saved broadcast come only after loader.save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so every caller sets the status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
