/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from four string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * getStatus(), isLoading(), isSaving() and isExpanding() helpers can report progress from any
 * context. Results reach other components as local broadcasts with filename, playlist id or status
 * extras. A loaded or expanded playlist is stored in the static currentPlaylist and handed to
 * AudioService. A CANCEL intent is handled at once in onStartCommand(), before it is queued: it
 * sets the cancelled flag and cancels the active loader or expander, which the LOAD and EXPAND
 * branches check.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service to manage operations such as loading and saving of
 * a user's playlist.
 */
public class Audio472457_PlaylistManager extends IntentService
{
    /**
     * Last value passed to setStatus(); volatile because onDestroy() reads it on the main thread
     * while onHandleIntent() updates it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand() on the main thread and never cleared, so any
     * later LOAD or EXPAND handled by the same service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is visible through getCurrentPlaylist(); EXPAND
     * and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field rather than a local so onStartCommand() and onDestroy() on the main thread
     * can mark the running load CANCELLED; savePlaylist() also reuses it as the writer.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept in a field so a CANCEL arriving on the main thread can call cancel() while expand()
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate(); every result and error broadcast goes through it, so they are delivered
     * only within the app process.
     */
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus(), so it works even when no service instance is
     * running; it returns UNKNOWN when the preferences or the STATUS key are absent.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus(), or this method would only ever
        // find UNKNOWN.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * EXPANDING counts both here and in isSaving(), so both return true while an expand runs.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast names below all begin with this prefix, e.g. the prefix followed by
     * action.LOAD or broadcast.ERROR.
     */
    public static String getActionPrefix()
    {
        return "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.";
    }

    public Audio472457_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super(Audio472457_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, since onHandleIntent() and broadcastError() send
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here rather than in onHandleIntent(), because IntentService queues
     * intents and would only reach the CANCEL after the running LOAD, EXPAND or SAVE had finished.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.CANCEL"
                    .equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy(), which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is writing, not loading, so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so
     * getStatus() called elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(
                "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
       }
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The STATUS extra is taken from the status field, so callers call setStatus() first to tell
     * listeners which failure happened; null filename or id extras are simply left out.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(
                "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            broadcast.putExtra(
                    "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(
                    "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.LOAD"
                    .equals(action))
            {
                Playlist playlist = null;
                // LOADING holds for the whole read; loadPlaylist() then replaces it with the
                // outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                // createLoadIntent() passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation wins over any result: if the service flag, the loader, or an
                // expander left from an earlier EXPAND reports cancelled, any loaded playlist is
                // dropped and CANCELLED_LOADING is broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Let any listeners know about the new playlist.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist() gets the new one.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra(
                                    "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra(
                                    "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist().
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.EXPAND"
                    .equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist left by an earlier LOAD or EXPAND; without one it
                // ends with ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                final Playlist origPlaylist = getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveFullPlaylist = false;

                if (origPlaylist != null)
                {
                    playlistId = origPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    titlesResId = intent.getIntExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    descriptionsResId = intent.getIntExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    trackTypesResId = intent.getIntExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the boolean extra and a non-empty filename; a
                    // null filename still passes this test, and savePlaylist() then reports
                    // ERROR_SAVING.
                    saveFullPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    // If there was no previous playlist to be expanded, then
                    // there is nothing to do.
                    else if (origPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // Assigned to the field before expand() runs, so a CANCEL arriving
                            // meanwhile can reach it through expander.cancel().
                            expander = new Playlist.PlaylistExpander(
                                    origPlaylist.id, origPlaylist.title);

                            if (expander != null)
                            {
                                // The four arrays are passed to expand() in this order: files,
                                // titles, descriptions, track types.
                                final String[] files = resources.
                                        getStringArray(filesResId);
                                final String[] titles = resources.
                                        getStringArray(titlesResId);
                                final String[] descriptions = resources.
                                        getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.
                                        getStringArray(trackTypesResId);

                                expander.description = origPlaylist.description;
                                expander.album = origPlaylist.album;
                                expander.artist = origPlaylist.artist;
                                expander.artwork = origPlaylist.artwork;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after
                    // cancel() is discarded with CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // AudioService receives the expanded playlist before listeners get the
                        // PLAYLIST_EXPANDED broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Let any listeners know about the new playlist.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                   "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // savePlaylist() sets SAVING and then SAVED or ERROR_SAVING, so after a
                        // saving expand the final status is a save status, not EXPANDED.
                        if (saveFullPlaylist)
                        {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.SAVE"
                    .equals(action))
            {
                // SAVE writes whatever getCurrentPlaylist() holds; with no playlist yet, or no
                // filename, savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.CANCEL"
                    .equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the status becomes FRESH. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader is made for every load.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // The clock is read before load(), so age is measured from when loading began;
                // e.g. a file stamped 25 hours earlier with the one-day default gives a timeDelta
                // above 86,400,000 ms and the status STALE.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here and leaves LOADING; onHandleIntent() then
                // reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long timeDelta = currentTime - loader.timestamp;

                    // A maxAgeMillis of 0 or less accepts any timestamp; otherwise a timestamp in
                    // the future (negative timeDelta) is also treated as STALE.
                    if (maxAgeMillis <= 0 || (timeDelta >= 0 &&
                            timeDelta <= maxAgeMillis))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must stay before the IOException one, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
   }

    /**
     * Used by both SAVE and a saving EXPAND; it sets the final status itself and sends
     * PLAYLIST_SAVED or ERROR, so callers return right after calling it.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Because the loader field now holds the writer, onDestroy() leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast so a receiver calling getStatus() already
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Builds an explicit LOAD intent aimed at this class, carrying the filename and a zero age
     * limit.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent result = new Intent(
                "com.example.michaellearnstorockofflinealbums.Audio472457.PlaylistManager.action.LOAD",
                null, context, Audio472457_PlaylistManager.class);
        result.putExtra(
                "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra(
                "com.example.michaellearnstorockofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return result;
    }
}
