/*
 * Player screen whose four helpers write the details fields below and lastRetrieveError, then call
 * these static methods. The factory overrides wrap this screen, and the given AudioItem where
 * there is one, so base-screen callbacks act on this instance. updateDisplay passes the six
 * details fields to setInfo in a fixed order, and the other static methods forward unchanged to
 * the base screen.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589401201_a28d5be704 extends Audioplayer {

    /**
     * Holds a load-error message, written by the load listener.
     */
    String lastRetrieveError;

    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsLocation;
    boolean trackDetailsShown;

    static void showArtwork(Audioplayer_1589401201_a28d5be704 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589401201_a28d5be704 player) {
        // Order is title, artist, album, year, comment, location; detailsYear is the fourth
        // argument.
        player.setInfo(player.detailsTitle, player.detailsArtist, player.detailsAlbum, player.detailsYear,
                player.detailsComment, player.detailsLocation);
    }

    static void clearTrackInfo(Audioplayer_1589401201_a28d5be704 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589401201_a28d5be704 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589401201_a28d5be704_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589401201_a28d5be704_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589401201_a28d5be704_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589401201_a28d5be704_InfoFailedRunnable(this);
    }
}
