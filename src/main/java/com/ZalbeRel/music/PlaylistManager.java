/*
 * Runs playlist work as an IntentService: load, expand and save requests are queued and handled
 * one at a time on a worker thread in onHandleIntent, while cancel is acted on at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, which the static readStatus helpers read back. Outcomes are
 * reported by local broadcasts whose actions start with ACTION_PREFIX. The static currentPlaylist
 * links the steps: a successful load or expand stores its result there, expand uses it as its
 * source, and save writes it out. Cancellation sets a flag and cancels the active loader or
 * expander, and the worker checks these after each step.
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
 * Handles loading, expanding and saving of playlists in a background thread. Uses local broadcasts to signal back to the UI the status of the playlist
 * operation. Note it is only possible to load one playlist at a time using a single instance of this class.
 * 
 */
public class PlaylistManager extends IntentService {

	/** Intent action prefix. */
	private static final String ACTION_PREFIX = "com.ZalbeRel.music.Audioplayer_1589396259_5424df0695" + ".PlaylistManager.";
	/** Action used to specify that we should load a playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Extra specifying the playlist filename we should load from. */
	private static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
	/** Extra specifying the maximum amount of time that can have elapsed since a playlist file is saved for us to still use the file. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Expands the current playlist from four string-array resources whose ids come in the extras
	 * below; see the ACTION_EXPAND branch of onHandleIntent.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * When true and a filename is given, the expanded playlist is saved right after the expanded
	 * broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four extras hold resource ids of parallel string arrays of files, titles, descriptions
	 * and track types.
	 */
	private static final String EXTRA_FILES_RESID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RESID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Saves whatever getCurrentPlaylist returns to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Handled only in onStartCommand, so it takes effect even while the worker thread is busy with
	 * a queued request.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Action of the playlist loaded broadcast. */
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_FILENAME of the written file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is already stored as the current
	 * playlist when this is sent.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Action of the playlist not loaded broadcast. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent for failures and cancellations; EXTRA_STATUS tells which, and the filename or playlist
	 * id is added when known.
	 */
	private static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	/** Extra holding the id of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds the PlaylistStatus name at the time of the broadcast.
	 */
	private static final String EXTRA_STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";
	/**
	 * Private preferences file where setStatus persists the status so the static checks can read
	 * it without a service instance.
	 */
	private static final String PREFERENCES_NAME = "com.ZalbeRel.music.Audioplayer_1589396259_5424df0695.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Lets receivers build filters for the broadcast actions, which all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; the stored string is passed to valueOf,
	 * so it must be a PlaylistStatus name, as writePreference stores it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				String statusStr = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				loadStatus = PlaylistStatus.valueOf(statusStr);
			}
		}

		return loadStatus;
	}

	/**
	 * These checks read the last persisted status, so they reflect the most recent setStatus call
	 * of any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes loadPlaylist skip its staleness check.
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/** Handle to the current playlist builder. */
	private volatile Playlist.PlaylistExpander expander;
	/** Handle to the current playlist file loader or saver. */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by ACTION_CANCEL on the main thread and never reset, so after it every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/** Static so that it is shared between instances of this class. */
	private static Playlist currentPlaylist;
	/**
	 * Last status set on this instance; broadcasts send its name, and onDestroy reads it to spare
	 * a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructs a new playlist manager that can load a requested playlist in a background thread.
	 */
	public PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs the queued requests one by one.
		super("Audioplayer_1589396259_5424df0695_PlaylistManager");
	}

	/**
	 * Carries the status the caller just set, e.g. CANCELLED_LOADING or ERROR_SAVING, so a single
	 * receiver can tell the cases apart.
	 */
	private void broadcastError(String targetFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (targetFilename != null)
			intent.putExtra(EXTRA_FILENAME, targetFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String targetFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, targetFilename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return current playlist, null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed while opening.
	 * A cancel leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long ageOfOldestAllowableFile) {
		Playlist playlist = null;
		// Stored in the field so a cancel from onStartCommand or onDestroy can mark this loader as
		// cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the file's age is measured against the time the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfFile = now - loader.timestamp;
					// With the one-day default (86,400,000 ms), a file saved 30 hours ago is
					// 108,000,000 ms old and is STALE; a timestamp later than now gives a negative
					// age and is also STALE; a limit of 0 or less accepts any age.
					if (ageOfOldestAllowableFile > 0l && (ageOfFile < 0l || ageOfFile > ageOfOldestAllowableFile)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so a missing file gets its own NOT_FOUND
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Outside a save, a pending or running loader is marked cancelled when the service is
		// destroyed; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// While saving, the current file operation is left to run to completion.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is set before any check so readStatus reports the request as in progress at
			// once.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long ageOfOldestAllowableFile = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails without creating a loader; when null, the error
				// broadcast has no filename extra.
				if (targetFilename == null || "".equals(targetFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(targetFilename, null);
				} else {
					final Playlist playList = loadPlaylist(targetFilename, ageOfOldestAllowableFile);
					// If the load was cancelled then report the cancellation instead of the load result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// The not-loaded broadcast carries the status loadPlaylist left, such as
						// STALE or NOT_FOUND, so the receiver can tell why.
						if (playList == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, targetFilename);

							broadcaster.sendBroadcast(notLoadedIntent);
						} else {
							broadcastPlaylist(targetFilename, playList);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(targetFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The current playlist is the source; without one, expansion fails with
				// ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playListId = null;
				boolean saveAfterExpand = false;
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playListId = sourcePlaylist.id;
					// Missing resource ids read as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
					String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so with the flag set
					// savePlaylist is reached and reports ERROR_SAVING; an empty string skips
					// saving.
					saveAfterExpand = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already received stops expansion before any resources are read;
					// only the error broadcast is sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// We don't expand, and nothing else is reported.
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel can reach this expander while
							// addTracks or build runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = sourcePlaylist.title;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								// The expander starts with the source's id and name, copies its
								// title, description, category and author, and gets the four
								// arrays in file, title, description, type order.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any result, so a built playlist is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else if (playlist != null) {
						// broadcastPlaylistExpanded makes the playlist current before any save, so
						// a failed save still leaves the expanded playlist in place.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpand) {
							savePlaylist(playlist, targetFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first so an onDestroy during the save leaves the loader running; a
				// null current playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, targetFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String targetFilename) {
		// Fails at once with an error broadcast that carries the filename only if one was given.
		if (playlist == null || targetFilename == null || "".equals(targetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist for writing and replaces any loader left from an
			// earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, targetFilename);
				// SAVED is set only after save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(targetFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(targetFilename, null);
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playList) {
		if (playList != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast so receivers calling
			// getCurrentPlaylist see it.
			currentPlaylist = playList;
			intent.putExtra(EXTRA_PLAYLIST_ID, playList.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylist(String targetFilename, final Playlist playList) {
		if (playList != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as for expansion: current playlist first, then the broadcast.
			currentPlaylist = playList;
			intent.putExtra(EXTRA_FILENAME, targetFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playList.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the intent is queued for
		// onHandleIntent, so a cancel acts while earlier work is still in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Terminate the worker thread because no more work is needed.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued; the queued cancel does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field serves this instance's broadcasts and onDestroy; the preference serves readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writePreference(PREFERENCE_STATUS, status);
	}

	/**
	 * Overrides current preference value with the specified one.
	 * 
	 * @param key
	 *            preference to override.
	 * @param value
	 *            overriding preference value.
	 */
	private void writePreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows is sent.
				edit.commit();
			}
		}
	}
}
