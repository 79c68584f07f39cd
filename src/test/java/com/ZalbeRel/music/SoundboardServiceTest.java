/*
 * Drives SoundboardService through its start intents, one command at a time, against Robolectric's
 * shadow media player and audio manager. Each send starts the same service instance and then runs
 * the main looper, so prepare, completion and focus callbacks land before the assertions read the
 * service's state, playback and notification. Media info for the raw tones is registered before
 * each test. The static playlist is cleared afterwards because the skip test sets it through
 * AudioService.onPlaylistLoaded.
 */
package com.ZalbeRel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Every action name is appended to this prefix, so intent("PLAY") carries the full action
     * string the service matches.
     */
    private static final String ACTION = "com.ZalbeRel.music.soundboard.action.";
    private static final String RAW = "android.resource://com.ZalbeRel.music/raw/";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests script the next focus response and read back the last focus request
     * and the last abandoned one.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        // ShadowMediaPlayer can only prepare sources it has info for, so each tone gets one before
        // any test plays it.
        for (String tone : new String[] {"tone_low", "tone_mid", "tone_high"}) {
            media(RAW + tone);
        }
    }

    @After
    public void tearDown() {
        // The playlist is static and would otherwise carry over into the next test's SKIP
        // behaviour.
        AudioService.playlist = null;
    }

    private static void media(String uri) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so prepare
        // completes on the next looper run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, context, SoundboardService.class);
    }

    /** Starts the service with the intent, then runs what the main looper holds. */
    private void send(Intent intent) {
        // The service is created only on the first send; later sends reuse it, so state carries
        // from one command to the next.
        if (controller == null) {
            controller = Robolectric.buildService(SoundboardService.class, intent).create();
            service = controller.get();
        }
        // Every command is delivered with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the service posted, such as the prepared callback, so a PLAY is already
        // Playing when send returns.
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        send(intent(action));
    }

    private void play(String tone) {
        send(intent("PLAY").putExtra(AudioService.EXTRA_URI, RAW + tone).putExtra(AudioService.EXTRA_TITLE, tone));
    }

    private ShadowMediaPlayer player() {
        // Reads the current playback's player, so it fails once STOP has set playback to null.
        return shadowOf(service.playback.player);
    }

    @Test
    public void playPreparesAndPlaysInTheForeground() {
        List<Intent> changes = new ArrayList<>();
        // Registered before the first command, so it sees the Preparing broadcast as well as
        // Playing.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter(AudioService.BROADCAST_STATE_CHANGE));
        play("tone_low");

        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(player().isReallyPlaying());
        assertEquals(DataSource.toDataSource(context, Uri.parse(RAW + "tone_low")), player().getDataSource());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("tone_low (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, notification.actions.length);
        assertEquals("Preparing", changes.get(0).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Playing", changes.get(1).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, changes.get(1).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void secondPlayAndRewindGoBackToTheStart() {
        play("tone_low");
        // The shadow player advances its position with the looper clock, so 300 ms of idling
        // leaves it at 300.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(300, player().getCurrentPositionRaw());
        // Playing the same uri again restarts at 0 rather than continuing from 300.
        play("tone_low");
        assertEquals(0, player().getCurrentPositionRaw());
        assertEquals(AudioService.State.Playing, service.state);

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        send("REWIND");
        assertEquals(0, player().getCurrentPositionRaw());
    }

    @Test
    public void pauseAndResumeFollowTheirNames() {
        // With nothing paused, PLAY_IF_PAUSED leaves the service Stopped even though a uri is
        // given.
        send(intent("PLAY_IF_PAUSED").putExtra(AudioService.EXTRA_URI, RAW + "tone_low"));
        assertEquals(AudioService.State.Stopped, service.state);
        play("tone_low");
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // In the paused state the notification text is the bare title, without the " (playing)"
        // suffix.
        assertEquals("tone_low", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // A second PAUSE_IF_PLAYING while already paused changes nothing.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.state);
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Playing, service.state);
        send("PAUSE");
        assertEquals(AudioService.State.Paused, service.state);
        // PLAY without a uri resumes
        send("PLAY");
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void skipPlaysTheNextTrackUntilTheLast() {
        Playlist list = new Playlist();
        for (String tone : new String[] {"tone_low", "tone_mid"}) {
            AudioItem item = new AudioItem();
            // Locations are bare names; the SKIP assertion shows the service plays them as RAW
            // plus the location.
            item.location = tone;
            item.title = tone + " title";
            list.tracks.add(item);
        }
        AudioService.onPlaylistLoaded(list);
        // Index 0 tells the service where it is in the list, so the first SKIP moves to index 1,
        // tone_mid.
        send(intent("PLAY").putExtra(AudioService.EXTRA_URI, RAW + "tone_low").putExtra(AudioService.EXTRA_INDEX, 0));
        send("SKIP");
        assertEquals(DataSource.toDataSource(context, Uri.parse(RAW + "tone_mid")), player().getDataSource());
        assertEquals("tone_mid title", service.getTitle());
        assertEquals(AudioService.State.Playing, service.state);
        // At the last track a SKIP keeps tone_mid as the source instead of wrapping around or
        // stopping.
        send("SKIP");
        assertEquals(DataSource.toDataSource(context, Uri.parse(RAW + "tone_mid")), player().getDataSource());
    }

    @Test
    public void urlPlaysItsAddress() {
        // The URL needs its own media info, or the shadow player could not prepare it.
        media("http://localhost/tone.wav");
        send(intent("URL").putExtra(AudioService.EXTRA_URL, "http://localhost/tone.wav"));
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(DataSource.toDataSource("http://localhost/tone.wav"), player().getDataSource());
    }

    @Test
    public void stopReleasesAndGivesUpFocus() {
        play("tone_low");
        // The shadow is taken before STOP because player() fails once playback is null.
        ShadowMediaPlayer released = player();
        send("STOP");
        assertEquals(AudioService.State.Stopped, service.state);
        assertEquals(ShadowMediaPlayer.State.END, released.getState());
        assertNull(service.playback);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The request abandoned is the same object the service keeps in audioFocusRequest.
        assertSame(service.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void completionAndErrorsStop() throws Exception {
        play("tone_low");
        // Idling for the full 1000 ms duration lets the player complete, and completion leaves the
        // service Stopped.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.State.Stopped, service.state);

        // Makes setting tone_mid as the data source throw IOException, and that failure also ends
        // in Stopped with no playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(RAW + "tone_mid")), new IOException());
        play("tone_mid");
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(service.playback);
    }

    @Test
    public void becomingNoisyPauses() {
        play("tone_low");
        // A system broadcast rather than a local one; it reaches the service's receiver only when
        // the looper runs.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test
    public void refusedFocusLeavesFocusStateForALaterTry() {
        // Only the next request fails, so the second PLAY asks again and gets focus.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play("tone_low");
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play("tone_mid");
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void focusLossPausesAndGainResumesUnlessTheUserPaused() {
        play("tone_low");
        // The listener is called directly to stand for the system, with no real focus change.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.state);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A user pause during the transient loss means the later gain leaves playback Paused.
        send("PAUSE");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.state);
    }
}
