/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action. A load reads a file through a PlaylistLoader and may reject it as stale; an
 * expand builds a new playlist from the current one plus string-array resources; a save writes the
 * current playlist. Each status change is kept in a field and also written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any context. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, and expand and save both start from it, while a CANCEL intent is caught in onStartCommand,
 * ahead of the queue, and flags the running loader or expander.
 */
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
 * Loads, expands and saves playlists in the background. Work is requested
 * through intents (e.g. createLoadIntent(Context, String) for loading a
 * playlist) and results are reported as local broadcasts.
 */
public  class  Audioplayer_1589398136_80e585e13c_PlaylistManager extends IntentService
{
	/**
	 * Each call sees the full prefix because ACTION_PREFIX, declared further down, is a constant
	 * variable and is therefore initialized before these static initializers run; if it were a
	 * non-constant expression these actions would start with "null".
	 */
	public static final String LOAD_ACTION      = getActionPrefix() + "action.LOAD";
	public static final String EXPAND_ACTION    = getActionPrefix() + "action.EXPAND";
	public static final String SAVE_ACTION      = getActionPrefix() + "action.SAVE";
	public static final String CANCEL_ACTION    = getActionPrefix() + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so receivers must register with that same
	 * manager to get them.
	 */
	public static final String PLAYLIST_LOADED_ACTION   = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_ACTION             = getActionPrefix() + "broadcast.ERROR";

	/**
	 * FILENAME and PLAYLIST_ID extras appear both in request intents and in result broadcasts,
	 * while STATUS is put only on ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String FILENAME_EXTRA   = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA        = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA       = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA  = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String STATUS_EXTRA              = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";
	/**
	 * Read by LOAD: a positive value is the largest accepted age of the stored playlist, zero or a
	 * negative value turns the age check off, and a missing extra falls back to
	 * default_stale_after_millis.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA        = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read by EXPAND, and ignored when FILENAME_EXTRA is the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING    = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  

    public Audioplayer_1589398136_80e585e13c_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1589398136_80e585e13c_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
    	// The explicit class makes the intent start this service; a MAX_AGE of 0 disables the
    	// staleness check, so a stored playlist of any age is accepted.
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1589398136_80e585e13c_PlaylistManager.class);
    	intent.putExtra(FILENAME_EXTRA, filename);
    	intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	return intent;
    }

	/**
	 * Returns null when the load is cancelled, aborted, stale or failed. Status is left unchanged
	 * only for cancel; an abort is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) 
	{	Playlist playlist = null;
		// A new loader per call; keeping it in the field lets onStartCommand and onDestroy mark it
		// CANCELLED from the main thread while load runs here.
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) 
		{	try 
			{	long loadStartedMilliSecs = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled load keeps the LOADING status, an aborted one is ERROR_LOADING.
				// onHandleIntent decides what to report.
				if ((this.store.isCancelled()) || (this.store.hasFailed())) 
				{	if (this.store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age is measured from when this load began. For example, a timestamp 1,000 ms
				// before loadStartedMilliSecs gives an age of 1,000, accepted for any positive
				// maxAge of at least 1,000; a timestamp later than the start gives a negative age,
				// which counts as stale.
				long ageMilliSecs = loadStartedMilliSecs - this.store.timestamp;
				if (maxAgeMilliSecs > 0L) 
					if (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs) 
					{	setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				// FRESH is set only after read returns, and AudioService is told here, before
				// onHandleIntent decides whether to broadcast.
				playlist = this.store.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfEx) 			{ setStatus(PlaylistStatus.NOT_FOUND);	}
			catch (IOException ex) 							{ ex.printStackTrace();	setStatus(PlaylistStatus.ERROR_LOADING);	}
		}
		// FileNotFoundException is caught ahead of its superclass IOException, so a missing file
		// reports NOT_FOUND rather than ERROR_LOADING.
		return playlist;
	}

/////////////////////////////////////////////////////////////////////////
// ########################  Default values  ##########################
/////////////////////////////////////////////////////////////////////////
    
    public static final long default_stale_after_days = 1L;
    /**
     * 1 day × 24 × 60 × 60 × 1000 = 86,400,000 ms; the 1L literal keeps the whole product in long
     * arithmetic.
     */
    public static final long default_stale_after_millis = default_stale_after_days * 24 /*hrs*/ * 60  /*mins*/ * 60 /*sec*/ * 1000 /*millisec*/;
	public static final String ACTION_PREFIX    = "com.ZalbeRel.music.Audioplayer_1589398136_80e585e13c.PlaylistManager.";

/////////////////////////////////////////////////////////////////////////
// #########################  Static Methods  ###########################
/////////////////////////////////////////////////////////////////////////

	static PlaylistStatus getStatus(final ContextWrapper context) 
	{	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences name as putStatus; if the two differed, the queries below would only
		// ever see UNKNOWN.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ZalbeRel.music.Audioplayer_1589398136_80e585e13c.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		return status;
	}

	public static String getActionPrefix() 	{ return ACTION_PREFIX;	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(final Playlist playlistToSet) 	
	{ 	Audioplayer_1589398136_80e585e13c_PlaylistManager.currentPlaylist = playlistToSet;	
	}

////////////////
// Saving
	private void savePlaylist(final Playlist playlistToSave, final String filename) 
	{	if (playlistToSave == null || filename == null || "".equals(filename))
		{	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		// Start saving playlist
		setStatus(PlaylistStatus.SAVING);
		this.store = new Playlist.PlaylistLoader(playlistToSave);
		if (this.store != null) 
		{	try 
			{	this.store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) 
			{ ex.printStackTrace();	// didn't work
			} 
		}
		// should have returned by now if saved, so ...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);		
	}


	/**
	 * Every status change goes through here, so the field, read by broadcastError and onDestroy,
	 * and the stored copy, read by getStatus, stay equal.
	 */
	private void setStatus(final PlaylistStatus statusValue) 
	{	this.status = statusValue;
		putStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(final String filename) 
	{	Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);		
		this.broadcastManager.sendBroadcast(intent);		
	}

	private void putStatus(final String key, final PlaylistStatus status) 
	{	SharedPreferences sharedPrefs = getSharedPreferences("com.ZalbeRel.music.Audioplayer_1589398136_80e585e13c.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) 
		{	SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) 
			{	editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistID) 
	{	Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before calling
		// this.
		intent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null)  intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistID != null)   intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		this.broadcastManager.sendBroadcast(intent);		
	}


	static Playlist getCurrentPlaylist() 
	{	return currentPlaylist;	
	}

	static boolean isExpanding(final ContextWrapper context) 
	{	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;			
	}

	/**
	 * Both isLoading and isSaving report true during EXPANDING, matching an expand that may be
	 * followed by a save.
	 */
	static boolean isLoading(final ContextWrapper context) 
	{	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;			
	}

	static boolean isSaving(final ContextWrapper context) 
	{	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;			
	}

	@Override
	public void onCreate() 
	{	super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

   @Override
    public void onDestroy() 
    {
    	// Runs on the main thread while the worker may still be inside load; the loader is flagged
    	// only when status is not SAVING, so a saving loader keeps its state.
    	if ((this.status != PlaylistStatus.SAVING) && this.store != null && (this.store.isPending() || this.store.isRunning()))
    		this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    		this.expander.cancel();
    
		super.onDestroy();
    }
	
   
    @Override
    protected void onHandleIntent(final Intent intent) 
    {   if (intent == null) return;
    	String action = intent.getAction();
    	if (LOAD_ACTION.equals(action)) 
        {	setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(FILENAME_EXTRA);
    		long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, default_stale_after_millis);
    		if (filename == null || "".equals(filename))
    		{	setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename,null);
    			return;
    		}
    		
    		// Start loading playlist
    		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
    		
    		// Checked after loadPlaylist returns, so a cancel wins even over a playlist already
    		// read; AudioService was already notified inside loadPlaylist, but currentPlaylist is
    		// not replaced. An expander left over from an earlier EXPAND in this instance also
    		// counts.
    		if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) 
    		{	setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename,null);
    			return;
    		}
    		if (loadedPlaylist != null) 
    		{	if (loadedPlaylist != null)
    			{	Intent messageIntent = new Intent();
    				messageIntent.setAction(PLAYLIST_LOADED_ACTION);
    				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// currentPlaylist is replaced before the broadcast is sent, so a receiver
    				// calling getCurrentPlaylist sees the newly loaded playlist.
    				Audioplayer_1589398136_80e585e13c_PlaylistManager.currentPlaylist = loadedPlaylist;
    				messageIntent.putExtra(FILENAME_EXTRA, filename);
    				messageIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
    				this.broadcastManager.sendBroadcast(messageIntent);
    			}			
    			return;
    		}
    		else 	// loadedPlaylist == null
    		{	Intent messageIntent = new Intent();
				// STATUS carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				messageIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(STATUS_EXTRA, this.status.name());
				messageIntent.putExtra(FILENAME_EXTRA, filename);
				this.broadcastManager.sendBroadcast(messageIntent);
				return;
			}
        }
    	else	// Any action other than LOAD_ACTION
    	{
    		if (EXPAND_ACTION.equals(action))
            {	setStatus(PlaylistStatus.EXPANDING);
        		// Use current playlist and create expanded playlist using details provided
        		Playlist playlistToExpand = Audioplayer_1589398136_80e585e13c_PlaylistManager.currentPlaylist;
        		if (playlistToExpand != null)
        		{	String playlistID = playlistToExpand.id;
        		
        			Playlist expandedPlaylist = null;
        			
        			Resources resources = this.getResources();
        			
            		int filesResourceID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            		int titlesResourceID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            		int descriptionsResourceID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            		int trackTypesResourceID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            		String filename = intent.getStringExtra(FILENAME_EXTRA);
            		boolean saveAfterExpanding;
            		// An empty filename disables saving; a null one still reads the flag, and
            		// savePlaylist then rejects it with ERROR_SAVING.
            		if ("".equals(filename))
            			saveAfterExpanding = false;
            		else
            			saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            		// A cancel flagged before expansion starts skips reading the resources
            		// entirely.
            		if (this.cancelled) 
        			{	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
        				broadcastError(null,playlistToExpand.id);	
        				return;
        			}
            		else if (playlistToExpand != null && resources != null)	// rather make sure 
            		{	this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            			if (this.expander != null) 
        				{	String[] filenames = resources.getStringArray(filesResourceID);			
        					String[] titles = resources.getStringArray(titlesResourceID);	
        					String[] descriptions = resources.getStringArray(descriptionsResourceID);
        					String[] trackTypes = resources.getStringArray(trackTypesResourceID);
        					// Metadata is copied from the source playlist; only the tracks come
        					// from the resource arrays.
        					this.expander.description = playlistToExpand.description;
        					this.expander.author = playlistToExpand.author;
        					this.expander.category = playlistToExpand.category;
        					this.expander.title = playlistToExpand.title;
        					expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes)
        													.build();
            			}
            		}
        			
            		// A cancel that lands during build discards the result even if build returned
            		// a playlist.
            		if (this.expander != null && this.expander.isCancelled()) 
            		{	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
        				broadcastError(null,playlistID);	
        				return;
            		}
            		if (expandedPlaylist != null)
            		{	setStatus(PlaylistStatus.EXPANDED);
            			// AudioService hears of the new playlist before the broadcast is sent and
            			// before any save.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
             			if (expandedPlaylist != null)
    	        		{	Intent messageIntent = new Intent();
    	    				messageIntent.setAction(PLAYLIST_EXPANDED_ACTION);
    	    				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				Audioplayer_1589398136_80e585e13c_PlaylistManager.currentPlaylist = expandedPlaylist;
    	    				messageIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
    	    				this.broadcastManager.sendBroadcast(messageIntent);
    	    			}			
            			// Save new playlist if required
            			if (saveAfterExpanding) 
            				savePlaylist(expandedPlaylist, filename);
            		}
            		else	// expandedPlaylist == null
            		{	setStatus(PlaylistStatus.ERROR_EXPANDING); 
        				broadcastError(null,playlistID);	
        				return;
            		}
            	}
        		else	// playlistToExpand == null
        		{	setStatus(PlaylistStatus.ERROR_EXPANDING); 
    				broadcastError(null,null);	
    				return;
        		}
            }
            else if (SAVE_ACTION.equals(action)) 
            {	setStatus(PlaylistStatus.SAVING);
        		// Save current playlist	
        		Playlist playlist = Audioplayer_1589398136_80e585e13c_PlaylistManager.currentPlaylist;
        		String filename = intent.getStringExtra(FILENAME_EXTRA);
        		savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) 
            {	// the cancelled flag is set in onStartCommand
            }
    	}
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) 
			{	this.cancelled = true;
				if (this.store != null)	this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null)	this.expander.cancel();
				// The CANCEL intent is still passed to super and queued; onHandleIntent does
				// nothing with it.
				this.stopSelf();
    		}
    		return super.onStartCommand(intent, flags, startId);
    }
    
/////////////////////////////////////////////////////////////////////////////
///////////////////////////   Member variables   ////////////////////////////	
/////////////////////////////////////////////////////////////////////////////	

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;							
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;							
}
