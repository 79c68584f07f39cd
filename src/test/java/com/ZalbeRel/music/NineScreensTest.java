/*
 * One Robolectric test over nine Audioplayer subclasses: each must build its long-press dialog
 * message from its own mix of tags, and a tap must send the same PLAY intent. It reuses the static
 * helpers of AudioplayerTest.
 */
package com.ZalbeRel.music;

import static com.ZalbeRel.music.AudioplayerTest.RAW;
import static com.ZalbeRel.music.AudioplayerTest.awaitStarted;
import static com.ZalbeRel.music.AudioplayerTest.list;
import static com.ZalbeRel.music.AudioplayerTest.longPress;
import static com.ZalbeRel.music.AudioplayerTest.tags;
import static com.ZalbeRel.music.AudioplayerTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NineScreensTest extends ScreenHost {

    @Test
    public void eachScreenShowsTheTagsThroughItsOwnFieldsAndPlaysThroughItsOwnListener() {
        // All six tag keys are set, so the fields each screen picks show in its message.
        tags("tone_low", "" + MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged",
                "" + MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester",
                "" + MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones",
                "" + MediaMetadataRetriever.METADATA_KEY_YEAR, "2020",
                "" + MediaMetadataRetriever.METADATA_KEY_GENRE, "Test",
                "" + MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Writer");
        String description = "A short tone at 330 Hz";
        // Pairs of screen class and expected message; every dialog title is the playlist title,
        // "Low tone".
        Object[] screensAndDialogs = {
            Audioplayer_1589396842_aac408df26.class, "Tester\nWriter\nTest\n" + description,
            Audioplayer_1589396926_8208809bd6.class, "Tester\nTones\n2020\n" + description,
            Audioplayer_1589397019_cbd8e68cc5.class, "Tester\nTones\nTest\ntone_low",
            Audioplayer_1589397148_0897ff8171.class, "Tester\nTones\nTest\n" + description,
            Audioplayer_1589397294_7f16ffc4c6.class, "Tester\nTones\nTest\ntone_low",
            Audioplayer_1589397423_823ef02efe.class, "Tester\nTones\nTest\ntone_low",
            Audioplayer_1589398039_516a3906df.class, "Tester\nTones\nTest\ntone_low",
            Audioplayer_1589401070_d6a08c519b.class, "Tester\nTones\n" + description,
            Audioplayer_1589401201_a28d5be704.class, "Tester\nTones\n2020\ntone_low",
        };
        for (int i = 0; i < screensAndDialogs.length; i += 2) {
            // asSubclass fails if an entry is not an Audioplayer.
            Audioplayer screen = start(((Class<?>) screensAndDialogs[i]).asSubclass(Audioplayer.class));
            String name = screen.getClass().getSimpleName();
            // The simple class name is the assert message, so a failure names the screen.
            assertEquals(name, "Low tone|" + screensAndDialogs[i + 1], text(longPress(screen, 0)));

            // Every screen must send PLAY with the raw tone_low URI and the playlist title.
            list(screen).getChildAt(0).performClick();
            Intent play = awaitStarted(SoundboardService.class);
            assertEquals(name, "com.ZalbeRel.music.soundboard.action.PLAY", play.getAction());
            assertEquals(name, RAW + "tone_low", play.getStringExtra(AudioService.EXTRA_URI));
            assertEquals(name, "Low tone", play.getStringExtra(AudioService.EXTRA_TITLE));
        }
    }
}
