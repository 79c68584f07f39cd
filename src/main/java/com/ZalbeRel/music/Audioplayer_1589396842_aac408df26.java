/*
 * Subclass of Audioplayer that builds its own four callbacks, each holding this instance. Track
 * loads report back through showArtwork and metaDataError. The info paths write the tag fields and
 * push them with updateTagFields, then set tagsReady and open dialog 2. The wrapper methods pass
 * this to the base's static helpers.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589396842_aac408df26 extends Audioplayer {

    /**
     * Written by the load listener only for error codes -3 and -1.
     */
    String metaDataError;

    String tagTitle;
    String tagArtist;
    String tagComposer;
    String tagCategory;
    String tagCopyright;
    String tagDescription;
    boolean tagsReady;

    void showArtwork(AudioItem item, ResolvedTrack track) {
        // The three-argument call resolves to the inherited static showArtwork rather than
        // recursing into this two-argument method.
        showArtwork(this, item, track);
    }

    void stopTrackInfoLookup() {
        clearTrackInfo(this);
    }

    void updateTagFields() {
        setInfo(tagTitle, tagArtist, tagComposer, tagCategory, tagCopyright, tagDescription);
    }

    void refreshViews() {
        // Resolves to the inherited static refreshViews(this) by arity, so there is no recursion.
        refreshViews(this);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589396842_aac408df26_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589396842_aac408df26_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589396842_aac408df26_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589396842_aac408df26_InfoFailedRunnable(this);
    }
}
