/*
 * Runs as an IntentService that loads a playlist from a file, expands the last loaded playlist
 * with tracks taken from string-array resources, and saves a playlist, handling one queued intent
 * at a time on a worker thread. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through readStatus and the helpers built on
 * it. Each outcome is reported as a local broadcast. The static loadedPlaylist carries the result
 * of a load or expand into a later expand or save. A CANCEL intent is acted on in onStartCommand,
 * ahead of the queue, by flagging the service and the current loader or expander.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589401201_a28d5be704_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts handled by this service
    private static final String ACTION_PREFIX = "com.ZalbeRel.music.Audioplayer_1589401201_a28d5be704.PlaylistManager.";

    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Used when expanding a Playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Used for loading a Playlist from a specific file, and when saving a Playlist
    public static final String EXTRA_FILENAME =
            "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
    /**
     * Carries the id of the loaded or expanded playlist in success broadcasts, and in error
     * broadcasts when an id is known.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age of the PlaylistEntries in a Playlist to be considered non-stale
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Used when expanding a Playlist
    public static final String EXTRA_FILES_RES_ID =
            "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Only read when EXTRA_FILENAME is not the empty string; when true, a successful expansion is
     * followed by a save to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Used when broadcasting an error or a Playlist that could not be loaded
    public static final String EXTRA_STATUS =
            "com.ZalbeRel.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A max age that is not above this value turns off the staleness test in loadPlaylist, so a
     * file of any age is accepted.
     */
    public static final long NULL_MAX_AGE_MILLISECS = 0L;
    // The Playlist that was last loaded or expanded
    private static Playlist loadedPlaylist;
    // Objects Used to asynchronously load and save a Playlist and expand it
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The loader and expander are written on the worker thread and read from the main thread in
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand on the main thread and read by the worker in onHandleIntent; nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589401201_a28d5be704_PlaylistManager() {
        super("Audioplayer_1589401201_a28d5be704_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with the max age set to NULL_MAX_AGE_MILLISECS,
     * so a load started this way skips the staleness check instead of using the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589401201_a28d5be704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                NULL_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled and passed the age check.
     * Every other path returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING, except a cancel, which onHandleIntent detects itself. On success AudioService
     * is told of the playlist before the caller broadcasts it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent opening is not counted
                // towards the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On a cancelled open no status is set here, and a failed one is ERROR_LOADING.
                // Either returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // The file is stale if its timestamp lies in the future or is older than
                    // maxAgeMillis. For example, with a one-day limit (86,400,000 ms), a file
                    // written 25 hours ago gives age = 90,000,000, so it is STALE and null is
                    // returned.
                    if (maxAgeMillis > NULL_MAX_AGE_MILLISECS &&
                            (age < NULL_MAX_AGE_MILLISECS || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are read only after the age check passes, so a stale file
                        // is never read.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from other I/O
                // failures through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that putStatus wrote to the same preferences file, so any context can query
     * it without a handle to the running service; it gives UNKNOWN when nothing has been written
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.ZalbeRel.music.Audioplayer_1589401201_a28d5be704.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent will work on, without going through a
     * load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1589401201_a28d5be704_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, null filename or empty filename skips the save and falls through to
     * ERROR_SAVING. A successful save returns early, so only failures reach the error broadcast.
     * An IOException is printed and also ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before broadcastError because the broadcast copies the current status into
        // EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used by broadcasts and persists the same value for readStatus. Because
     * commit() writes synchronously, a readStatus call made after this returns sees the new
     * status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name, which readStatus turns back into a PlaylistStatus with valueOf.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.ZalbeRel.music.Audioplayer_1589401201_a28d5be704.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are optional, and only non-null ones are added, so receivers
     * must allow for either extra being absent. The status extra is always present and holds
     * whatever status is at call time.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The Playlist that was last loaded or expanded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they report the last step recorded, not whether
     * a service is actually running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here, before any intent is handled, since every result path sends its broadcast
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save that is under way as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() ||
                        playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                    playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With this default a file written 23 hours ago (82,800,000 ms) still loads as FRESH;
            // a value of 0 disables the limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default: 1 day
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a cancel wins over any
                // result: even a playlist that was read is dropped and CANCELLED_LOADING goes out
                // as an error. The expander test also covers an expander this instance still holds
                // from an earlier EXPAND intent.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    if (playlist == null) {
                        // A null result that was not cancelled is reported as NOT_LOADED rather
                        // than as an error, with the reason that loadPlaylist left in status, for
                        // example STALE.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for later EXPAND or SAVE intents.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on loadedPlaylist as it stands now, so a source exists only if a
            // LOAD queued earlier succeeded or setLoadedPlaylist was called.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                boolean save = false;
                // Each resource id defaults to 0 when its extra is missing; the four ids name the
                // string arrays that are read below and passed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so only an explicit empty filename forces save
                // to false; savePlaylist then turns a null name into ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist playlist;
                // A cancel that arrived before expansion began stops here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and title and copies its
                            // description, author and category. The built playlist therefore keeps
                            // the source's id and metadata, plus the tracks from the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.category = sourcePlaylist.category;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after build(), so a cancel that arrives during expansion discards the
                // result and loadedPlaylist keeps the source.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // On success AudioService is notified first. The expanded playlist then
                    // replaces loadedPlaylist, so a later SAVE writes it, and any requested save
                    // runs only after the EXPANDED broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever loadedPlaylist holds; with nothing loaded, savePlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = loadedPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Any cancel will already have been processed in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent is queued, so a CANCEL takes effect at once instead
     * of waiting behind the load or expand it is meant to stop. It flags the instance, marks the
     * current loader cancelled, cancels the expander and asks the service to stop. The intent is
     * still passed on to the queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
