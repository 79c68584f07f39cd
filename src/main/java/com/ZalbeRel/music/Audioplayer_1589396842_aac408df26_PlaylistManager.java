/*
 * Runs playlist work on a background worker thread: it loads a saved playlist, expands the current
 * playlist with tracks from resource arrays, and saves a playlist. Results go out as local
 * broadcasts, and each step's status is also written to shared preferences. A load stores its
 * result in the static currentPlaylist. Expand and save both start from that field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled at once in onStartCommand on the
 * main thread, which sets flags and cancels the loader or expander that the worker thread is
 * using. The static helpers read the stored status so other components can check progress without
 * binding to the service.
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

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so load,
 * expand and save requests never overlap.
 */
public class Audioplayer_1589396842_aac408df26_PlaylistManager extends IntentService {
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; it matches the value stored under PREF_KEY_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request on the main thread and checked by the load and expand handlers;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load and save, and kept in a field so the main thread can mark it
     * cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    public static final String PREF_FILE = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager";
    public static final String ACTION_PREFIX = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.";
    public static final String LOAD_ACTION = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.ZalbeRel.music.Audioplayer_1589396842_aac408df26.PlaylistManager.broadcast.ERROR";
    /**
     * The handlers also use a string literal with the same value as this key, so the two must
     * change together.
     */
    public static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The name is used for the worker thread. The status starts as UNKNOWN only in memory, so
     * getStatus keeps returning the previous stored value until the first setStatus.
     */
    public Audioplayer_1589396842_aac408df26_PlaylistManager() {
        super("Audioplayer_1589396842_aac408df26_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches the worker, so every broadcast method can use it
        // without a null check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // Every intent is still passed on and queued, including cancels; onHandleIntent does
        // nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the store holds the playlist being written, so it is not marked cancelled
        // here.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit is one day; a limit of zero or less turns off
                // the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any cancellation wins over the result, so even a playlist that loaded fine
                    // is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    if (loadedPlaylist == null) {
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                        return;
                    } else if (loadedPlaylist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast so receivers can fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        loadedBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
                        loadedBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                        return;
                    } else {
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call during the expansion does not
                // change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not: the save is
                    // still tried, and savePlaylist rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel received earlier skips
                    // the work entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlistToExpand == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread while addTracks runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes its metadata from the source
                                // playlist; only the tracks come from the resource arrays.
                                this.playlistExpander.description = playlistToExpand.description;
                                this.playlistExpander.title = playlistToExpand.title;
                                this.playlistExpander.author = playlistToExpand.author;
                                this.playlistExpander.category = playlistToExpand.category;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over a built playlist, so nothing is
                    // published or saved.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
                        // queued intent starts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME"));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is stale, not found, failed to load or was cancelled. The status
     * it sets is the reason that the caller puts in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long playlistAge = now - this.playlistStore.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms before now, the age is over the limit, so the playlist is STALE and not
                    // read. A timestamp in the future gives a negative age, which also counts as
                    // stale.
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean badParam = false;
        // Checks both arguments up front so the error broadcast names the filename, if there is
        // one, before any store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            badParam = true;
        }
        if (badParam) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left over from a load. Because the status is now SAVING, onDestroy
        // will not mark this store cancelled.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and stored status in step. Callers set the status before broadcasting,
     * because broadcastError reads it from the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so once setStatus returns,
                // getStatus in other components sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        savedBroadcast.addCategory("android.intent.category.DEFAULT");
        savedBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedBroadcast);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for each
     * extra before reading it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST);
        errorBroadcast.addCategory("android.intent.category.DEFAULT");
        // The status name comes from the last setStatus call, so it tells receivers which step
        // failed, such as CANCELLED_EXPANDING or ERROR_SAVING.
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Passes a max age of zero, which turns off the staleness check, so a file of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1589396842_aac408df26_PlaylistManager.class);
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored string always comes from name(), so
     * valueOf turns it back into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
}
