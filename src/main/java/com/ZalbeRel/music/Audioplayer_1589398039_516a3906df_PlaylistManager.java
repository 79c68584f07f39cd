package com.ZalbeRel.music;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

/**
 * PlaylistManager is a Service class that runs as a background process and is responsible for
 * loading, expanding and saving playlists. It receives instructions via its onHandleIntent() method
 * and sends local broadcasts back to clients to notify them about the outcome.
 *
 * Actions are requested from clients by passing an Intent to the PlaylistManager.
 *
 * Broadcasts sent by PlaylistManager:
 * When loaded, only PLAYLIST_LOADED is sent upon success, the rest are errors.
 *
 * BROADCAST_ACTION_PLAYLIST_LOADED
 * BROADCAST_ACTION_PLAYLIST_SAVED
 * BROADCAST_ACTION_PLAYLIST_EXPANDED
 *
 * BROADCAST_ACTION_PLAYLIST_NOT_LOADED
 *
 * BROADCAST_ACTION_ERROR
 *
 * When saved there is only one outcome: success or error, which is broadcast once saving has
 * finished.
 *
 * @see android.app.IntentService
 * @see Intent
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see AudioService
 */
public class Audioplayer_1589398039_516a3906df_PlaylistManager extends android.app.IntentService
{
    /**
     * Actions and broadcasts share this prefix. The extra keys below are spelled out on their own,
     * so changing it does not rename any extra.
     */
    private static final String ACTION_PREFIX = "com.ZalbeRel.music.Audioplayer_1589398039_516a3906df.PlaylistManager.";

    /**
     * Action that instructs PlaylistManager to load a Playlist from disk. Requires String extra
     * EXTRA_FILENAME. If EXTRA_MAX_AGE_MILLISECS is not provided, the default maximum age of the
     * Playlist is 24 hours.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    /**
     * Action that instructs PlaylistManager to expand the current Playlist. Requires int extras
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and
     * EXTRA_TRACK_TYPES_RES_ID. If also passed boolean EXTRA_SAVE_AFTER_EXPANDING is true and the
     * String EXTRA_FILENAME is valid, the expanded playlist will also be saved to disk.
     */
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action that instructs PlaylistManager to save the current Playlist. Requires String extra
     * EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    /**
     * Action that instructs PlaylistManager to stop all current tasks.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * @return String with the common prefix of the actions, broadcasts and preferences of
     * PlaylistManager
     */
    public static String getPackagePrefix()
    {
        return ACTION_PREFIX;
    }

    //
    // Broadcast Actions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Playlist was loaded, includes extras EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";



    /**
     * Playlist was saved, includes extra EXTRA_FILENAME
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Playlist was expanded, includes extra EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Playlist was NOT loaded, includes extras EXTRA_STATUS and EXTRA_FILENAME
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error occured while trying to load, save or expand the playlist. Includes extras EXTRA_STATUS
     * and EXTRA_FILENAME, and/or EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    //
    // Extras
    ///////////////////////////////////////////////////////////////////////////

    /**
     * int
     */
    private static final String EXTRA_FILES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";

    /**
     * int
     */
    private static final String EXTRA_TITLES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * int
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * int
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * boolean
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * String
     */
    private static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";

    /**
     * long
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String
     */
    private static final String EXTRA_STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";

    /**
     * Used to store the service state. Those shared preference keys are:
     *
     * String: STATUS
     */
    private static final String PREFERENCES = "com.ZalbeRel.music.Audioplayer_1589398039_516a3906df.PlaylistManager";

    /**
     * Shared preference key. The associated value is the name of the current PlaylistStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile boolean cancelled;

    /**
     * Static, so the current playlist is kept across service instances and read by the static
     * accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * The in-memory copy is what broadcasts send as EXTRA_STATUS; setStatus also mirrors it to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only supports local broadcasts
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audioplayer_1589398039_516a3906df_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589398039_516a3906df_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method depends on this, so none may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches a task already
     * running on the worker instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // The cancel intent still goes to super and later reaches onHandleIntent, where it
                // does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // playlistLoader also holds the saver created in savePlaylist, so its state is left alone
        // while status is SAVING.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less turns the age
            // check off (see loadPlaylist).
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;

            // A null or empty filename ends with ERROR_LOADING; the error broadcast then carries
            // no filename.
            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Any cancel flag replaces the loaded or not-loaded outcome with CANCELLED_LOADING.
            // loadPlaylist may already have set FRESH and notified AudioService by this point.
            if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
            {
                if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static field, so the playlist being expanded stays the same if
            // currentPlaylist is replaced meanwhile.
            final Playlist src = currentPlaylist;
            Playlist dst = null;

            if (src != null)
            {
                final String srcId = src.id;
                // All four ids are expected from the caller; each defaults to 0 when absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still gives save == true. savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                }
                else if (src != null)
                {
                    final android.content.res.Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(src.id, src.name);
                        if (playlistExpander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.category = src.category;
                            playlistExpander.description = src.description;
                            playlistExpander.title = src.title;
                            playlistExpander.author = src.author;
                            dst = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before dst, so a cancelled expansion is reported as cancelled even if
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcId);
                    return;
                }
                else if (dst != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives dst. The broadcast below then makes dst the current
                    // playlist.
                    AudioService.onPlaylistExpanded(dst);

                    broadcastPlaylistExpanded(dst);

                    if (save)
                    {
                        // Status goes on to SAVING, then SAVED or ERROR_SAVING, and a second
                        // broadcast follows the EXPANDED one.
                        savePlaylist(dst, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);
                }
            }
            else
            {
                // There is no current playlist, so the error carries neither filename nor playlist
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // If currentPlaylist is null or the filename is missing, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand()
        }
    }

    private Playlist loadPlaylist(final String source, final long maxAgeMillis)
    {
        // Stored in the field so ACTION_CANCEL can mark it CANCELLED during load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null)
        {
            try
            {

                // Taken before loading, so the time spent loading does not count toward the
                // playlist's age.
                final long requestTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, source);
                // The playlist is built only when the loader is neither cancelled nor failed.
                // Otherwise null is returned; a cancel leaves LOADING, a failure ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {

                    // Example: requested at 100,000,000 with timestamp 20,000,000 gives an age
                    // of 80,000,000 ms, about 22.2 h. That is within the 86,400,000 default. A
                    // negative age counts as stale unless the check is off.
                    final long ageMillis = requestTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (java.io.FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy now acts on this saver.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    saved = true;
                }
                catch (java.io.IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Null playlist, empty or null filename and IOException all end here, so each save
        // produces exactly one broadcast.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the preference feeds the static getters used
     * from other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String keyString, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(keyString, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(STATUS))
            {
                final String statusString = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving too, because an expansion may finish with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent that instructs PlaylistManager to load a Playlist
     *
     * @param context  Context required to build an explicit Intent
     * @param filename String
     * @return Intent to load the Playlist, ready to be passed to startService()
     * @see #onHandleIntent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589398039_516a3906df_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the staleness check, so a playlist from this intent loads whatever
        // its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void broadcastPlaylistExpanded(final Playlist dst)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcasting also makes dst current, so later SAVE and EXPAND actions work on it.
        currentPlaylist = dst;
        intent.putExtra(EXTRA_PLAYLIST_ID, dst.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers calling getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at send time, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Null arguments are left out, so an error may carry neither extra.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
