/*
 * Robolectric tests of the Audioplayer screen and its named subclasses: the list built from
 * PlaylistManager's playlist, the PLAY intent a tap sends to SoundboardService, the error message
 * for a missing or unreadable source, the long-press info dialog, and a remote address played
 * first from itself and then from the cache. Tags come from ShadowMediaMetadataRetriever data
 * keyed by each tone's raw-resource URI. Services the screen starts are pulled from the
 * application's started-service queue and run by hand. The helpers poll the main looper because
 * the tag reads answer from another thread, and NineScreensTest reuses them as static imports.
 */
package com.ZalbeRel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest extends ScreenHost {
    /**
     * A tone name appended to this gives the URI a row plays, for example RAW + "tone_mid".
     */
    static final String RAW = "android.resource://com.ZalbeRel.music/raw/";

    /**
     * Takes key and value pairs, the key being a METADATA_KEY number as a string; an odd count
     * overruns on keysAndValues[i + 1].
     */
    static void tags(String tone, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(source(tone), Integer.parseInt(keysAndValues[i]), keysAndValues[i + 1]);
        }
    }

    static DataSource source(String tone) {
        // Built from the same URI the screen reads, so registered tags and exceptions reach only
        // that tone.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(RAW + tone));
    }

    /** Runs the main looper until done holds, giving the Retriever's thread time to answer. */
    static void await(BooleanSupplier done) {
        // Up to 500 rounds, each advancing the main looper 10 ms and sleeping 5 ms; the assert
        // fails the test once the rounds run out.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next service started with the given class, others passed over. */
    static Intent started(Class<?> service) {
        Intent intent;
        do {
            // Each call removes an intent from the queue, so intents of other classes are dropped;
            // the result is null once the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    static Intent awaitStarted(Class<?> service) {
        // The one-slot array keeps the intent from the call that found it, because started removes
        // it from the queue.
        Intent[] found = new Intent[1];
        await(() -> (found[0] = started(service)) != null);
        return found[0];
    }

    /** Runs each PlaylistManager intent the screen starts, as the system would; returns their actions. */
    static List<String> runPlaylistManager() {
        List<String> actions = new ArrayList<>();
        // Handles each queued PlaylistManager intent on this thread, then idles the main looper so
        // the screen reacts and may queue the next one, as LOAD does EXPAND; the actions are
        // recorded without the prefix, for example "action.LOAD".
        for (Intent intent; (intent = started(PlaylistManager.class)) != null; ShadowLooper.idleMainLooper()) {
            // Calling onHandleIntent directly finishes the work before the looper idles, rather
            // than on the service's worker thread.
            Robolectric.buildIntentService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            actions.add(intent.getAction().substring(PlaylistManager.getActionPrefix().length()));
        }
        return actions;
    }

    static RecyclerView list(Audioplayer screen) {
        return screen.findViewById(R.id.tracks);
    }

    static List<String> titles(Audioplayer screen) {
        List<String> titles = new ArrayList<>();
        // getChildAt covers only the rows laid out, so this lists the visible titles.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    static AlertDialog longPress(Audioplayer screen, int position) {
        return info(() -> list(screen).getChildAt(position).performLongClick());
    }

    /** Runs the long press; returns the info dialog it ends in, or null for a toast. */
    static AlertDialog info(Runnable longPress) {
        longPress.run();
        // A long press must first show a ProgressDialog while the tags are read.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        int toasts = ShadowToast.shownToastCount();
        // Stops when a different dialog replaces the progress dialog or a new toast has been
        // shown.
        await(() -> ShadowDialog.getLatestDialog() != loading || ShadowToast.shownToastCount() > toasts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != loading ? (AlertDialog) dialog : null;
    }

    static String text(AlertDialog dialog) {
        // For example "Middle tone|" for a dialog with a title and no message text.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void listShowsTheExpandedPlaylistAndASecondStartLoadsTheSavedOne() {
        List<String> tones = Arrays.asList("Low tone", "Middle tone", "High tone");
        Audioplayer first = start(Audioplayer.class, false);
        // The first start has no saved playlist, so it loads and then expands; the second start
        // only loads what the first one saved.
        assertEquals(Arrays.asList("action.LOAD", "action.EXPAND"), runPlaylistManager());
        assertEquals(tones, titles(first));

        Audioplayer second = start(Audioplayer.class, false);
        assertEquals(Arrays.asList("action.LOAD"), runPlaylistManager());
        assertEquals(tones, titles(second));
        assertEquals("A short tone at 330 Hz",
                ((TextView) list(second).getChildAt(0).findViewById(R.id.track_description)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackAndShowsThePanelUntilPlaybackStops() {
        Audioplayer screen = start(Audioplayer.class);
        list(screen).getChildAt(1).performClick();
        // A tap on row 1 sends PLAY with that row's URI, title and index 1.
        Intent play = awaitStarted(SoundboardService.class);
        assertEquals("com.ZalbeRel.music.soundboard.action.PLAY", play.getAction());
        assertEquals(RAW + "tone_mid", play.getStringExtra(AudioService.EXTRA_URI));
        assertEquals("Middle tone", play.getStringExtra(AudioService.EXTRA_TITLE));
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_INDEX, -1));
        View panel = screen.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Middle tone", ((TextView) screen.findViewById(R.id.panel_title)).getText().toString());

        // The service plays the 1 s tone to its end; its Stopped broadcast fades the panel out.
        ShadowMediaPlayer.addMediaInfo(source("tone_mid"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(SoundboardService.class, play).create().startCommand(0, 1);
        // At 500 ms the panel is still shown; two seconds later the tone has ended and the panel
        // is gone.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aMissingOrUnreadableSourceKeepsItsMessageAndPlaysNothing() {
        Audioplayer screen = start(Audioplayer.class);
        AudioItem missing = new AudioItem();
        // A path that does not exist; the screen's errorMessage becomes the location itself.
        missing.location = "/nowhere/tone.wav";
        screen.playTrack(missing);
        await(() -> missing.location.equals(screen.errorMessage));

        // With reading made to fail, errorMessage is "tone_high", the tone's name, and no
        // SoundboardService is started.
        ShadowMediaMetadataRetriever.addException(source("tone_high"), new IllegalArgumentException());
        list(screen).getChildAt(2).performClick();
        await(() -> "tone_high".equals(screen.errorMessage));
        assertNull(started(SoundboardService.class));
        assertEquals(View.GONE, screen.findViewById(R.id.panel).getVisibility());
    }

    @Test
    public void longPressShowsTheTagsOrTheTitleOrTheToast() {
        Audioplayer screen = start(Audioplayer.class);
        // The dialog title is the playlist title; the 61000 ms duration is shown as 01:01, one
        // minute and one second.
        tags("tone_low", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester",
                "" + MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones",
                "" + MediaMetadataRetriever.METADATA_KEY_GENRE, "Test",
                "" + MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        assertEquals("Low tone|Tester\nTones\nTest\n01:01", text(longPress(screen, 0)));
        // No tags: the title alone
        assertEquals("Middle tone|", text(longPress(screen, 1)));

        // A failed read shows the toast instead of a dialog, so longPress returns null.
        ShadowMediaMetadataRetriever.addException(source("tone_high"), new IllegalArgumentException());
        assertNull(longPress(screen, 2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachNamedScreenShowsTheTagsThroughItsOwnFields() {
        // Each subclass builds the message from its own choice of tags: one adds the tag title as
        // a line, and another uses it as the dialog title.
        tags("tone_low", "" + MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged",
                "" + MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester",
                "" + MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones",
                "" + MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals("Low tone|Tagged\nTester\nTones\ntone_low",
                text(longPress(start(Audioplayer_1589396259_5424df0695.class), 0)));
        assertEquals("Low tone|Tester\nTones\n2020\ntone_low",
                text(longPress(start(Audioplayer_1589396182_a6d3c16823.class), 0)));
        assertEquals("Tagged|Tester\nTones\ntone_low",
                text(longPress(start(Audioplayer_1589396673_071c3ae62c.class), 0)));
        assertEquals("Low tone|Tester\nTones\n2020\nA short tone at 330 Hz",
                text(longPress(start(Audioplayer_1589398136_80e585e13c.class), 0)));
    }

    @Test
    public void anAddressPlaysFromItselfWhileTheCacheDownloadsItThenFromTheCache() throws IOException {
        // A four-byte body served as audio/wav to every request.
        byte[] sound = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Audioplayer screen = start(Audioplayer.class);
            AudioItem item = new AudioItem();
            item.title = "Remote tone";
            item.location = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            // Not stored yet: no tags can be read, so the info dialog has the title alone
            assertEquals("Remote tone|", text(info(() -> screen.showTrackInfo(item))));

            // The first play both asks the cache to download the address and plays straight from
            // it.
            screen.playTrack(item);
            // started takes the cache's intent off the queue first; awaitStarted then finds the
            // SoundboardService intent after it.
            Intent download = started(AudioCacheService.class);
            assertEquals(item.location, awaitStarted(SoundboardService.class).getStringExtra(AudioService.EXTRA_URI));

            // The download intent goes to the cache controller, and the FileDownloader it starts
            // is run by hand.
            cache.withIntent(download).startCommand(0, 2);
            Robolectric.buildService(FileDownloader.class, awaitStarted(FileDownloader.class)).create().startCommand(0, 1);
            await(() -> cache.get().isStored(item.location));
            // Once stored, a second play sends the file URI of the cached copy.
            screen.playTrack(item);
            assertEquals(Uri.fromFile(new File(cache.get().getCachePath(item.location))).toString(),
                    awaitStarted(SoundboardService.class).getStringExtra(AudioService.EXTRA_URI));
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            server.stop(0);
        }
    }
}
