package com.ZalbeRel.music;

final class Audioplayer_1589397294_7f16ffc4c6_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1589397294_7f16ffc4c6 this$0;
    final AudioItem audioItem;

    Audioplayer_1589397294_7f16ffc4c6_TrackInfoListener(Audioplayer_1589397294_7f16ffc4c6 activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1589397294_7f16ffc4c6.access$5300(this.this$0);
        this.this$0.trackTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and genre to "" rather than null. Lyrics are
        // cleared in every case.
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.lyrics = "";
        this.this$0.trackUri = this.audioItem.location;
        Audioplayer_1589397294_7f16ffc4c6.access$5100(this.this$0);
        // infoReady is set before access$5500 and showDialog(2) run. In the no-info runnable the order differs:
        // access$5500 runs before any field is set.
        this.this$0.infoReady = true;
        Audioplayer_1589397294_7f16ffc4c6.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
