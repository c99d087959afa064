/*
 * Keeps one current audio cache, plus a static registry of caches by file name, and coordinates
 * the helper services that download, load, save and update them. Requests arrive through
 * onStartCommand or the bound public methods. Results return as local broadcasts to four inner
 * receivers, which update item statuses, the pending-download set and the count of active
 * downloads, then rebroadcast them as AudioCache events for clients. The service stays in the
 * foreground while any counted download is active; when the last one ends, it saves if anything
 * changed. A load requested while a save runs is queued and started once the save ends.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps the current audio cache and the status of its items.
 *
 * This Service contains:
 *    methods for adding and retrieving items,
 *    notifiers for all clients of the status of items in the cache,
 *    delete logic,
 *    load and save methods that delegate loading and saving of caches to other services.
 */

public class AudioCacheService extends Service implements CacheCallback {
    /**
     * An empty name means no file has been selected yet. The first selectFile then merges the
     * in-memory items into the selected cache instead of saving them under a name.
     */
    private String currentFileName = "";  /* internal file name of current cache */
    /**
     * Static, so it is shared by every instance of the service and reached through putCache and
     * getCacheMap. It stays null until the first putCache creates it. onDestroy detaches listeners
     * from every entry but leaves the entries in place.
     */
    private static Map<String, AudioCacheMap> cachesByName;  // caches registered by their file name
    /**
     * Attached to every map this service creates or selects. A successful delete is reported as a
     * DELETED broadcast with key and path; a failed one as an ERROR broadcast whose message names
     * the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built before onCreate runs. onCreate keeps this instance unless it is null or
     * AudioCacheMap.EMPTY, then attaches the status listener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);  // the current cache being operated
    /**
     * Non-empty while a save started by saveCache is in flight. The saver receiver only acts on
     * results whose name matches it, and loadFile queues loads while it is set.
     */
    private String savingFileName;  /* file name of the cache that is saving */
    /**
     * Set by loadFile and cleared when a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result arrives
     * for that name. While set, loadFile ignores a second request for the same name.
     */
    private String loadingFileName;  /* file name of the cache that is loading, if any */
    /**
     * Holds at most one name. A later load request made during the same save replaces it. The
     * saver receiver starts it after SAVED, CANCELLED or ERROR.
     */
    private String queuedFileName = "";  /* file name of the cache that will load */
    /**
     * Raised by one in download before startForeground. Lowered by one for each counted download
     * that finishes, is cancelled or fails, and clamped at zero. Reaching zero triggers
     * saveIfChanged and stopForeground(true).
     */
    private int activeCount;  /* number of downloads keeping the service in the foreground */
    /**
     * Set from saveStartTime, not from the time the SAVED result arrives.
     */
    private long lastSaveTime;  // time the cache was last saved
    private long saveStartTime;  // time the running save started
    private long lastChangeTime;  // time the cache was last changed, compared with lastSaveTime to see if a save is needed
    /**
     * Created lazily by trackPending and set back to null when its last key is removed, so null
     * and empty mean the same thing. isPending accepts both.
     */
    private Set<String> pendingDownloads;  /* keys of audio items waiting to download */
    private CacheCallback.StatusListener externalListener; // optional listener that also receives status change events
    /**
     * Set in onCreate and used to post the download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update changes the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /* custom broadcast receivers for state changes */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only when its field is null, and is
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Obtained in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A merge
     * load, started by mergeCache, folds another file's cache into the current one and then
     * deletes that file. A normal load, started by loadFile, completes the selection begun in
     * selectCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result with a null or empty file name is dropped without any broadcast.
            if ("com.example.offlinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.offlinealbums.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the cache registered under the loaded name gets this service's
                    // listeners, takes in the current cache's items, becomes current and is
                    // registered under currentFileName. The source file is then deleted in the
                    // background and marked not-found, its registry entry is removed, and LOADED
                    // is broadcast.
                    if (merge) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // If nothing is registered under the loaded name, nothing happens, and
                            // no LOADED broadcast is sent.
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = cacheDeleteListener;
                                    newCache.statusListener = cacheStatusListener;
                                    // The identity check keeps a map from being merged into
                                    // itself.
                                    if (newCache != cache && cache != null) {
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    // The merged map takes the current file's registry slot. With
                                    // no current file name, putCache ignores the call and the map
                                    // is only held in the cache field.
                                    AudioCacheService.putCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loader reads caches by the same name.
                                File mergedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The delete result is ignored. markNotFound below keeps
                                    // mergeCache from trying this name again whether or not the
                                    // file was removed.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Records the name in shared preferences; mergeCache reads this
                                // flag and skips the name.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (AudioCacheService.cachesByName != null) {
                                        // Only the entry for the merged file's name is removed.
                                        // The map object stays reachable through the cache field
                                        // and its entry under currentFileName.
                                        AudioCacheService.cachesByName.remove(fileName);
                                    }
                                }
                                // Marks the merged cache as changed, so the next saveIfChanged
                                // writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // Results for a file that is no longer current are ignored. This happens
                        // when another file was selected while the load was running; the load has
                        // ended all the same.
                        if (fileName.equals(currentFileName)) {
                            // If the registry now holds a different map for this name than the
                            // current one, the current map's items are merged into that map and it
                            // becomes current. If it holds the same map that selectCache
                            // registered, only the listeners are set again.
                            selectCache(fileName, true);  // merge the items held in memory into the loaded cache
                            // A load queued during a save for this same name is dropped, because
                            // the load it asked for has just finished.
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Acts only when the cancelled name is the load in flight; clearing it lets loadFile
            // start that file again.
            if ("com.example.offlinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // For a merge load, the missing file is flagged so mergeCache skips it from then on.
            // For a normal load, clients get a generic ERROR with no message.
            if ("com.example.offlinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.offlinealbums.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // A failed normal load is handled like a missing file. For a merge load this branch
            // does nothing.
            if ("com.example.offlinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.offlinealbums.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three acts only when the name matches
     * savingFileName, clears it and then starts any queued load. A load waiting on a save
     * therefore starts whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.offlinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                // Example: a save starts at 1000, an item changes at 1500 and SAVED arrives at
                // 2000. lastSaveTime becomes 1000, which is less than 1500, so hasChanged stays
                // true and the next saveIfChanged saves again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Takes the time the save started, so a change made while the save was
                    // running still counts as unsaved by hasChanged.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    // Rebroadcast under this service's own action, so clients listen only to
                    // AudioCache events.
                    savedIntent.setAction("com.example.offlinealbums.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // savingFileName is cleared before loadFile runs; otherwise loadFile would see
                    // a save in progress and only queue the name again.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.example.offlinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.example.offlinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * other than the current one. The download count is lowered only for keys still in
     * pendingDownloads, so downloads this service never counted do not change activeCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.offlinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.offlinealbums.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.offlinealbums.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay PendingIntent passed along with the download is fired here.
                        // If it was cancelled, the exception is swallowed, so the bookkeeping
                        // below still runs.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.offlinealbums.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A key still pending means this instance counted the download in activeCount,
                    // so it must also remove the key and lower the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two counted downloads make activeCount 2. The first result
                        // brings it to 1 and the foreground notification stays. The second brings
                        // it to 0, which saves any changes and removes the notification.
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A result for a key this instance did not count is still passed on to
                        // clients as DOWNLOADED.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled update only releases the pending key and its share of activeCount. No
            // broadcast is sent.
            if ("com.example.offlinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update is handled like a cancelled one: the pending key is released with no
            // broadcast.
            if ("com.example.offlinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * This receiver handles intents coming from FileDownloader, about downloading and saving downloaded items.
     * Some of these messages might be for caches that are not the current one.  Intents from FileDownloader contain
     * the name of the cache they are for.  When a download finishes for a cache that is not the current one,
     * AudioCacheUpdater is asked to record it in that cache.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader events. An event applies to the current cache when it names the
         * current file, or when the current cache already holds its key. A DOWNLOADED event for
         * another file is also forwarded to AudioCacheUpdater so that file's cache is updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.example.offlinealbums.extra.AUDIO_CACHE_FILENAME");  /* note: fileName could be null here */
            // False when the extra is missing. Events then apply only to keys the current cache
            // already holds.
            boolean fileNameIsCurrentCache = fileName != null && fileName.equals(currentFileName);

            // The branch has no return. Control falls through to the following checks, none of
            // which match this action.
            if ("com.example.offlinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fileNameIsCurrentCache || cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.example.offlinealbums.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding a key that download already tracked leaves the set unchanged, because
                    // it is a set.
                    trackPending(key);

                    broadcastDownloading(key, path);
                }
            }
            // Two independent steps: the current cache is updated if the event applies to it, and
            // the event is forwarded if it names another file. Both run when another file's
            // download uses a key the current cache also holds.
            if ("com.example.offlinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fileNameIsCurrentCache || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.example.offlinealbums.extra.TO_PATH");
                        // Marks the item as downloaded and sets its status to DOWNLOADED.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.offlinealbums.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.offlinealbums.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the key is removed below, since isPending would return
                        // false afterwards. Events for the current file always count against
                        // activeCount, even if the key was not tracked.
                        boolean thisIsPending = fileNameIsCurrentCache || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (thisIsPending) {
                            activeCount -= 1;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Forwarding starts AudioCacheUpdater in the foreground. Its SAVED, CANCELLED
                    // or ERROR result comes back through AudioCacheUpdaterReceiver.
                    if (!fileNameIsCurrentCache) {
                        /* Calls AudioCacheUpdater to update the non-current cache with the info on downloaded items */
                        String path = intent.getStringExtra("com.example.offlinealbums.extra.TO_PATH");
                        // File name, key and path must all be non-empty, or nothing is forwarded.
                        // A missing file name also ends up here, and is dropped.
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.offlinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader's intent, autoplay ones included,
                                // is copied first. The three explicit extras below then set the
                                // values the updater uses.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.offlinealbums.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.offlinealbums.extra.KEY", key);
                            updateIntent.putExtra("com.example.offlinealbums.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.example.offlinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
                // Progress is shown only for events that apply to the current cache. Missing byte
                // counts default to 0.
                if (key != null && key.length() > 0 && (fileNameIsCurrentCache || cache.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.example.offlinealbums.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.offlinealbums.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.offlinealbums.extra.TO_PATH");
                    /* keep the last part of the download filename to show on the message in the progress bar */
                    String name = "";
                    if (path != null) {
                        name = path;
                        // Example: "/files/audio/track01.mp3" becomes "track01.mp3". A backslash
                        // is tried only when there is no slash, and a path with neither is shown
                        // whole.
                        int start = name.lastIndexOf('/');
                        if (start < 0) {
                            start = name.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            name = name.substring(start + 1);
                        }
                    }
                    // The shared builder keeps earlier settings. Only the content text and the
                    // progress (maximum, current, not indeterminate) change per event.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same id that download passes to startForeground, so this updates the
                    // foreground notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.example.offlinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fileNameIsCurrentCache || cache.hasItem(key))) {
                    // The status is set before the pending check, so a cancelled item shows
                    // CANCELLED even when it was never counted.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (fileNameIsCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.offlinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fileNameIsCurrentCache || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // When the downloader gives no message, clients receive the generic ERROR,
                    // which has an empty FILE extra and no key.
                    final String errorMessage = intent.getStringExtra("com.example.offlinealbums.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out with the key in FILE and the text in
                    // ERROR_MESSAGE, as broadcastErrorMessage sends it.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same rule as CANCELLED: the count is lowered for the current file, or for a
                    // key this instance tracked.
                    if (fileNameIsCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Client broadcasts of item events carry the key in FROM_URI and the path in TO_PATH, on
     * CATEGORY_DEFAULT, through the local broadcast manager.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);
        intent.putExtra("com.example.offlinealbums.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);
        intent.putExtra("com.example.offlinealbums.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names are ignored, and so is a repeat request for the load already in flight.
     * A different name starts a second load. The loader receiver then ignores results for names
     * that are no longer current, apart from clearing the in-flight name.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                // While a save runs, the load is queued and started when the save ends.
                if (savingFileName != null && savingFileName.length() > 0) {
                    queuedFileName = fileName;
                    return;
                }
                /* Creates an explicit intent for the cache loader tool and sends the name of the cache it is to grab */
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
                loadingFileName = fileName;
                this.startService(intent); /* starts up the class object through the associated intent */
                // Starting the queued name directly makes the queue entry redundant, so it is
                // cleared here rather than run a second time after the save.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * fileName must not be null, because length() is called on it. With a current file, that cache
     * is registered and saved under its old name before the new one is selected without merging.
     * With no current file, the in-memory items are merged into the selected cache instead.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;  // if the given fileName already equals the currentFileName, then nothing to do, we can just leave so nothing changes
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    /* no current file name, so the in-memory items are merged into the selected cache */
                    selectCache(fileName, true);
                    return;
                }
                /* register the current cache under its name and save it */
                putCache(currentFileName, cache);
                // The old map stays registered under its name, so it can be selected again later
                // without reloading, even though the cache field moves on to the new map.
                persistFile(currentFileName);
            }
            selectCache(fileName, false);  // selects the new cache, will be instantiated if necessary
        }
    }


    /**
     * These setters forward to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    public final void setState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }
    public final void setFlag(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Returns true when the item is cached: the file is either deleted in the background or, if
     * already missing, the item is reset at once. Returns false with no cache, an empty key, an
     * item not cached, or when NetworkUtils.isConnected() reports no connection. A cached item
     * with an empty path returns true without changing anything.
     */
    public final boolean deleteCache(final String key) {
        if (this.cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtils.isConnected()) {
                    if (this.cache.isCached(key)) {
                        final String path = this.cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Captured in a final local because the callback runs later, after
                                // cache may point to another map.
                                final AudioCacheMap deletedFrom = this.cache;
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean result) {
                                        // Resets the item in the cache it was deleted from, even if
                                        // another file was selected or the service destroyed in the
                                        // meantime.
                                        if (result) {
                                            deletedFrom.setDownloaded(key, false);
                                            deletedFrom.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                                return(true);
                            }
                            // The file is already gone, so the item is reset at once to not
                            // downloaded and READY, without a background task or a DELETED
                            // broadcast.
                            this.cache.setDownloaded(key, false);
                            this.cache.setStatus(key, CacheItem.Status.READY);
                        }
                        return(true);
                    }
                }
            }
        }
        return(false);
    }


    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once and shows no timestamp. Because the builder is
     * kept, settings from earlier progress updates carry over to later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * When no cache is registered under fileName, a new cache becomes current immediately, holding
     * the items that were in memory when prepend is set, and is loaded from its file.
     */
    private void selectCache(String fileName, boolean prepend) {
        // Example: selecting "b" when nothing is registered under it creates an empty map, makes
        // it current at once and starts loading "b". When LOADED arrives, the loader receiver's
        // selectCache(fileName, true) finishes the selection.
        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(fileName);
        if (loadedCache == null) {  // no registered cache for this name, so make one and load it from its file
            AudioCacheMap inMemory = cache;
            // The old map is kept only in the local inMemory, for the optional merge; the new map
            // gets the delete listener straight away.
            cache = new AudioCacheMap(this.cacheDeleteListener);
            if (prepend && inMemory != null) {
                cache.mergeFrom(inMemory);
            }
            cache.statusListener = this.cacheStatusListener;  // listening for cache change
            // Registered before loadFile, so the name already resolves to a map while its load
            // runs.
            AudioCacheService.putCache(fileName, cache);  // register the new cache in the list of caches
            this.loadFile(fileName);
        } else {
            // there is an existing registered cache
            loadedCache.deleteListener = this.cacheDeleteListener;
            loadedCache.statusListener = this.cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (prepend && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        // Set in both branches after the cache field changes, so the downloader receiver compares
        // against the newly selected name.
        this.currentFileName = fileName;
    }


    // saving takes some time, so the cache is only saved when it has changed since the last save

    private boolean hasChanged() {
        // Strictly greater: a change with the same millisecond as the last save counts as saved.
        return(lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves the current map under currentFileName. With no file selected, saveCache ignores
     * the empty name and nothing is saved.
     */
    private void saveIfChanged() {
        if (this.hasChanged()) {
            this.saveCache(currentFileName, cache);
        }
    }

    /**
     * Callback from the cache: records the change time, broadcasts the status change
     * and forwards it to the external listener.
     */
    private CacheCallback.StatusListener cacheStatusListener = new CacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change sets this time, which is why hasChanged needs no separate dirty
            // flag.
            lastChangeTime = System.currentTimeMillis(); /* record when the last change happened, will not save unless there has actually been a change */

            // Clients receive the status name and the key in a STATUS_CHANGE broadcast.
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null map removes the entry for the name. A null or empty name is ignored, so nothing is
     * ever registered without a name.
     */
    public static void putCache(String fileName, AudioCacheMap someCache) {
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (someCache != null) {
                    cachesByName.put(fileName, someCache);
                } else {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap loadedCache = null;
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName != null) {
                loadedCache = cachesByName.get(fileName);
            }
        }
        return(loadedCache);
    }

    /**
     * Stores a boolean under "notfound_" plus the file name in the "AudioCacheService"
     * preferences. apply writes it asynchronously. mergeCache reads the flag, and nothing here
     * resets it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);
        intent.putExtra("com.example.offlinealbums.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so clients cannot tell which key or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, whatever name is passed. A SAVE_CACHE command naming another
     * file writes the current items under that name.
     */
    private void persistFile(String fileName) {
        saveCache(fileName, cache);
    }
    /**
     * A repeat request for the name already saving is ignored. A different name starts a new save
     * and takes over savingFileName, so the saver receiver then ignores the earlier save's
     * results.
     */
    private void saveCache(String fileName, AudioCacheMap someCache) {
        /* only start a save if given valid arguments and this file is not already being saved */
        if (fileName != null && fileName.length() > 0 && someCache != null) {
            if (!fileName.equals(this.savingFileName)) {
                /* Creates an explicit intent for the cache saver tool; the cache itself is registered by its name */
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the name, and the map is registered under that name
                // before the saver starts.
                AudioCacheService.putCache(fileName, someCache);
                intent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Recorded at the start so the SAVED handler can mark only changes made before
                // this moment as saved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * These getters fall back to false, "" or CacheItem.empty() when cache is null, which happens
     * after onDestroy.
     */
    public final boolean hasItem(String key) {
        if (cache != null) {
            return (cache.hasItem(key));
        }
        return (false);
    }

    public final boolean isInCache(String key) {
        if (cache != null) {
            return (cache.isCached(key));
        }
        return (false);
    }

    public final String getCachePath(String key) {
        if (cache != null) {
            return (cache.getPath(key));
        }
        return ("");
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return (cache.getItem(key));
        }
        return (CacheItem.empty());
    }

    /**
     * Starts downloading the item unless it is already pending or already in the cache.
     */

    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // Returns true when the key is already pending, when a cached file already exists and
        // overwrite is false, or when a download was started. Returns false with no cache, an
        // empty key or no network connection, leaving the item's status unchanged.
        if (this.isPending(key)) return (true);  // already queued or downloading, so do not start it again
        if (this.cache != null && key != null && key.length() > 0) {
            // A cached item whose file is missing falls through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                final String path = this.cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY); // indicates to the UI that it is available for use
                    broadcastAlreadyInCache(key, path);
                    return (true);  // no need to download item since file already exists in cache
                }
            }
            boolean connected = NetworkUtils.isConnected();
            if (connected) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created before makeFilePath picks the destination inside
                // it.
                File fileDir = new File(cache.getCacheDirectory());
                fileDir.mkdirs();
                String toPath = cache.makeFilePath(key);  /* determine the destination of the audio file, and associate it with the download */
                // The destination is stored on the item before the downloader starts, so
                // getCachePath already returns it during the download.
                this.cache.setPath(key, toPath);
                /* Create an explicit intent for the file download tool and send it the name of the resource it is to grab */
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);
                intent.putExtra("com.example.offlinealbums.extra.TO_PATH", this.cache.getPath(key));
                intent.putExtra("com.example.offlinealbums.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.offlinealbums.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back in its broadcasts, so
                // FileDownloaderReceiver can tell whether the result is for the current cache
                // after a later switch.
                intent.putExtra("com.example.offlinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.offlinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.example.offlinealbums.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.example.offlinealbums.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");  // adds the HTML mime type for refusing it
                intent.putStringArrayListExtra("com.example.offlinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification is started only for a download that is started.
                activeCount += 1;
                // Each started download calls startForeground with the same id, so concurrent
                // downloads share one notification.
                startForeground(R.id.audio_download_notification, notification);
                this.startService(intent); /* starts up the class object through the associated intent */
                // Tracked after the downloader is started, so a second download call for the same
                // key returns true at its first check.
                this.trackPending(key);  // queued for downloading, so the key is marked as pending
                return (true);  // download started
            }
        }
        return (false);
    }

    /**
     * A plain queue request: existing files are kept, nothing plays automatically, and no
     * PendingIntent is attached.
     */
    public final boolean enqueueAudio(String key) {

        return this.download(key, false, false, null);
    }

    /**
     * fileName must not be null. Names flagged by markNotFound and the current file name are
     * skipped. loadingFileName is left alone, and the result is handled by the merge branch of the
     * loader receiver.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences settings = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    fileNotFound = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!fileNotFound) {
                if (!fileName.equals(this.currentFileName)) {
                    /* Creates an explicit intent for the cache loader tool and sends the name of the cache it is to grab */
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.offlinealbums.extra.FILENAME", fileName);
                    intent.putExtra("com.example.offlinealbums.extra.MERGE_AND_DELETE", true);
                    this.startService(intent); /* starts up the class object through the associated intent */
                }
            }
        }
    }

    /**
     * Only QUEUED and DOWNLOADING items send a cancel request. The status is not changed here; the
     * downloader's CANCELLED broadcast updates the item and the count.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.Status state = this.cache.getStatus(key);
            /* only cancel if there is actually a download being run */
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                /* create an intent to send to the downloader to cancel the download of key */
                Intent intent = new Intent("com.example.offlinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);  // include key on intent
                intent.putExtra("com.example.offlinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.offlinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Creates the set on first use; an existing key is not added twice.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    final boolean isPending(String key) {
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }

    /**
     * Sends the key in FILE and the text in ERROR_MESSAGE, under the same ERROR action that
     * broadcastError uses.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.offlinealbums.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.FROM_URI", key);
        intent.putExtra("com.example.offlinealbums.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * state must be non-null, because its name() is sent as the STATUS extra.
     */
    private void broadcastStatusChange(String key, CacheItem.Status state) {
        Intent intent = new Intent();
        intent.setAction("com.example.offlinealbums.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.offlinealbums.extra.STATUS", state.name());
        intent.putExtra("com.example.offlinealbums.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* overrides for Service */

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through LocalBinder and call the public methods
        // directly.
        return(new LocalBinder<>(this));
    }

    /**
     * The local broadcast manager is set first, because every receiver registration below uses it.
     * The notification channel follows, then the current map and its status listener, then the
     * four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is null or the shared EMPTY instance is replaced, so the listener is never
        // attached to EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.cacheDeleteListener);
        }
        this.cache.statusListener = this.cacheStatusListener;

        /* broadcast receivers for the downloader, saver, loader and updater services */
        if (this.downloaderReceiver == null) {
            /* Register broadcast receivers to receive notifications from the FileDownloader tool */
            IntentFilter filter = new IntentFilter("com.example.offlinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.offlinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.offlinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.offlinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.offlinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.offlinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.offlinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.offlinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registering the receiver, so no save from before
                // registration is treated as in flight.
                savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.offlinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.offlinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.offlinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.offlinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset the same way, so loadFile does not treat an earlier load as still running.
                loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.offlinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.offlinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.offlinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, then any changes are saved, then listeners are detached
     * from the current map and from every registered map. The save's result broadcasts are no
     * longer received by this instance. The registry keeps its maps, and the cache field becomes
     * null, so the public methods fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        /* drop all receivers */
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        /* save out the cache */
        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        if (cachesByName != null) {
            // Every registered map loses its listeners, so none calls back into this destroyed
            // instance.
            for (AudioCacheMap registered : cachesByName.values()) {
                registered.statusListener = null;
                registered.deleteListener = null;
            }
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the start, save, load, download and delete commands sent to this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null, because equals is called on the action. An
        // unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.example.offlinealbums.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.example.offlinealbums.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
            // With no FILENAME extra the current file is used. If there is no current file either,
            // persistFile ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.offlinealbums.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, an unchanged cache is not saved.
            if (!onlyIfChanged || this.hasChanged()) {
                this.persistFile(fileName);
            }
        } else if (action.equals("com.example.offlinealbums.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.offlinealbums.extra.FILENAME");
            // Falls back to the current file name the same way; loadFile ignores an empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            this.loadFile(fileName);
        } else if (action.equals("com.example.offlinealbums.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.example.offlinealbums.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.offlinealbums.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.offlinealbums.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.offlinealbums.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.example.offlinealbums.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.offlinealbums.extra.FROM_URI");
            this.deleteCache(key);
        }
        // The system does not restart the service after killing it, so onStartCommand never
        // receives a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // allow to reconnect to the service
        return true;
    }


}
