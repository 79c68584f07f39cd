package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_NoInfoRunnable implements Runnable {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_NoInfoRunnable(Audioplayer_1589397423_823ef02efe audioplayer_1589397423_823ef02efe, AudioItem audiotrack) {
        activity = audioplayer_1589397423_823ef02efe;
        item = audiotrack;
    }

    /**
     * Runs when no track info is available. It fills the edit fields from the item alone, blanks
     * artist, album, genre and comment, and then shows dialog 2.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1589397423_823ef02efe.access$5300(activity);
        Audioplayer_1589397423_823ef02efe.access$5500(activity);
        activity.editTitle = item.title;
        activity.editArtist = "";
        activity.editAlbum = "";
        activity.editGenre = "";
        activity.editComment = "";
        activity.editPath = item.location;
        Audioplayer_1589397423_823ef02efe.access$5100(activity);
        activity.editPending = true;
        activity.showDialog(2);
    }
}
