/*
 * Runnable built by createNoInfoRunnable for one AudioItem. It takes the dialog-2 path without any
 * TrackInfo and writes the outer screen's info fields from the item.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_NoInfoRunnable implements Runnable {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_NoInfoRunnable(Audioplayer_1589397423_823ef02efe activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Runs when no track info is available. It fills the info fields from the item alone, blanks
     * artist, album, genre and comment, and then shows dialog 2.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1589397423_823ef02efe.clearTrackInfo(activity);
        // refreshViews runs here before the fields are written, whereas the info listener calls it
        // after updateDisplay.
        Audioplayer_1589397423_823ef02efe.refreshViews(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.location;
        // Must follow all six writes, because setInfo receives the values as they stand at this
        // point.
        Audioplayer_1589397423_823ef02efe.updateDisplay(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
