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
 * IntentService that loads, expands and saves the single in-memory playlist. Intents are handled
 * one at a time on the worker thread in onHandleIntent, while onStartCommand runs on the main
 * thread. That is why the cancel flag, the status, the loader and the expander are volatile. Every
 * status change is also written to SharedPreferences, so other components can read it through
 * getStatus without binding.
 */
public class Audioplayer_1589396182_a6d3c16823_PlaylistManager extends IntentService {
    // ACTIONS:
    /** Load the playlist from the file identified as "com.ZalbeRel.music.PlaylistManager.extra.FILENAME" in the intent */
    private static final String ACTION_LOAD
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.action.LOAD";

    /** Save the current playlist to the file identified as "com.ZalbeRel.music.PlaylistManager.extra.FILENAME" in the intent */
    private static final String ACTION_SAVE
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.action.SAVE";

    /**
     * Expand the playlist using resources at id:
     *      - "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID"
     *      - "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID"
     *      - "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID"
     *      - "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
     * in the intent. Will optionally save the expanded playlist if "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
     * is enabled in the intent.
     */
    private static final String ACTION_EXPAND
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.action.EXPAND";

    /** Cancel the load/save/expand operation currently running */
    private static final String ACTION_CANCEL
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.action.CANCEL";

    // EXTRAS:
    /** The source of any playlist file (a filename) */
    private static final String EXTRA_FILENAME
            = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";

    /** The status of the service's operation (name of a PlaylistStatus) */
    private static final String EXTRA_STATUS
            = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";

    /**
     * The resource id of an array of strings used as the list of files when
     * expanding a playlist (string array resource id)
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource ids of an array of strings to be set as the titles of the
     * tracks when a playlist is being expanded (string array resource id)
     * loaded as a series of Strings from the resources.
     */
    private static final String EXTRA_TITLES_RES_ID
            = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ids of an array of strings to be set as the descriptions of
     * the tracks when a playlist is being expanded (string array resource id)
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ids of an array of strings to be set as the "track-types"
     * of the tracks when a playlist is being expanded (string array resource id)
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The id of the playlist which has been loaded or expanded in memory */
    private static final String EXTRA_PLAYLIST_ID
            = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Whether or not to save the expanded playlist after calling expand
     * (Boolean extra in intent)
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * If a loaded playlist is older than this it is considered stale and is
     * not returned (Long)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // BROADCAST ACTIONS:
    /** Will be broadcast with the filename and the playlist id as data after the playlist is loaded */
    static final String BROADCAST_PLAYLIST_LOADED
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Will be broadcast with the playlist id as data after the playlist is expanded */
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Will be broadcast with a status and the filename as data only when a
     * playlist fails to load or is not fresh.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Will be broadcast with the filename as data when a playlist finishes
     * saving.
     */
    static final String BROADCAST_PLAYLIST_SAVED
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Will be broadcast with the status when:
     *      1. Loading the playlist is cancelled
     *      2. Expanding the playlist is cancelled
     *      3. There's an error expanding the playlist
     *      4. There's an error loading the playlist
     *      5. There's an error saving the playlist
     */
    static final String BROADCAST_ERROR
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.broadcast.ERROR";

    /** Preference key under which the status is stored */
    private static final String PREF_STATUS
            = "STATUS";

    /** Our instance of the playlist loader */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Our instance of the playlist expander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Our instance of the broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Our state flag */
    private volatile boolean cancelled;

    /** Our state */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Called to create an intent to command the PlaylistManager service to
     * begin loading a playlist
     * @param ctx the context we need to create an intent from
     * @param filename the filename of the playlist we're going to load
     * @return the created Intent
     */
    static Intent createLoadIntent(final Context ctx,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx,
                                         Audioplayer_1589396182_a6d3c16823_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported STALE. Leaving the extra out instead gives the
        // 24-hour default (86400000 ms) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Store strings in Preferences to find information about the service
     * without binding to it.
     */
    private static final String PREFS_NAME
            = "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager";

    /**
     * A constructor is required, and must call the super
     * IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audioplayer_1589396182_a6d3c16823_PlaylistManager() {
        super("Audioplayer_1589396182_a6d3c16823_PlaylistManager");
    }

    /**
     * Shared by all instances and the static accessors. It holds the last playlist loaded,
     * expanded or set, and stays null until one of those happens.
     */
    private static Playlist currentPlaylist;

    /** @return the common prefix of this service's actions and broadcasts */
    public static String getActionPrefix() {
        // Only actions and broadcasts start with this prefix. The extras use the shorter
        // "com.ZalbeRel.music.PlaylistManager.extra." prefix, so this cannot be used to
        // build extra keys.
        return "com.ZalbeRel.music.Audioplayer_1589396182_a6d3c16823.PlaylistManager.";
    }

    /** Replace the currently loaded playlist. */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Changes neither the stored status nor sends any broadcast.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service's Context is only
        // attached once onCreate runs.
        broadcastManager
                = LocalBroadcastManager.getInstance(Audioplayer_1589396182_a6d3c16823_PlaylistManager.this);
    }

    /**
     * To make sure all the running threads are really dead
     */
    @Override
    public void onDestroy() {
        // Make sure the playlist loader is dead.
        if (status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isPending()
                    || this.playlistLoader.isRunning())) {
            // Skipped while SAVING, so a save still in progress is not forced into the CANCELLED
            // state when the service is torn down.
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.playlistExpander != null
                && (this.playlistExpander.isPending()
                    || this.playlistExpander.isRunning())) {
            // Also cancelled here, not only in onStartCommand, so an expansion stops even when the
            // service is destroyed without a cancel intent.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * In this method we perform most of the work. We check the intent for
     * which operation we're expected to do: load, expand or save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set the status:
                setStatus(PlaylistStatus.LOADING);

                // Pull all the extras out of the intent:
                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                // The 24-hour default (86400000 ms) applies only when the extra is absent.
                // createLoadIntent always sends 0, which disables the age check.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              DateUtils.DAY_IN_MILLIS);

      // If we're missing any of our extras, send back an error intent. Otherwise,
      // go through loading:
                if (!(filename == null
                        || "".equals(filename))) {
                    // loadPlaylist leaves the status at STALE, NOT_FOUND, ERROR_LOADING or FRESH.
                    // The NOT_LOADED broadcast below reports that value.
                    final Playlist loadedPlaylist
                            = loadPlaylist(filename,
                                           maxAgeMillis);

                    /* If the operation was cancelled, report it as cancelled
                       and ignore the results. */
                    if (cancelled
                            || (playlistLoader != null
                                    && playlistLoader.isCancelled())
                            || (playlistExpander != null
                                    && playlistExpander.isCancelled())) {
                        // Cancellation overrides the result: currentPlaylist is not replaced and
                        // no LOADED or NOT_LOADED broadcast is sent. setStatus must run before
                        // broadcastError, which sends the current status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Prepare for broadcasting that the playlist has been loaded:
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the loaded playlist where we will be able
                            // to access it again later:
                            currentPlaylist = loadedPlaylist;

                            // Pack the intent with the filename in case some
                            // other component needs to respond to this change:
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Pack the intent with the id of the new playlist
                            // so that other components can ask us for our
                            // current playlist. (It's the same one)
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            // Broadcast it:
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Every path with a non-empty filename returns here, so the ERROR_LOADING
                    // below covers only a null or empty filename.
                    return;
                }

                // Invalid action parameters:
                setStatus(PlaylistStatus.ERROR_LOADING);
                // filename may be null here; broadcastError then leaves the filename extra out.
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlist is being expanded.
                setStatus(PlaylistStatus.EXPANDING);

                /* The playlist to expand is the one currently loaded in
                 * memory. */
                final Playlist currentPlaylist = Audioplayer_1589396182_a6d3c16823_PlaylistManager.getCurrentPlaylist();

                // There has to be a currently loaded playlist in memory:
                if (currentPlaylist == null) {
                    // Expansion always starts from the in-memory playlist, so a load must have
                    // succeeded, or setCurrentPlaylist been called, before this.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id of the playlist we want to expand:
                final String id = currentPlaylist.id;

                // Pull all the parameters out of the intent:
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each of the four ids defaults to 0 when its extra is absent, and 0 names no
                // resource. getStringArray below needs every id to name a string-array resource.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test; savePlaylist then reports ERROR_SAVING after the expansion has already
                // succeeded.
                final boolean saveAfterExpanding
                        = (!"".equals(filename))
                                && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // The playlist to populate:
                Playlist populatedPlaylist = null;

                // Check if we were cancelled:
                if (cancelled) {
                    // Only the cancel flag is checked before starting. A cancel that arrives
                    // during expansion is caught after build() below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    // We need the resources:
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes the current playlist's id and name, so the expanded
                        // playlist keeps the id that was broadcast on load.
                        playlistExpander
                                = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (playlistExpander != null) {
                            // Pull all the arrays out by these ids:
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // Copy the attributes of the current playlist:
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.category = currentPlaylist.category;

                            // The four arrays are passed exactly as read from the resources; no
                            // lengths are compared here.
                            populatedPlaylist
                                    = playlistExpander.addTracks(filesArray,
                                                                 titlesArray,
                                                                 descriptionsArray,
                                                                 trackTypesArray)
                                            .build();
                        }
                    }
                }

                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    // A cancel that arrived while expanding discards the built playlist. It is
                    // neither stored nor saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (populatedPlaylist != null) {
                    // Hand the playlist to the playback service:
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(populatedPlaylist);

                    // The local currentPlaylist shadows the static field, so the static field is
                    // assigned through the class name below.
                    if (populatedPlaylist != null) {
                        // Prepare for broadcasting that the playlist has been expanded:
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the expanded playlist where we will be
                        // able to access it again later:
                        Audioplayer_1589396182_a6d3c16823_PlaylistManager.currentPlaylist = populatedPlaylist;

                        // Pack the intent with the id of the new playlist
                        // so that other components can ask us for our
                        // current playlist. (It's the same one)
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, populatedPlaylist.id);

                        // Broadcast it:
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                    // any SAVED or save-error broadcast.
                    if (saveAfterExpanding) {
                        // Save our expanded playlist:
                        savePlaylist(populatedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources() returned null or build() produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It reports ERROR_SAVING if no playlist is loaded
                // or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = Audioplayer_1589396182_a6d3c16823_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Call to save the given playlist to the given filename. Will broadcast
     * BROADCAST_PLAYLIST_SAVED after successfully saving the playlist, or
     * BROADCAST_ERROR after a failure.
     * @param playlist the Playlist to save
     * @param filename the filename to save it to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is rejected before any loader is created.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later cancel or onDestroy acts on this save rather than on
            // an earlier load.
            playlistLoader
                    = new Playlist.PlaylistLoader(playlist);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (playlistLoader == null) {return;}

        try {
            // SAVED is broadcast only when save returns normally. Any IOException falls through to
            // ERROR_SAVING below.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Otherwise there's been an error:
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called to broadcast a notification that a playlist has been
     * successfully written out to disk.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1589396182_a6d3c16823_PlaylistManager.EXTRA_FILENAME, filename);

        // Broadcast it:
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Set and save the status of this service's operation. */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(Audioplayer_1589396182_a6d3c16823_PlaylistManager.PREF_STATUS,
                   newStatus);
    }

    /** Save any given status to Preferences */
    private void saveStatus(final String key,
                            final PlaylistStatus value) {
        // getStatus reads the same PREFS_NAME and PREF_STATUS, so these
        // keys must stay in step with it.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus in this process
                // sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Called to send a broadcast saying that the last operation failed.
     * @param filename the filename of the last operation
     * @param id the id of the last playlist operation
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field's current value, so every caller sets the status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are both optional; receivers must handle either one being absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // Broadcast it:
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Call to get the currently loaded playlist.
     * @return the currently loaded playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check to see whether or not the service is currently expanding its
     * internal playlist.
     * @param context the ContextWrapper necessary to obtain our Preferences
     * @return true if the service is currently expanding its internal playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Based on the persisted value, which stays at the last status written. If the process
        // ended mid-operation, it can still read EXPANDING.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see whether or not the service is currently loading or
     * expanding its playlist.
     * @param context the ContextWrapper necessary to obtain our Preferences
     * @return true if the service is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Same persisted value as isExpanding, so it can also report a status left over from a
        // process that ended mid-operation.
        final PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING
                || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see whether or not the service is currently saving or
     * expanding its internal playlist.
     * @param context the ContextWrapper necessary to obtain our Preferences
     * @return true if the service is currently saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING
                || current == PlaylistStatus.EXPANDING;
    }

    /**
     * This is called every time a command is given to the service. If it's
     * a cancel command, the running loader and expander are cancelled and
     * the service is stopped before the inherited method is called.
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, unlike onHandleIntent, so the flag and the loader and
            // expander states change while a queued operation is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Also let the playlist loader know immediately that we're
                // cancelled if we're loading:
                if (playlistLoader != null) {
                    playlistLoader.state
                            = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Immediately stop:
                stopSelf();
            }
        }

        // The cancel intent is still passed on, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    /**
     * Check the last-known internal status of the playlist manager, from
     * Preferences, so that we don't need to bind to it if we only want to
     * know our progress. If the preference doesn't exist, the returned
     * status will be PlaylistStatus.UNKNOWN.
     * @return our last known status
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null
                && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant. Renaming or removing a constant therefore affects values
            // already stored.
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        // Return the default instead.
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Internally used method to load the playlist from disk.
     * @param filename the filename of the playlist we're going to load
     * @param maxAgeMillisecs the max age of the playlist we're loading. If it
     * falls outside of this range of 0 and maxAgeMillisecs, it's stale
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist ret = null;

        // Get an instance of our playlist loader:
        playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load, not
                // from its end.
                final long currentTimeMillisecs = System.currentTimeMillis();

//    LOAD THE PLAYLIST:
                this.playlistLoader.load(Audioplayer_1589396182_a6d3c16823_PlaylistManager.this, filename);

                // Nothing to return if loading was cancelled or failed:
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    // A cancel leaves the status as it is here; a failure is a load error.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret; // The return value is null, so we'll pass that on.
                }

//    CHECK THE DATE:
                // If the playlist is older than allowed (or dated in the
                // future), mark it as stale and return nothing:
                final long age
                        = currentTimeMillisecs
                        - this.playlistLoader.timestamp;

                // A maxAgeMillisecs of 0 or less turns the check off. Example: with 86400000 (24
                // h), a playlist saved 25 h earlier has age 90000000 and is STALE. One dated 1 ms
                // after this timestamp has age -1 and is STALE too.
                if (maxAgeMillisecs > 0
                        && (age < 0
                            || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return ret;
                }

//    GET THE RETURN VALUE:
                ret = playlistLoader.read(Audioplayer_1589396182_a6d3c16823_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);

//    GIVE THE LOADED PLAYLIST TO THE PLAYBACK SERVICE:
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
}
