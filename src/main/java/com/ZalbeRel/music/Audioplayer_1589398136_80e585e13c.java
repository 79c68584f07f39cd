/*
 * Player screen whose handlers and tasks write the fields below and the inherited errorMessage.
 * They use instance wrappers that forward to the base screen. The factory overrides each wrap this
 * screen, and the given AudioItem where there is one, so base-screen callbacks act on this
 * instance.
 */
package com.ZalbeRel.music;

/**
 * The player screen with the TrackLoad and TrackInfo handlers and tasks: they fill these fields
 * (and the base screen's errorMessage) and call these methods, which hand on to the base screen.
 */
public class Audioplayer_1589398136_80e585e13c extends Audioplayer {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Flag for the track-info dialog path; its writers are the handler and task classes.
     */
    boolean trackInfoReady;

    void handleTrackLoadedSuccess(AudioItem item, ResolvedTrack track) {
        showArtwork(this, item, track);
    }

    void clearTrackInfo() {
        // This class declares only the no-argument form, so this call resolves to the base
        // screen's clearTrackInfo taking a screen.
        clearTrackInfo(this);
    }

    void updateDisplay() {
        // Argument order is title, artist, album, year, comment, description; infoYear is the
        // fourth value.
        setInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    void refreshViews() {
        refreshViews(this);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new TrackLoadHandler(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoHandler(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new UnableToGetInfoTask(this);
    }
}
