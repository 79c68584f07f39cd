/*
 * Info listener for one AudioItem. It fills the screen's track fields from the item and, when
 * present, from the TrackInfo, pushes them with updateDisplay and opens dialog 2. The inherited
 * genre field is written alongside the screen's own fields, so it also reaches setInfo as the
 * fourth argument.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397294_7f16ffc4c6_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1589397294_7f16ffc4c6 outer;
    final AudioItem audioItem;

    Audioplayer_1589397294_7f16ffc4c6_TrackInfoListener(Audioplayer_1589397294_7f16ffc4c6 activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        Audioplayer_1589397294_7f16ffc4c6.clearTrackInfo(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and genre to "" rather than null. Lyrics are
        // cleared in every case.
        if (trackInfo != null) {
            this.outer.artist = trackInfo.artist;
            this.outer.album = trackInfo.album;
            this.outer.genre = trackInfo.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.lyrics = "";
        // Comes from the item's location whether or not TrackInfo arrived.
        this.outer.trackUri = this.audioItem.location;
        Audioplayer_1589397294_7f16ffc4c6.updateDisplay(this.outer);
        // infoReady is set before refreshViews and showDialog(2) run. In the no-info runnable the order differs:
        // refreshViews runs before any field is set.
        this.outer.infoReady = true;
        Audioplayer_1589397294_7f16ffc4c6.refreshViews(this.outer);
        this.outer.showDialog(2);
    }
}
