/*
 * Runs the same scenarios against six IntentService playlist managers, each given as a parameter
 * row with its class, a screen number, a root for its action and extra prefixes, and static
 * accessors for the playlist it holds. Before each test the held playlist and
 * LocalBroadcastManager are reset and a receiver for the five result broadcasts is registered;
 * each step then builds a fresh manager and passes one intent to its onHandleIntent through
 * Host.handle, which idles the main looper so the broadcasts arrive before it returns. Results are
 * checked as the ordered list of broadcast names plus the STATUS extra. Covered are missing, stale
 * and unreadable files, saving with no playlist, a cancelled expand, and an expand that saves and
 * loads back.
 */
package com.draderen.michaellearnstorockofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each of the six playlist managers as Android does: intents through onStartCommand and
 * onHandleIntent, results received as local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One file name, in the app's private files directory, for every test.
     */
    private static final String FILE = "playlist.dat";

    /**
     * "{1}" names each run by its screen number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        // The 472459 row reaches its playlist through the Loaded accessors; the others use
        // Current.
        return Arrays.asList(new Object[][] {
            {Audio471013_PlaylistManager.class, "471013", "com.appmaker",
                (Supplier<Playlist>) Audio471013_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio471013_PlaylistManager::setCurrentPlaylist},
            {Audio472452_PlaylistManager.class, "472452", "com.exampledev",
                (Supplier<Playlist>) Audio472452_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist},
            {Audio472455_PlaylistManager.class, "472455", "com.draderen",
                (Supplier<Playlist>) Audio472455_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist},
            {Audio472457_PlaylistManager.class, "472457", "com.example",
                (Supplier<Playlist>) Audio472457_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio472457_PlaylistManager::setCurrentPlaylist},
            {Audio472459_PlaylistManager.class, "472459", "com.sampledev",
                (Supplier<Playlist>) Audio472459_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audio472459_PlaylistManager::setLoadedPlaylist},
            {Audio472461_PlaylistManager.class, "472461", "com.draderen",
                (Supplier<Playlist>) Audio472461_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio472461_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final Class<? extends IntentService> managerClass;
    /**
     * Chooses the resource arrays named audio<screen>_... and forms part of the action prefix.
     */
    private final String screen;
    private final String actionPrefix;
    private final String extraPrefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass, String screen, String org,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.managerClass = managerClass;
        this.screen = screen;
        // Actions are the root, the app package segment, "Audio" plus the screen and
        // ".PlaylistManager."; extras share the root but carry no screen, so all managers of one
        // root read the same extra names.
        this.actionPrefix = org + ".michaellearnstorockofflinealbums.Audio" + screen + ".PlaylistManager.";
        this.extraPrefix = org + ".michaellearnstorockofflinealbums.PlaylistManager.extra.";
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
        // The playlist is static, so one left by an earlier run is cleared.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts sent
        // with CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private IntentService newManager() {
        // Only onCreate runs; intents reach onHandleIntent through handle, never through a worker
        // thread.
        return Robolectric.buildService(managerClass).create().get();
    }

    private Intent intent(String action, String filename) {
        return new Intent(actionPrefix + "action." + action).putExtra(extraPrefix + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes the expand also write the file and broadcast PLAYLIST_SAVED.
        Intent intent = intent("EXPAND", FILE).putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "track_types"};
        for (int i = 0; i < kinds.length; i++) {
            // Looks the array up by name, such as audio471013_titles; a missing array gives id 0.
            int id = context.getResources().getIdentifier("audio" + screen + "_" + arrays[i], "array",
                    context.getPackageName());
            intent.putExtra(extraPrefix + kinds[i] + "_RES_ID", id);
        }
        return intent;
    }

    /** Runs the intent on the manager's own onHandleIntent and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService manager, Intent intent) throws Exception {
        // Cleared so only this intent's broadcasts are returned.
        received.clear();
        Host.handle(manager, intent);
        // Copied so a later clear leaves the returned list as it was.
        return new ArrayList<>(received);
    }

    private void assertBroadcasts(List<Intent> broadcasts, String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix, leaving names such as PLAYLIST_LOADED.
            actions.add(intent.getAction().substring((actionPrefix + "broadcast.").length()));
        }
        // Compares in order, so a missing, extra or reordered broadcast fails.
        assertEquals(Arrays.asList(names), actions);
    }

    private String status(Intent intent) {
        return intent.getStringExtra(extraPrefix + "STATUS");
    }

    @Test
    public void loadOfMissingFileIsNotLoadedNotFound() throws Exception {
        List<Intent> broadcasts = handle(newManager(), intent("LOAD", FILE));
        assertBroadcasts(broadcasts, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", status(broadcasts.get(0)));
    }

    @Test
    public void expandSavesAndTheNextLoadIsFreshOrStale() throws Exception {
        // An empty playlist with an id, for the expand to fill from the screen's arrays.
        setCurrent.accept(new Playlist("album" + screen, "Album"));
        List<Intent> broadcasts = handle(newManager(), expandIntent());
        assertBroadcasts(broadcasts, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("album" + screen, broadcasts.get(0).getStringExtra(extraPrefix + "PLAYLIST_ID"));
        // Three tracks, one per entry of the screen's arrays.
        assertEquals(3, current.get().tracks.size());
        // Expanding also makes the playlist the one AudioService.sessionPlaylist holds.
        assertEquals(current.get(), AudioService.sessionPlaylist);
        assertTrue(context.getFileStreamPath(FILE).exists());

        // Cleared so the load must rebuild the playlist from the file.
        setCurrent.accept(null);
        // A maximum age of 0 still loads the file just written, while 1 after a 5 ms pause reports
        // STALE.
        broadcasts = handle(newManager(), intent("LOAD", FILE).putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L));
        assertBroadcasts(broadcasts, "PLAYLIST_LOADED");
        Playlist loaded = current.get();
        assertEquals("album" + screen, loaded.id);
        // Titles come back in the array's order.
        assertEquals(Arrays.asList(context.getResources().getStringArray(context.getResources().getIdentifier(
                "audio" + screen + "_titles", "array", context.getPackageName()))),
                Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title, loaded.tracks.get(2).title));
        assertEquals(AudioService.sessionPlaylist, loaded);

        // Makes the file older than the 1 ms maximum below.
        Thread.sleep(5);
        broadcasts = handle(newManager(), intent("LOAD", FILE).putExtra(extraPrefix + "MAX_AGE_MILLISECS", 1L));
        assertBroadcasts(broadcasts, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(broadcasts.get(0)));
    }

    @Test
    public void saveWithoutPlaylistAndLoadWithoutNameAreErrors() throws Exception {
        // Saving with no playlist held is an ERROR with ERROR_SAVING, not a NOT_LOADED.
        List<Intent> broadcasts = handle(newManager(), intent("SAVE", FILE));
        assertBroadcasts(broadcasts, "ERROR");
        assertEquals("ERROR_SAVING", status(broadcasts.get(0)));

        // An empty file name makes the load an ERROR rather than NOT_FOUND.
        broadcasts = handle(newManager(), intent("LOAD", ""));
        assertBroadcasts(broadcasts, "ERROR");
        assertEquals("ERROR_LOADING", status(broadcasts.get(0)));
    }

    @Test
    public void cancelBeforeExpandReportsOneCancelledError() throws Exception {
        setCurrent.accept(new Playlist("album" + screen, "Album"));
        IntentService manager = newManager();
        // CANCEL goes to the same instance that then handles the expand, so the cancel is in place
        // before the expand runs.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        List<Intent> broadcasts = handle(manager, expandIntent());
        assertBroadcasts(broadcasts, "ERROR");
        // One ERROR and neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertNotNull(current.get());
        // The playlist is kept but no tracks were added.
        assertTrue(current.get().tracks.isEmpty());
    }

    @Test
    public void fileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // The file parser on its own marks the failure and builds no playlist from it.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertTrue(file.hasFailed());
        assertNull(file.toPlaylist(context));

        List<Intent> broadcasts = handle(newManager(), intent("LOAD", FILE));
        assertBroadcasts(broadcasts, "PLAYLIST_NOT_LOADED");
        // An unreadable file is NOT_LOADED with ERROR_LOADING, unlike a missing one's NOT_FOUND.
        assertEquals("ERROR_LOADING", status(broadcasts.get(0)));
        // Loading a bad file leaves the held playlist null.
        assertNull(current.get());
    }
}
