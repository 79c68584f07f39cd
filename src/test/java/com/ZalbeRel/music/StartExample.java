/*
 * Runs the app's start path once in Robolectric and prints the screen's list, the panel after a
 * tap and the info dialog after a long press, instead of asserting. Media info and metadata for
 * the three tones are registered first. Tapping a track only records a started service intent, so
 * the test builds SoundboardService itself from that intent and runs its command.
 */
package com.ZalbeRel.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, in Robolectric: launches Audioplayer, taps the first track, long-presses it and
 * prints what the screen shows. Run it with {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends ScreenHost {

    @Test
    public void start() {
        // The host's stand-ins: the audio cache answers the screen's bind (ScreenHost), and the
        // app's sounds have media info (1 s long) and tags.
        for (String tone : new String[] {"tone_low", "tone_mid", "tone_high"}) {
            // A 1000 ms duration and no preparation delay let the player prepare at once; the
            // metadata feeds the tags the dialog shows.
            ShadowMediaPlayer.addMediaInfo(AudioplayerTest.source(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(AudioplayerTest.source(tone), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Music");
            ShadowMediaMetadataRetriever.addMetadata(AudioplayerTest.source(tone), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }

        // Start: the screen loads its playlist through PlaylistManager, which runs as the system would.
        Audioplayer screen = start(Audioplayer.class);
        RecyclerView list = screen.findViewById(R.id.tracks);
        System.out.println("List:");
        // Only the rows the RecyclerView has laid out are children, so only visible tracks are
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View track = list.getChildAt(i);
            System.out.println("  " + ((TextView) track.findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) track.findViewById(R.id.track_description)).getText());
        }

        // Tap: the screen starts SoundboardService, which plays the track.
        list.getChildAt(0).performClick();
        // Waits until the tap has shown the panel, so the start intent has been issued before it
        // is read.
        AudioplayerTest.await(() -> screen.findViewById(R.id.panel).getVisibility() == View.VISIBLE);
        Intent play = AudioplayerTest.started(SoundboardService.class);
        // Robolectric records started services without running them, so the recorded intent is
        // delivered here as one command.
        ServiceController<SoundboardService> service = Robolectric.buildService(SoundboardService.class, play).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        System.out.println("Panel: " + ((TextView) screen.findViewById(R.id.panel_title)).getText()
                + " (player " + service.get().state + ")");

        // Long press: "Loading…", then the info dialog.
        list.getChildAt(0).performLongClick();
        // Waits until the loading dialog has been replaced by a newer dialog, which is then read
        // as the info AlertDialog.
        AudioplayerTest.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Info dialog: " + shadowOf(info).getTitle() + "\n  "
                + shadowOf(info).getMessage().toString().replace("\n", "\n  "));
        // Only the service built here is destroyed; the screen and the cache are ended by
        // ScreenHost's @After.
        service.destroy();
    }
}
