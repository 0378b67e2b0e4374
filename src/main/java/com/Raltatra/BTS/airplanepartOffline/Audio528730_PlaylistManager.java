/*
 * Background IntentService that loads, expands and saves playlists, taking LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread. Each step writes a PlaylistStatus both to a field
 * and to private SharedPreferences, so other components can poll it through the static getStatus
 * helpers. Results go out as local broadcasts: loaded, not loaded, expanded, saved or error. The
 * static sharedPlaylist carries the last loaded or expanded playlist from one intent to the next,
 * so EXPAND and SAVE act on whatever LOAD or a caller of setSharedPlaylist left there. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or expander.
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

public class Audio528730_PlaylistManager extends IntentService
{

    /**
     * Static so it outlives each service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;

    public Audio528730_PlaylistManager()
    {
        super("Audio528730_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * MAX_AGE 0 makes loadPlaylist accept a saved file of any age. An intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.LOAD", null, context, Audio528730_PlaylistManager.class
		);
        intent.putExtra(
        		"com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename
		);
        intent.putExtra(
        		"com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
		);
        return intent;
    }

    /**
     * Returns a playlist only if the loader finished without being cancelled or failing, and the
     * saved copy is young enough. Example with maxAgeMillis 86,400,000: a file saved 2 hours ago
     * has age 7,200,000 and is FRESH, while one saved 25 hours ago is STALE. A savedTime in the
     * future gives a negative age and is also STALE unless the limit is non-positive. On cancel or
     * failure no status is set, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        try
        {
            // The time is read before the load, so the time spent reading the file doesn't add to
            // the measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!(playlistLoader.isCancelled() || playlistLoader.isFailed()))
            {
                // Age of the saved playlist; a non-positive limit accepts any age
                long playlistAge = now - playlistLoader.savedTime;
                if (maxAgeMillis <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillis)
                {
                    Playlist playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance. A missing key gives UNKNOWN. valueOf throws on a stored string that isn't
     * a constant name, but setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager", Context.MODE_PRIVATE
		);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                		sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()
						)
		        );
            }
        }
        return status;
    }

    /**
     * The prefix that the action and broadcast strings in this class begin with.
     */
    public static String getNamePrefix()
    {
        return "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a new loader wraps the playlist and becomes playlistLoader, which is
     * the loader that onDestroy and CANCEL then see.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try
        {
            playlistLoader.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is assigned first, so broadcastError, which reads the field, reports the new
     * value. commit() writes synchronously, so a getStatus call made right after this returns
     * already sees the change.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager", Context.MODE_PRIVATE
		);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These helpers all read the persisted status through getStatus and compare it with one or two
     * constants.
     */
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

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here so it exists before any intent is handled. Every broadcast in this class
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked CANCELLED unless the status is
        // SAVING, so a save that is under way is left alone. A running expander is cancelled
        // without that exception.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            String playlistId;
            Intent responseIntent;
            if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved playlist older than one day counts as stale.
                long maxAgeMillis = intent.getLongExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because CANCEL can arrive on the main thread at any time.
                // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                // even if a playlist was loaded.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra carries what loadPlaylist left: NOT_FOUND, STALE,
                // ERROR_LOADING, or LOADING after a failed load.
                if (playlist == null)
                {
                    responseIntent = new Intent();
                    responseIntent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
                    responseIntent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);
                    return;
                }
                if (playlist != null)
                {
                    responseIntent = new Intent();
                    responseIntent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // sharedPlaylist is set before the broadcast goes out, so receivers can read
                    // it through getSharedPlaylist.
                    sharedPlaylist = playlist;
                    responseIntent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", filename);
                    responseIntent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                    return;
                }
            } else
            {
                if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND has no playlist in the intent and works only on the shared one.
                    Playlist playlist = sharedPlaylist;
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    playlistId = playlist.id;
                    // Each missing resource extra defaults to 0, which is not a valid resource id,
                    // so the getStringArray calls below throw Resources.NotFoundException.
                    int fileRes = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleRes = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionRes = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeRes = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                    boolean saveAfter;
                    // A null filename passes this test, so saveAfter is still read. savePlaylist
                    // then rejects the null name with ERROR_SAVING after the expansion has
                    // succeeded.
                    if (!"".equals(filename))
                    {
                        saveAfter = intent.getBooleanExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else
                    {
                        saveAfter = false;
                    }
                    Playlist expanded;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources == null)
                        {
                            expanded = null;
                        } else
                        {
                            // The expander copies the playlist's id, title and descriptive fields,
                            // then builds a new playlist from the four resource arrays, which are
                            // passed in matching order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] fileUrls = resources.getStringArray(fileRes);
                            String[] titles = resources.getStringArray(titleRes);
                            String[] descriptions = resources.getStringArray(descriptionRes);
                            String[] trackTypes = resources.getStringArray(trackTypeRes);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expanded = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A CANCEL that arrived during addTracks or build shows up here. In that case
                    // the built playlist is thrown away and is neither shared nor announced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        // The status is set and AudioService is told before the broadcast. The
                        // expanded playlist replaces sharedPlaylist, so a later SAVE writes the
                        // expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            expandedIntent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs in the same intent, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter)
                        {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.SAVE".equals(action))
                    {
                        // savePlaylist sets SAVING again on success or ERROR_SAVING on bad input.
                        // Actions that are not recognised fall through and nothing happens.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(sharedPlaylist, intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect
     * right away instead of waiting behind queued work. The intent is still passed to super, but
     * onHandleIntent has no branch for it. cancelled is never reset, so any LOAD or EXPAND this
     * instance still handles ends as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.CANCEL"
        	.equals(intent.getAction()))
        {
        	cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
