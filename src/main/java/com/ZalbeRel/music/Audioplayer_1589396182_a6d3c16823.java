package com.ZalbeRel.music;

/**
 * The player screen with the Track helpers: they fill these fields and call these accessors,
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

    static void access$3300(Audioplayer_1589396182_a6d3c16823 player, AudioItem item, ResolvedTrack track) {
        showArtwork(player, item, track);
    }

    static void access$5100(Audioplayer_1589396182_a6d3c16823 player) {
        player.setInfo(player.infoTitle, player.infoArtist, player.infoAlbum, player.infoYear, player.infoComment,
                player.infoPath);
    }

    static void access$5300(Audioplayer_1589396182_a6d3c16823 player) {
        clearTrackInfo(player);
    }

    static void access$5500(Audioplayer_1589396182_a6d3c16823 player) {
        refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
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
