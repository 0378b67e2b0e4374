package com.Raltatra.BTS.airplanepartOffline;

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
 * onHandleIntent runs on one worker thread, one intent at a time, while onStartCommand and
 * onDestroy run on the main thread. The volatile fields are shared between those threads.
 */
public class Audio528730_PlaylistManager extends IntentService
{

    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile PlaylistStatus status;

    public Audio528730_PlaylistManager()
    {
        super("Audio528730_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age. The 24-hour default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.LOAD", null, context, Audio528730_PlaylistManager.class
		);
        intent.putExtra(
        		"com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", s
		);
        intent.putExtra(
        		"com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
		);
        return intent;
    }

    /**
     * Returns null with the status left at LOADING when the loader reports cancelled or failed.
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING otherwise.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist obj = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
                {
                    // Age of the saved playlist; a non-positive limit accepts any age
                    long l2 = l1 - playlistFile.savedTime;
                    // A negative age, meaning the saved time is after now, counts as stale unless
                    // the limit is non-positive. For example, with a limit of 86,400,000 ms, a
                    // file saved 90,000,000 ms ago is STALE.
                    if (l <= 0L || l2 >= 0L && l2 <= l)
                    {
                        Playlist playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return obj;
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return obj;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return obj;
            }
        }
        return obj;
    }

    /**
     * Reads the committed status rather than a service field, so it works without a running
     * instance. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager", 0
		);
        PlaylistStatus playliststatus = playliststatus1;
        if (sharedpreferences != null)
        {
            playliststatus = playliststatus1;
            if (sharedpreferences.contains("STATUS"))
            {
                playliststatus = PlaylistStatus.valueOf(
                		sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()
						)
		        );
            }
        }
        return playliststatus;
    }

    public static String getNamePrefix()
    {
        return "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null or empty filename reports ERROR_SAVING, with the filename in the error broadcast if
     * it is non-null. On success, PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null)
        {
            try
            {
                playlistFile.save(this, s);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(s, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", s);
            broadcastManager.sendBroadcast(intent);
            return;
        } else
        {
            return;
        }
    }

    /**
     * The field is updated first, then written with commit, which blocks until stored, so
     * getStatus callers see the change before the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(
        		"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager", 0
		);
        if (sharedpreferences == null);
        else
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
                return;
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must run before every call.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field of any instance.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in onHandleIntent uses this manager, so it must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left untouched while the status is SAVING. Otherwise, a pending or running
        // loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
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
            String s = intent.getAction();
            String s1;
            Intent intent1;
            if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                s = intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                // 0x5265c00 is 86,400,000 ms, which is 24 hours.
                long l = intent.getLongExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s == null || "".equals(s))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s, null);
                    return;
                }
                Playlist playlist = loadPlaylist(s, l);
                // Cancellation is checked after loading and replaces the FRESH or STALE status
                // that loadPlaylist set. Any loaded playlist is then dropped.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                    return;
                }
                // The STATUS extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // if the loader failed or was cancelled without an exception.
                if (playlist == null)
                {
                    intent1 = new Intent();
                    intent1.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", s);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
                if (playlist != null)
                {
                    intent1 = new Intent();
                    intent1.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so that receivers calling getSharedPlaylist get
                    // this playlist.
                    sharedPlaylist = playlist;
                    intent1.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME", s);
                    intent1.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
            } else
            {
                if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.EXPAND".equals(s))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works on whatever LOAD or setSharedPlaylist last stored. With nothing
                    // stored, it reports ERROR_EXPANDING.
                    Playlist playlist = sharedPlaylist;
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    s1 = playlist.id;
                    // The four array ids default to 0, which is never a valid resource id, so
                    // getStringArray needs all four extras to be present.
                    int i = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME");
                    boolean flag;
                    // A null filename passes this check, so saving can still be requested.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(s2))
                    {
                        flag = intent.getBooleanExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else
                    {
                        flag = false;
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
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlistexpander.description = playlist.description;
                                playlistexpander.category = playlist.category;
                                playlistexpander.author = playlist.author;
                                playlistexpander.language = playlist.language;
                                expanded = playlistexpander.addTracks(as, as1, as2, as3).build();
                            } else
                            {
                                expanded = null;
                            }
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A cancel that arrives during expansion wins even if build already produced a
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced by the expanded one, so a later SAVE
                            // writes the expanded version.
                            sharedPlaylist = expanded;
                            intent2.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving happens only after the EXPANDED broadcast, and moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (flag)
                        {
                            savePlaylist(expanded, s2);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                        return;
                    }
                } else
                {
                    if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.SAVE".equals(s))
                    {
                        setStatus(PlaylistStatus.SAVING);
                        // A null shared playlist makes savePlaylist report ERROR_SAVING.
                        savePlaylist(sharedPlaylist, intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                    "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.CANCEL".equals(s);
                }
            }
        }
    }

    /**
     * CANCEL is acted on here, on the main thread, before it is queued, so a load or expansion
     * already running on the worker sees the flags. The intent still goes to super and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.CANCEL"
        	.equals(intent.getAction()))
        {
        	// cancelled is only ever set to true, so every later intent handled by this instance
        	// takes its cancelled path.
        	cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

}
