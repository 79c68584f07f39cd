package com.ZalbeRel.music;

/**
 * When we get the info for an AudioItem, we:
 * <ol>
 * <li>Remove the loading dialog</li>
 * <li>Set the info fields of the activity from the item and the TrackInfo</li>
 * <li>Show the info dialog</li>
 * </ol>
 */
final class AudioItemInfoCallback
        implements TrackInfoListener {

    final Audioplayer_1589396259_5424df0695 outer;
    final AudioItem item;

    AudioItemInfoCallback(final Audioplayer_1589396259_5424df0695 audioplayer,
                          final AudioItem audioitem) {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    /**
     * @param trackInfo the TrackInfo we've successfully built for this track,
     * or null
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Remove the "Loading..." dialog.
        outer.removeDialog(3);

        outer.dismissInfoProgress();

        outer.infoUrl = item.location;

        // Without TrackInfo the fields are cleared rather than left alone, so nothing from a
        // previously shown item appears.
        if (trackInfo != null) {
            // Set the fields for the info dialog:
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }

        // Always cleared; no TrackInfo value is used for the comment.
        outer.infoComment = "";
        outer.infoName = item.title;

        outer.updateInfoFields();

        outer.infoRequested = true;
        // Fields are filled and updateInfoFields is called before the dialog is prepared and
        // shown.
        outer.prepareInfoDialog();

        outer.showDialog(2);
    }
}
