/*
 * Subclass of Audioplayer that answers the base screen's four factory calls with callback objects
 * bound to this instance, plus the item where one is given. Its static forwarders let those
 * callbacks, which hold only this subtype, reach the base's static artwork, clear and refresh
 * helpers. updateDisplay gathers the info fields into one setInfo call.
 */
package com.ZalbeRel.music;

/**
 * The player screen with the Track helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589396182_a6d3c16823 extends Audioplayer {

    String failedUrl;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    static void showArtwork(Audioplayer_1589396182_a6d3c16823 player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    static void updateDisplay(Audioplayer_1589396182_a6d3c16823 player) {
        // Arguments go in the order title, artist, album, year, comment, path, read from the
        // fields as they stand at call time.
        player.setInfo(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment,
                player.infoPath);
    }

    static void clearTrackInfo(Audioplayer_1589396182_a6d3c16823 player) {
        Audioplayer.clearTrackInfo(player);
    }

    static void refreshViews(Audioplayer_1589396182_a6d3c16823 player) {
        Audioplayer.refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // Each call builds a new listener, so every listener stays tied to the item it was
        // requested for.
        return new TrackCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
