/*
 * Listener that copies the track info for one AudioItem into the activity's info fields and then
 * shows dialog 2. Title and description come from the item, while artist, album and year come from
 * the TrackInfo result.
 */
package com.ZalbeRel.music;

final class TrackInfoHandler implements TrackInfoListener
{
    final Audioplayer_1589398136_80e585e13c activity;

    final AudioItem item;

    TrackInfoHandler(final Audioplayer_1589398136_80e585e13c activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Closes dialog 3 and clears the last item's info before filling the info fields for this
        // item.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;

        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else
        {
            // A null result leaves artist, album and year as empty strings rather than null.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        // The comment field is blanked here whether or not trackInfo is null.
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.updateDisplay();

        // Set before refreshViews and showDialog(2) run.
        activity.trackInfoReady = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
