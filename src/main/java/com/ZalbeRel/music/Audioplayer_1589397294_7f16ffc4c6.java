/*
 * Player screen whose helpers write five of its own fields plus the inherited genre and
 * errorMessage. They then call updateDisplay, which pushes title, artist, album, genre, lyrics and
 * trackUri to setInfo in that order. Each factory override wraps this screen, and the given
 * AudioItem where there is one, in a helper, so base-screen callbacks act on this instance. The
 * static methods forward unchanged to the base screen's versions.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields (and the base screen's
 * errorMessage and genre) and call these methods, which hand on to the base screen.
 */
public class Audioplayer_1589397294_7f16ffc4c6 extends Audioplayer {

    String trackTitle;
    String artist;
    String album;
    String lyrics;
    String trackUri;
    /**
     * Raised by both the info listener and the no-info runnable just before they open dialog 2.
     */
    boolean infoReady;

    static void showArtwork(Audioplayer_1589397294_7f16ffc4c6 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589397294_7f16ffc4c6 player) {
        // genre here is the inherited field, which the helpers write directly alongside this
        // class's own fields.
        player.setInfo(player.trackTitle, player.artist, player.album, player.genre, player.lyrics, player.trackUri);
    }

    static void clearTrackInfo(Audioplayer_1589397294_7f16ffc4c6 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589397294_7f16ffc4c6 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589397294_7f16ffc4c6_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589397294_7f16ffc4c6_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589397294_7f16ffc4c6_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589397294_7f16ffc4c6_InfoFailedRunnable(this);
    }
}
