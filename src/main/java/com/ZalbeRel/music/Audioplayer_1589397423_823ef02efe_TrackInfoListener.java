/*
 * Info listener for one AudioItem. It closes dialog 3, calls clearTrackInfo, writes the screen's
 * six info fields and pushes them with updateDisplay. It then sets infoReady, calls refreshViews
 * and opens dialog 2.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_TrackInfoListener(Audioplayer_1589397423_823ef02efe activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * trackinfo may be null. In that case artist, album and genre are set to empty strings, not
     * left with values from an earlier item. Title and path always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1589397423_823ef02efe.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // Blanked in both branches, since this listener never reads a comment from TrackInfo.
        activity.infoComment = "";
        activity.infoPath = item.location;
        Audioplayer_1589397423_823ef02efe.updateDisplay(activity);
        // Raised before refreshViews and showDialog(2), so both run with the flag already true.
        activity.infoReady = true;
        Audioplayer_1589397423_823ef02efe.refreshViews(activity);
        activity.showDialog(2);
    }
}
