/*
 * Runs on IntentService's worker thread in the foreground. onCreate posts the shared cache
 * notification. Each intent then looks up the map AudioCacheService has registered under the given
 * name, writes it in AudioCacheLoader's line format, and replies with one local broadcast that
 * names the outcome and the file. AudioCacheUpdater also uses write and getForegroundNotification.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the AudioCacheMap registered under a cache file name to that file in internal storage.
 * Each item takes one line: status, stored flag, size, file name and key, separated by tabs.
 */
public class AudioCacheSaver extends IntentService {

    //
    // Intent parameters
    //  - Service started with startForegroundService (no action)
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name; the map registered with AudioCacheService under it is saved)
    //
    // Broadcast status updates
    //    action: "com.ZalbeRel.music.AudioCacheSaver.broadcast.SAVED"
    //    action: "com.ZalbeRel.music.AudioCacheSaver.broadcast.CANCELLED" (no map is registered under the name)
    //    action: "com.ZalbeRel.music.AudioCacheSaver.broadcast.ERROR"
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FILENAME"
    //
    private static final String EXTRA_FILENAME = "com.ZalbeRel.music.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ZalbeRel.music.AudioCacheSaver.broadcast.";
    /** The notification channel AudioCacheService creates. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService has to call startForeground soon after it
        // starts, so this happens before any intent is handled.
        startForeground(R.id.audio_cache_saver_notification, getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String status = "SAVED";
        // With nothing registered under the name, nothing is written.
        if (cache == null) {
            status = "CANCELLED";
        } else {
            try {
                write(this, filename, cache);
            } catch (final IOException e) {
                status = "ERROR";
            }
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + status);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The notification of the cache services that run in the foreground.
     */
    static Notification getForegroundNotification(final Context context) {
        // On API 26 and later the channel has to exist before this notification is posted.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).
            setSmallIcon(android.R.drawable.stat_notify_sync).
            setShowWhen(false).
            build();
    }

    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
        // map.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))) {
            // getItems copies the items under the map's lock, oldest first, so the file is written
            // without holding that lock.
            for (final CacheItem item : cache.getItems()) {
                // For example DOWNLOADED, true, 4096, name.mp3 and key k give the line DOWNLOADED,
                // true, 4096, name.mp3, k joined by tabs, which AudioCacheLoader.read splits back
                // in the same order.
                writer.write(item.status.name() + '\t' + item.stored + '\t' + item.size + '\t' + item.fileName + '\t' + item.key + '\n');
            }
        }
    }
}
