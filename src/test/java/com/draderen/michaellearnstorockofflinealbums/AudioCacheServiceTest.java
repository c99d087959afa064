/*
 * Drives AudioCacheService through its binder and onStartCommand against a local HttpServer whose
 * handler chooses body, status and content type by request path and counts requests per path.
 * Results are read from local broadcasts caught by a receiver that newProcess registers after
 * resetting LocalBroadcastManager and the service's static cachesByName, so each test, and each
 * simulated restart within a test, begins with no cache registered. Work handed to other started
 * services, such as AudioCacheSaver and AudioCacheLoader, runs only when Host.waitUntil or
 * Host.handle drives it, so tests wait on broadcast counts rather than on timing. The tests cover
 * downloads, cache hits, errors, cancelling, deleting, saving, loading, switching and merging
 * caches.
 */
package com.draderen.michaellearnstorockofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService started and bound as Android does, with the services it starts run in turn.
 * Tracks are served by a local HTTP server on 127.0.0.1 that each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action the receiver listens for is this prefix plus a name, and broadcasts(name)
     * matches on the same concatenation.
     */
    private static final String BROADCAST = "com.example.offlinealbums.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.offlinealbums.extra.";
    /**
     * The two bodies differ, so a file's contents show which URL filled it.
     */
    private static final byte[] TRACK1 = "first track's audio".getBytes();
    private static final byte[] TRACK2 = "second track's audio, a little longer".getBytes();

    private HttpServer server;
    /**
     * Keyed by path without its leading slash; concurrent because the handler runs on the server's
     * thread while the test thread reads the counts.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper; cleared by newProcess
     * and by tests that want to count only later broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/albumA/track1.mp3" becomes "albumA/track1.mp3".
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
            // track1 and albumA/track1 get TRACK1, albumB/track1 and track2 get TRACK2, so two
            // same-named tracks in different albums get different bodies; any other path gets 1024
            // zero bytes.
            byte[] body = name.matches("(albumA/)?track1.mp3") ? TRACK1
                    : name.matches("(albumB/track1|track2).mp3") ? TRACK2 : new byte[1024];
            // A length of -1 sends the 404 with no body.
            if (name.equals("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.mp3 answers with an HTML content type, so the service gets a 200 whose
                // content is not audio.
                exchange.getResponseHeaders().set("Content-Type", name.equals("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                boolean slow = name.equals("slow.mp3");
                // slow.mp3 announces 200 copies of its 1024-byte body, 204800 bytes, the length
                // the progress test expects as its maximum.
                exchange.sendResponseHeaders(200, slow ? body.length * 200L : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The slow body goes out in 200 chunks 50 ms apart, about ten seconds, leaving
                    // time to see progress and to cancel before it ends.
                    for (int i = 0; i < (slow ? 200 : 1); i++) {
                        out.write(body);
                        out.flush();
                        if (slow) {
                            Thread.sleep(50);
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
            // Reached in both branches, so the 404 exchange is closed too.
            exchange.close();
        });
        server.start();
        newProcess();
    }

    /** The app's process starts anew: no cache is registered and only this test's receiver is. */
    private void newProcess() throws Exception {
        Host.newProcess();
        // cachesByName is static and would outlive the service instance, so it is nulled to make
        // the next bind start with no registered caches.
        Field caches = AudioCacheService.class.getDeclaredField("cachesByName");
        caches.setAccessible(true);
        caches.set(null, null);
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts sent
        // with CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on the new LocalBroadcastManager instance created after Host.newProcess
        // dropped the old one, so receivers of earlier tests hear nothing.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, such as an unfinished
        // slow.mp3.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create() runs onCreate; onBind returns the LocalBinder whose getService gives back this
        // instance, standing in for a bound client.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((LocalBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private static Intent command(String action) {
        // Built like the intents the system delivers, for passing to onStartCommand directly.
        return new Intent("com.example.offlinealbums.AudioCache.action." + action);
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private void await(String name, int count) throws Exception {
        // Counts broadcasts already received too, so count is a running total; the name serves as
        // the failure message.
        assertTrue(name, Host.waitUntil(() -> broadcasts(name).size() >= count));
    }

    private int requestsFor(String name) {
        AtomicInteger count = requests.get(name);
        // 0 for a path that was never requested.
        return count == null ? 0 : count.get();
    }

    /** A service whose current cache is fileName, with track1 downloaded into it. */
    private AudioCacheService serviceWithTrack1(String fileName) throws Exception {
        AudioCacheService service = bind();
        service.selectFile(fileName);
        assertTrue(service.download(url("track1.mp3"), false, false, null));
        // Returns once the download has ended; the save that follows is not awaited here.
        await("DOWNLOADED", 1);
        return service;
    }

    @Test
    public void downloadsTwoTracksAndSavesTheCacheWhenTheLastEnds() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("main.cache");
        // Immutable PendingIntent whose broadcast, found later among the app's broadcasts, shows
        // that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first track arrives as a started command with autoplay extras and the second through
        // the bound call, both into main.cache.
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("track1.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertTrue(service.download(url("track2.mp3"), false, false, null));
        // The download keeps the service in the foreground under the download notification's id.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        await("DOWNLOADED", 2);
        await("SAVED", 1);
        assertArrayEquals(TRACK1, Files.readAllBytes(new File(service.getCachePath(url("track1.mp3"))).toPath()));
        assertArrayEquals(TRACK2, Files.readAllBytes(new File(service.getCachePath(url("track2.mp3"))).toPath()));
        assertTrue(service.isInCache(url("track1.mp3")) && service.isInCache(url("track2.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("track2.mp3")).status);
        // Reads the file back from disk, so this checks what was saved, not what is held in
        // memory.
        AudioCacheMap saved = AudioCacheMap.read(app, "main.cache");
        assertTrue(saved.isCached(url("track1.mp3")) && saved.isCached(url("track2.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        boolean autoplayed = false;
        // Sending the PendingIntent makes an ordinary app broadcast, not a local one, so it is
        // looked for in the shadow application's list.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            autoplayed |= "test.AUTOPLAY".equals(intent.getAction());
        }
        assertTrue(autoplayed);
    }

    @Test
    public void tracksOfTheSameFileNameInTwoAlbumsGetTwoFiles() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("main.cache");
        assertTrue(service.download(url("albumA/track1.mp3"), false, false, null));
        assertTrue(service.download(url("albumB/track1.mp3"), false, false, null));

        await("DOWNLOADED", 2);
        assertNotEquals(service.getCachePath(url("albumA/track1.mp3")), service.getCachePath(url("albumB/track1.mp3")));
        assertArrayEquals(TRACK1, Files.readAllBytes(new File(service.getCachePath(url("albumA/track1.mp3"))).toPath()));
        assertArrayEquals(TRACK2, Files.readAllBytes(new File(service.getCachePath(url("albumB/track1.mp3"))).toPath()));
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainNorKeepsTheServiceInTheForeground() throws Exception {
        AudioCacheService service = serviceWithTrack1("main.cache");
        // Waits for the first download's foreground to end, so the later check shows the cache hit
        // did not start it again.
        assertTrue(Host.waitUntil(() -> shadowOf(service).isForegroundStopped()));

        assertTrue(service.download(url("track1.mp3"), false, false, null));
        // A condition that is true at once runs the started services and the looper a single time,
        // delivering ALREADY_IN_CACHE.
        Host.waitUntil(() -> true);
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        assertEquals(service.getCachePath(url("track1.mp3")), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Still one request: the hit was answered from the cache.
        assertEquals(1, requestsFor("track1.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked to overwrite, it is fetched again
        assertTrue(service.download(url("track1.mp3"), true, false, null));
        await("DOWNLOADED", 2);
        // Overwriting made a second request.
        assertEquals(2, requestsFor("track1.mp3"));
    }

    @Test
    public void anHtmlAnswerAndA404AreErrors() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("main.cache");
        // Selecting main.cache with no saved file yields one ERROR; it is awaited and cleared so
        // only the two downloads' errors are counted.
        await("ERROR", 1);
        received.clear();
        service.download(url("page.mp3"), false, false, null);
        service.download(url("missing.mp3"), false, false, null);
        // Exactly two, one for each bad download.
        assertTrue(Host.waitUntil(() -> broadcasts("ERROR").size() == 2));
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String key = url(name);
            boolean reported = false;
            for (Intent error : broadcasts("ERROR")) {
                // Each error is matched by its FILE extra holding the URL and its message naming
                // the file.
                reported |= key.equals(error.getStringExtra(EXTRA + "FILE"))
                        && error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name);
            }
            assertTrue(name, reported);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
            // A failed download leaves no file at its cache path.
            assertFalse(new File(service.getCachePath(key)).exists());
        }
    }

    @Test
    public void cancelStopsASlowDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("main.cache");
        String key = url("slow.mp3");
        service.download(key, false, false, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero in the notification shows the slow body is arriving.
        assertTrue(Host.waitUntil(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the announced Content-Length of 204800.
        assertEquals(1024 * 200, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification text is the last segment of the URL's path.
        assertEquals("slow.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelled while the server is still writing chunks.
        service.cancelDownload(key);
        assertTrue(Host.waitUntil(() -> service.getCacheItem(key).status == CacheItem.Status.CANCELLED));
        assertFalse(new File(service.getCachePath(key)).exists());
        assertFalse(service.isInCache(key));
    }

    @Test
    public void deleteRemovesACachedTrackOnly() throws Exception {
        AudioCacheService service = serviceWithTrack1("main.cache");
        File file = new File(service.getCachePath(url("track1.mp3")));
        assertTrue(file.exists());

        // Deleting through a started command, as a client other than the binder would.
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", url("track1.mp3")), 0, 2);
        await("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.isInCache(url("track1.mp3")));
        // track2 was never downloaded, so deleteCache reports false.
        assertFalse(service.deleteCache(url("track2.mp3")));
    }

    @Test
    public void aDeleteThatEndsAfterASwitchResetsTheTrackInItsOwnCache() throws Exception {
        AudioCacheService service = serviceWithTrack1("a.cache");
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", url("track1.mp3")), 0, 2);
        // Switches to b.cache before the delete has run, since started services run only inside
        // await.
        service.selectFile("b.cache");
        await("DELETED", 1);
        // a.cache is still registered after the switch, and the delete reset the track there
        // rather than in b.cache.
        assertFalse(AudioCacheService.getCacheMap("a.cache").isCached(url("track1.mp3")));
        assertFalse(service.hasItem(url("track1.mp3")));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        AudioCacheService service = serviceWithTrack1("main.cache");
        await("SAVED", 1);
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        // Only the saver is started; running its onHandleIntent without idling the looper leaves
        // its SAVED broadcast undelivered, as if the save were still under way.
        Intent save = shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(AudioCacheSaver.class, save).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, save));
        // Waits a few milliseconds so the change below is later in time than the save just run.
        Thread.sleep(5);
        service.setState(url("track1.mp3"), CacheItem.Status.READY);
        // Idling delivers the saver's broadcast, the second SAVED.
        Host.idle();
        assertEquals(2, broadcasts("SAVED").size());

        // With ONLY_IF_CHANGED the save still runs, since the READY change came after the last
        // save, giving a third SAVED.
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        await("SAVED", 3);
        assertEquals(CacheItem.Status.READY, AudioCacheMap.read(app, "main.cache").getStatus(url("track1.mp3")));
    }

    @Test
    public void aSavedCacheLoadsInAFreshServiceAndAMissingOneIsAnError() throws Exception {
        AudioCacheService service = serviceWithTrack1("main.cache");
        await("SAVED", 1);
        // The FILENAME extra saves the current cache under copy.cache instead of main.cache.
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"), 0, 2);
        await("SAVED", 2);

        // Simulates a restart: registry and receivers are reset before a fresh service is bound.
        newProcess();
        AudioCacheService fresh = bind();
        // Set while no cache is selected yet.
        fresh.setState(url("track2.mp3"), CacheItem.Status.READY);
        fresh.selectFile("copy.cache");
        await("LOADED", 1);
        assertTrue(fresh.isInCache(url("track1.mp3")));
        // with no current cache, the items held in memory are kept in the selected one
        assertTrue(fresh.hasItem(url("track2.mp3")));

        received.clear();
        fresh.onStartCommand(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        await("ERROR", 1);
        // An error about a cache file rather than a track carries an empty FILE extra.
        assertEquals("", broadcasts("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void selectFileSwitchesToAnotherCacheAndBack() throws Exception {
        AudioCacheService service = serviceWithTrack1("a.cache");
        service.selectFile("b.cache");
        assertFalse(service.isInCache(url("track1.mp3")));
        // Waits until b.cache is registered and a.cache is on disk before switching back.
        assertTrue(Host.waitUntil(() -> AudioCacheService.getCacheMap("b.cache") != null && new File(app.getFilesDir(), "a.cache").exists()));
        service.selectFile("a.cache");
        assertTrue(service.isInCache(url("track1.mp3")));
    }

    @Test
    public void mergeCacheTakesInAnotherCacheAndDeletesItsFile() throws Exception {
        AudioCacheService other = serviceWithTrack1("other.cache");
        await("SAVED", 1);
        File otherFile = new File(app.getFilesDir(), "other.cache");
        assertTrue(otherFile.exists());

        // Simulates a restart, so other.cache exists only as a file and is not registered.
        newProcess();
        AudioCacheService service = bind();
        service.selectFile("main.cache");
        // Set before merging, to show the merge keeps items already held.
        service.setState(url("track2.mp3"), CacheItem.Status.READY);
        service.mergeCache("other.cache");
        await("LOADED", 1);
        assertTrue(service.isInCache(url("track1.mp3")));
        assertTrue(service.hasItem(url("track2.mp3")));
        // Once merged, the other cache's file is removed.
        assertTrue(Host.waitUntil(() -> !otherFile.exists()));

        service.mergeCache("other.cache");
        // With the file gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        AudioCacheService service = bind();
        service.selectFile("a.cache");
        // Lets the selection of a.cache finish before the download starts.
        Host.waitUntil(() -> true);
        service.download(url("track1.mp3"), false, false, null);
        service.selectFile("b.cache");

        await("DOWNLOADED", 1);
        // The finished download is written into a.cache's file, not into the cache selected since.
        assertTrue(Host.waitUntil(() -> {
            try {
                return AudioCacheMap.read(app, "a.cache").isCached(url("track1.mp3"));
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        // The current cache, b.cache, does not get the track.
        assertFalse(service.isInCache(url("track1.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLoadSentWhileASaveRunsStartsAfterSaved() throws Exception {
        AudioCacheService service = serviceWithTrack1("main.cache");
        await("SAVED", 1);
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        // The load is sent while the save has not yet run.
        service.onStartCommand(command("LOAD_CACHE"), 0, 3);
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), first.getComponent().getClassName());
        // peek leaves the queue as is; null means the load was held back, not queued behind the
        // save.
        assertNull(shadowOf(app).peekNextStartedService());

        // Host.handle runs the save and idles the looper, delivering SAVED, after which the held
        // load is started.
        Host.handle(Robolectric.buildService(AudioCacheSaver.class, first).create().get(), first);
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), next.getComponent().getClassName());
    }
}
