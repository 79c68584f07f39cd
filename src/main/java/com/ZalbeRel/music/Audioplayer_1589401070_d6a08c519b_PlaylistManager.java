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

/**
 * IntentService that loads, expands and saves one playlist, one intent at a time on its worker
 * thread. The status is also written to shared preferences, so other components can read it
 * through the static helpers. Results go out as local broadcasts whose actions are ACTION_PREFIX +
 * "broadcast." + a BROADCAST_ name.
 */
public class Audioplayer_1589401070_d6a08c519b_PlaylistManager extends IntentService {
	/** Holds the last playlist that was successfully loaded or expanded. */
	private static Playlist loadedPlaylist;

	/** Local broadcast manager used to send status messages. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/** The current status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Loads and saves playlist files. */
	private volatile Playlist.PlaylistLoader fileStore;
	/** Expands the tracks of the loaded playlist. */
	private volatile Playlist.PlaylistExpander expander;
	/** Whether a cancel request was received. */
	private volatile boolean cancelled;

	/**
	 * Base name for the actions of this service that other components can use in intents.
	 */
	private static final String ACTION_PREFIX =
		"com.ZalbeRel.music.Audioplayer_1589401070_d6a08c519b.PlaylistManager.";

	/*
	 * Broadcast notifications this service sends.
	 *
	 * The broadcast Intents have actions constructed by adding "broadcast." + one of these action
	 * names to the value of ACTION_PREFIX.
	 */

	/** The playlist was loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	/** The playlist was not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	/** The playlist was saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	/** The playlist was expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	/** An error occurred. */
	private static final String BROADCAST_ERROR = "ERROR";


	/** Name of the shared preferences file. */
	private static final String PREFS_FILENAME = "com.ZalbeRel.music.Audioplayer_1589401070_d6a08c519b.PlaylistManager";
	/** Preference key for the current status of the PlaylistManager service. */
	private static final String PREF_STATUS = "STATUS";

	/** Extra used to pass the filename of the playlist. */
	private static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
	/** Extra used to pass the ID of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra used to pass the status of the PlaylistManager service. */
	private static final String EXTRA_STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";
	/** Extra used to pass the maximum age of the playlist file. */
	private static final String EXTRA_MAX_AGE = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra used to pass the resource ID of the file array for the playlist. */
	private static final String EXTRA_FILES_RES_ID =
		"com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
	/** Extra used to pass the resource ID of the title array for the playlist. */
	private static final String EXTRA_TITLES_RES_ID =
		"com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra used to pass the resource ID of the description array for the playlist. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra used to pass the resource ID of the track-type array for the playlist. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra used to specify whether the expanded playlist should be saved after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/** Standard intent action to load the playlist from a file. */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Standard intent action to expand the currently-loaded playlist--i.e. to compose the list of
	 * tracks from the filenames, titles, descriptions, and track-type resources for the playlist. */
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Standard intent action to save the currently-loaded playlist to a file. */
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Standard intent action to cancel the previous request to load, save, or expand the current playlist. */
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public Audioplayer_1589401070_d6a08c519b_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1589401070_d6a08c519b_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist file, with no limit on
	 * the age of the file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589401070_d6a08c519b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No limit on age of loaded file.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file was read and is fresh enough. Sets STALE, NOT_FOUND,
	 * ERROR_LOADING or FRESH. A cancelled load leaves the LOADING status set by the caller; a
	 * failed one is ERROR_LOADING. The caller, not this method, stores the result in loadedPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		fileStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (fileStore != null) {

			PlaylistStatus newStatus;
			try {
				// Taken before loading, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();

				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// The playlist was not loaded; a cancel leaves the status unchanged.
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Age of the file since it was saved.
				long fileAge = now - fileStore.timestamp;
				// A negative age, meaning a save time later than now, also counts as stale.
				// Example: with maxAge 86,400,000 ms (one day), a file saved 90,000,000 ms ago is
				// stale.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					// Playlist is stale and needs to be refreshed
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// File is not old enough to be considered stale.
				playlist = fileStore.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);

		}

		return playlist;

	}

	/**
	 * Returns UNKNOWN until some status has been written. The stored string is an enum name()
	 * written by saveStatus, so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	/**
	 * Returns the base action name for the actions of this service that other components can
	 * use in intents.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the loaded playlist to the specified Playlist object.
	 * @param playlist The Playlist object to make the currently-loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 * @param playlist The Playlist to save.
	 * @param filename The name of the file to which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// An empty or null target, or no playlist, ends as ERROR_SAVING with an error broadcast.
		// The filename in that broadcast may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			// We have nothing to save or nowhere to save it.  Bail out!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the file store alone, so a write in
		// progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}

		try {
			// SAVED is set only after save returns without an exception.
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Sets the current status of the service.
	 * @param newStatus The new status that the service is entering.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it and must report the new
		// status.
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}


	/**
	 * Send a notification to interested clients that the playlist was saved.
	 * @param filename The name of the file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a status of the service in shared preferences.
	 * @param key     The preference key under which to store the status.
	 * @param status  The status to store.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
			return;

		prefsEditor.putString(key, status.name());
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		prefsEditor.commit();
	}

	/**
	 * Sends a broadcast to interested clients that a problem was encountered while
	 * loading, saving, or expanding the playlist.
	 * @param filename The name of the playlist file that we tried to open if that's
	 * where the problem occurred.
	 * @param playlistId The ID of the playlist that was loaded if that's
	 * where the problem occurred.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the current field, so callers must call setStatus before broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());

		// We send the filename if it is supplied
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		// We send the playlistId if it is supplied
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Specifies whether the PlaylistManager service is loading or expanding a playlist.
	 * @param contextWrapper The ContextWrapper instance.
	 * @return True if loading or expanding a playlist, false if not.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here, as well as LOADING.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted value. A status left over from an earlier run still counts
	 * until it is overwritten.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called when PlaylistManager is created.  Sets up the local broadcast manager used to send
	 * status notifications.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Local Broadcast.  Used to communicate status changes.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// Stop any load or expansion that is still in progress.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isPending() || fileStore.isRunning())
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the playlist depending on the action of the Intent.
	 * @param intent The {@link Intent} that contains the parameters that determine which action to take.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Step 1: Load the playlist from the specified file.

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is missing. createLoadIntent always
			// sends 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, (DateUtils.DAY_IN_MILLIS) * 1);

			if (filename == null || "".equals(filename)) {
				// We do not have a playlist to load. Bail out!
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after the load because onStartCommand can set these flags on the main thread
			// meanwhile. The check overrides whatever status loadPlaylist set.
			if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist has already stored the reason (STALE, NOT_FOUND, ERROR_LOADING). Its
			// name goes in the broadcast so receivers can tell a stale file from a missing one.
			if (playlist == null) {
				// Send a local broadcast notification to say we failed to load,
				// passing along the file name (and status name).
				Intent nonLoadingIntent = new Intent();
				nonLoadingIntent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_NOT_LOADED);
				nonLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nonLoadingIntent.putExtra(EXTRA_STATUS, status.name());
				nonLoadingIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(nonLoadingIntent);

				return;
			}

			// Send a local broadcast notification to say we loaded successfully,
			// passing along the file name and ID of the playlist.
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// We save a local reference to the playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			// Step 2: Expand the tracks of the loaded playlist from the resource arrays.

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a prior successful load or a call to setLoadedPlaylist.
			Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist == null) {
				// There is no loaded playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPlaylist.id;
			boolean saveAfterExpanding = false;
			// All four resource IDs must be supplied. 0 is never a valid resource ID.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.category = currentPlaylist.category;
						playlistExpander.title = currentPlaylist.title;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation noticed after the build wins, even if build() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			// Send a local broadcast notification to say the playlist was expanded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
			// expanded tracks.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (saveAfterExpanding) {
				// Runs after the EXPANDED broadcast, so receivers see EXPANDED before the status
				// moves to SAVING or SAVED.
				savePlaylist(playlist, filename);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// Saves the loaded playlist to a file.

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is currently loaded. A null playlist ends as ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

			return;
		}

		// Cancel intents are still queued by super.onStartCommand and reach here after
		// onStartCommand has acted on them.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}

	}

	/**
	 * Handles a cancel request at once: stops the running load or expansion and stops the service.
	 *
	 * @param intent The {@link Intent} that contains the parameters that determine which action to take.
	 * @param flags Holds additional data about the start request.
	 * @param startId A unique integer that represents the start request.
	 * @return The value returned by the superclass.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent runs on the worker. The cancel flags are
        // volatile so the running task sees them. stopSelf() without a start ID stops the service
        // even when other intents are still queued.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (fileStore != null)
        			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		if (expander != null)
        			expander.cancel();
        		stopSelf();
        	}
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
