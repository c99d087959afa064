/*
 * Runs as a queued foreground service: each start first posts an ongoing notification, then
 * IntentService hands the intent to onHandleIntent on its worker thread, which looks the map up in
 * AudioCacheService by file name, writes it and reports back by local broadcast.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME to that file, then broadcasts SAVED, or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.offlinealbums.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start before super queues the intent, so the notification is up while the
        // write runs.
        startForeground(this, R.string.status_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shows the service's own notification on the "audio_cache" channel, as a service started with
     * startForegroundService must.
     */
    static void startForeground(Service service, int textResId) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(textResId))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a file name with no registered map and a failed write.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR; the file name extra lets receivers tell saves of
        // different caches apart.
        Intent broadcast = new Intent("com.example.offlinealbums.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
