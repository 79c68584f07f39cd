package com.ZalbeRel.music;

/**
 * The player screen with its four helpers: they fill these fields and call these accessors,
 * which hand on to the base screen.
 */
public class Audioplayer_1589397423_823ef02efe extends Audioplayer {

    String lastError;

    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editComment;
    String editPath;
    boolean editPending;

    static void access$3300(Audioplayer_1589397423_823ef02efe player, AudioItem item, ResolvedTrack track) {
        showArtwork(player, item, track);
    }

    static void access$5100(Audioplayer_1589397423_823ef02efe player) {
        player.setInfo(player.editTitle, player.editArtist, player.editAlbum, player.editGenre, player.editComment,
                player.editPath);
    }

    static void access$5300(Audioplayer_1589397423_823ef02efe player) {
        clearTrackInfo(player);
    }

    static void access$5500(Audioplayer_1589397423_823ef02efe player) {
        refreshViews(player);
    }

    @Override
    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1589397423_823ef02efe_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589397423_823ef02efe_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1589397423_823ef02efe_NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audioplayer_1589397423_823ef02efe_InfoFailedRunnable(this);
    }
}
