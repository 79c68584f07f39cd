/*
 * Runs on IntentService's worker thread in the foreground, one intent at a time. It updates one
 * item of the named cache file and writes the whole map back. It then echoes every extra of the
 * request in a local broadcast that names the outcome.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: in the map registered
 * under that file's name, or else in the map read from the file, and saves the file.
 */
public class AudioCacheUpdater extends IntentService {

    //
    // Intent parameters
    //  - Service started with startForegroundService
    //    action: "com.ZalbeRel.music.AudioCacheUpdater.action.SET_DOWNLOADED"
    //    extra: "com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME" (cache file name)
    //    extra: "com.ZalbeRel.music.extra.KEY" (uri of the downloaded item)
    //    extra: "com.ZalbeRel.music.extra.PATH" (file path of the downloaded file)
    //
    // Broadcast status updates, carrying all of the extras given
    //    action: "com.ZalbeRel.music.AudioCacheUpdater.broadcast.SAVED"
    //    action: "com.ZalbeRel.music.AudioCacheUpdater.broadcast.CANCELLED" (the cache file no longer exists)
    //    action: "com.ZalbeRel.music.AudioCacheUpdater.broadcast.ERROR"
    //    category: Intent.CATEGORY_DEFAULT
    //
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ZalbeRel.music.extra.KEY";
    private static final String EXTRA_PATH = "com.ZalbeRel.music.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.ZalbeRel.music.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares AudioCacheSaver's notification under an id of its own, which meets the
        // startForegroundService requirement.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String status = "SAVED";
        try {
            // The registered map is preferred, so a map in memory and its file keep the same
            // items.
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                // A missing file raises FileNotFoundException here, before anything is set, and
                // ends as CANCELLED.
                cache = AudioCacheLoader.read(this, filename);
            }
            // Only the last path segment is kept, because paths are rebuilt in the map's own
            // directory; for example /x/AudioCache/abc.mp3 stores abc.mp3.
            cache.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cache.setFlag(key, true);
            // Set last, so a status listener on a registered map already sees the file name and
            // the stored flag in place.
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (final FileNotFoundException e) {
            status = "CANCELLED";
        } catch (final IOException e) {
            status = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + status);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, not its action.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
