package com.ZalbeRel.music;

final class Audioplayer_1589397019_cbd8e68cc5_NoInfoRunnable implements Runnable {

	final Audioplayer_1589397019_cbd8e68cc5 this$0;
	final AudioItem val$item;

	Audioplayer_1589397019_cbd8e68cc5_NoInfoRunnable(Audioplayer_1589397019_cbd8e68cc5 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same info dialog as a null trackinfo would, using only the item's title and
		// location.
		this$0.removeDialog(3);
		Audioplayer_1589397019_cbd8e68cc5.access$5300(this$0);
		Audioplayer_1589397019_cbd8e68cc5.access$5500(this$0);
		// Fields are filled before the dialog is shown.
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$item.location;
		Audioplayer_1589397019_cbd8e68cc5.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
