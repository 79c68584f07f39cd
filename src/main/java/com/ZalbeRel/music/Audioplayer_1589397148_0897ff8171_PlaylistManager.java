/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, started by
 * intents whose actions share one prefix. The current playlist is held in a static field, so other
 * classes can read it through the static accessors. Each job step records a status both in memory
 * and in shared preferences, so other components can query progress without binding to the
 * service. Results go out as local broadcasts, after the status is stored, and loaded or expanded
 * playlists are also handed to AudioService. A CANCEL intent is handled at once on the calling
 * thread, setting flags that the running job checks after its loader or expander returns.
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

public class Audioplayer_1589397148_0897ff8171_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance and is shared with every caller of
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile, like the other job fields, because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the service's worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1589397148_0897ff8171_PlaylistManager() {
        super("Audioplayer_1589397148_0897ff8171_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; preferences keep whatever status a previous
        // instance last wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, while an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                actionPrefix() + "action.LOAD",
                null,
                context,
                Audioplayer_1589397148_0897ff8171_PlaylistManager.class
        );
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name is built by appending to this prefix, while the extra keys
     * use their own fixed prefix.
     */
    public static String actionPrefix() {
        return "com.ZalbeRel.music.Audioplayer_1589397148_0897ff8171.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus, possibly from another component; with no
     * stored value it reports UNKNOWN. The stored name must match a PlaylistStatus constant
     * because valueOf rejects any other.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.ZalbeRel.music.Audioplayer_1589397148_0897ff8171.PlaylistManager",
                MODE_PRIVATE
        );

        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers rereads preferences, so two calls can see different statuses if a job
     * moves on between them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each job sets its starting status before any work, so a reader polling the
            // preferences sees LOADING, EXPANDING or SAVING while it runs.
            if ((actionPrefix() + "action.LOAD").equals(action)) {
                // Loading a playlist.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(
                        "com.ZalbeRel.music.PlaylistManager.extra.FILENAME"
                );
                final long maxAge = intent.getLongExtra(
                        "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );
                // A null or empty file name fails at once with ERROR_LOADING, and the error
                // broadcast then carries no file name extra.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Checked after loading returns, since a CANCEL arriving mid-load only flips
                // flags; a cancelled loader leaves the status at LOADING and returns null, and
                // this step turns that into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist means the status is STALE, NOT_FOUND or ERROR_LOADING. The
                // not-loaded broadcast carries that status.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                }
                else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else if((actionPrefix() + "action.EXPAND").equals(action)) {
                // Expanding a playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held as current, so a LOAD must have
                // succeeded first or this branch reports ERROR_EXPANDING with no ids.
                final Playlist playlist = Audioplayer_1589397148_0897ff8171_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids name string arrays of track files, titles,
                    // descriptions and types that are added to the playlist together.
                    final int filesResId = intent.getIntExtra(
                            "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    final int titlesResId = intent.getIntExtra(
                            "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    final int descsResId = intent.getIntExtra(
                            "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    final int typesResId = intent.getIntExtra(
                            "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    final String fileName = intent.getStringExtra(
                            "com.ZalbeRel.music.PlaylistManager.extra.FILENAME"
                    );
                    // Saving needs both a non-empty name and the flag set. For example, with the
                    // flag true and no FILENAME extra, fileName is null, the test yields true, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName);
                    saveAfterExpanding &= (
                            intent.getBooleanExtra(
                                    "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false
                            )
                    );
                    if (playlist != null) {
                        // A CANCEL that arrived before this job started is caught here, before any
                        // resources are read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the source playlist's id and name, plus
                                // category, title, author and description below, so the expanded
                                // playlist keeps the same metadata.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] trackFiles = resources.getStringArray(filesResId);
                                    final String[] trackTitles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descsResId);
                                    final String[] trackTypes = resources.getStringArray(typesResId);
                                    expander.category = playlist.category;
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expandedPlaylist = expander.addTracks(trackFiles, trackTitles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander may have been cancelled from the main thread while addTracks or
                    // build ran, so its flag is rechecked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist get the expanded
                        // playlist. Saving afterwards overwrites EXPANDED with SAVING and then
                        // SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((actionPrefix() + "action.SAVE").equals(action)) {
                // Saving a playlist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1589397148_0897ff8171_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(
                        "com.ZalbeRel.music.PlaylistManager.extra.FILENAME"
                );
                // A null current playlist or missing file name falls through to ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(playlist, fileName);
            }
            else if ((actionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here, onStartCommand() will take care of it.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach a job still
            // running on the worker thread. The flags are only read after the loader or expander
            // returns.
            if ((actionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // The superclass call queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. For
     * example, with maxAge = 86,400,000 (one day) and timestamp 25 hours before now, age =
     * 90,000,000, so the status becomes STALE. A negative age, where timestamp is after now, also
     * counts as STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load runs, so the age is measured from when the request
                // began, not from when loading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        // The playlist is read only when the file is fresh enough; a stale file is
                        // loaded but never read, and null is returned.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as an error so that a null playlist or empty file name skips saving and goes
        // straight to ERROR_SAVING and an error broadcast.
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            errorSaving = false;
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets a CANCEL during saving reach this loader rather
            // than one from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcastError or broadcastPlaylistNotLoaded call,
        // since those copy it into their STATUS extra.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.ZalbeRel.music.Audioplayer_1589397148_0897ff8171.PlaylistManager",
                MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus when the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                actionPrefix() + "broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                actionPrefix() + "broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failing status first and the
        // broadcast reports that cause.
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(
                    actionPrefix() + "broadcast.PLAYLIST_LOADED"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the one just loaded.
            currentPlaylist = playlist;
            intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra(
                    "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id
            );
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(
                    actionPrefix() + "broadcast.PLAYLIST_EXPANDED"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist becomes the expanded one before receivers are
            // told, and the broadcast carries only its id.
            currentPlaylist = playlist;
            intent.putExtra(
                    "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id
            );
            broadcaster.sendBroadcast(intent);
        }
    }

}
