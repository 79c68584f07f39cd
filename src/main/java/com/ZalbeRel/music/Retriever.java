/*
 * Callers on the main thread call resolve or readTrackInfo. Each computes the stored source on the
 * calling thread, then queues the rest on one shared background executor. Results are posted back
 * through a main-looper handler. resolve also starts an AudioCacheService download for an address
 * that is not stored. The cache field is set by the owner and read only in storedSource.
 */
package com.ZalbeRel.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Resolves what an AudioItem plays from and reads its tags in a background thread, answering on
 * the main thread. A raw resource name plays from res/raw, a file path from the file, and an
 * http(s) address from the audio cache when it is stored there, else from the address itself
 * while the cache downloads it.
 */
final class Retriever {

    /**
     * Receives the outcome of resolving one item.
     */
    interface TrackLoadListener {
        void onTrackResolved(ResolvedTrack track);

        /**
         * @param message the item's location
         * @param code -1 when the source is not found, -3 when it can't be read
         */
        void onError(String message, int code);
    }

    /** One background thread, so look-ups answer in the order they were asked. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final Context context;

    /**
     * Bound to the main looper, so every listener and runnable runs on the main thread whatever
     * thread called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The bound audio cache; null until the screen is bound to it. */
    AudioCacheController cache;

    Retriever(Context context) {
        this.context = context;
    }

    private static boolean isAddress(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    /**
     * @return the uri the item plays from, or null for an address the cache doesn't hold yet
     */
    private String storedSource(String location) {
        if (isAddress(location)) {
            if (cache != null && cache.isStored(location)) {
                return Uri.fromFile(new File(cache.getCachePath(location))).toString();
            }
            return null;
        }
        if (location.startsWith("/")) {
            return Uri.fromFile(new File(location)).toString();
        }
        return "android.resource://" + context.getPackageName() + "/raw/" + location;
    }

    /**
     * A raw resource that the app lacks, or a file that doesn't exist.
     */
    private boolean isMissing(String location) {
        if (location.startsWith("/")) {
            return !new File(location).exists();
        }
        // getIdentifier returns 0 for an unknown name. Addresses are never reported missing here.
        return !isAddress(location) && context.getResources().getIdentifier(location, "raw", context.getPackageName()) == 0;
    }

    /**
     * @throws RuntimeException when the source can't be read
     */
    private MediaMetadataRetriever open(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A source that can't be opened throws here; callers catch it as a RuntimeException.
        retriever.setDataSource(context, Uri.parse(source));
        return retriever;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free
        }
    }

    /**
     * Finds what the item plays from and its embedded artwork. An address not stored yet plays
     * from the address, without artwork, and is handed to the cache to download.
     */
    void resolve(final AudioItem item, final TrackLoadListener listener) {
        // Computed before queuing, so the answer reflects the cache as it was when resolve was
        // called.
        final String stored = storedSource(item.location);
        if (stored == null) {
            // Started on every resolve of an unstored address, even a repeated one.
            context.startService(new Intent("com.ZalbeRel.music.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                    .putExtra("com.ZalbeRel.music.extra.FROM_URI", item.location));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap artwork = null;
                int code = 0;
                // Checks run in order: a missing file or resource gives -1; a stored source is
                // opened for artwork, and an open failure gives -3. An unstored address gets no
                // error and no artwork.
                if (isMissing(item.location)) {
                    code = -1;
                } else if (stored != null) {
                    try {
                        MediaMetadataRetriever retriever = open(stored);
                        byte[] picture = retriever.getEmbeddedPicture();
                        release(retriever);
                        if (picture != null) {
                            // decodeByteArray returns null for bytes it can't decode, which leaves
                            // the artwork null.
                            artwork = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                        }
                    } catch (RuntimeException e) {
                        code = -3;
                    }
                }
                final int errorCode = code;
                // Built even when there is an error, but only delivered on success, so each
                // resolve gets exactly one callback.
                final ResolvedTrack track = new ResolvedTrack(stored != null ? stored : item.location, artwork);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode != 0) {
                            listener.onError(item.location, errorCode);
                        } else {
                            listener.onTrackResolved(track);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the item's tags and its duration. The listener gets null when the track has no tags;
     * an address not stored yet goes to noInfo, and a source that can't be read to failed.
     */
    void readTrackInfo(final AudioItem item, final TrackInfoListener listener, final Runnable noInfo,
                       final Runnable failed) {
        // Unlike resolve, this never starts a download.
        final String stored = storedSource(item.location);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An unstored address posts noInfo, and the listener is not called at all.
                if (stored == null) {
                    handler.post(noInfo);
                    return;
                }
                final TrackInfo info = new TrackInfo();
                final String duration;
                try {
                    // A path to a missing file still has a stored source, so its open throws and
                    // failed is posted.
                    MediaMetadataRetriever retriever = open(stored);
                    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                    // Kept as a string and parsed later on the main thread as milliseconds.
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    release(retriever);
                } catch (RuntimeException e) {
                    handler.post(failed);
                    return;
                }
                // Duration doesn't count as a tag. A file with only a duration makes the listener
                // get null, yet item.duration is still set.
                final boolean tagged = info.title != null || info.artist != null || info.album != null
                        || info.year != null || info.genre != null || info.composer != null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (duration != null) {
                            // Set on the main thread before the listener runs, so the listener
                            // already sees the new duration.
                            item.duration = Long.parseLong(duration);
                        }
                        listener.onTrackInfo(tagged ? info : null);
                    }
                });
            }
        });
    }
}
