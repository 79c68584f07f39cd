/*
 * Player screen that keeps six text fields and a flag for its track-info dialog, and gives each
 * base-screen callback to a separate helper object. The four factory overrides wrap this screen,
 * plus the given AudioItem where there is one, so every callback lands back on this instance. The
 * helpers write the fields and then call updateDisplay, which passes them to setInfo in a fixed
 * order. The static wrappers forward unchanged to the base screen's methods of the same name.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589397148_0897ff8171 extends Audioplayer {

    /**
     * Written only by the load listener, and only for error codes -3 and -1; any other code leaves
     * the earlier value in place.
     */
    String retrieverErrorType;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoDialogRequested;

    static void showArtwork(Audioplayer_1589397148_0897ff8171 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589397148_0897ff8171 player) {
        // Argument order is title, artist, album, genre, comment, description, so every field must
        // be written before this runs.
        player.setInfo(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoDescription);
    }

    static void clearTrackInfo(Audioplayer_1589397148_0897ff8171 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589397148_0897ff8171 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589397148_0897ff8171_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589397148_0897ff8171_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589397148_0897ff8171_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589397148_0897ff8171_InfoFailedRunnable(this);
    }
}
