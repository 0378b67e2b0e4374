package com.Raltatra.BTS.airplanepartOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist's tracks. Started with the actions below (START only keeps it alive) and
 * bound through a LocalBinder. Every state change is broadcast locally as STATE_CHANGED, and the
 * playlist's playerState follows it. A manager's new playlist reaches the running instance
 * through the static onPlaylistLoaded and onPlaylistExpanded, which may be called from any thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.Acme.BTS.airplanepartOffline.audio.action.";
    private static final String EXTRA = "com.Acme.BTS.airplanepartOffline.extra.";
    private static final String BROADCAST = "com.Acme.BTS.airplanepartOffline.broadcast.";

    private static volatile AudioService instance;

    /**
     * The track a PLAY without a valid TRACK_INDEX plays, and the one autoStart plays once a
     * manager hands over the playlist.
     */
    public int startIndex;
    private boolean autoStart;
    /**
     * The playlist a PLAY from a finished download asked its manager to load; null when none.
     */
    private String awaitedPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && newPlaylist != null) {
                    service.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * An awaited playlist is played from startIndex. Otherwise a playlist that matches the one
     * held (or any, when none is held) replaces it and keeps the current track's place.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (autoStart && awaitedPlaylistId != null && awaitedPlaylistId.equals(newPlaylist.id)) {
            awaitedPlaylistId = null;
            autoStart = false;
            setPlaylist(newPlaylist);
            play(startIndex);
        } else if (playlist == null || (playlist.matches(newPlaylist) && !playlist.isSameAs(newPlaylist))) {
            if (currentItem != null && newPlaylist.indexOf(currentItem) != -1) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
            }
            setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previousTrack();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_STICKY;
    }

    /**
     * A PLAY for a playlist not held fires its PLAYLIST_LOAD_INTENT and waits for the manager to
     * hand the playlist over. PLAY of the track already in the player resumes it when paused.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
                autoStart = false;
                fail(intent.getStringExtra(EXTRA + "TITLE"));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (state == State.Stopped || !AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            play(index);
        } else if (state == State.Paused) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * A remote file kept offline in the shared cache, with its file still on disk.
     */
    private static boolean hasDownloadedCopy(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return cacheMap != null && cacheMap.isDownloaded(uri) && new File(cacheMap.getLocalPath(uri)).exists();
    }

    /**
     * Assets open under the playlist folder; a remote file plays from its downloaded copy when the
     * cache has one; other remote files and live streams play by their URL.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else if (hasDownloadedCopy(currentItem.uri)) {
                player.setDataSource(AudioCacheService.getCacheMap("audio_cache.dat").getLocalPath(currentItem.uri));
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(currentItem.title);
            return;
        }
        sendBroadcast("TRACK_CHANGED", null, null);
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && state == State.Preparing) {
            player.start();
            setState(State.Playing);
            sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTrackTitle());
        }
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes pick the next track; without one
     * the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem.title : "");
        return true;
    }

    private void fail(String title) {
        releasePlayer();
        setState(State.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.player_error, title != null ? title : ""));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extraName, String extraValue) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extraName != null) {
            intent.putExtra(EXTRA + extraName, extraValue);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * The track in the player; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeat(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streaming && currentItem != null;
    }

    /**
     * A prepared track, playing or paused, whose duration and position can be read.
     */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
