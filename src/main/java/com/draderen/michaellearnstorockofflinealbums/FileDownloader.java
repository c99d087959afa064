/*
 * Runs each download request as its own task on a cached thread pool, keyed by the source URL, and
 * reports its course through local broadcasts. onStartCommand either flags a running task as
 * cancelled or creates and registers a new one, and a second request for a key that is still
 * running is dropped. The downloads map is shared between the main thread and the worker threads:
 * a task removes itself when it ends, and onDestroy flags every task still in it. A task reads its
 * flag only after each buffer read, so a cancel takes effect at the next chunk.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH off the main thread and reports it with DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR broadcasts, each echoing the request's extras. The CANCEL
 * action stops the download of FROM_URI at once.
 */
public class FileDownloader extends Service {
    private static final String BROADCAST_PREFIX = "com.example.offlinealbums.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.example.offlinealbums.FileDownloader.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.example.offlinealbums.extra.";
    private static final int BUFFER_SIZE = 8192;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The running downloads by key; a download whose key is removed stops as cancelled. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is done for a null intent, and a request without FROM_URI is ignored.
        if (intent != null) {
            String key = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // A cancel for a key with no running download does nothing; the task itself broadcasts
            // CANCELLED once it sees the flag.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = key != null ? downloads.get(key) : null;
                if (download != null) {
                    download.cancelled = true;
                }
            } else if (key != null && !downloads.containsKey(key)) {
                Download download = new Download(intent);
                downloads.put(key, download);
                executor.execute(download);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each task stops at its next read. shutdown lets the tasks end on their own and does not
        // interrupt them.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private final class Download implements Runnable {
        private final Intent request;
        private final String key;
        private final File file;
        /**
         * volatile so that a flag set on the main thread is seen by the worker thread.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.key = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            this.file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        }

        @Override
        public void run() {
            try {
                // With OVERWRITE unset (false), an existing file counts as already downloaded, and
                // no request is made.
                if (!request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
                    broadcast("DOWNLOADED");
                } else if (fetch()) {
                    broadcast("DOWNLOADED");
                } else {
                    // A cancelled or failed download leaves no partial file behind.
                    file.delete();
                    broadcast("CANCELLED");
                }
            } catch (IOException e) {
                file.delete();
                Intent errorIntent = echo("ERROR");
                errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
                broadcastManager.sendBroadcast(errorIntent);
            } finally {
                // Done in finally so the key is freed in every outcome, and a later request for
                // the same URL can start anew.
                downloads.remove(key);
            }
        }

        /**
         * @return false when the download was cancelled.
         */
        private boolean fetch() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            try {
                String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any response code of 400 or above ends in the ERROR broadcast.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    // Only the media type before any parameters is compared, trimmed and
                    // lower-cased: "Text/HTML; charset=UTF-8" becomes "text/html".
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptable.contains(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + key);
                    }
                }
                broadcast("DOWNLOADING");
                // -1 when the server sends no length; percent is then -1 for every chunk, and each
                // chunk gets its own PROGRESS.
                long total = connection.getContentLengthLong();
                long progress = 0;
                long lastPercent = -1;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        if (cancelled) {
                            return false;
                        }
                        out.write(buffer, 0, n);
                        progress += n;
                        // One PROGRESS a percent: each one updates the notification on the main thread.
                        long percent = total > 0 ? progress * 100 / total : -1;
                        // Example: with 1,000,000 bytes in total, a first chunk of 8192 gives
                        // percent 0, which differs from the starting -1, so it is sent. Later
                        // chunks that are still at 0 are skipped.
                        if (percent >= 0 && percent == lastPercent) {
                            continue;
                        }
                        lastPercent = percent;
                        Intent progressIntent = echo("PROGRESS");
                        progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
                // A cancel that arrives after the last read still ends as CANCELLED, with the file
                // deleted.
                return !cancelled;
            } finally {
                // Runs on every path, including the early return on cancel and the thrown errors.
                connection.disconnect();
            }
        }

        /** A broadcast with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). */
        private Intent echo(String broadcast) {
            Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // All of the request's extras are copied, so listeners get back the same keys they
            // sent.
            intent.putExtras(request);
            return intent;
        }

        private void broadcast(String broadcast) {
            broadcastManager.sendBroadcast(echo(broadcast));
        }
    }
}
