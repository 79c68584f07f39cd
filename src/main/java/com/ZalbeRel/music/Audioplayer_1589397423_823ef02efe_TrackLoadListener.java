package com.ZalbeRel.music;

final class Audioplayer_1589397423_823ef02efe_TrackLoadListener implements Retriever.TrackLoadListener {
    final Audioplayer_1589397423_823ef02efe activity;
    final AudioItem item;

    Audioplayer_1589397423_823ef02efe_TrackLoadListener(Audioplayer_1589397423_823ef02efe audioplayer_1589397423_823ef02efe, AudioItem audiotrack) {
        activity = audioplayer_1589397423_823ef02efe;
        item = audiotrack;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedtrack) {
        Audioplayer_1589397423_823ef02efe.access$3300(activity, item, resolvedtrack);
    }

    /**
     * Only failure codes -3 and -1 are stored in lastError; any other code is dropped and leaves
     * the activity unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
            return;

        activity.lastError = s;
    }
}
