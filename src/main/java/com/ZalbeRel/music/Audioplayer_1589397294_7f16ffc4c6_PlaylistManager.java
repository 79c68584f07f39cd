/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each stage goes through setStatus, which stores a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can read progress from other
 * components. Results go out as local broadcasts. The static current playlist is replaced by a
 * successful LOAD or EXPAND and is the input for EXPAND and SAVE. CANCEL is handled at once in
 * onStartCommand on the main thread, which flags the live loader and expander that the worker
 * checks after each long step.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589397294_7f16ffc4c6_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and can be read through getCurrentPlaylist by
     * code that never binds to the service.
     */
    private static Playlist current;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that a CANCEL handled on the main thread reaches the object the worker thread is
     * using. It is reassigned by every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * It is only ever set to true, by CANCEL, which also stops the service. It is checked after a
     * load and before an expansion.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589397294_7f16ffc4c6_PlaylistManager() {
        super("Audioplayer_1589397294_7f16ffc4c6_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1589397294_7f16ffc4c6_PlaylistManager.class);
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets one day instead.
        intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, and status records which. A
     * cancelled load sets no status here, so status stays LOADING and the caller detects it
     * through loader.isCancelled. With maxAge 86,400,000 and a file timestamp two days before
     * start, playlistAge is 172,800,000, which exceeds maxAge, so the result is STALE. A timestamp
     * later than start gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start, playlistAge;

                // Taken before the load, so the age is measured from when loading began, not from
                // when it ended.
                start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistAge = start - loader.timestamp;
                    if (maxAge > 0l && (playlistAge < 0l || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    // FRESH is set only after read returns; an IOException there leaves
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before the caller checks for
                    // cancellation and before current is set.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context and gives
     * UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = null;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Shared start of this service's action and broadcast names. Senders build EXPAND, SAVE and
     * CANCEL intents from it.
     */
    public static String getActionPrefix() { return "com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist p) { current = p; }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
     * nothing is written. PLAYLIST_SAVED is sent only after save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader with a saving one. Because status is SAVING at this point,
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition goes through here, so the field and the stored copy stay equal after each
     * call returns.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        storeStatus("STATUS", st);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so each caller sets the failure status before
        // calling this.
        broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return current; }

    /**
     * The three checks below rely on the stored status, so they reflect the last stage written by
     * any instance.
     */
    static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none can run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags only a load. While status is SAVING, the loader belongs to a save and is left to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // Stop a load that is still in progress.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;

                // Set before the filename check, so even a bad request passes through LOADING
                // before it reaches ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Undefined filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a successful load: the playlist is dropped and
                    // current is not changed, although AudioService was already told in
                    // loadPlaylist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // current changes only on a successful, uncancelled load, just before
                            // listeners learn the playlist id.
                            current = playlist;
                            broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. Cancelled loads returned
                        // earlier with an error broadcast instead.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expansion and its error broadcasts use one
                // playlist even if setCurrentPlaylist replaces current meanwhile.
                Playlist p = current;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistID = p.id;
                    // The four resource ids name string arrays that are read together and passed
                    // to addTracks.
                    int filesResID = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test, so a save can be requested with it.
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander starts from the current playlist's id and name, and
                            // the lines below copy its other metadata, so the built playlist keeps
                            // the same identity.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                expander.description = p.description;
                                expander.title = p.title;
                                expander.author = p.author;
                                expander.category = p.category;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build wins over the built result,
                    // and current stays the old playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and is notified before
                        // current is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            current = playlist;
                            broadcast.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs in the same intent after the EXPANDED broadcast, so status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Automatically saves the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }

            } else if ("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing filename is turned into ERROR_SAVING and an
                // error broadcast by savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = current;
                String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so this acts
            // while an earlier intent may still be running on the worker thread.
            if ("com.ZalbeRel.music.Audioplayer_1589397294_7f16ffc4c6.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the stop request, onDestroy checks the loader and expander again before
                // the service ends.
                stopSelf();
            }
        }

        // The parent queues the intent for onHandleIntent. A CANCEL intent is queued too, but it
        // does nothing there.
        return super.onStartCommand(intent, flags, startID);
    }
}
