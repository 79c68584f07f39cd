/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each result
 * through local broadcasts. Every step of progress is also written as a status name into private
 * shared preferences, so other components can query it through the static helpers. A load reads a
 * file through Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum
 * age. An expand rebuilds the static current playlist from four string-array resources and may
 * then save it. A cancel is handled in onStartCommand on the main thread, where it sets flags that
 * the worker checks after each step.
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

public class Audioplayer_1589397019_cbd8e68cc5_PlaylistManager extends IntentService
{
	/**
	 * Serves both as the shared-preferences file name and as the root of the action and broadcast
	 * strings built from PREFIX.
	 */
	private static final String PREFS_NAME = "com.ZalbeRel.music.Audioplayer_1589397019_cbd8e68cc5.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * These extra keys use their own fixed prefix, independent of PREFIX, so receivers must use
	 * these constants rather than build keys from getActionPrefix.
	 */
	public static final String PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";

	public static final String FILES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread assigns them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the cancel action and never cleared in this class, so it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * This field is static, so it outlives the service instance; the loaded and expanded
	 * broadcasts replace it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
		{
			final String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1589397019_cbd8e68cc5_PlaylistManager.class);

		i.putExtra(FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead.
		i.putExtra(MAX_AGE_MILLISECS, 0l);

		return i;
	}

	/**
	 * Returns null for a stale, cancelled, failed or missing file, and records a status for each
	 * case except cancellation. For example, with a maxAge of 86,400,000 and a file stamped two
	 * days earlier, t becomes 172,800,000, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before the load so that the age is measured from when loading
				// began.
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					t -= loader.timestamp;
					if (maxAge > 0)
					{
						// A negative age means the timestamp lies in the future, and it is treated
						// as stale like an age over the limit.
						if ((t < 0) || (t > maxAge))
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// The tracks are only read after the age check passes, so a stale file is
					// never parsed into a Playlist.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus s = readStatus(c);

		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus s = readStatus(c);

		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation runs here because onHandleIntent runs on the busy worker. The super call still
	 * queues the CANCEL intent, and onHandleIntent ignores it when it arrives.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// Cancellation is handled here because onHandleIntent only runs queued intents one at a time
		if (i != null)
		{
			String action = i.getAction();
			if (Audioplayer_1589397019_cbd8e68cc5_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also leads to onDestroy, which cancels any work still
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	public Audioplayer_1589397019_cbd8e68cc5_PlaylistManager()
	{
		super("Audioplayer_1589397019_cbd8e68cc5_PlaylistManager");
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a running or pending load or expansion is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			String action = i.getAction();
			if (Audioplayer_1589397019_cbd8e68cc5_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = i.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If any of the three cancellation signals is set, the load is reported as
					// cancelled, even when a playlist was read.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
					{
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
							broadcastPlaylistNotLoaded(filename);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (Audioplayer_1589397019_cbd8e68cc5_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null)
				{
					String playlistID = currentPlaylist.id;
					int filesResId = i.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = i.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = i.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = i.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(FILENAME);
					// The key is written as a literal that equals SAVE_AFTER_EXPANDING. A null
					// filename passes the empty check here, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (i.getBooleanExtra("com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								// A resource id of 0, from a missing extra, makes getStringArray
								// throw Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied from the current playlist so that the
								// expanded playlist keeps the same description, category, author
								// and title.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.title = currentPlaylist.title;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after build and takes precedence over a built
					// playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and then the broadcast makes this playlist
						// the current one before the optional save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
							broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(FILENAME);
				// The save always writes the static current playlist; the intent only supplies the
				// file name.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast,
	 * and an IOException takes the same path. The saver replaces the loader field, so a cancel or
	 * destroy during the save acts on this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			else
				return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are kept equal, so broadcasts and readStatus report the
	 * same state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, so the new status can be read before the broadcast
				// that follows it is sent.
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory("android.intent.category.DEFAULT");
		// The current status name tells receivers which failure or cancellation produced this
		// single error action.
		i.putExtra(STATUS, status.name());
		if (filename != null)
			i.putExtra(FILENAME, filename);
		if (playlistID != null)
			i.putExtra(PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory("android.intent.category.DEFAULT");
		// The playlist becomes current before the broadcast goes out, so receivers that call
		// getCurrentPlaylist see it.
		currentPlaylist = playlist;
		i.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(STATUS, status.name());
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// The null check is repeated here even though the only caller already checks for null.
		if (playlist != null)
		{
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory("android.intent.category.DEFAULT");
			// The loaded playlist becomes current before the broadcast, so receivers that look it
			// up by id find it.
			currentPlaylist = playlist;
			i.putExtra(FILENAME, filename);
			i.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
}
