/*
 * Subclass of Audioplayer whose factory overrides give the base screen its artwork, info-result,
 * reset and failure callbacks, each bound to this instance. Its instance methods pass this to the
 * inherited static helpers, so those callbacks need only this subtype. updateDisplay sends the
 * info fields to setInfo.
 */
package com.ZalbeRel.music;

/**
 * The player screen with the TrackArtwork and TrackInfoResult helpers: they fill these fields and
 * call these methods, which hand on to the base screen.
 */
public class Audioplayer_1589396673_071c3ae62c extends Audioplayer {

    String failedArtworkFilename;

    int infoIndex;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFilename;
    boolean updatedInfo;

    void setArtwork(AudioItem item, ResolvedTrack track) {
        // The three-argument call resolves to the inherited static showArtwork, not to this
        // method, because the parameter lists differ.
        showArtwork(this, item, track);
    }

    void resetTrackInfo() {
        clearTrackInfo(this);
    }

    /** The track's title tag heads the info dialog. */
    void updateDisplay() {
        // Only five values are passed: title, artist, album, comment and filename, in that order.
        setInfo(infoTitle, infoArtist, infoAlbum, infoComment, infoFilename);
    }

    void refreshViews() {
        // This one-argument call reaches the inherited static refreshViews; it does not recurse.
        refreshViews(this);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new TrackArtworkListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ResetTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }
}
