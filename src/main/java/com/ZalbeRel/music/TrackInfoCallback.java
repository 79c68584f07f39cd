/*
 * Applies a track-info result to the player: title and duration come from the item, artist, album
 * and genre from the result, then views refresh and dialog 2 replaces dialog 3.
 */
package com.ZalbeRel.music;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer.clearTrackInfo(this.owner);
        this.owner.trackName = this.item.title;
        // A null result leaves artist, album and genre blank, as when no info is available.
        if (trackInfo != null) {
            this.owner.artistName = trackInfo.artist;
            this.owner.albumName = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        } else {
            this.owner.artistName = "";
            this.owner.albumName = "";
            this.owner.genre = "";
        }
        this.owner.extra = "";
        this.owner.duration = this.item.duration;
        Audioplayer.updateDisplay(this.owner);
        this.owner.infoLoaded = true;
        Audioplayer.refreshViews(this.owner);
        this.owner.showDialog(2);
    }
}
