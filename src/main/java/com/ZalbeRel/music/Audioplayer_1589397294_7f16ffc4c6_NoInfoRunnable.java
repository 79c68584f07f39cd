package com.ZalbeRel.music;

final class Audioplayer_1589397294_7f16ffc4c6_NoInfoRunnable implements Runnable {
    final Audioplayer_1589397294_7f16ffc4c6 this$0;
    final AudioItem audioItem;

    Audioplayer_1589397294_7f16ffc4c6_NoInfoRunnable(Audioplayer_1589397294_7f16ffc4c6 activity, AudioItem item) {
        this.this$0 = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1589397294_7f16ffc4c6.access$5300(this.this$0);
        Audioplayer_1589397294_7f16ffc4c6.access$5500(this.this$0);
        // This sets the same fields as the track-info listener but never uses track info, so artist, album and genre
        // are always "".
        this.this$0.trackTitle = this.audioItem.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.lyrics = "";
        this.this$0.trackUri = this.audioItem.location;
        Audioplayer_1589397294_7f16ffc4c6.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
