/*
 * Robolectric tests of PlaylistManager and its named twins. They cover expanding a playlist from
 * the app's string arrays, saving, loading with a maximum age, failures and a cancel, each
 * reported by a local broadcast with a status; the last status is also kept in shared preferences.
 * Each service is created by Robolectric, but its onHandleIntent is called by reflection on the
 * test thread, so an intent is fully handled before the asserts. A static current playlist, the
 * same object as AudioService.playlist, carries state between calls, and a test sets it before
 * SAVE or EXPAND.
 */
package com.ZalbeRel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action and broadcast prefix that PlaylistManager answers to; its extras use the separate
     * EXTRA prefix.
     */
    private static final String PM = "com.ZalbeRel.music.Audioplayer_1589396259_5424df0695.PlaylistManager.";
    private static final String EXTRA = "com.ZalbeRel.music.PlaylistManager.extra.";
    /** The fifteen twins, by the time and hash that name their class and action prefix. */
    private static final String[] TWINS = { "1588005310_6fab2cddec", "1589396182_a6d3c16823",
            "1589396535_d7ed32fdc3", "1589396673_071c3ae62c", "1589396842_aac408df26", "1589396926_8208809bd6",
            "1589397019_cbd8e68cc5", "1589397148_0897ff8171", "1589397294_7f16ffc4c6", "1589397423_823ef02efe",
            "1589398039_516a3906df", "1589398136_80e585e13c", "1589401070_d6a08c519b", "1589401201_a28d5be704" };

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast received, as "action suffix:status" (status when the broadcast carries one). */
    private final List<String> received = new ArrayList<>();

    /**
     * Registers a receiver for the five broadcasts under prefix; it is never unregistered, so in
     * the twin loop earlier receivers stay but only match their own prefixes.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example prefix + "broadcast.ERROR" with STATUS ERROR_SAVING is recorded as
                // "ERROR:ERROR_SAVING".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Expands from the four parallel resource arrays, and SAVE_AFTER_EXPANDING makes
     * PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String prefix, String filename) {
        return intent(prefix, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Creates the service as the system does and hands it the intent on this thread. */
    private IntentService handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        // Only create runs, and no startCommand, so the intent is handled only through the direct
        // call below.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        handle(controller.get(), intent);
        return controller.get();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod does not search superclasses, so each service class must declare
        // onHandleIntent itself; setAccessible reaches it when it is protected.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so idling it
        // records the broadcasts before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist basePlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "base";
        playlist.name = "Base";
        playlist.title = "Tones";
        playlist.description = "Three tones";
        playlist.author = "Maintainers";
        playlist.category = "Sounds";
        return playlist;
    }

    /** The metadata of basePlaylist and the tracks of the app's playlist arrays. */
    private void assertExpanded(Playlist playlist) {
        assertEquals("base", playlist.id);
        assertEquals("Tones", playlist.title);
        assertEquals("Three tones", playlist.description);
        assertEquals("Maintainers", playlist.author);
        assertEquals("Sounds", playlist.category);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] trackTypes = app.getResources().getStringArray(R.array.playlist_track_types);
        // There must be one track per file, and index, location, title, description and type must
        // line up with the same position in each array.
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.tracks.get(i);
            assertEquals(i, item.index);
            assertEquals(files[i], item.location);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertEquals(trackTypes[i], item.trackType);
        }
    }

    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() throws Exception {
        listen(PM);
        Playlist base = basePlaylist();
        // Expansion fills the current playlist, so one must be set first.
        PlaylistManager.setCurrentPlaylist(base);
        handle(PlaylistManager.class, expandIntent(PM, "playlist"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        // The playback service is handed the expanded playlist.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals("Base", PlaylistManager.getCurrentPlaylist().name);
        assertExpanded(PlaylistManager.getCurrentPlaylist());

        // With the current playlist cleared, the loaded one can only come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        received.clear();
        handle(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals(List.of("PLAYLIST_LOADED"), received);
        // A save leaves SAVED, and a load of that file leaves FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Base", loaded.name);
        assertExpanded(loaded);
    }

    @Test
    public void loadKeepsToTheMaximumAge() throws Exception {
        listen(PM);
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        handle(PlaylistManager.class, intent(PM, "SAVE", "playlist"));
        // Without the extra a file may be a day old.
        handle(PlaylistManager.class, intent(PM, "LOAD", "playlist"));
        // Sleeping 10 ms makes the file older than the 1 ms limit, which gives NOT_LOADED with
        // STALE.
        Thread.sleep(10);
        handle(PlaylistManager.class, intent(PM, "LOAD", "playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, PlaylistManager.readStatus(app));
        // The expected list shows that a maximum age of 0 loads the file again.
        handle(PlaylistManager.class, intent(PM, "LOAD", "playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), received);
    }

    /** A file that is not a playlist: its loader fails without an exception. */
    private void writeCorrupt(String filename) throws Exception {
        // openFileOutput writes into the app's private files, where LOAD looks the name up.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        listen(PM);
        // A missing file gives NOT_LOADED:NOT_FOUND, an empty name gives ERROR:ERROR_LOADING, and
        // a save with no current playlist gives ERROR:ERROR_SAVING, which is also the stored
        // status.
        handle(PlaylistManager.class, intent(PM, "LOAD", "missing"));
        handle(PlaylistManager.class, intent(PM, "LOAD", ""));
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.class, intent(PM, "SAVE", "playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), received);
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
        // The current playlist is still null, so the expansion fails as the fourth broadcast.
        handle(PlaylistManager.class, expandIntent(PM, "playlist"));
        assertEquals("ERROR:ERROR_EXPANDING", received.get(3));
        writeCorrupt("corrupt");
        // A corrupt file gives NOT_LOADED:ERROR_LOADING and leaves the current playlist null.
        handle(PlaylistManager.class, intent(PM, "LOAD", "corrupt"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", received.get(4));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheLoadsAndExpansionsThatFollow() throws Exception {
        listen(PM);
        PlaylistManager.setCurrentPlaylist(basePlaylist());
        IntentService service = handle(PlaylistManager.class, intent(PM, "SAVE", "playlist"));
        // The cancel goes through onStartCommand of the same instance; the LOAD and EXPAND that
        // follow must both fail as cancelled.
        service.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
        handle(service, intent(PM, "LOAD", "playlist"));
        handle(service, expandIntent(PM, "playlist"));
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }

    @Test
    public void statusStandsInThePreferencesTheGetterNames() throws Exception {
        // The twin uses its own prefix, and its status is stored under "STATUS" in the preferences
        // that getPrefsName names.
        handle(Audioplayer_1589396926_8208809bd6_PlaylistManager.class,
                intent("com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.", "LOAD", "missing"));
        assertEquals("NOT_FOUND", app.getSharedPreferences(
                Audioplayer_1589396926_8208809bd6_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
    }

    @Test
    public void everyTwinExpandsSavesAndLoadsBack() throws Exception {
        // Each twin is loaded by name, so a missing class fails with ClassNotFoundException.
        for (String twin : TWINS) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                    "com.ZalbeRel.music.Audioplayer_" + twin + "_PlaylistManager");
            String prefix = "com.ZalbeRel.music.Audioplayer_" + twin + ".PlaylistManager.";
            // Each names its static setter and getter of the current playlist its own way.
            Method setter = null;
            Method getter = null;
            // The getter is taken to be the static no-argument method returning Playlist, and the
            // setter the static method taking one Playlist; if none is found, invoke fails on
            // null.
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Playlist.class
                        && method.getParameterCount() == 0) {
                    getter = method;
                } else if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == Playlist.class) {
                    setter = method;
                }
            }
            received.clear();
            listen(prefix);
            setter.invoke(null, basePlaylist());
            handle(type, expandIntent(prefix, twin));
            assertSame(twin, getter.invoke(null), AudioService.playlist);
            // The cast makes invoke receive a one-element array holding null, not a null argument
            // array, which would mean no arguments.
            setter.invoke(null, (Playlist) null);
            handle(type, intent(prefix, "LOAD", twin));
            // Written again for each twin; the content never changes.
            writeCorrupt("corrupt");
            handle(type, intent(prefix, "LOAD", "corrupt"));
            assertEquals(twin, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                    "PLAYLIST_NOT_LOADED:ERROR_LOADING"), received);
            Playlist loaded = (Playlist) getter.invoke(null);
            assertSame(twin, loaded, AudioService.playlist);
            assertExpanded(loaded);
        }
    }
}
