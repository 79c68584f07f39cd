/*
 * Player screen whose four helpers write the fields below. They call the instance wrappers
 * clearTrackInfo, updateDisplay and refreshViews, which forward to the base screen, and the static
 * showArtwork. Each factory override wraps this screen, and the given AudioItem where there is
 * one, so base-screen callbacks act on this instance.
 */
package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589401070_d6a08c519b extends Audioplayer {

    /**
     * Message from the latest load error with code -3 or -1.
     */
    String lastRetrieverMessage;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoNotes;
    String trackInfoDescription;
    boolean trackInfoReady;

    static void showArtwork(Audioplayer_1589401070_d6a08c519b player, AudioItem item, ResolvedTrack track) {
        Audioplayer.showArtwork(player, item, track);
    }

    void clearTrackInfo() {
        // The one-argument call resolves to the base screen's method, because this class declares
        // only the no-argument form.
        clearTrackInfo(this);
    }

    void updateDisplay() {
        // Order is title, artist, album, comment, notes, description, so comment goes fourth and
        // notes fifth.
        setInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoNotes,
                trackInfoDescription);
    }

    void refreshViews() {
        refreshViews(this);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589401070_d6a08c519b_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589401070_d6a08c519b_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589401070_d6a08c519b_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589401070_d6a08c519b_InfoFailedRunnable(this);
    }
}
