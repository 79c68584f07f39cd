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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is written to shared preferences, so other components can check it through the
 * static isLoading, isSaving and isExpanding methods without binding.
 */
public class Audioplayer_1589396535_d7ed32fdc3_PlaylistManager extends IntentService {
	/**
	 * This prefixes every action and broadcast, and it is also the shared preferences file name.
	 * Changing it breaks existing callers, receivers and any status already stored.
	 */
	private static final String PACKAGE = "com.ZalbeRel.music.Audioplayer_1589396535_d7ed32fdc3.PlaylistManager";
    /**
     * This prefixes only the extras, so extras and actions use different prefixes.
     */
    private static final String NAME = "com.ZalbeRel.music.PlaylistManager";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = NAME + ".extra.STATUS";
	public static final String EXTRA_FILENAME = NAME + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = NAME + ".extra.PLAYLIST_ID";
	
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	
	public static final String BROADCAST = PACKAGE + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives this service instance. It is set just before the loaded and expanded
	 * broadcasts, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist = null;    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1589396535_d7ed32fdc3_PlaylistManager() {
		super(Audioplayer_1589396535_d7ed32fdc3_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Max age 0 turns off the staleness check. When the extra is absent, onHandleIntent defaults
	 * to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589396535_d7ed32fdc3_PlaylistManager.class);				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;				
	}
	
	/**
	 * Loads the playlist from the given filename.
	 * @param filename the playlist to load.
	 * @param maxAge the maximum age of the playlist, so that if it is older than this then it is marked as stale. 
	 * Use 0 to avoid checking the age of the playlist.
	 * @return the playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The clock is read before loading, so load time is not added to the age. Example: with a
		// max age of 86400000 and a file modified 90000000 ms ago, the playlist is STALE. A
		// negative age (a modification time in the future) is also STALE. If the loader is
		// cancelled, this returns null and leaves the status as it was; if it failed, ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {						
				
				// Get the current time.
				final long currentTime = System.currentTimeMillis();				
				// Load the playlist.
				loader.load(this, filename);																		
				// If the current action has not been cancelled, then proceed.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Check if stale.
					final long playlistAge = currentTime - loader.timestamp; 
					if ((maxAge <= 0) || (playlistAge >= 0 && playlistAge <= maxAge)) {				
						playlist = loader.read(this);				
						// Playlist was succesfully loaded.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);        			        		    			   
					}
					else {
						// Playlist was too old.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}					
			} catch (FileNotFoundException ex) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {								
				e.printStackTrace();
				setStatus(
					PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws if the stored name no longer
	 * matches an enum constant, for example after a constant is renamed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    	if (prefs != null) {	    	
	    	if (prefs.contains("STATUS")) {
	    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return status;
	}
    
    /**
     * Every ACTION_ and BROADCAST constant begins with this prefix.
     */
    public static String getActionPrefix() {
    	return PACKAGE + ".";
    }

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the error
	 * broadcast. On success the early return skips that path, and an IOException falls through to
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {	
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {								
				try {						
					loader.save(this, filename);		
					
					// Saved so now broadcast status...
					setStatus(PlaylistStatus.SAVED);								
					broadcastPlaylistSaved(filename);
					
					return;					
				} catch (IOException e) {			
					e.printStackTrace();															
				}    	
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field and the stored value are kept in step. broadcastError and
	 * broadcastPlaylistNotLoaded send the in-memory field, so call this before them.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;		
		writeStatus("STATUS", value);
	}
    
	/**
	 * Sends broadcast message that playlist has been loaded.
	 * @param playlist
	 * @param filename
	 */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	    	
    	// The current playlist is set before sending, so receivers calling getCurrentPlaylist get
    	// the new one.
    	setCurrentPlaylist(playlist);    	
    	if (playlist != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
     * Sends broadcast saying that the playlist was not loaded. 
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	    	    	    
    	// The status explains why the load failed, for example STALE or NOT_FOUND.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
     * Sends broadcast stating that the playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);  
    	setCurrentPlaylist(playlist);
    	if (playlist != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    	
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends broadcast stating that the playlist has been saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }    
    
    /**
     * Sends broadcast that an error has occurred.
     * @param playlistID
     * @param filename
     */
    private void broadcastError(PlaylistStatus status, String filename, String playlistID) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistID != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);    	
    	broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Sends broadcast that an error has occurred.
     */
    private void broadcastError(String filename, String playlistID) {
    	// Sends whatever status was set last.
    	broadcastError(status, filename, playlistID);
    }
    
    /**
     * Returns the current playlist.
     * If the current playlist is not loaded, then null is returned.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Writes the name of the current status into shared preferences.
     * Name is the name of the field.
     * @param value
     */
    private void writeStatus(String name, PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor prefsEditor = prefs.edit();		
	    	if (prefsEditor != null) {    		
	    		// The key is the name passed in; setStatus uses "STATUS", which readStatus
	    		// expects.
	    		prefsEditor.putString(name, value.name());
	    		// commit writes synchronously, so a readStatus call right after this sees the new
	    		// value.
	    		prefsEditor.commit();
	    	}
    	}
    }
    
    /**
     * Returns true if the playlist is being expanded, and false otherwise.
     * @param context
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist is being loaded, and false otherwise.
     * @param context
     * @return
     */
    static boolean isLoading(ContextWrapper context) {    	    	
    	final PlaylistStatus status = readStatus(context);    	
    	// EXPANDING also counts as loading here.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist is being saved, and false otherwise.
     * @param context
     * @return
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);    	
    	// EXPANDING also counts as saving here, since an expand may save afterwards.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }    		
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	    	// A playlist is being loading at the moment, so cancel.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;							
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();		
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);    			
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);		
					// The cancel check comes before the result broadcast, so a cancelled load
					// sends BROADCAST_ERROR instead. The cancelled flag is set only in
					// onStartCommand and is never cleared here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
					return;
				}
				// A null or empty filename ends up here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);											
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;    			
				Playlist expandedPlaylist = null;
				if (playlist != null) {		    				
					final String id = playlist.id;
					// A missing resource id stays 0, and getStringArray throws for an id that does
					// not exist.
					final int trackFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still yields true. savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {												
								final String[] trackFiles = res.getStringArray(trackFilesResID);
								final String[] trackTitles = res.getStringArray(trackTitlesResID);
								final String[] trackDescriptions = res.getStringArray(trackDescriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.title = playlist.title;
								expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while tracks
					// are being added.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expandedPlaylist != null) {
						// EXPANDED is set before the optional save, which then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);						
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}							
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
	    		// With no current playlist, savePlaylist reports ERROR_SAVING.
	    		final Playlist playlist = currentPlaylist;    			    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);		
	    		savePlaylist(playlist, filename);    			
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread while the worker may be busy, so cancel takes effect on the
	 * loader and expander immediately. The cancel intent is then also queued to onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {    	
    	if (intent != null) {
    		final String action = intent.getAction();    		
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) 
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf(); 
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
