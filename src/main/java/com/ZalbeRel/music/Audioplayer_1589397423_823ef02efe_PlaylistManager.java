/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread for one shared
 * playlist. Progress is reported through a status kept in private SharedPreferences and through
 * local broadcasts. LOAD reads a file through Playlist.PlaylistLoader and checks its age; on
 * success the result becomes the static current playlist. EXPAND builds a new playlist from
 * string-array resources, starting from the current one, and can save it afterwards; SAVE writes
 * the current playlist. CANCEL is acted on in onStartCommand on the main thread, which sets a flag
 * and cancels the loader or expander in use, while static helpers expose the playlist and
 * persisted status to other components.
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

public class Audioplayer_1589397423_823ef02efe_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a destroyed service instance while the process lives. It is written
   * after a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE as
   * their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch it on the main thread while onHandleIntent
   * runs on the worker thread. The same field holds whichever loader was created last, for a load
   * or a save.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; setStatus keeps both equal, and broadcastError and the
   * not-loaded broadcast read this copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL request on the main thread and checked by the LOAD and EXPAND handlers on the
   * worker thread.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  
  public Audioplayer_1589397423_823ef02efe_PlaylistManager()
  {
    // The name is used for the worker thread.
    super("Audioplayer_1589397423_823ef02efe_PlaylistManager");
  }
  
  public static String getActionPrefix()
  {
    return "com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.";
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies positive
   * ages; without this extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.LOAD", null, context, Audioplayer_1589397423_823ef02efe_PlaylistManager.class);
    intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a cancel
   * the status is not changed here; a failure without an exception is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgelMillis)
  {
    Playlist basePlaylist = null;
    PlaylistStatus newStatus = null;

    storage = new Playlist.PlaylistLoader();
    
    if (storage != null)
    {
      try
      {
        // Taken before the load starts, so the age is measured from the moment the request began.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed())
        {
          // Example: with maxAgelMillis 86400000 and a file stamped two days ago, age is
          // 172800000, which exceeds the limit, so the status becomes STALE and null is returned.
          long age = now - storage.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if (maxAgelMillis > 0L && (age < 0 || age > maxAgelMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            basePlaylist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(basePlaylist);
          }
        }
        else if (storage.hasFailed())
        {
          // If the loader reports cancelled but not failed, no status is set here and LOADING
          // remains until the caller sets CANCELLED_LOADING.
          newStatus = PlaylistStatus.ERROR_LOADING;
        }
      }
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }

      if (newStatus != null)
        setStatus(newStatus);
    }
    
    return basePlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted value, so callers get a status even when the service is not running;
   * UNKNOWN is returned when nothing has been stored yet. Enum valueOf throws
   * IllegalArgumentException for a string that names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name must match the one in saveStatus.
    SharedPreferences sp = context.getSharedPreferences("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS"))
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    PlaylistStatus newStatus = null;

    // A null or empty filename or no playlist skips writing and ends in ERROR_SAVING plus an error
    // broadcast carrying that filename.
    if (playlist == null || filename == null || "".equals(filename))
      newStatus = PlaylistStatus.ERROR_SAVING;
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing storage here means onDestroy sees the save loader, which it leaves alone while
      // the status is SAVING.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null)
        return;
      
      try
      {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning skips the error branch below.
        return;
      }
      catch (IOException e)
      {
        newStatus = PlaylistStatus.ERROR_SAVING;
        e.printStackTrace();
      }
    }

    if (newStatus != null)
    {
      setStatus(newStatus);
      // broadcastError reads the status field, so setStatus must come first.
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus _status)
  {
    status = _status;
    // The field and the stored value change together, so getStatus sees what the worker thread
    // last set.
    saveStatus("STATUS", _status);
  }
  private void broadcastPlaylistSaved(String filename)
  {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.broadcast.PLAYLIST_SAVED");
    playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
    playlistSavedIntent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
    // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
    broadcaster.sendBroadcast(playlistSavedIntent);
  }

  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences sp = getSharedPreferences("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager", MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null)
      {
        ed.putString(name, status.name());
        // commit writes synchronously, so the value is stored before setStatus returns on the
        // worker thread.
        ed.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The status extra is whatever setStatus recorded last.
    errorIntent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorIntent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this instance; onCreate runs before any intent is handled.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save is left running, while a pending or running load is cancelled by setting its state
    // directly.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
      storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    
    super.onDestroy();
  }

  @Override 
  protected void onHandleIntent(Intent intent)
  {
    PlaylistStatus newStatus = null;
    
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so a missing filename moves
        // straight from LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
        long maxAgelMillis = intent.getLongExtra("com.ZalbeRel.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgelMillis);
          // Any of the three cancellation markers makes the request report CANCELLED_LOADING
          // instead of a result.
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoaded.addCategory("android.intent.category.DEFAULT");
                // The playlist becomes current before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                playlistLoaded.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
                playlistLoaded.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(playlistLoaded);
              }
            }
            else
            {
              Intent playlistNotLoaded = new Intent();
              playlistNotLoaded.setAction("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistNotLoaded.addCategory("android.intent.category.DEFAULT");
              // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
              playlistNotLoaded.putExtra("com.ZalbeRel.music.PlaylistManager.extra.STATUS", status.name());
              playlistNotLoaded.putExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(playlistNotLoaded);
            }
          }
        }
        // Returning skips the shared error block at the end.
        return;
      }
      else if ("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist basePlaylist;
        Playlist expandedPlaylist;

        // Expansion starts from the playlist held in the static field, not from a file.
        basePlaylist = getCurrentPlaylist();
        expandedPlaylist = null;
        if (basePlaylist == null)
          newStatus = PlaylistStatus.ERROR_EXPANDING;
        else
        {
          String playlistId = basePlaylist.id;
          // Each id defaults to 0 when absent; Resources.getStringArray throws NotFoundException
          // for an id with no array, so callers must supply all four.
          int filesStringArrayResId = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesStringArrayResId = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsStringArrayResId = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypeStringArrayResId = intent.getIntExtra("com.ZalbeRel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // When the filename extra is missing, the save flag still applies because a null
          // filename is not equal to the empty string; savePlaylist then reports ERROR_SAVING.
          String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
          
          // Saving is only requested together with a non-empty filename
          boolean shouldSaveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra("com.ZalbeRel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          // A cancel that arrived before expansion began stops here without building anything.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else
          {
            if (basePlaylist != null)
            {
              Resources hostResources = getResources();
              if (hostResources != null)
              {
                // The expander is kept in the field so a CANCEL handled in onStartCommand can
                // reach it while the tracks are being added.
                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (expander != null)
                {
                  String[] files = hostResources.getStringArray(filesStringArrayResId);
                  String[] titles = hostResources.getStringArray(titlesStringArrayResId);
                  String[] descriptions = hostResources.getStringArray(descriptionsStringArrayResId);
                  String[] trackTypes = hostResources.getStringArray(trackTypeStringArrayResId);
                  expander.description = basePlaylist.description;
                  expander.author = basePlaylist.author;
                  expander.category = basePlaylist.category;
                  expander.title = basePlaylist.title;
                  // The resulting playlist keeps the base playlist's id, title, description,
                  // author and category.
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Catches a cancel that arrived while tracks were being added.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the expanded playlist replaces the current one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent playlistExpanded = new Intent();
              playlistExpanded.setAction("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpanded.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              playlistExpanded.putExtra("com.ZalbeRel.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(playlistExpanded);
            }
            // The save runs after EXPANDED is set, so the status then moves through SAVING to
            // SAVED or ERROR_SAVING.
            if (shouldSaveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
      }
      else if ("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.ZalbeRel.music.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      else if ("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }

    // Only the EXPAND path with no current playlist sets newStatus, giving ERROR_EXPANDING with an
    // error broadcast that carries neither a filename nor a playlist id.
    if (newStatus != null)
    {
      setStatus(newStatus);
      broadcastError(null, null);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker thread
      // is still busy with an earlier intent. The intent is still queued by the superclass call
      // and does nothing in onHandleIntent.
      if ("com.ZalbeRel.music.Audioplayer_1589397423_823ef02efe.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (storage != null)
          storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
        // stopSelf leads to onDestroy, which again cancels any pending or running loader or
        // expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
