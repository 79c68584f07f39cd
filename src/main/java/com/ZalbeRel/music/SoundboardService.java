/*
 * Plays soundboard audio as an AudioService, mapping action strings given to onStartCommand onto
 * play, pause, skip, stop, rewind, URL playback and conditional play or pause. Audio focus is
 * requested and abandoned through focusHelper, and focusState tracks whether focus is held. On
 * Android O and later this uses a cached AudioFocusRequest, and on earlier versions the
 * stream-based call. A receiver registered in onCreate and unregistered in onDestroy turns
 * audio-becoming-noisy broadcasts into a PAUSE intent handled inside this service.
 */
package com.ZalbeRel.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is passed straight to onStartCommand rather than sent through the system,
            // so the pause runs on this instance within the receiver callback. Its PAUSE action
            // reaches the branch that calls pause(true).
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.ZalbeRel.music.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ZalbeRel.music.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onBufferingStart() {
    }

    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        return "com.ZalbeRel.music.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ZalbeRel.music.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ZalbeRel.music.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ZalbeRel.music.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ZalbeRel.music.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPlayerType() {
        return 2;
    }

    @Override
    final void play(Intent playIntent) {
        // Restart from the beginning when already playing
        if (state == State.Playing && playback != null && playback.supports(Playback.Action.SEEK_TO)) {
            playback.seekTo(0);
        }
        // The seek happens first, so super.play continues from position 0. The supports(SEEK_TO)
        // check keeps players that cannot seek from being asked to.
        super.play(playIntent);

    }

    // Audio focus for Soundboard playback
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, because abandoning focus on API 26+ needs the same request object
        // that was used to request it. The listener and attributes stay fixed from the first
        // build.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // focusState changes to FOCUSED only when the request succeeds, so a failed or skipped
        // request leaves a later call free to try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only request audio focus if we don't have it
            if (focusState != FocusState.FOCUSED && focusHelper != null
                    && focusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            // Only request audio focus if we don't have it
            if (focusState != FocusState.FOCUSED && focusHelper != null
                    && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus: on O and later it abandons with the same cached request, and
        // focusState returns to NO_FOCUS only if abandoning succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only abandon audio focus if we have it
            if (focusState == FocusState.FOCUSED && focusHelper != null
                    && focusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            // Only abandon audio focus if we have it
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    protected final void onMediaEvent(String event, long time) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Context context = getApplicationContext();

            // Registered on the application context, and onDestroy unregisters on that same
            // context, so the pair must keep matching. Any exception here is ignored, so creation
            // still completes.
            context.registerReceiver(becomingNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception e) {
            //Do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Context context = getApplicationContext();

            // Runs after super.onDestroy. An exception, such as when registration had failed and
            // the receiver was never registered, is ignored.
            context.unregisterReceiver(becomingNoisyReceiver);

        } catch (Exception e) {
            //Do nothing
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state changes to Playing before the notification shows the title with the playing
        // label and before the player starts.
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, or an action that matches none of the branches, does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ZalbeRel.music.soundboard.action.PLAY".equals(action)) {
                play(intent);

            } else if ("com.ZalbeRel.music.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.ZalbeRel.music.soundboard.action.SKIP".equals(action)) {
                skip();

            } else if ("com.ZalbeRel.music.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.ZalbeRel.music.soundboard.action.REWIND".equals(action)) {
                rewind();

            } else if ("com.ZalbeRel.music.soundboard.action.URL".equals(action)) {
                // Play media from URL
                playUrl(intent);
            } else if ("com.ZalbeRel.music.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();

            } else if ("com.ZalbeRel.music.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                // Only play if currently paused
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system won't recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
