/*
 * Runnable that closes dialog 3, fills the activity's track info from the AudioItem's title and
 * description only, blanks artist, album, year and comment, and then shows dialog 2.
 */
package com.ZalbeRel.music;

final class ShowTrackDialogTask implements Runnable
{
    final Audioplayer_1589398136_80e585e13c activity;

    final AudioItem item;

    ShowTrackDialogTask(final Audioplayer_1589398136_80e585e13c activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike in TrackInfoHandler, views are refreshed before the info fields are filled and
        // before trackInfoReady is set.
        activity.refreshViews();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.updateDisplay();

        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
