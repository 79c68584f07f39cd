/*
 * Runnable given to the base screen when no track info is available; it clears the lookup and
 * opens dialog 2 with blanked tags.
 */
package com.ZalbeRel.music;

/**
 * Fallback that opens the tag dialog with only the item's title and description.
 */
final class Audioplayer_1589396842_aac408df26_NoInfoRunnable implements Runnable {
    final Audioplayer_1589396842_aac408df26 activity;
    final AudioItem item;

    Audioplayer_1589396842_aac408df26_NoInfoRunnable(Audioplayer_1589396842_aac408df26 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        // refreshViews runs before the fields are filled here, whereas the track-info listener calls it after
        // updateTagFields.
        activity.refreshViews();
        
        // Title and description are copied from the item unchanged; the other four tags are
        // blanked so values from an earlier track cannot remain.
        activity.tagTitle = item.title;
        activity.tagArtist = "";
        activity.tagComposer = "";
        activity.tagCategory = "";
        activity.tagCopyright = "";
        activity.tagDescription = item.description;
        activity.updateTagFields();
        
        // tagsReady is set only after updateTagFields has pushed the values, and before dialog 2
        // is opened.
        activity.tagsReady = true;
        activity.showDialog(2);
    }
}
