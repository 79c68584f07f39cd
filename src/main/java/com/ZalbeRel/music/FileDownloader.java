/*
 * IntentService that downloads one uri per intent, working through queued intents one at a time on
 * its worker thread. onStartCommand notes CANCEL requests at once on the main thread in
 * cancelTimes, a map shared with the worker. onHandleIntent checks whether the file already exists
 * and whether it is cancelled, then sends a GET and checks the status and content type. It streams
 * the body to a temp file, sending throttled progress and checking for a cancel after each chunk,
 * then renames the temp file into place. Every outcome is a local broadcast made by reply, which
 * carries the request's identifying extras.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP one at a time, writing each to its temp path first and renaming it
 * once complete.
 */
public class FileDownloader extends IntentService {

    //
    // Intent parameters
    //  - Service started with startService (no action): download
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TO_PATH" (file path to download to; the temp path is TO_PATH + AudioCacheMap.TEMP_SUFFIX)
    //    extra: "com.ZalbeRel.music.extra.ACCEPT_HEADER" (value of the Accept request header; optional)
    //    extra: "com.ZalbeRel.music.extra.UNACCEPTABLE_MIME_TYPES" (content types refused with ERROR; optional)
    //    extra: "com.ZalbeRel.music.extra.OVERWRITE" (whether an existing file is downloaded again; optional, defaults to false)
    //    extra: "com.ZalbeRel.music.extra.TIMESTAMP" (time of the request)
    //    extra: "com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME", "com.ZalbeRel.music.extra.AUTOPLAY",
    //           "com.ZalbeRel.music.extra.AUTOPLAY_INTENT" (handed back in every broadcast)
    //    action: "com.ZalbeRel.music.FileDownloader.action.CANCEL" (stops the downloads of FROM_URI requested up to TIMESTAMP)
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TIMESTAMP"
    //
    // Broadcast status updates, each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
    //    action: "com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADING"
    //    action: "com.ZalbeRel.music.FileDownloader.broadcast.PROGRESS"
    //    extra: "com.ZalbeRel.music.extra.PROGRESS_BYTES"
    //    extra: "com.ZalbeRel.music.extra.TOTAL_BYTES" (-1 when unknown)
    //    action: "com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADED" (also when the file exists and OVERWRITE is false)
    //    action: "com.ZalbeRel.music.FileDownloader.broadcast.CANCELLED"
    //    action: "com.ZalbeRel.music.FileDownloader.broadcast.ERROR"
    //    extra: "com.ZalbeRel.music.extra.ERROR_MESSAGE"
    //    category: Intent.CATEGORY_DEFAULT
    //
    private static final String ACTION_CANCEL = "com.ZalbeRel.music.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ZalbeRel.music.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ZalbeRel.music.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ZalbeRel.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ZalbeRel.music.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ZalbeRel.music.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.ZalbeRel.music.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.ZalbeRel.music.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ZalbeRel.music.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.ZalbeRel.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ZalbeRel.music.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ZalbeRel.music.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.ZalbeRel.music.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are at least this far apart. A download that finishes within 500 ms
     * sends none.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Time of the latest CANCEL of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name given to the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Noted here, on the main thread, so it reaches a download that is already running.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the cancel is stamped now, so it stops every download of that uri
            // requested up to now. ConcurrentHashMap takes no null key, so a CANCEL without
            // FROM_URI throws NullPointerException here.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL intent still goes through super, so it is queued too; onHandleIntent then
        // simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // Handled in onStartCommand
        }
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Any file at TO_PATH counts as done. Without OVERWRITE it is reported DOWNLOADED and the
        // network is never touched.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }
        // Catches a cancel made while the request was still waiting in the queue, before any
        // connection is opened.
        if (isCancelled(intent)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        // Writing to the temp path means a file appears at TO_PATH only after a complete download.
        final File tempFile = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // No request method is set, so the default GET is used. A malformed uri throws
            // MalformedURLException, an IOException, which is handled by the catch below.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200, 206 included, ends
            // with an ERROR such as "HTTP 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is cut at its first ';', trimmed and lowercased in Locale.US. For example,
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lowercase and
            // have no parameters. A response with no Content-Type is never refused.
            if (contentType != null && unacceptableMimeTypes != null &&
                unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = System.currentTimeMillis();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is read after each chunk of up to 8192 bytes, so a cancel stops
                // the copy after at most one more chunk.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = System.currentTimeMillis();
                        send(reply(intent, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                    cancelled = isCancelled(intent);
                }
            }
            // The streams are already closed by try-with-resources, so the partial temp file can
            // be deleted.
            if (cancelled) {
                tempFile.delete();
                send(reply(intent, "CANCELLED"));
            } else if (tempFile.renameTo(file)) {
                // DOWNLOADED is sent only once the rename succeeds, so receivers can open TO_PATH
                // at once.
                send(reply(intent, "DOWNLOADED"));
            } else {
                tempFile.delete();
                sendError(intent, "Unable to write " + file.getPath());
            }
        } catch (final IOException e) {
            // Covers connection, read and write failures alike. Any partial temp file is removed
            // and the exception text becomes the error message.
            tempFile.delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, including the early ERROR returns for bad status or content
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel applies when its time is at or after the request's. A request stamped 1000 is
     * stopped by a cancel at 1000 but not by one at 900. A request without TIMESTAMP counts as 0,
     * so any recorded cancel for its uri stops it.
     */
    private boolean isCancelled(final Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        return (cancelTime != null) && (cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    /**
     * The action is BROADCAST_PREFIX plus the status, for example "...broadcast.ERROR". The
     * request's five identifying extras are copied so receivers can match the reply to their
     * request; a missing AUTOPLAY becomes false.
     */
    private Intent reply(final Intent request, final String status) {
        final Intent intent = new Intent(BROADCAST_PREFIX + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
        // result.
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void sendError(final Intent request, final String message) {
        send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(final Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
