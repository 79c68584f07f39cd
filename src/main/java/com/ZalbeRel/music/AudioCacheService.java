/*
 * Keeps one current in-memory audio cache map and a static registry of other live maps by file
 * name, and drives background services that download items, save and load cache files, and update
 * cache files that are not current. Requests arrive through onStartCommand or through bound
 * callers using the controller methods. Results come back as local broadcasts, which four inner
 * receivers turn into item status changes, download bookkeeping and this service's own local
 * broadcasts. Started downloads are counted in activeDownloads and keyed in pendingDownloads; the
 * service stays in the foreground while the count is above zero, and when it falls to zero a save
 * runs if lastChangeTime is newer than lastSaveTime. Saves and loads are each tracked by one file
 * name, so a request for the name already running is not sent again.
 */
package com.ZalbeRel.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each controller query or update is passed to currentCache; with no current cache, queries return
 * an empty item, false or an empty string, and updates do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    //
    // Manages the state of the current audio cache and its export to/import from internal storage.
    //
    // Intent parameters
    //  - Service started with startService
    //    action: "com.ZalbeRel.music.AudioCache.action.START" (no effect)
    //    action: "com.ZalbeRel.music.AudioCache.action.SAVE_CACHE"
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name; optional, defaults to the current file)
    //    extra: "com.ZalbeRel.music.extra.ONLY_IF_CHANGED" (save only if there are unsaved changes; optional, defaults to false)
    //    action: "com.ZalbeRel.music.AudioCache.action.LOAD_CACHE"
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name; optional, defaults to the current file)
    //    action: "com.ZalbeRel.music.AudioCache.action.SET_ITEM" (no effect)
    //    action: "com.ZalbeRel.music.AudioCache.action.DOWNLOAD"
    //    extra: "com.ZalbeRel.music.extra.FROM_URI" (valid)
    //    extra: "com.ZalbeRel.music.extra.OVERWRITE" (whether an existing file on the device should be overwritten; optional, defaults to false)
    //    extra: "com.ZalbeRel.music.extra.AUTOPLAY" (whether a music player should autoplay after download; optional, defaults to false)
    //    extra: "com.ZalbeRel.music.extra.AUTOPLAY_INTENT" (intent to send to start playback after download; optional, defaults to null)
    //    action: "com.ZalbeRel.music.AudioCache.action.DELETE"
    //    extra: "com.ZalbeRel.music.extra.FROM_URI" (valid)
    //
    // Broadcast status updates
    //  - AudioCacheService
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.SAVED" (after an AudioCacheSaver export)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.LOADED" (after an AudioCacheLoader import)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.CANCELLED" (a cache save or load has been cancelled)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FILENAME" (cache file name)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.STATUS_CHANGE" (after some CacheItem in the current AudioCacheMap has changed status)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.STATUS" (CacheItemStatus name)
    //    extra: "com.ZalbeRel.music.extra.FILE" (key of the item)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.DOWNLOADING" (a file download has started)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TO_PATH" (file path of the file to download)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.DOWNLOADED" (a file download has finished)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TO_PATH" (file path of the downloaded file)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.DELETED" (a file has been deleted from storage)
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TO_PATH" (file path of the deleted file)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.ERROR"
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.ERROR_MESSAGE" (error message; optional)
    //    extra: "com.ZalbeRel.music.extra.FILE" (error file)
    //    action: "com.ZalbeRel.music.AudioCache.broadcast.ALREADY_IN_CACHE"
    //    category: Intent.CATEGORY_DEFAULT
    //    extra: "com.ZalbeRel.music.extra.FROM_URI"
    //    extra: "com.ZalbeRel.music.extra.TO_PATH" (file path of the existing file)
    //
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache file name. markNotFound sets the key to true
     * and mergeCache reads it, so a file that was missing or already merged is not loaded again
     * for merging.
     */
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";
    /**
     * First argument to every AudioCacheMap constructor in this class, and the value
     * getDefaultCacheSize hands out.
     */
    private static final int ON_DEMAND_CACHE_SIZE = 1024;
    /**
     * One id serves both startForeground and the progress updates, so each progress notify
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_DOWNLOAD = R.id.audio_download_notification;
    /**
     * Channel created in onCreate on Android O and later, and passed to the shared notification
     * builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Lets other code in the package build maps with the same constructor argument as this
     * service.
     */
    static int getDefaultCacheSize() {
        return ON_DEMAND_CACHE_SIZE;
    }

    //
    // Broadcast receivers.
    //

    //
    // Receiver for FileDownloader broadcasts. A download finished for another cache file is handed off to an
    // AudioCacheUpdater for persistent storage (updating that cache file).
    //
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Replies from FileDownloader are matched to this cache in two ways: the reply names the
         * current cache file, or the URI is an item of currentCache even though the download was
         * started for another file.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // download() puts currentFilename into this extra, so it names the cache that was
            // current when the request was sent.
            final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME");
            // A null filename, or one that differs from currentFilename, leaves this false; each
            // branch then falls back to checking item membership.
            final boolean isCurrentCacheFile = (filename != null && filename.equals(currentFilename));
            if ("com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for URIs that are neither from the current file nor items of
                    // currentCache are dropped here.
                    if (isCurrentCacheFile || currentCache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ZalbeRel.music.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Tracks the URI so later DOWNLOADED, CANCELLED or ERROR replies treat it
                        // as part of this session; the set ignores duplicates, so a URI already
                        // added by download() is held once.
                        trackPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    } // fromUri is in current cache
                } // fromUri is valid
            } // DOWNLOADING
            if ("com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Decides whether this reply lowers activeDownloads; it starts false so an
                    // item outside currentCache never lowers the count here.
                    boolean pendingDownloadHandled = false;
                    if (isCurrentCacheFile || currentCache.containsItem(fromUri)) {
                        pendingDownloadHandled = true;
                        final String toPath = intent.getStringExtra("com.ZalbeRel.music.extra.TO_PATH");
                        // Sets the item's flag before the status change; deleteItem clears the
                        // same flag when the file is removed.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the downloader's reply
                        // carries AUTOPLAY as true; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.ZalbeRel.music.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalbeRel.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // An item matched only by membership lowers the count only if this session
                        // tracked it. Example: the current file is "a", the reply names "b", and
                        // the URI is also in a's map but was never queued here, so activeDownloads
                        // stays as it is.
                        if (!isCurrentCacheFile && !isDownloadPending(fromUri)) {
                            pendingDownloadHandled = false;
                        }
                        // Emptying the set resets it to null, so isDownloadPending fails fast and
                        // the next trackPendingDownload builds a fresh set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners hear DOWNLOADED before any save or the end of the foreground
                        // state.
                        broadcastDownloaded(fromUri, toPath);
                        if (pendingDownloadHandled) {
                            // The count is clamped at zero, so replies beyond the number of
                            // requests cannot make it negative. At zero the batch is over: changes
                            // are saved and stopForeground(true) removes the download
                            // notification.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                                stopForeground(true);
                            }
                        }
                    } // fromUri is in current cache
                    // A download started for another cache file is also handed to
                    // AudioCacheUpdater so that file records it; this runs even when the URI
                    // matched currentCache above. Example: current "a", reply for "b", so the
                    // updater gets filename "b" with the URI as KEY and the downloaded path as
                    // PATH.
                    if (!isCurrentCacheFile) {
                        final String toPath = intent.getStringExtra("com.ZalbeRel.music.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (toPath != null) && !toPath.isEmpty())
                        {
                            // Explicit intent with action SET_DOWNLOADED, addressed to
                            // AudioCacheUpdater.
                            final Intent updateIntent = new Intent("com.ZalbeRel.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, into the request; the three puts that follow
                                // then set the keys the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ZalbeRel.music.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ZalbeRel.music.extra.PATH", toPath);
                            // startForegroundService is the form needed to start a service from
                            // the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    } // downloaded file is not in the current cache
                } // fromUri is valid
            } // DOWNLOADED
            if ("com.ZalbeRel.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || currentCache.containsItem(fromUri)) {
                        // Both byte counts default to 0 when the extra is absent.
                        final long progress = intent.getLongExtra("com.ZalbeRel.music.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.ZalbeRel.music.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.ZalbeRel.music.extra.TO_PATH");
                        // Only the last path segment is shown. For example "/data/files/song.mp3"
                        // gives "song.mp3"; a backslash is tried only when no '/' exists, and a
                        // null path shows empty text.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int offset = fileName.lastIndexOf('/');
                            if (offset < 0) {
                                offset = fileName.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                fileName = fileName.substring(offset + 1);
                            }
                        }
                        // Reuses the shared builder, so the title, icon and ongoing flag come from
                        // getNotificationBuilder and only the text and progress change per event;
                        // setProgress takes ints, so both long counts are narrowed.
                        final Notification notification = getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int)total, (int)progress, false).
                            build();
                        // Same id as the foreground notification, so the progress view replaces
                        // it.
                        notificationManager.notify(NOTIFICATION_DOWNLOAD, notification);
                    } // fromUri is in current cache
                } // fromUri is valid
            } // PROGRESS
            if ("com.ZalbeRel.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || currentCache.containsItem(fromUri)) {
                        // The status becomes CANCELLED for any matched item, but the count is
                        // lowered only for downloads of the current file or tracked in this
                        // session.
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        // A URI matched only by membership and never tracked leaves
                        // activeDownloads unchanged, the same rule as in the DOWNLOADED branch.
                        if (isCurrentCacheFile || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                                stopForeground(true);
                            }
                        } // was marked as part of a FileDownloader download
                    } // fromUri is in current cache
                } // fromUri is valid
            } // CANCELLED
            if ("com.ZalbeRel.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || currentCache.containsItem(fromUri)) {
                        // The status becomes ERROR before the error broadcast, so listeners
                        // reading the item see the new status.
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.ZalbeRel.music.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded with the URI as FILE; with no message,
                        // broadcastError sends only an empty FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ZalbeRel.music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ZalbeRel.music.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ZalbeRel.music.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and count bookkeeping as for a cancellation, so a failed
                        // download still ends the batch.
                        if (isCurrentCacheFile || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                                stopForeground(true);
                            }
                        } // was marked as part of a FileDownloader download
                    } // fromUri is in current cache
                } // fromUri is valid
            } // ERROR
        }
    }

    //
    // Receiver for cache saves. Once the running save is over, a queued load is started.
    //
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results of AudioCacheSaver runs; any of the three outcomes frees the save slot and may
         * start a waiting load.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ZalbeRel.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                // Only the save this service last started, held in savingFilename, is handled;
                // results for other names are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Current cache was saved
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the slot lets startSaver accept a save for the same name again.
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // A load waiting in queuedLoadFilename starts once the save is done, then
                        // the slot is cleared.
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                } // not current cache filename
                // Returning ends this broadcast so no other action branch is tested.
                return;
            } // SAVED
            // lastSaveTime is left alone, so the changes still count as unsaved and the next
            // saveIfChanged tries again.
            if ("com.ZalbeRel.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Current cache was not saved
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                } // not current cache filename
                return;
            } // CANCELLED
            // Same slot release as for a cancellation, with a generic error broadcast instead of
            // CANCELLED.
            if ("com.ZalbeRel.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Current cache was not saved
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                } // not current cache filename
            } // ERROR
        }
    }

    //
    // Receiver for cache loads. A merge-and-delete load merges the current cache into the loaded one, makes the
    // loaded one current and deletes the loaded file.
    //
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results of AudioCacheLoader runs, for plain loads of the current file and for
         * merge-and-delete loads requested by mergeCache.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ZalbeRel.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The MERGE_AND_DELETE extra set by mergeCache separates a merge load from a
                    // plain load of the current file.
                    if (intent.getBooleanExtra(FLAG_MERGE_AND_DELETE, false)) {
                        // Cache was loaded for merge & delete; not the current cache
                        boolean completed = false;
                        // A merge of the current file into itself is skipped, and completed stays
                        // false.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Get map to merge with
                            final AudioCacheMap other = getRegisteredCache(filename);
                            if (other != null) {
                                // Points the adopted map's callbacks at this service, so its item
                                // changes update lastChangeTime and are broadcast.
                                other.deleteListener = deleteCallback;
                                other.statusListener = statusCallback;
                                if (other != currentCache && currentCache != null) {
                                    // The current items are merged into the loaded map, which then
                                    // becomes current under currentFilename. Example: current "a",
                                    // merging "b": b's map gets a's items, is registered as "a",
                                    // then file "b" is deleted and its registry entry removed.
                                    other.mergeFrom(currentCache);
                                }
                                currentCache = other;
                                registerCache(currentFilename, currentCache);
                                // Delete cache file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteResult(final boolean deleted) { }
                                    });
                                    task.execute(path);
                                }
                                // Marks the merged file so mergeCache does not request it again.
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the old entry leaves the adopted map registered only
                                // under currentFilename.
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                completed = true;
                            } // other found
                        } // current cache file to be updated
                        if (completed) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Cache was loaded as the current cache
                        if (filename.equals(currentFilename)) {
                            // A plain load is applied only when it is for the current file.
                            // switchCache with merging takes the registered map, and if the
                            // registry now holds a different instance for this name, the items
                            // gathered in the meantime are merged into it.
                            switchCache(filename, true);
                            // Counts the load as a change, so a merged result is saved at the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            broadcastLoaded(filename);
                            // Freeing the slot lets startLoader send a later load of the same
                            // name.
                            loadingFilename = "";
                        } // not current filename
                    } // merge & delete
                } // not empty filename
                return;
            } // LOADED
            if ("com.ZalbeRel.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                // Only the load this service last started, held in loadingFilename, is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Current cache was not loaded
                    broadcastCancelled(filename);
                    loadingFilename = "";
                } // not current cache filename
                return;
            } // CANCELLED
            if ("com.ZalbeRel.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                // A merge source that does not exist is marked, so mergeCache stops asking for it.
                if (intent.getBooleanExtra(FLAG_MERGE_AND_DELETE, false)) {
                    // Cache was not found for merge & delete; not the current cache
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Cache was not found as the current cache
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Current cache was not loaded
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            } // FILE_NOT_FOUND
            if ("com.ZalbeRel.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
                // A failed merge load leaves the file unmarked, so a later mergeCache call may try
                // it again.
                if (intent.getBooleanExtra(FLAG_MERGE_AND_DELETE, false)) {
                    // Cache was not loaded for merge & delete; not the current cache
                    // Nothing to do
                } else {
                    // Cache was not loaded as the current cache
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Current cache was not loaded
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } // ERROR
        }
    }

    //
    // Receiver and manager for receiving updated registered cache data from AudioCacheUpdater.
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Results of AudioCacheUpdater runs for downloads stored in cache files other than the
         * current one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // SAVED means the other cache file now records the downloaded item.
            if ("com.ZalbeRel.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.ZalbeRel.music.extra.PATH");
                    // Autoplay is sent only when this broadcast carries AUTOPLAY as true and a
                    // PendingIntent.
                    if (intent.getBooleanExtra("com.ZalbeRel.music.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalbeRel.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // A URI still tracked here lowers the count; when FileDownloaderReceiver
                    // already removed it because it matched currentCache, only the broadcast is
                    // sent, so each download is counted once.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                            stopForeground(true);
                        }
                    } else {
                        // Untracked URIs still raise DOWNLOADED, so listeners learn the item is on
                        // disk.
                        broadcastDownloaded(fromUri, toPath);
                    } // file is in an active session
                } // fromUri is valid
                return;
            } // SAVED
            // A cancelled update sends no broadcast of its own; it only releases the pending entry
            // and the count.
            if ("com.ZalbeRel.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                            stopForeground(true);
                        }
                    } // file is in an active session
                } // fromUri is valid
                return;
            } // CANCELLED
            // A failed update is handled like a cancellation: bookkeeping only, no error
            // broadcast.
            if ("com.ZalbeRel.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // Save the current cache at the end of a bunch of downloads
                            stopForeground(true);
                        }
                    } // file is in an active session
                } // fromUri is valid
            } // ERROR
        }
    }
    //
    // AudioCacheController implementation.
    //
    @Override
    public final CacheItem getCacheItem(final String key) {
        // Search for an audio cache item associated with the specified key
        if (currentCache != null) {
            // Lookups go only to currentCache; items of other registered caches are not searched.
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }
    @Override
    public final boolean containsItem(final String key) {
        // Return true if an audio cache item is associated with the specified key
        if (currentCache != null) {
            return currentCache.containsItem(key);
        }
        return false;
    }
    @Override
    public final boolean isStored(final String key) {
        // Return true if an audio cache item is associated with the specified key and the item is marked on disk
        if (currentCache != null) {
            return currentCache.isStored(key);
        }
        return false;
    }
    @Override
    public final String getCachePath(final String key) {
        // Return the cache file path associated with the specified key
        if (currentCache != null) {
            return currentCache.getCachePath(key);
        }
        return "";
    }
    @Override
    public final String getTempPath(final String key) {
        // Return the temp file path associated with the specified key
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    /**
     * Returns the directory where the current map keeps downloaded files, or an empty string
     * without a current cache.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Setters change the current map only; with no current cache they do nothing.
     */
    @Override
    public final void setItemSize(final String key, final int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }
    @Override
    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * The current map's statusListener is statusCallback, which stamps lastChangeTime and
     * broadcasts STATUS_CHANGE whenever it is called.
     */
    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already on the device or a request was sent;
     * false with no current cache, an empty or null URI, or storage that is not writable.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A repeated request for a tracked URI sends nothing, so the foreground count is not
        // raised twice.
        if (isDownloadPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Skipped when overwriting, or when the item is not marked stored; an item marked
            // stored whose file is gone is downloaded again.
            if (!overwrite && currentCache.isStored(fromUri)) {
                final String cachePath = currentCache.getCachePath(fromUri);
                if (new File(cachePath).exists()) {
                    // Already on the device
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }
            // When storage is not writable, no status changes and the method returns false.
            if (StorageUtils.isStorageWritable()) {
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // mkdirs makes any missing parent directories; its result is not checked, and an
                // existing directory is fine.
                new File(currentCache.getDirectory()).mkdirs();
                // The new file name is stored in the item before getCachePath is read, so TO_PATH
                // below points at that name.
                final String fileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, fileName);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.ZalbeRel.music.extra.TO_PATH", currentCache.getCachePath(fromUri));
                downloadIntent.putExtra("com.ZalbeRel.music.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ZalbeRel.music.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache that is current now. If setCurrentFile changes
                // the current file before the reply, the reply is handled as another file's
                // download and handed to AudioCacheUpdater.
                downloadIntent.putExtra("com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.ZalbeRel.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ZalbeRel.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.ZalbeRel.music.extra.OVERWRITE", false);
                // The downloader receives a list of MIME types it must not accept; text/html is
                // the only entry.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ZalbeRel.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a request sent counts one active download and enters the foreground; its
                // downloader's reply lowers the count.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The request is sent first and then the URI is tracked, before any reply can be
                // handled.
                startService(downloadIntent);
                trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for items still QUEUED or DOWNLOADING; state here changes when the
     * downloader answers with CANCELLED.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheItemStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // Explicit CANCEL request to FileDownloader, keyed by URI and tagged with the
                // current cache file name.
                final Intent cancelIntent = new Intent("com.ZalbeRel.music.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ZalbeRel.music.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ZalbeRel.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a delete has started or the item has been reset, and also when the stored
     * path is empty; false when there is no current cache, no URI, storage is not writable or the
     * item is not marked stored.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageWritable() && currentCache.isStored(fromUri)) {
            final String cachePath = currentCache.getCachePath(fromUri);
            if (cachePath != null && cachePath.length() > 0) {
                if (new File(cachePath).exists()) {
                    // The delete runs asynchronously. On success the flag is cleared, the item set
                    // READY and DELETED broadcast; on failure an error with the path is broadcast
                    // and the item keeps its flag.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteResult(final boolean deleted) {
                            if (deleted) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, cachePath);
                                return;
                            }
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                        }
                    }).execute(cachePath);
                } else {
                    // Nothing on disk; only reset the item
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file so AudioCacheLoaderReceiver can merge the
     * current cache into it and delete that file.
     */
    public final void mergeCache(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // A file recorded as not found or already merged is not loaded again.
                final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false);
                }
            }
            // Merging the current file with itself is not requested.
            if (!notFound && !filename.equals(currentFilename)) {
                // Load the other cache to merge the current cache into it and delete its file
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
                loaderIntent.putExtra(FLAG_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes a cache file current. The same name returns at once. If no name was current yet, the
     * current map is merged into the map for the new name. Otherwise the old map is registered and
     * saved under its old name before switching without merging. Example: current "a", new "b": a
     * is registered, saved as "a", and b's map becomes current.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current name, the items gathered so far are kept by merging them into
                // the new cache.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the previous current cache first
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when currentCache is null, where there is nothing to save first.
            switchCache(filename, false);
        }
    }

    // Registry of live caches by file name.
    static public void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty or null name, or before any cache has been registered.
     */
    static public AudioCacheMap getRegisteredCache(final String filename) {
        final AudioCacheMap result;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        } else {
            result = null;
        }
        return result;
    }
    //
    // Implementation details.
    //
    private static final String FLAG_MERGE_AND_DELETE = "com.ZalbeRel.music.extra.MERGE_AND_DELETE";
    /**
     * Created lazily by registerCache; ConcurrentHashMap lets several threads read and write it
     * without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheRegistry; // cache filename, map
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests not yet answered; raised in showForegroundNotification and
     * lowered by each receiver.
     */
    private int activeDownloads;
    /**
     * URIs this session is waiting on; null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * apply writes the preference in the background; an empty or null name writes nothing.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * The map is registered under the name before the saver starts. A save for the name already
     * being saved is not sent again; a save for a different name replaces savingFilename, so only
     * the latest save's result is matched.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
            cache != null &&
            !filename.equals(savingFilename))
        {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Register this cache for the background saver task
            registerCache(filename, cache);
            saverIntent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    /**
     * With no registered map for the name, a new empty map is made, registered and loaded, and
     * mergeWithCurrentCache has no effect in that branch. A registered map is adopted, and the old
     * current map is merged into it only when merging is asked for and the two differ.
     */
    private void switchCache(final String filename, final boolean mergeWithCurrentCache) {
        // Find or create a new cache
        final AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(ON_DEMAND_CACHE_SIZE, deleteCallback);
            currentCache.statusListener = statusCallback;
            // Register the new empty cache
            registerCache(filename, currentCache);
            // Load it from internal storage
            startLoader(filename);
        } else {
            // Use the already registered instance with the specified filename
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (mergeWithCurrentCache && (currentCache != null) && (cache != currentCache)) {
                // Merge the current cache into the found one
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is set last, so both branches leave currentFilename matching currentCache.
        currentFilename = filename;
    }
    private void saveCache(final String filename) {
        // Save the current cache under the given filename
        startSaver(filename, currentCache);
    }
    /**
     * A load for the name already loading is not sent again; starting a load also clears that name
     * from queuedLoadFilename.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename))
        {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }
    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long start = System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }
    /**
     * Lazily creates the set on the first pending URI.
     */
    private void trackPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isDownloadPending(final String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }
    /**
     * Strictly greater: a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Each request adds one to the count and re-enters the foreground with the same notification
     * id.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads += 1;
        startForeground(NOTIFICATION_DOWNLOAD, notification);
    }
    /**
     * Built once and then shared; callers change its text and progress before each build, so every
     * later notification carries the last values set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }
        return notificationBuilder;
    }

    //
    // Local broadcasts.
    //
    private void broadcastStatusChange(final String fromUri, final CacheItem.CacheItemStatus status) {
        // STATUS carries the enum name, for example "DOWNLOADED", and FILE the item key.
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.STATUS", status.name());
        intent.putExtra("com.ZalbeRel.music.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalbeRel.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalbeRel.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent both for downloads into the current cache and for downloads stored by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalbeRel.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZalbeRel.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error: FILE is an empty string and no message extra is set.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Error tied to one item, with a message for display.
     */
    final void broadcastError(final String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ZalbeRel.music.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ZalbeRel.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by statusCallback and by completed loads; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when a save this service started reports SAVED.
     */
    private long lastSaveTime;
    /**
     * Starts empty, which setCurrentFile treats as no current file yet.
     */
    private String currentFilename = "";
    /**
     * Starts null and is set to an empty string in onCreate.
     */
    private String savingFilename; // Filename given to the saver task while its save is running
    private String loadingFilename; // Filename given to the loader task while its load is running
    private String queuedLoadFilename = ""; // Filename to load once the running save is over
    private AudioCacheController.AudioCacheStatusListener statusListener; // passed through for client notifications, if any
    /**
     * Turns map delete results into DELETED or error broadcasts. It is declared before
     * currentCache, so it is already set when the field initializer below builds the first map.
     */
    private AudioCacheMap.AudioCacheMapDeleteListener deleteCallback = new AudioCacheMap.AudioCacheMapDeleteListener(){
        @Override
        public void onDeleteResult(final String from, final String to, final boolean successful) {
            if (successful) {
                // The downloaded cache item has been deleted
                broadcastDeleted(from, to);
            } else {
                broadcastError(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Built at construction with the delete callback; the status callback is declared after it, so
     * onCreate attaches that one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(ON_DEMAND_CACHE_SIZE, deleteCallback);
    /**
     * Stamps lastChangeTime on each status change, broadcasts it, and forwards it to
     * statusListener when one is set.
     */
    private AudioCacheController.AudioCacheStatusListener statusCallback = new AudioCacheController.AudioCacheStatusListener(){
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheItemStatus status) {
            // The status of an item in the current cache has changed
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true; // enable rebinding
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; a low-importance channel with
        // no lights, vibration or badge keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced, so updates never go into it.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(ON_DEMAND_CACHE_SIZE, deleteCallback);
        }
        // Attached here because statusCallback is not yet set when currentCache is first
        // initialised.
        currentCache.statusListener = statusCallback;
        // Each receiver is registered once; a non-null field means it is already registered.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZalbeRel.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZalbeRel.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZalbeRel.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZalbeRel.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ZalbeRel.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZalbeRel.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZalbeRel.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the slot with registration means no stale save name blocks a new save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ZalbeRel.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZalbeRel.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZalbeRel.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZalbeRel.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The load slot starts empty for the same reason.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ZalbeRel.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZalbeRel.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZalbeRel.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Requests are dispatched on the intent action.
        final String action = intent.getAction();
        if (action.equals("com.ZalbeRel.music.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.ZalbeRel.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean isConditional = intent.getBooleanExtra("com.ZalbeRel.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save; otherwise it always runs.
            if (!isConditional || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ZalbeRel.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ZalbeRel.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A load for the name already loading is skipped inside startLoader.
            startLoader(filename);
        } else if (action.equals("com.ZalbeRel.music.AudioCache.action.SET_ITEM")) {
            /* NOOP */ // Not handled here
        } else if (action.equals("com.ZalbeRel.music.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ZalbeRel.music.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ZalbeRel.music.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZalbeRel.music.extra.AUTOPLAY_INTENT");
            // Missing extras give false flags and a null PendingIntent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ZalbeRel.music.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ZalbeRel.music.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted just to rerun
        // this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so replies arriving during teardown are no longer handled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Requests a final save of unsaved changes before the service goes away.
        saveIfChanged();
        if (currentCache != null) {
            // The map may still be held in the static registry, so its callbacks are detached to
            // stop it calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
