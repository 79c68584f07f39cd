package com.ZalbeRel.music;

import android.app.Service;
import android.media.MediaPlayer;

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

    /** The playlist that playback moves through; shared by every instance. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
