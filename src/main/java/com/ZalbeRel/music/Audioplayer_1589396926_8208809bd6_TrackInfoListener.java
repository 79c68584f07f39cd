package com.ZalbeRel.music;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2.
 */
final class Audioplayer_1589396926_8208809bd6_TrackInfoListener implements TrackInfoListener {
    final AudioItem val$item;
    final Audioplayer_1589396926_8208809bd6 this$0;

    Audioplayer_1589396926_8208809bd6_TrackInfoListener(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // com.ZalbeRel.music.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1589396926_8208809bd6.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The comment is always cleared; no source for it is used here.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1589396926_8208809bd6.access$5100(this.this$0);
        this.this$0.trackInfoRequested = true;
        Audioplayer_1589396926_8208809bd6.access$5500(this.this$0);
        // Shown only after every field and trackInfoRequested are set.
        this.this$0.showDialog(2);
    }
}
