package com.ZalbeRel.music;

/**
 * Shows dialog 2 with empty info for the item. Unlike TrackInfoResultListener, refreshViews
 * runs before the fields are set.
 */
final class ResetTrackInfoRunnable implements Runnable {	
	final Audioplayer_1589396673_071c3ae62c audioplayer;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audioplayer_1589396673_071c3ae62c audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfo();
		audioplayer.refreshViews();
		audioplayer.infoIndex = item.index;
		audioplayer.infoTitle = "";
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoComment = "";
		audioplayer.infoFilename = item.location;
	    audioplayer.updateDisplay();
		audioplayer.updatedInfo = true;
		audioplayer.showDialog(2);
	}
}
