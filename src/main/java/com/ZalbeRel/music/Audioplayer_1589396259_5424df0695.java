/*
 * Subclass of Audioplayer whose factory overrides give the base screen AudioItem callbacks bound
 * to this instance. Its instance methods pass this to the inherited static helpers for artwork,
 * clearing and refreshing, so a callback holding this subtype can reach them. updateInfoFields
 * sends the info fields to setInfo.
 */
package com.ZalbeRel.music;

/**
 * The player screen with the AudioItem helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589396259_5424df0695 extends Audioplayer {

    String lastError;

    String infoUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoName;
    boolean infoRequested;

    void handleResolvedTrack(AudioItem item, ResolvedTrack track) {
        showArtwork(this, item, track);
    }

    void dismissInfoProgress() {
        clearTrackInfo(this);
    }

    /** The item's title heads the info dialog. */
    void updateInfoFields() {
        // setInfo receives infoName first, then title, artist, album, comment, and infoUrl last.
        setInfo(infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl);
    }

    void prepareInfoDialog() {
        refreshViews(this);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        // A new listener per call, capturing the given item.
        return new AudioItemStatusListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioItemInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioItemDialogRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new AudioItemErrorRunnable(this);
    }
}
