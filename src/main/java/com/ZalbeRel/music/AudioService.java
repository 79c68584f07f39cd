package com.ZalbeRel.music;

import android.app.Service;
import android.media.MediaPlayer;

/**
 * Plays the tracks of the playlist that the playlist manager hands it.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The playlist that playback moves through; shared by every instance. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
