/*
 * Runs playlist requests from intents: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. As an
 * IntentService, onHandleIntent takes queued intents one at a time on a worker thread, while
 * onStartCommand sees each intent first on the main thread and uses that to act on cancel requests
 * at once. Every state change goes through setStatus, which updates the status field and writes it
 * to SharedPreferences so the static query methods can read it without an instance. Results reach
 * listeners as local broadcasts, and the loaded or expanded playlist is kept in a static field
 * shared by all callers.
 */
package com.ZalbeRel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*  IntentService that loads, expands and saves playlists and reports the
    results through local broadcasts. The current status is also kept in
    SharedPreferences so that it can be queried from other components.
*/

public class Audioplayer_1589396673_071c3ae62c_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.action.SAVE";
	/**
	 * Cancel requests are acted on in onStartCommand; super.onStartCommand still queues them, so
	 * they also reach onHandleIntent, where they do nothing.
	 */
	private static final String ACTION_CANCEL = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.action.CANCEL";
	
    /**
     * Extra keys use a shorter prefix than the one getKeyPrefix returns, so that prefix does not
     * cover them.
     */
    private static final String EXTRA_FILENAME = "com.ZalbeRel.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ZalbeRel.music.PlaylistManager.extra.STATUS";

    /**
     * Status is stored in this preferences file under the key "STATUS", as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager";

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
     * depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // Broadcasts sent to listeners
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Holds the loader of the latest load or save; onDestroy and onStartCommand read it to decide
     * whether to cancel.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand handling.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist stays visible through getCurrentPlaylist to any caller in the
	 * process, independent of a service instance.
	 */
	private static Playlist currentPlaylist;

    /*
       Utility methods
       ________________________________________________________________________
     */
	 
	// Returns the common prefix of this service's action and broadcast names.
	 public static String getKeyPrefix() {
		 // Each action and broadcast constant starts with this string, e.g. ACTION_LOAD is this
		 // prefix followed by "action.LOAD".
		 return "com.ZalbeRel.music.Audioplayer_1589396673_071c3ae62c.PlaylistManager.";
	 }
	 
	// Access current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Read status key from SharedPreferences.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the key is absent; a stored value is turned back into the enum by
		// valueOf, which matches because storeStatus writes name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =  contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	// Save status / error key to SharedPreferences
	private void storeStatus(String keyName, PlaylistStatus status) {
		SharedPreferences sp =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so once setStatus returns, a readStatus call from
				// another component sees the new value.
				editor.commit();
			}
		}
	}

    /*
       Requests
       ________________________________________________________________________
     */
     
    // Intent to load a playlist from the given file, with no age limit.
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589396673_071c3ae62c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist skip the age check entirely.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opens, is not cancelled, has not failed and is young
     * enough. For a cancelled open, the status stays LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
			try {
				// The time is taken before load, so the time the load takes does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
                fileHandler.load(this, fileName);
        		if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
			    	long fileAge = now - fileHandler.timestamp;  // playlist's age in milliseconds
					// With maxAgeMillis 86,400,000 (one day), a file age of 90,000,000 gives STALE
					// and a null result; a negative age, from a timestamp in the future, is also
					// STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
			    		result = fileHandler.read(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told before onHandleIntent stores the playlist in
			    		// currentPlaylist and broadcasts it.
			    		AudioService.onPlaylistLoaded(result);
					} else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }

    /*
       Life cycle methods
       ________________________________________________________________________
     */
    
    public Audioplayer_1589396673_071c3ae62c_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audioplayer_1589396673_071c3ae62c_PlaylistManager");
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Reduces to: not saving, and fileHandler is non-null and pending or running; a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && 
        	!(fileHandler == null ||
              		(fileHandler != null &&
                		!fileHandler.isPending() &&
                			  !fileHandler.isRunning()))) {
			fileHandler.state = com.ZalbeRel.music.Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
            
        // Same test for the expander: it is cancelled only when it is pending or running.
        if (!(expander == null ||
              (expander != null && 
               !expander.isPending() &&
                !expander.isRunning()))) {
    		expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			
            // Request to load a playlist from a file
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default, 86,400,000 ms, applies only when the extra is missing;
                // newLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);    // default is 1 day
				Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {    // First try to load playlist from the file
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel can show up as the flag set in onStartCommand or as a cancelled
                    // loader or expander state; any of them counts.
                    final boolean LOADING_WAS_CANCELLED = cancelled || (fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled());
                    if (!LOADING_WAS_CANCELLED) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);	// broadcast result
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            // Listeners tell the failure kind apart by the status extra.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);	// broadcast result
                        }
                    } else {
                        // The status is set before broadcastError, which copies the current status
                        // into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {    // Request to add tracks to an existing playlist
				// EXPANDING is set even when there is no current playlist, then replaced by
				// ERROR_EXPANDING below.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;
                    // Each resource id defaults to 0 when absent; the caller must supply all four
                    // arrays for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a name that is not empty; a null name
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING= !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
                    } else {
	                    // Replace the current playlist with an expanded version of itself
						playlist = null;
					    if (oldPlaylist != null) {
					        Resources resources = getResources();
					        if (resources != null) {
    						    // The expander gets the old id and name, so the expanded playlist
    						    // keeps the same id; the other metadata is copied just below.
    						    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);    
                                if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.title = oldPlaylist.title;
        							expander.category = oldPlaylist.category;
									// The arrays go to addTracks in the order files, titles,
									// descriptions, track types.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();	// build the expanded playlist
					            }
					        }
                        }
					}
                    // A cancel that arrives while addTracks runs is seen here through the
                    // expander's own state.
                    final boolean EXPANSION_WAS_CANCELLED = expander != null && expander.isCancelled();
                    if (!EXPANSION_WAS_CANCELLED) {
                        if (playlist != null) {
							// Playlist was successfully expanded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
    						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The old playlist is replaced before the broadcast, so receivers
                                // see the expanded one.
                                currentPlaylist = playlist;
     							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);    // broadcast result
                            }
                            // Runs on the same worker thread after the EXPANDED broadcast, so the
                            // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (SAVE_AFTER_EXPANDING) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
                        }
                    } else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
                    }
				} else {
					// Expanding needs a current playlist; without one the error broadcast carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {    // Request to save an existing playlist to a file
				setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
    		// This runs on the main thread, so it can flag a load or expand that the worker thread
    		// is already running.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (fileHandler != null) {
    				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// The stop request is made at once, without waiting for the queued cancel intent.
    			stopSelf();
    		}
        }
		return super.onStartCommand(intent, flags, startId);
	}

    /*
       Helper methods
       ________________________________________________________________________
     */
    
    private void setStatus(PlaylistStatus value) {
		status = value;
		// Every status change passes through here, so the field and the stored preference always
		// change together.
		storeStatus("STATUS", status);
	}
	
    /**
     * Replacing fileHandler with a writer lets onDestroy see isRunning and leave the save alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Any null or empty argument skips straight to ERROR_SAVING; the error broadcast includes
        // the file name only when it is not null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning fileHandler here lets onDestroy and onStartCommand see the save.
            fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
                try {
                    fileHandler.save(this, fileName);
			    	setStatus(PlaylistStatus.SAVED);
				    broadcastSaved(fileName);
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				} catch (IOException exception) {
				    exception.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
    
    // Broadcast helpers
	
	private void broadcastError(String fileName, String playlistId) {
		// Every caller calls setStatus first, because this broadcast reports the current status.
		final Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(broadcast);	// broadcast result
	}
	
	/**
	 * Sent only after save returns without an IOException.
	 */
	private void broadcastSaved(String fileName) {
		final Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(broadcast);	// broadcast result
	}

	// Query status
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored preference, not a field, so it works from any component holding a
		// ContextWrapper.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// True for both LOADING and EXPANDING; any other stored value, or no value, gives false.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// True for both SAVING and EXPANDING; any other stored value gives false.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
