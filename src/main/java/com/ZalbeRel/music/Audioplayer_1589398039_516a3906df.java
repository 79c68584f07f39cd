/*
 * Player screen whose four helpers write the fields below, then call these static methods. The
 * factory overrides wrap this screen, and the given AudioItem where there is one, in a helper, so
 * base-screen callbacks act on this instance. updateDisplay hands the six info fields to setInfo
 * in a fixed order, and the other static methods forward unchanged to the base screen.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589398039_516a3906df extends Audioplayer {

    /**
     * Latest message from a load error with code -3 or -1; other codes leave it unchanged.
     */
    String lastRetrieverError;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDetails;
    String infoComment;
    String infoLocation;
    /**
     * Set to true by both dialog-2 paths before they call showDialog(2).
     */
    boolean showingTrackInfo;

    static void showArtwork(Audioplayer_1589398039_516a3906df player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589398039_516a3906df player) {
        // The fourth argument is infoDetails, which the info listener fills from the track's
        // genre.
        player.setInfo(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoDetails, player.infoComment,
                player.infoLocation);
    }

    static void clearTrackInfo(Audioplayer_1589398039_516a3906df player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589398039_516a3906df player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589398039_516a3906df_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589398039_516a3906df_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589398039_516a3906df_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589398039_516a3906df_InfoFailedRunnable(this);
    }
}
