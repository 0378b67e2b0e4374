/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a loader or expander that is
 * still running. Each step writes a PlaylistStatus both to a volatile field and to
 * SharedPreferences, so the static helpers can report progress to any component without a service
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE act on, so a LOAD or setCurrentPlaylist must come first.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio528726_PlaylistManager extends IntentService {
    // The currently loaded playlist
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL and never cleared, so for the rest of this instance's life every LOAD and
     * EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for each request on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio528726_PlaylistManager() {
        super("Audio528726_PlaylistManager");
    }

    /**
     * Without the max age extra, onHandleIntent falls back to one day, so this intent sets 0 on
     * purpose to skip the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio528726_PlaylistManager.getActionPrefix().concat("action.LOAD"), null, context, Audio528726_PlaylistManager.class);
        intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the max age check
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The first
     * three set a status here. Cancelled and failed leave LOADING, so the caller tells them apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so a slow load does not add to the playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // If a max age is given, a playlist saved longer ago than that is stale
                long playlistAge = now - playlistLoader.savedTime;
                // Example: with a one day max age, a file saved two hours ago is fresh, while one
                // saved two days ago is stale. A negative age, meaning the saved time is in the
                // future, also counts as stale.
                if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                    // No max age, or saved within the max age, so retrieve the playlist
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before the loaded broadcast is
                    // sent.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service. A missing key gives
     * UNKNOWN, and valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.exampledev.BTS.airplanepartOffline.Audio528726.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    public static String getActionPrefix() {
        return "com.exampledev.BTS.airplanepartOffline.Audio528726.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED with a saved broadcast carrying the filename, or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to the given file
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a fresh loader that does the writing. Storing it in
        // playlistLoader lets a CANCEL mark it cancelled. onDestroy skips it while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio528726_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on this worker thread, so the new status is stored before any
     * broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.BTS.airplanepartOffline.Audio528726.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell which step failed. The filename and playlist
     * id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio528726_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is ready before
        // onHandleIntent or savePlaylist send anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader or expander when the service is torn down. A loader
        // is left alone while the status is SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio528726_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if no cancel reached the flag, the loader or the
                    // expander. Otherwise the outcome is CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(Audio528726_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                Audio528726_PlaylistManager.currentPlaylist = playlist;
                                responseIntent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
                                responseIntent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(responseIntent);
                            }
                        } else {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(Audio528726_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed.
                            responseIntent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
                            responseIntent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio528726_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current when this intent runs.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Callers must pass all four string array resource ids, since each one is looked
                // up unconditionally below.
                int fileRes = intent.getIntExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleRes = intent.getIntExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionRes = intent.getIntExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeRes = intent.getIntExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs both the flag and a filename that is not empty.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the id, title, creator, annotation, image and info
                        // of the current playlist, then appends tracks from the four parallel
                        // arrays to build a new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] fileUrls = resources.getStringArray(fileRes);
                        String[] titles = resources.getStringArray(titleRes);
                        String[] descriptions = resources.getStringArray(descriptionRes);
                        String[] trackTypes = resources.getStringArray(trackTypeRes);
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.annotation = playlist.annotation;
                        playlistExpander.image = playlist.image;
                        playlistExpander.info = playlist.info;
                        expandedPlaylist = playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                    }
                }
                // An expander cancelled by CANCEL or onDestroy ends as CANCELLED_EXPANDING, even
                // if it already built a playlist.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        // The playlist was successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. Then currentPlaylist is replaced and the
                        // expanded broadcast is sent. An optional save then moves the status from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(Audio528726_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio528726_PlaylistManager.currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audio528726_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. With none, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (Audio528726_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio528726_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
