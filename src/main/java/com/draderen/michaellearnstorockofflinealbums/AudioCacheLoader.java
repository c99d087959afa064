package com.draderen.michaellearnstorockofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache saved under FILENAME and registers it with AudioCacheService before it
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 * FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.offlinealbums.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.offlinealbums.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.offlinealbums.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
