/*
 * Subclass of Audioplayer that builds its four callbacks, each holding this instance. Static
 * forwarders let those callbacks call the base's artwork, clear and refresh helpers. Both info
 * paths write the info fields, with location taken from the item, push them through updateDisplay,
 * set showingTrackInfo and open dialog 2.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589397019_cbd8e68cc5 extends Audioplayer {

    /**
     * Written by the load listener, which is not among the files shown.
     */
    String trackErrorMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Both info paths set this to true before opening dialog 2.
     */
    boolean showingTrackInfo;

    static void showArtwork(Audioplayer_1589397019_cbd8e68cc5 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589397019_cbd8e68cc5 player) {
        // Order is title, artist, album, genre, comment, location.
        player.setInfo(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoLocation);
    }

    static void clearTrackInfo(Audioplayer_1589397019_cbd8e68cc5 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589397019_cbd8e68cc5 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // A new listener per request, holding the item it was made for.
        return new Audioplayer_1589397019_cbd8e68cc5_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589397019_cbd8e68cc5_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589397019_cbd8e68cc5_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589397019_cbd8e68cc5_InfoFailedRunnable(this);
    }
}
