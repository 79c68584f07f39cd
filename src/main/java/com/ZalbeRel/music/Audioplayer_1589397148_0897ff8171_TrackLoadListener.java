/*
 * Load listener tied to one AudioItem on its screen; the item is paired with the resolved track
 * when both are passed to showArtwork.
 */
package com.ZalbeRel.music;

/**
 * Forwards artwork results to the outer activity and records the retriever type for two error
 * codes.
 */
final class Audioplayer_1589397148_0897ff8171_TrackLoadListener implements Retriever.TrackLoadListener
{
	final Audioplayer_1589397148_0897ff8171 outer;
	final AudioItem item;

	Audioplayer_1589397148_0897ff8171_TrackLoadListener(Audioplayer_1589397148_0897ff8171 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack result)
	{
		Audioplayer_1589397148_0897ff8171.showArtwork(outer, item, result);
	}

	@Override
	public final void onError(String type, int errorCode)
	{
		// Example: onError("x", -1) sets retrieverErrorType to "x", while onError("x", -2) changes
		// nothing.
		switch (errorCode)
		{
		// Any other error code is ignored.
		case -3:
		case -1:
			outer.retrieverErrorType = type;
			break;
		}
	}
}
