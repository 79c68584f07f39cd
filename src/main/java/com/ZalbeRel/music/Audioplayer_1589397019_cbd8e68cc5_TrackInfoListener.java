package com.ZalbeRel.music;

final class Audioplayer_1589397019_cbd8e68cc5_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1589397019_cbd8e68cc5 this$0;
	final AudioItem val$item;

	Audioplayer_1589397019_cbd8e68cc5_TrackInfoListener(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Title and location always come from the item, never from trackinfo.
		this$0.removeDialog(3);
		Audioplayer_1589397019_cbd8e68cc5.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null trackinfo gives empty strings, not nulls, for artist, album and genre. The
		// comment is always empty.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$item.location;
		Audioplayer_1589397019_cbd8e68cc5.access$5100(this$0);
		// All info fields are filled before the dialog is shown.
		this$0.showingTrackInfo = true;
		Audioplayer_1589397019_cbd8e68cc5.access$5500(this$0);
		this$0.showDialog(2);
	}
}
