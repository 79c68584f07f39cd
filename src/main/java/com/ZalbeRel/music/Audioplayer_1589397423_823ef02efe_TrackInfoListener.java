package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_TrackInfoListener(Audioplayer_1589397423_823ef02efe audioplayer_1589397423_823ef02efe, AudioItem audiotrack) {
        activity = audioplayer_1589397423_823ef02efe;
        item = audiotrack;
    }

    /**
     * trackinfo may be null. In that case artist, album and genre are set to empty strings, not
     * left with values from an earlier edit. Title and path always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1589397423_823ef02efe.access$5300(activity);
        activity.editTitle = item.title;
        if (trackinfo != null) {
            activity.editArtist = trackinfo.artist;
            activity.editAlbum = trackinfo.album;
            activity.editGenre = trackinfo.genre;
        } else {
            activity.editArtist = "";
            activity.editAlbum = "";
            activity.editGenre = "";
        }
        activity.editComment = "";
        activity.editPath = item.location;
        Audioplayer_1589397423_823ef02efe.access$5100(activity);
        activity.editPending = true;
        Audioplayer_1589397423_823ef02efe.access$5500(activity);
        activity.showDialog(2);
    }
}
