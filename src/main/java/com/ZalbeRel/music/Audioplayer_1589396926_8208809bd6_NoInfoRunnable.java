package com.ZalbeRel.music;

/**
 * Fallback with no track info: shows the title and description only.
 */
final class Audioplayer_1589396926_8208809bd6_NoInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1589396926_8208809bd6 this$0;

    Audioplayer_1589396926_8208809bd6_NoInfoRunnable(Audioplayer_1589396926_8208809bd6 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1589396926_8208809bd6.access$5300(this.this$0);
        Audioplayer_1589396926_8208809bd6.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Blanked so values from an earlier track do not carry over.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1589396926_8208809bd6.access$5100(this.this$0);
        this.this$0.trackInfoRequested = true;
        // Shown only after all fields are set.
        this.this$0.showDialog(2);
    }
}
