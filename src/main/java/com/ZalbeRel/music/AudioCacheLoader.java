/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the named cache file from
 * internal storage, line by line in the format AudioCacheSaver writes, into a fresh map, and
 * registers that map with AudioCacheService. Whatever happens, it ends with one local broadcast
 * whose action suffix gives the outcome and which echoes the file name and the merge flag.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file written by AudioCacheSaver into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    //
    // Intent parameters
    //  - Service started with startService (no action)
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name)
    //    extra: "com.ZalbeRel.music.extra.MERGE_AND_DELETE" (carried back in the broadcast; optional, defaults to false)
    //
    // Broadcast status updates
    //    action: "com.ZalbeRel.music.AudioCacheLoader.broadcast.LOADED"
    //    action: "com.ZalbeRel.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
    //    action: "com.ZalbeRel.music.AudioCacheLoader.broadcast.CANCELLED" (no file name was given)
    //    action: "com.ZalbeRel.music.AudioCacheLoader.broadcast.ERROR"
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FILENAME"
    //    extra: "com.ZalbeRel.music.extra.MERGE_AND_DELETE"
    //
    private static final String EXTRA_FILENAME = "com.ZalbeRel.music.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ZalbeRel.music.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.ZalbeRel.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String status = "LOADED";
        // A missing or empty name reads nothing and answers CANCELLED, and the reply carries that
        // null or empty name.
        if (filename == null || filename.isEmpty()) {
            status = "CANCELLED";
        } else {
            try {
                // The map is registered only after the whole file has been read, so a failed read
                // registers nothing.
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch (final FileNotFoundException e) {
                status = "FILE_NOT_FOUND";
            } catch (final IOException e) {
                status = "ERROR";
            }
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + status);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through, and a request without it gives false in the reply.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        // The map gets the default capacity and no delete listener, so nothing hears of files it
        // deletes when it drops items past that capacity.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // status, stored flag, size, file name, key
                final String[] fields = line.split("\t", 5);
                // The key is the last field; setFileName creates the item and the later setters
                // fill it in.
                cache.setFileName(fields[4], fields[3]);
                cache.setFlag(fields[4], Boolean.parseBoolean(fields[1]));
                cache.setSizeAndStatus(fields[4], Integer.parseInt(fields[2]), CacheItem.CacheItemStatus.valueOf(fields[0]));
            }
        }
        return cache;
    }
}
