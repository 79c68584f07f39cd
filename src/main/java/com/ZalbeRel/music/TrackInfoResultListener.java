/*
 * Copies one item's track info result into the audioplayer's info fields, with empty title, artist
 * and album when the result is null, then replaces dialog 3 with dialog 2.
 */
package com.ZalbeRel.music;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audioplayer_1589396673_071c3ae62c audioplayer;
	final AudioItem item;
	
	TrackInfoResultListener(Audioplayer_1589396673_071c3ae62c audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {			
		audioplayer.removeDialog(3);	        	
    	audioplayer.resetTrackInfo();
    	audioplayer.infoIndex = item.index;
		if (result != null) {
			audioplayer.infoTitle = result.title;
			audioplayer.infoArtist = result.artist;
			audioplayer.infoAlbum = result.album;
		} else {
			audioplayer.infoTitle = "";
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoFilename = item.location;
	    audioplayer.updateDisplay();
		audioplayer.updatedInfo = true;
		// Runs after the fields are set and the display updated, so the refreshed views show the
		// new info.
		audioplayer.refreshViews();
		audioplayer.showDialog(2);
	}	
}
