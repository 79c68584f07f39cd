/*
 * Drives one MediaPlayer per source, wrapped in Playback. play, playUrl and skip all reach
 * playSource, which releases the old player, prepares the new one asynchronously and leaves
 * starting it to onPrepared, which is expected to call startPlayer. Every state change goes
 * through setState, which broadcasts it locally, and completion, errors and stop release the
 * player and leave the foreground. FocusHelper pauses on a focus loss and resumes on a regain,
 * while subclasses supply the hooks, the notification actions and ids, and the way focus is
 * requested.
 */
package com.ZalbeRel.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the playlist manager hands it.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** PLAY: the uri to play (a raw resource, file or http uri), its title and its index in the playlist. */
    static final String EXTRA_URI = "com.ZalbeRel.music.extra.URI";
    static final String EXTRA_TITLE = "com.ZalbeRel.music.extra.TITLE";
    static final String EXTRA_INDEX = "com.ZalbeRel.music.extra.INDEX";
    /** URL: the address to play. */
    static final String EXTRA_URL = "com.ZalbeRel.music.extra.URL";
    /** Local broadcast of each state change, with the state's name and the player type. */
    static final String BROADCAST_STATE_CHANGE = "com.ZalbeRel.music.AudioService.broadcast.STATE_CHANGE";
    static final String EXTRA_STATE = "com.ZalbeRel.music.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.ZalbeRel.music.extra.PLAYER_TYPE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The playlist that playback moves through; shared by every instance. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    enum State { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    volatile State state = State.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    /** The current player; null while stopped. */
    Playback playback;
    FocusHelper focusHelper;
    /** The uri being played, its title and its index in the playlist (-1 when it has none). */
    private String source;
    private String title;
    /**
     * skip plays index + 1, so -1 makes the next skip start at the first track.
     */
    private int index = -1;

    protected abstract void onBufferingStart();

    protected abstract void onBufferingEnd();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackResumed();

    protected abstract void onSourceChanged(String source);

    /** A player event ("completion", "error") and the time it happened. */
    protected abstract void onMediaEvent(String event, long time);

    /** The actions the notification's buttons send back to the service. */
    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract int getNotificationId();

    /** Sent with each state change, so a screen knows which player changed. */
    abstract int getPlayerType();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    /** Gives up the audio focus that requestAudioFocus gained. */
    abstract void abandonAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop releases the player, so no player outlives the service.
        stop();
    }

    /**
     * Plays the intent's uri. An intent without one, or with the uri already playing, resumes
     * when paused.
     */
    void play(Intent playIntent) {
        String uri = playIntent.getStringExtra(EXTRA_URI);
        // For example, the same uri while Paused resumes, and while Playing or Preparing does
        // nothing; a null uri acts the same way.
        if (uri == null || uri.equals(source)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        // Set before playSource so that skip continues from this track; without the extra the
        // index is -1.
        index = playIntent.getIntExtra(EXTRA_INDEX, -1);
        playSource(uri, playIntent.getStringExtra(EXTRA_TITLE));
    }

    void playUrl(Intent urlIntent) {
        String url = urlIntent.getStringExtra(EXTRA_URL);
        // An address has no place in the playlist and serves as its own title.
        index = -1;
        playSource(url, url);
    }

    /** Plays the next track of the playlist, when it has one. */
    void skip() {
        Playlist current = playlist;
        // With 3 tracks and index 2 the check 3 >= 3 holds, so nothing plays and the index stays
        // where it is.
        if (current == null || index + 1 >= current.tracks.size()) {
            return;
        }
        // The index moves before playSource, so it stays advanced even when the source fails to
        // open.
        AudioItem item = current.tracks.get(++index);
        // A raw resource name has no slash; a file path or an address plays as it is.
        String uri = item.location.contains("/") ? item.location
                : "android.resource://" + getPackageName() + "/raw/" + item.location;
        playSource(uri, item.title);
    }

    /**
     * @param userRequest true for a pause the user asked for, which regaining audio focus does
     *                    not undo
     */
    void pause(boolean userRequest) {
        if (userRequest) {
            focusHelper.resumeOnGain = false;
        }
        // Only a playing player is paused; in any other state the call touches only the resume
        // flag.
        if (state == State.Playing) {
            playback.player.pause();
            setState(State.Paused);
            onPlaybackPaused();
            updateNotification(getTitle());
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent playIntent) {
        if (state == State.Paused) {
            // play resumes when the intent's uri is absent or is the current one, and starts the
            // new source otherwise.
            play(playIntent);
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // Skipped while Preparing or Stopped, and for sources with no known duration.
        if ((state == State.Playing || state == State.Paused) && playback.supports(Playback.Action.SEEK_TO)) {
            playback.seekTo(0);
        }
    }

    /** Releases the player, gives up audio focus and leaves the foreground. */
    void stop() {
        if (playback != null) {
            // The player is released before the reference is dropped. Clearing source lets the
            // same uri play again from the start.
            playback.player.release();
            playback = null;
        }
        source = null;
        abandonAudioFocus();
        // true also removes the notification.
        stopForeground(true);
        setState(State.Stopped);
    }

    /** Called once the player is prepared: buffering is over, and focus comes before the sound. */
    void startPlayer() {
        // Buffering ends and focus is requested before start, so no sound plays ahead of the focus
        // request.
        onBufferingEnd();
        requestAudioFocus();
        playback.player.start();
    }

    String getTitle() {
        return title;
    }

    void setState(State newState) {
        state = newState;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE_CHANGE)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType()));
    }

    /** Shows the text in the service's foreground notification, with a button for each action. */
    void updateNotification(String text) {
        // Notification channels exist from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The same id is used each time, so the notification is replaced rather than added.
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), actionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
                .build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private PendingIntent actionIntent(String action) {
        // All five use request code 0, yet each action still gives a distinct PendingIntent,
        // because intents that differ in action don't count as equal here.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    /** Prepares a new player for the uri; onPrepared starts it. */
    private void playSource(String uri, String newTitle) {
        // The old player is released before a new one replaces it, so two never play at once.
        if (playback != null) {
            playback.player.release();
        }
        source = uri;
        title = newTitle;
        onSourceChanged(uri);
        MediaPlayer player = new MediaPlayer();
        playback = new Playback(player);
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        // Completion stops playback rather than moving on to the next track.
        player.setOnCompletionListener(mp -> {
            onMediaEvent("completion", System.currentTimeMillis());
            stop();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            onMediaEvent("error", System.currentTimeMillis());
            stop();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(this, Uri.parse(uri));
        } catch (IOException e) {
            onMediaEvent("error", System.currentTimeMillis());
            stop();
            return;
        }
        // The state and the buffering hook come before prepareAsync, whose onPrepared may follow
        // at any later point.
        setState(State.Preparing);
        onBufferingStart();
        player.prepareAsync();
    }

    private void resume() {
        // Focus is requested before the player restarts, and the notification then marks the title
        // as playing.
        requestAudioFocus();
        playback.player.start();
        setState(State.Playing);
        onPlaybackResumed();
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * The MediaPlayer and the actions its source allows.
     */
    static class Playback {
        enum Action { SEEK_TO }

        final MediaPlayer player;

        Playback(MediaPlayer player) {
            this.player = player;
        }

        /** Seeking needs a known duration, which a live stream lacks. */
        boolean supports(Action action) {
            // The action itself is not checked; every action is judged by the duration alone.
            return player.getDuration() > 0;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /**
     * Requests and abandons audio focus, and follows its changes: a loss pauses playback, and
     * regaining focus resumes what the loss paused.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when the helper is built in onCreate, once the service has a context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /** Set when a focus loss paused playback. */
        boolean resumeOnGain;

        /**
         * The AudioFocusRequest form carries its own listener, while the stream-type form below
         * registers this helper as the listener.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Resumes only a pause that a focus loss caused and that is still in place.
                if (resumeOnGain && state == State.Paused) {
                    resume();
                }
                // Cleared on every gain, so a later gain never resumes an old pause.
                resumeOnGain = false;
            } else {
                // A permanent loss drops the request, so the next play asks again.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NO_FOCUS;
                }
                if (state == State.Playing) {
                    pause(false);
                    // Set after pause(false), which leaves the flag as it was, so the next gain
                    // resumes playback.
                    resumeOnGain = true;
                }
            }
        }
    }
}
