/*
 * Listener given to the base screen that receives a track-info result for one captured item. It
 * writes the tag fields from that result or blanks them on null, pushes them with updateTagFields,
 * then refreshes the views and opens dialog 2.
 */
package com.ZalbeRel.music;

final class Audioplayer_1589396842_aac408df26_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1589396842_aac408df26 activity;
    final AudioItem item;

    Audioplayer_1589396842_aac408df26_TrackInfoListener(Audioplayer_1589396842_aac408df26 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Fill the tag fields from the track info, if any, and show the tag dialog.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the lookup stopped before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.tagTitle = item.title;
        // A null result gives empty strings, not nulls, for artist, composer and category.
        if (trackInfo != null) {
            activity.tagArtist = trackInfo.artist;
            activity.tagComposer = trackInfo.composer;
            // The track's genre goes into the category tag.
            activity.tagCategory = trackInfo.genre;
        } else {
            activity.tagArtist = "";
            activity.tagComposer = "";
            activity.tagCategory = "";
        }
        activity.tagCopyright = "";
        activity.tagDescription = item.description;
        activity.updateTagFields();
        activity.tagsReady = true;
        // Views are refreshed after the tags and tagsReady are set, just before dialog 2.
        activity.refreshViews();
        activity.showDialog(2);
    }
}
