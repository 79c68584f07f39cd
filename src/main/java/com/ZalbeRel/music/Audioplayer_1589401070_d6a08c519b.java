package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these methods,
 * which hand on to the base screen.
 */
public class Audioplayer_1589401070_d6a08c519b extends Audioplayer {

    String lastRetrieverMessage;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoNotes;
    String trackInfoDescription;
    boolean trackInfoReady;

    static void access$3300(Audioplayer_1589401070_d6a08c519b player, AudioItem item, ResolvedTrack track) {
        showArtwork(player, item, track);
    }

    void cancelTrackInfoProgressDialogOnTimeout() {
        clearTrackInfo(this);
    }

    void setTrackInfoViewFont() {
        setInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoNotes,
                trackInfoDescription);
    }

    void cancelRemoveDialogOnTimeout() {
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
