package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service manages background tasks for playlists, such as 
 * loading, saving, and expanding.
 *
 */
public class Audioplayer_1589396926_8208809bd6_PlaylistManager extends IntentService {

	/**
	 * Action for a background playlist load.
	 */
	private static final String ACTION_LOAD = "com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.action.LOAD";
	
	/**
	 * Action for a background playlist save.
	 */
	private static final String ACTION_SAVE = "com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.action.SAVE";

	/**
	 * Action for a background playlist expansion.
	 */
	private static final String ACTION_EXPAND = "com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.action.EXPAND";

	/**
	 * Action to cancel loading or expanding.
	 */
	public static final String ACTION_CANCEL = "com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.action.CANCEL";

	/**
	 * Filename to load or save.
	 */
	private static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age in milliseconds that a saved playlist is worth loading.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource id for the string array of audio files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Resource id for the string array of audio titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource id for the string array of audio descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource id for the string array of audio track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean flag whether to save the expanded playlist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast intent action notification that a playlist has successfully loaded.
	 */
	public static final String PLAYLIST_LOADED =
		"com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast intent action notification that a playlist failed to load.
	 */
	public static final String PLAYLIST_NOT_LOADED =
		"com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast intent action notification that a playlist has successfully been expanded.
	 */
	public static final String PLAYLIST_EXPANDED =
		"com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast intent action notification that a playlist has successfully been saved.
	 */
	public static final String PLAYLIST_SAVED =
		"com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast intent action for when an error occurs.
	 */
	public static final String ERROR =
		"com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra for the status when an error occurs.
	 */
	public static final String EXTRA_STATUS =
		"com.ZalbeRel.music.PlaylistManager.extra.STATUS";

	/**
	 * Extra for the id of the playlist if it exists.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Current status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The last loaded or expanded playlist.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Current loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Current expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Local broadcast manager for communication with Activities.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is set true if a cancel intent is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Name of the shared preferences file.
	 */
	private static final String PREFS_NAME = "com.ZalbeRel.music.Audioplayer_1589396926_8208809bd6.PlaylistManager";

	/**
	 * Shared preferences key for the status.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Default maximum age in milliseconds of a playlist to load.
	 */
	private static final int DEFAULT_MAX_AGE = 1000*60*60*24;
	
	/**
	 * IntentService handles every intent on one worker thread, one at a time, so a load, expand
	 * and save never overlap; the string names that thread.
	 */
	public Audioplayer_1589396926_8208809bd6_PlaylistManager() {
		super("Audioplayer_1589396926_8208809bd6_PlaylistManager");
	}

	/**
	 * Intent to load last saved audio resources.
	 * @param context Context
	 * @param filename
	 * @return Intent
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589396926_8208809bd6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any saved playlist is loaded whatever its age, because loadPlaylist
		// skips the age test when maxAge <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads playlist from file.
	 * @param filename
	 * @param maxAge Maximum age in milliseconds
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				// Saved 5,000 ms earlier gives age 5000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the status is left as the caller set it (LOADING);
				// if it failed without an exception, it is ERROR_LOADING. Either returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 (one day), an age of 90,000,000 is STALE and no
					// playlist is returned. A negative age, a save time after now, is also STALE
					// unless maxAge <= 0.
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Returns the current PlaylistStatus
	 * @return the status stored in shared preferences, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN. A stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return PREFS_NAME;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist after it is loaded or once it has expanded.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename counts as a save error and is broadcast with
		// status ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before writing, so onDestroy leaves this loader running and
			// isSavingOrExpanding reports true during the write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the status.
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is what the broadcasts report; the preference is what the static readers see
		// from other components, so both must change together.
		this.status = status;
		writeStatus(STATUS, status);
	}

	/**
	 * Broadcasts a saved playlist intent.
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the status to shared preferences.
	 * @param key
	 * @param status
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was last set, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the last playlist.
	 * @return Playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is never cancelled here, so a write in progress is not cut
		// short.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * Loads a saved playlist, expands the last playlist with audio
	 * resources or saves the last playlist, depending on the action,
	 * and sends a result broadcast intent.
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; loadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over a loaded playlist and is checked after the load. A
				// cancelled expander also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// load was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);			
				} else if (playlist != null) {
						// playlist was loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before the broadcast, so receivers calling
							// getLastPlaylist see the new playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
				} else {
					// playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the last loaded or expanded playlist. Without one it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist current = lastPlaylist;

				if (current != null) {
					String playlistId = current.id;
					// All four resource ids must be supplied: an id left at 0 matches no resource,
					// and getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);						
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The title, description, author and category are copied so they
								// carry over to the expanded playlist.
								expander.title = current.title;
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist; lastPlaylist is replaced by
						// it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after PLAYLIST_EXPANDED is sent, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist saved is whatever lastPlaylist holds when this intent is reached in
				// the queue.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while
			// onHandleIntent is busy. Queued behind the running job, it would arrive too late.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so any intent this service instance handles afterwards
				// sees it as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
