package com.ZalbeRel.music;

/**
 * Receives, on the main thread, the tags read for one track.
 */
interface TrackInfoListener {
    /**
     * @param trackInfo the track's tags, or null when it has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
