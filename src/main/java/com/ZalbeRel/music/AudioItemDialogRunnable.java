package com.ZalbeRel.music;

/**
 * When we cannot get any TrackInfo on an AudioItem, we:
 * <ol>
 * <li>Set the info fields of the activity to the info we currently have</li>
 * <li>Show the info dialog</li>
 * </ol>
 */
final class AudioItemDialogRunnable implements Runnable {

    final Audioplayer_1589396259_5424df0695 outer;
    final AudioItem item;

    AudioItemDialogRunnable(final Audioplayer_1589396259_5424df0695 audioplayer,
                            final AudioItem audioitem) {
        this.outer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Remove the "Loading..." dialog.
        outer.removeDialog(3);

        outer.dismissInfoProgress();
        outer.prepareInfoDialog();

        // Without any meta-data, only the URL and the name are known:
        outer.infoUrl = item.location;
        // Cleared so that values from a previously shown item do not carry over into this dialog.
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";

        outer.infoComment = "";
        outer.infoName = item.title;

        outer.updateInfoFields();

        // Set before showDialog(2), as in AudioItemInfoCallback.
        outer.infoRequested = true;

        outer.showDialog(2);
    }
}
