package com.draderen.michaellearnstorockofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts each album screen from its launcher intent, as Android does, with the playlist managers
 * it starts run in turn. ShadowMediaMetadataRetriever stands in for the media framework's tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio471013", new String[] {"The Artist", "The Album", "Rock"}},
            {"Audio472452", new String[] {"The Artist", "The Album", "Rock"}},
            {"Audio472461", new String[] {"The Artist", "The Album", "Rock"}},
            {"Audio472455", new String[] {"The Artist", "The Album", "1999"}},
            {"Audio472457", new String[] {"Tagged Title", "The Artist", "The Album"}},
            {"Audio472459", new String[] {"The Artist", "The Album", "1999"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final String[] shownTags;
    private File trackFile;

    @SuppressWarnings("unchecked")
    public AlbumScreenTest(String screen, String[] shownTags) throws ClassNotFoundException {
        this.screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        this.shownTags = shownTags;
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        trackFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(trackFile)) {
            out.write(new byte[] {1, 2, 3});
        }
        String path = trackFile.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private Activity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static ListView tracks(Activity activity) {
        return (ListView) activity.findViewById(R.id.tracks);
    }

    private static String row(Activity activity, int position) {
        return (String) tracks(activity).getAdapter().getItem(position);
    }

    private static void choose(Activity activity, int position, String path) {
        ListView list = tracks(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(chooser).getView()).setText(path);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void tap(Activity activity, int position) {
        tracks(activity).performItemClick(null, position, position);
    }

    /** The text of the track info dialog (2) last shown, or "" when none was shown. */
    private static String infoText() {
        String text = "";
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && shadowOf((AlertDialog) dialog).getMessage() != null) {
                text = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return text;
    }

    @Test
    public void startListsTracksAndTheNextStartLoadsTheSavedFile() throws Exception {
        Activity activity = start();
        assertEquals(3, tracks(activity).getAdapter().getCount());
        assertTrue(row(activity, 0).startsWith("Track 1"));
        assertTrue(new File(activity.getFilesDir(), screen.getSimpleName() + ".playlist").exists());

        // a chosen file is saved with the playlist, and the next start lists it
        choose(activity, 0, trackFile.getAbsolutePath());
        assertTrue(row(activity, 0).contains(trackFile.getAbsolutePath()));
        Host.runStartedServices();
        Activity again = start();
        assertEquals(3, tracks(again).getAdapter().getCount());
        assertTrue(row(again, 0).contains(trackFile.getAbsolutePath()));
    }

    @Test
    public void tapOnATaggedLocalFileShowsItsTags() throws Exception {
        Activity activity = start();
        choose(activity, 0, trackFile.getAbsolutePath());
        tap(activity, 0);
        assertTrue(Host.waitUntil(() -> infoText().contains(shownTags[0])));
        for (String tag : shownTags) {
            assertTrue(infoText() + " lacks " + tag, infoText().contains(tag));
        }
    }

    @Test
    public void tapOnATrackWithoutLocalFileShowsItsOwnFields() throws Exception {
        Activity activity = start();
        tap(activity, 1);
        Host.idle();
        assertTrue(infoText(), infoText().contains("Track 2") || infoText().contains("track2.mp3"));
        assertFalse(infoText().contains("The Artist"));
    }

    @Test
    public void tapOnAFileThatIsNotAudioShowsTheToast() throws Exception {
        File broken = new File(trackFile.getParentFile(), "broken.mp3");
        assertTrue(broken.createNewFile());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getAbsolutePath()),
                new IllegalArgumentException("not audio"));
        Activity activity = start();
        choose(activity, 0, broken.getAbsolutePath());
        tap(activity, 0);
        String message = activity.getString(R.string.unable_to_get_track_info);
        assertTrue(Host.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", infoText());
    }

    @Test
    public void pathThatNamesNoFileIsRefused() throws Exception {
        Activity activity = start();
        String missing = new File(trackFile.getParentFile(), "missing.mp3").getAbsolutePath();
        choose(activity, 0, missing);
        assertEquals(activity.getString(R.string.no_such_file, missing), ShadowToast.getTextOfLatestToast());
        assertFalse(row(activity, 0).contains(missing));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
