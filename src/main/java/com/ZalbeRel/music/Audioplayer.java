/*
 * Ties the track list to three services through local broadcasts. onCreate registers the playlist
 * and state receivers and binds AudioCacheService, and only then asks PlaylistManager to load the
 * file. A load that finds no file leads to expandBasePlaylist, and a loaded or expanded playlist
 * refills the list. Taps and long presses go through Retriever, whose listeners return to the
 * static helpers here to start SoundboardService, show the panel and fill the info dialog, and
 * onCreateDialog builds dialogs 2 and 3 from the fields those helpers set.
 */
package com.ZalbeRel.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It lists the playlist's tracks, plays a tapped track through
 * SoundboardService and shows a long-pressed track's info in dialog 2, with dialog 3 ("Loading…")
 * shown while the info is read. The playlist comes from PlaylistManager: the saved file, or on the
 * first start the base playlist expanded from the string-array resources and saved for the next.
 */
public class Audioplayer extends Activity {

    /** Id of the base playlist; it also names the playlist's file and its audio cache file. */
    private static final String PLAYLIST_ID = "soundboard";

    /**
     * Gives soundboard.playlist. expandBasePlaylist saves under this same name, so the next start
     * can load it.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_ID + ".playlist";

    /** The extras PlaylistManager reads from an EXPAND intent. */
    private static final String PLAYLIST_EXTRA = "com.ZalbeRel.music.PlaylistManager.extra.";

    /** Kept by the track-load listener for codes -1 and -3. */
    String errorMessage;

    /** The info fields the helpers fill; updateDisplay hands them to the info dialog. */
    String trackName;
    String artistName;
    String albumName;
    String genre;
    String extra;
    long duration;
    boolean infoLoaded;

    /** What the info dialog shows: a title and the non-empty fields, a line each. */
    private String infoDialogTitle;
    private String infoDialogText;

    /**
     * Holds a copy of the current playlist's tracks. The adapter reads from it, and each load or
     * expand broadcast replaces its content.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private SlidingPanel panel;

    private Retriever retriever;

    /**
     * Row positions match positions in tracks, and both holder listeners rely on that.
     */
    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) holder.itemView.findViewById(R.id.track_description)).setText(item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /**
     * One track of the list: a tap plays it, a long press shows its info.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Dividable, View.OnClickListener, View.OnLongClickListener {

        /**
         * The holder is its own tap and long-press listener, so each row acts on the track at its
         * current position.
         */
        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean isDividable() {
            return true;
        }

        @Override
        public void onClick(View view) {
            playTrack(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(tracks.get(getAdapterPosition()));
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = PlaylistManager.getActionPrefix();
            // A missing file is not treated as an error; it leads to building the base playlist.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandBasePlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                Toast.makeText(Audioplayer.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Loaded or expanded
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** Hides the panel when the player stops. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state other than Stopped leaves the panel as it is.
            if (AudioService.State.Stopped.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                panel.hide();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked to a ServiceBinder of AudioCacheService, and the cache
            // file is set before the retriever is given the service.
            AudioCacheService cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile(PLAYLIST_ID + ".cache");
            retriever.cache = cache;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The retriever keeps no reference to the lost service.
            retriever.cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        panel = findViewById(R.id.panel);
        // Built before the cache binds, because onServiceConnected writes to retriever.cache.
        retriever = new Retriever(this);

        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(adapter);

        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter stateFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGE);
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Registered before the load starts, so the load's result broadcast can't arrive while
        // nothing listens.
        broadcaster.registerReceiver(playlistReceiver, playlistFilter);
        broadcaster.registerReceiver(stateReceiver, stateFilter);

        // BIND_AUTO_CREATE starts the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Undoes the registrations and the binding made in onCreate, before super.onDestroy.
        broadcaster.unregisterReceiver(playlistReceiver);
        broadcaster.unregisterReceiver(stateReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: sets the base playlist and has PlaylistManager expand it from the
     * string-array resources and save it.
     */
    private void expandBasePlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_ID;
        playlist.name = getString(R.string.app_name);
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Saving lets the next start load the file and not come back here unless that load finds
        // no file.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Resolves the item; its track-load listener hands the result to showArtwork.
     */
    void playTrack(AudioItem item) {
        // Nothing plays until the listener hands the resolved track to showArtwork.
        retriever.resolve(item, createTrackLoadListener(item));
    }

    /**
     * Shows dialog 3 while the item's tags are read; one of the three info helpers ends it.
     */
    void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown before the read starts, so whichever way the read ends, one of the
        // three callbacks has a dialog to remove.
        showDialog(3);
        retriever.readTrackInfo(item, createTrackInfoListener(item), createNoInfoRunnable(item), createInfoFailedRunnable());
    }

    Retriever.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new ArtworkResultListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    /** For a track whose tags can't be read, such as an address not stored yet. */
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    /** For a track whose tags failed to read. */
    Runnable createInfoFailedRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    /**
     * Plays the resolved track and shows the item in the panel, with the track's artwork or the
     * placeholder.
     */
    static void showArtwork(Audioplayer player, AudioItem item, ResolvedTrack track) {
        // The index lets the service's skip continue from this track in the playlist.
        Intent intent = new Intent("com.ZalbeRel.music.soundboard.action.PLAY", null, player, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_URI, track.uri);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        intent.putExtra(AudioService.EXTRA_INDEX, item.index);
        player.startService(intent);

        ((TextView) player.findViewById(R.id.panel_title)).setText(item.title);
        ImageView artwork = player.findViewById(R.id.panel_artwork);
        // A track without artwork shows the placeholder, so an earlier track's image never stays.
        if (track.artwork != null) {
            artwork.setImageBitmap(track.artwork);
        } else {
            artwork.setImageResource(R.drawable.artwork_placeholder);
        }
        // stateReceiver hides the panel again once the player reports Stopped.
        player.panel.show();
    }

    /**
     * The pending look-up is over: the last item's info is cleared.
     */
    static void clearTrackInfo(Audioplayer player) {
        player.infoDialogTitle = null;
        // Both become null, so a dialog 2 built next shows no title or text until setInfo runs.
        player.infoDialogText = null;
    }

    /**
     * Hands this screen's info fields to the info dialog, the duration as minutes and seconds.
     */
    static void updateDisplay(Audioplayer player) {
        // The track name becomes the title. For example 185000 ms gives 185 s, shown as 03:05,
        // while 0 gives "", which setInfo leaves out.
        player.setInfo(player.trackName, player.artistName, player.albumName, player.genre, player.extra,
                player.duration > 0 ? DateUtils.formatElapsedTime(player.duration / 1000) : "");
    }

    /**
     * The info dialog is rebuilt from its title and fields on its next show.
     */
    static void refreshViews(Audioplayer player) {
        // onCreateDialog runs only once per id until that dialog is removed, so dropping dialog 2
        // makes its next show use the new title and text.
        player.removeDialog(2);
    }

    /**
     * Sets what the info dialog shows: the title, and each non-empty field on a line of its own.
     */
    void setInfo(String title, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                // A newline goes only between kept fields: "A", "", null and "Rock" give A, a
                // newline, then Rock.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        infoDialogTitle = title;
        infoDialogText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from what setInfo last filled in when the dialog was first shown.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoDialogTitle)
                    .setMessage(infoDialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // The loading dialog that showTrackInfo opens.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        // Any other id goes to Activity, which builds no dialog.
        return super.onCreateDialog(id);
    }
}
