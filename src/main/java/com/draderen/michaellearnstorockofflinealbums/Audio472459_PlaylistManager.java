/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a fuller playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, which the static query methods read, and
 * reports its outcome by local broadcast. The static loadedPlaylist links the jobs, so EXPAND and
 * SAVE depend on an earlier LOAD, EXPAND or setLoadedPlaylist. CANCEL is handled in onStartCommand
 * on the main thread, through volatile fields that the worker checks.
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

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under PREF_STATUS; setStatus writes it and
     * readStatus reads it, so status survives across instances and can be queried from other
     * components.
     */
    private static final String PREF_FILE = "com.sampledev.michaellearnstorockofflinealbums.Audio472459.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = "com.sampledev.michaellearnstorockofflinealbums.Audio472459.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Same value as BROADCAST_PREFIX, so action and broadcast names differ only by their "action."
     * and "broadcast." parts.
     */
    private static final String PREFIX = "com.sampledev.michaellearnstorockofflinealbums.Audio472459.PlaylistManager.";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extras use a prefix without the "Audio472459." part
    private static final String EXTRA_PREFIX = "com.sampledev.michaellearnstorockofflinealbums.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; it is LOAD's max age
     * when the intent has no max-age extra.
     */
    private static final int DEFAULT_PLAYLIST_EXPIRY = (24 * 60 * 60 * 1000);

    /**
     * Exposes the action prefix so code outside this class can match or build action names.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set by CANCEL on the main thread and read by the worker thread, so these fields are volatile
     * for cross-thread visibility.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the running file task or expansion
     * from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; a successful LOAD or EXPAND replaces it and SAVE
     * writes it.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can ask without a
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    public Audio472459_PlaylistManager() {
        super(Audio472459_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusDefault = PlaylistStatus.UNKNOWN;

        PlaylistStatus result = statusDefault;

        final SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Null playlist or null/empty filename reports ERROR_SAVING without touching disk; a
     * successful save sets SAVED and broadcasts the filename, while an IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify the UI about the save by broadcast

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Returning here keeps the success path from reaching the error reporting below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Set the status in the shared preferences

        final SharedPreferences playlistManagerPrefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status, so each caller sets the error status first; filename and playlist
     * id are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager; onCreate runs before onHandleIntent, so it is set
        // before any job.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished playlist file task unless we're saving,
        // then any unfinished expansion.

        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if ((playlistFile.isPending()) || (playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent sends 0, which turns off the age
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_EXPIRY);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from disk ...

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancelled while loading ...

                if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    // Checked after the load: the cancel flag, a file marked CANCELLED, or a
                    // cancelled expander left by an earlier EXPAND on this instance all report
                    // CANCELLED_LOADING even when a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast the playlist for immediate requirements ...

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published statically before the broadcast so receivers can fetch it with
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The extra carries whatever status loadPlaylist left; e.g. a file two days
                    // old with the default max age gives STALE, and a missing file gives
                    // NOT_FOUND.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field for the rest of the branch.
                final Playlist loadedPlaylist = getLoadedPlaylist();

                // If our loaded playlist has been unloaded, fail ...

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist.id;
                // Each resource id defaults to 0, and Resources.getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and with
                // the flag set savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the loaded playlist to produce the expanded playlist ...

                Playlist expandedPlaylist;

                // CANCEL will have set the status, broadcast that fact ...

                if (cancelled) {
                    // The flag is checked before any work, so an instance already cancelled never
                    // builds an expander.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist; expand then adds tracks
                            // from the four arrays and build yields the expanded playlist.
                            expander.description = loadedPlaylist.description;
                            expander.album = loadedPlaylist.album;
                            expander.artist = loadedPlaylist.artist;
                            expander.artwork = loadedPlaylist.artwork;

                            expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // A CANCEL request will have cancelled the expander.
                // Broadcast that fact ...

                if ((expander != null) && expander.isCancelled()) {
                    // A cancel during expand wins over any result that expand produced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the UI broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Notify the UI by broadcast ...

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE or getLoadedPlaylist
                        // sees the expanded version.
                        Audio472459_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, so readStatus afterwards reports the save outcome.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist, which is the expanded one if an EXPAND succeeded
                // since the last LOAD.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand() below ...
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for each start request before the intent is queued, so CANCEL
        // can act while the worker is still busy.
        String action = ((intent != null) ? intent.getAction() : null);

        // A CANCEL request stops any LOAD/SAVE/EXPAND operation in progress.

        if (intent != null) {

            if (ACTION_CANCEL.equals(action)) {
                // Nothing clears this flag on this instance. Every later LOAD or
                // EXPAND handled by it reports cancelled.
                cancelled = true;

                if (playlistFile != null) {
                    // Marking the file task and cancelling the expander lets work in progress stop
                    // early and be reported as cancelled.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued here; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null,
                context, Audio472459_PlaylistManager.class);

        intent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 accepts a playlist of any age.
        intent.putExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh; every other outcome returns null with
     * the reason left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Sampled before the load, so the age is measured from the start of this call.
                long nowMillisecs = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled file that has not failed leaves status at LOADING; the caller's
                    // cancel check then sets CANCELLED_LOADING.
                    return null;
                }

                // Check the creation timestamp.

                long playlistCreatedMillisecs = playlistFile.timestamp;
                long playlistAgeMillisecs = nowMillisecs - playlistCreatedMillisecs;

                // With max age 0 any age passes; e.g. now 1,000,000 and timestamp 900,000 give age
                // 100,000, fresh under 86,400,000 but stale under 50,000, and a future timestamp
                // gives a negative age, also stale.
                if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
