/*
 * Subclass of Audioplayer that builds its four callbacks, each holding this instance. Static
 * forwarders let those callbacks call the base's artwork, clear and refresh helpers. Both info
 * paths fill the trackInfo fields, push them through updateDisplay, set trackInfoRequested and
 * open dialog 2. The load listener stores selected error messages in lastErrorMessage.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589396926_8208809bd6 extends Audioplayer {

    /**
     * Set only for load errors with codes -3 or -1; otherwise it keeps its previous value.
     */
    String lastErrorMessage;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Both info paths set this to true before dialog 2 is shown.
     */
    boolean trackInfoRequested;

    static void showArtwork(Audioplayer_1589396926_8208809bd6 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589396926_8208809bd6 player) {
        // Order is title, artist, album, year, comment, description.
        player.setInfo(player.trackInfoTitle, player.trackInfoArtist, player.trackInfoAlbum, player.trackInfoYear,
                player.trackInfoComment, player.trackInfoDescription);
    }

    static void clearTrackInfo(Audioplayer_1589396926_8208809bd6 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589396926_8208809bd6 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // A new listener per request, so results stay tied to the item that asked for them.
        return new Audioplayer_1589396926_8208809bd6_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589396926_8208809bd6_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589396926_8208809bd6_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589396926_8208809bd6_InfoFailedRunnable(this);
    }
}
