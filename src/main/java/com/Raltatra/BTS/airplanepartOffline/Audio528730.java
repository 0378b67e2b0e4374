/*
 * An Android screen that shows one playlist as a list and controls a separately bound playback
 * service from it. The screen has a control bar (play and pause, previous and next, a seek bar,
 * and shuffle and repeat indicators), per-track context menus and a track-info dialog. The
 * playlist is either built on the spot from resource arrays or obtained from a playlist manager
 * service, which loads, expands and saves a JSON file and hands its result back through a static
 * shared playlist. The manager announces that result with local broadcasts, handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers. onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters, so the two methods must stay paired. Player state reaches the UI through
 * AudioServiceReceiver broadcasts plus a one-second position poll, and shuffle and repeat modes
 * persist in app preferences.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons wired in onCreate and as the list
 * adapter's track listeners, since refreshList passes this three times to the adapter's
 * constructor. Most state sits in instance fields shared by the service connections, the receivers
 * and the lifecycle methods. So the order in which onCreate, onStart and the two service
 * connections run decides whether a playlist or a service is already there when each of them
 * looks.
 */
public class Audio528730 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one reachability object; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Holds the last swatch colour other than -1 received by onToolbarSwatchReady, which also
     * paints the control bar background with it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track placeholder to decide whether a service title may replace what is shown.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Non-null only from its registration in onStart until onStop unregisters it; the null check
     * in onStart prevents a second registration. setRingtoneReceiver and playlistManagerReceiver
     * follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until disconnect or onStop; onStart
     * binds the cache service again whenever it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection delivers it. The download and delete menu actions fall back
     * to starting the cache service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered through this in-process manager, so
     * they see only broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * One sync task per cache connection; onStop cancels it, and its loops stop before the next
     * item once it is cancelled.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved and restored so a recreated dialog reopens at
     * the same place; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are written by fillTrackInfo and survive recreation through the
     * instance state. fillTrackInfo sets artist, album and year to "", which hides those sections
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. While it is non-null the lookup counts as pending: it is
     * saved with the instance state, and onCreate treats track info as pending. showTrackInfo and
     * a cancelled or failed lookup clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask metadataLoader;
    /**
     * Read by isNewHtml: a live item whose uri equals this value is not fetched again and gets an
     * empty response instead. Saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the track resources need the playlist manager. The list is then loaded from or
     * expanded into the JSON file, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and the service exist plays track 0;
     * onServiceConnected and refreshList consume it and clear it. onCreate starts it at false.
     */
    private boolean autoStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only when needRefresh was set while the options menu was built. Expanding its action
     * view shows loading progress, and collapsing it ends that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the refresh item existed, so onCreateOptionsMenu
     * can show it; saved in the instance state so the request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item belongs in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up. onPrepareDialog fills that dialog only when this is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's shared playlist. It stays null
     * until the resource build or a manager broadcast supplies one.
     */
    private Playlist playlist;
    private DownloadHolder downloadHolder;
    /**
     * These views are looked up lazily and cached; onStop drops seekBar and trackTitleView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; names the source in share text when no track text is
     * available.
     */
    int sourceId = -1;
    /**
     * Menu group of a set-as-sound request that waits on a permission: 1 ringtone, 2 notification,
     * 3 alarm. It doubles as the permission request code. Together with pendingRequestIndex, -1
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index of the pending set-as-sound request, read back once the permission or settings
     * result arrives.
     */
    private int pendingRequestIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour for transport controls and labels; this start value stays until applyThemeColors
     * replaces it.
     */
    private int defaultColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators; applyThemeColors derives it from defaultColor.
     */
    private int themeColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each base...MenuEnabled flag gates one context-menu entry twice: onTrackContextMenu adds it
     * only when set, and onContextItemSelected acts on it only when set.
     */
    private boolean baseRingtoneMenuEnabled = true;
    private boolean baseNotificationMenuEnabled = true;
    private boolean baseAlarmMenuEnabled = true;
    private boolean baseShareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, shown as an action with its
     * icon, or is removed.
     */
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, which
     * is the main thread for an activity. showTrackInfo relies on it to move lookup results onto
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It takes precedence over autoStart
     * and is reset to -1 once used, so the auto-play happens once.
     */
    private int lastAutoPlayIndex = -1;

    /**
     * Binding callbacks for the playback service. On connection the screen takes the service,
     * redraws the player, reconciles the two playlists, runs any pending auto-play and refreshes
     * the mode icons, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is a LocalBinder, which holds only for a service running
            // in this process.
            Audio528730.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio528730.this.serviceBound = true;
            Audio528730.this.updatePlayerUi();
            // With this screen's list paused in the service, the blink is stopped so the time
            // label stays put.
            if (Audio528730.this.audioService != null && Audio528730.this.isPlayingPlaylist()
                    && Audio528730.this.audioService.getState() == AudioService.State.Paused) {
                Audio528730.this.stopBlink();
            }
            // Reconciliation needs both a local playlist. If onCreate has not produced one yet,
            // this part is skipped, and the manager broadcast merges the lists later through
            // mergeIntoAudioServicePlaylist.
            if (Audio528730.this.playlist != null && Audio528730.this.audioService != null) {
                Playlist servicePlaylist = Audio528730.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching list, the screen adopts the
                    // service's object. Both sides then share one instance, so index and state
                    // changes made by the service show in the list. A non-matching service list is
                    // left alone here.
                    if (Audio528730.this.playlist.matches(servicePlaylist)) {
                        Audio528730.this.playlist = servicePlaylist;
                        Audio528730.this.audioService.startIndex = 0;
                        Audio528730.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio528730.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this screen's list.
                    // Auto-start is switched off so the hand-over itself does not begin playback.
                    Audio528730.this.audioService.setPlaylist(Audio528730.this.playlist);
                    Audio528730.this.audioService.startIndex = 0;
                    Audio528730.this.audioService.setAutoStart(false);
                }
                // Example: opened with AutoPlayTrack 4 and autoStart true, track 4 plays and both
                // flags are cleared, so track 0 is not played afterwards.
                if (Audio528730.this.lastAutoPlayIndex >= 0) {
                    Audio528730.this.playTrack(Audio528730.this.lastAutoPlayIndex);
                    Audio528730.this.lastAutoPlayIndex = -1;
                    Audio528730.this.autoStart = false;
                } else if (Audio528730.this.autoStart) {
                    Audio528730.this.playTrack(0);
                    Audio528730.this.autoStart = false;
                }
            }
            Audio528730.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            Audio528730.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. Each connection starts a fresh
     * PlaylistCacheSyncTask; a disconnect clears the bound flag and downloadHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio528730.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio528730.this.cacheBound = true;
            // Both cache file names are fixed strings, and the second one is specific to this
            // screen. The calls run before the sync task starts, so the task sees the cache after
            // both.
            Audio528730.this.cacheService.changeFile("audio_cache.dat");
            Audio528730.this.cacheService.mergeAndDelete("Audio528730_cache.dat");
            Audio528730.this.cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            Audio528730.this.cacheSyncTask.activity = Audio528730.this;
            Audio528730.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio528730.this.cacheBound = false;
            Audio528730.this.downloadHolder = null;
        }
    };

    // Toggles the current time label on each tick so it blinks while playback is paused or stopped
    private BlinkTicker blinker = new BlinkTicker(new Runnable() {
        @Override
        public final void run() {
            // Example: blinkVisible starts false, so the first tick hides the label and sets the
            // flag, and the second tick shows it again.
            if (Audio528730.this.currentTimeView != null) {
                // The label alternates between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
                // space, so neighbouring controls do not shift while it blinks.
                if (Audio528730.this.blinkVisible) {
                    Audio528730.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio528730.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio528730.this.blinkVisible = !Audio528730.this.blinkVisible;
            }
        }
    });

    /**
     * Position poll for the seek bar and time label. It reposts itself every 1000 ms only while
     * the service reports isPlaying, so pausing or stopping ends the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio528730.this.audioService != null) {
                if (Audio528730.this.seekBar != null) {
                    int position = Audio528730.this.audioService.getPosition();
                    // The service reports -1 when it has no position; that value goes to the seek
                    // bar unchanged, and the label shows 0:00.
                    if (position != -1) {
                        Audio528730.this.seekBar.setProgress(position);
                        Audio528730.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio528730.this.seekBar.setProgress(position);
                        Audio528730.this.setCurrentTime("0:00");
                    }
                    if (Audio528730.this.audioService.isPlaying()) {
                        Audio528730.this.seekBar.postDelayed(Audio528730.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. Example: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)"; with only album "B" and year "2001" it gives "Song (B,
     * 2001)". Without a title the uri is used alone. A null item or one with neither title nor uri
     * leaves the inner text empty, but the result is still the formatted listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty, and the parts are comma-separated in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isNowPlayingSource()) {
                    StringBuilder sb = new StringBuilder();
                    // title is non-empty on this path, so exactly one space separates it from the
                    // appended uri.
                    sb.append(title.length() > 0 ? title + " " : title);
                    sb.append(audioItem.uri);
                    title = sb.toString();
                }
                text = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so a permission result can finish it later. Without the storage
     * permission it either shows the rationale dialog or requests the permission directly, with
     * type as the request code, and onRequestPermissionsResult completes the work. With the
     * permission it runs setAsSound at once and clears the pending fields.
     */
    private void setAsSoundWithStoragePermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The cancel button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type becomes the request code, so groups 1 to 3
                                // arrive at the matching cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio528730.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio528730.this.pendingRequestType);
                                return;
                            default:
                                Audio528730.this.pendingRequestType = -1;
                                Audio528730.this.pendingRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog by back press or an outside tap drops the request
                        // just like the cancel button.
                        Audio528730.this.pendingRequestType = -1;
                        Audio528730.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }
            // Reached when no rationale is needed, which is the case on the first request and
            // after the user chose not to be asked again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu group 3 maps to RingtoneManager.TYPE_ALARM (4). setAsSound and getSoundTypeName
        // accept only the ringtone, notification and alarm types, so passing group 3 straight
        // through for alarms would throw.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after an immediate run, so onActivityResult does not repeat it.
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * maxAge is in milliseconds and is passed to the playlist manager together with the shared
     * JSON file name. Callers pass DateUtils.DAY_IN_MILLIS (24 h) or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Explicit intent to the playlist manager service. It answers with PLAYLIST_LOADED, or
        // with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to
        // expandPlaylist.
        Intent intent = new Intent("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.LOAD", null,
                this, Audio528730_PlaylistManager.class);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME",
                "Audio528730_playlist.json");
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and an optional stream response. With a real
     * response, the title gets two line breaks and the stream's current track title when there is
     * one, and a five-line block of status, listener counts and bitrate is built. Otherwise only
     * the item title is used and the stream section stays empty.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResponse loadResponse) {
        String shoutcastText;
        // The comparison with LoadResponse.empty() is by reference, so only that shared empty
        // instance counts as empty.
        if (loadResponse != null && loadResponse != LoadResponse.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (loadResponse.getTrackTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResponse.getTrackTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online text, and zero the offline text.
            sb.append(getString(loadResponse.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners,
                    loadResponse.currentListeners, loadResponse.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, loadResponse.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, loadResponse.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, loadResponse.bitrate));
            shoutcastText = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for lookup results; the task callbacks and the failure paths in onPrepareDialog
     * call it. It clears the loader and pending item immediately, so a state save after this point
     * records no pending lookup. The dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResponse loadResponse) {
        this.metadataLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one through onCreateDialog.
                    Audio528730.this.removeDialog(3);
                    Audio528730.this.fillTrackInfo(audioItem, loadResponse);
                    Audio528730.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // info dialog only while it is set.
                    Audio528730.this.showingTrackInfo = true;
                    Audio528730.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in themeColor. SHUFFLE keeps the current drawable and
     * tints it with defaultColor, the colour of the transport controls. Any other mode falls back
     * to the icon in themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.themeColor;
                    break;
                case SHUFFLE:
                    color = this.defaultColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it under
     * "PLAYLIST_MODE". The service list is shuffled only when there is no local list or its tracks
     * differ from the local list's. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The field is copied into a local so the comparison on the service list below uses the
        // same list that was just shuffled.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in themeColor, and ONE_TRACK shows the repeat-one icon in
     * defaultColor. For ALL_TRACKS the primary-colour filter is replaced by the defaultColor
     * filter at the end, so it ends up like ONE_TRACK but with the plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.themeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.defaultColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, persists it
     * under "REPEAT_MODE" and shows a non-empty message as a toast. Unlike shuffle, the service
     * receives it through setRepeat instead of through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeat(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; a
        // back press or outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the service is playing and
     * the playlist it plays is this screen's; if it plays another list, play is shown here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing is true and the service's list matches this screen's.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose local file exists.
     */
    private boolean isCachedFileAvailable(String localPath) {
        // The disk check runs last, only after the cheaper null and length checks pass.
        return this.cacheService != null && localPath != null && localPath.length() > 0
                && new File(localPath).exists();
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never new; a null lastHtml makes any non-null uri new.
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants permission to
     * change system settings. It opens with request code 50, and onActivityResult resumes the
     * request through the storage step if the grant was given. Declining clears the pending
     * fields.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingRequestType = type;
        this.pendingRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio528730.this.getPackageName()));
                        Audio528730.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio528730.this.pendingRequestType = -1;
                        Audio528730.this.pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio528730.this.pendingRequestType = -1;
                Audio528730.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service, first copying the service's current index and
     * player state onto it when the service holds a different but matching list. A service list
     * that neither is the current list nor matches the new one is left alone, and the method
     * returns without handing anything over. A service with no list receives the new one directly.
     */
    private void mergeIntoAudioServicePlaylist(Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.resetExpansion();
            // Callers assign the new list to this.playlist before calling, so this compares the
            // service's list with the new list itself. When they are the same object, no index
            // copying is needed.
            if (!servicePlaylist.isSameAs(this.playlist)) {
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item there is the service's current
                // item. Otherwise the current item is searched in the new list, first as an item,
                // then by uri. Example: the service is on index 3 but its current item now sits at
                // index 5 of the new list, so index 5 is used.
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found (-1) or out of range leaves the new list's own current index
                // unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // showToast shows only non-empty text.
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * textColor is a swatch colour, or -1 for none. With -1 the colour is derived from the toolbar
     * theme, and the previous defaultColor is kept if the theme attribute is missing. themeColor starts
     * as defaultColor and is tinted from it when the toolbar style resolves. Transport controls
     * and labels use defaultColor; the shuffle and repeat indicators use themeColor.
     */
    private void applyThemeColors(int textColor) {
        // With -1, the contrast colour of the toolbar theme's style is used. If that theme
        // attribute resolves to 0, defaultColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultColor = ThemeUtils.contrastColor(ThemeUtils.styleFor(this, toolbarTheme));
            }
        } else {
            this.defaultColor = textColor;
        }
        // themeColor is reset to defaultColor on every call before tinting, so repeated swatch
        // callbacks do not compound the tint.
        this.themeColor = this.defaultColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColor = ThemeUtils.tintColor(ThemeUtils.styleFor(this, toolbarTheme), this.defaultColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.defaultColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.defaultColor);
        }
    }

    /**
     * type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2 or 4, as
     * getSoundTypeName maps them). The checks run in order: storage mounted, a playlist, a valid
     * item, not a live stream, and a phone radio for ringtones only. The first failure shows a long
     * toast and stops. The change itself is done by SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        // External storage must be mounted before any item is looked up. If it is not, the message
        // names the sound type, which is why type must be a valid RingtoneManager type even on
        // this path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone radio; notification and alarm sounds are allowed
                    // without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the type are passed as extras, and
                    // SetRingtoneService does the change itself.
                    intent.putExtra("com.Acme.BTS.airplanepartOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Acme.BTS.airplanepartOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Acme.BTS.airplanepartOffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index first, so the list highlights the track even when the service
     * is not available. The service is started only when the adapter has an item at index and the
     * service is known. If it is not yet bound, the same intent binds it and onServiceConnected
     * redraws the player. trackTitleView is cleared so that updatePlayerUi looks the view up again
     * and takes the service's title.
     */
    private void playTrack(int index) {
        // The local index is set even when nothing can be played, so the list highlights the
        // tapped row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service reference
        // is known. Otherwise only the local index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Acme.BTS.airplanepartOffline.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The play intent doubles as the bind intent. serviceBindRequested stops onStart
                // from binding again while this bind is pending.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid;
     * any other value, including menu group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for the toast messages in setAsSound.
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it survives in the saved
     * state and other handlers can compare it with the no-track placeholder.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the four resource arrays and save it to the
        // JSON file afterwards; the result arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio528730_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio528730/playlist_969206_417767_528730";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same id that onCreate gives the list built from resources.
        expander.id = getClass().getName();
        // The shell playlist carries storage path, modes and id. It is published through the
        // static slot before startService, so it is already in place when the service handles the
        // intent.
        Audio528730_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528730_track_files);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528730_track_titles);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528730_track_descriptions);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528730_track_types);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME",
                "Audio528730_playlist.json");
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress in the refresh item, or defers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePreferences and runs any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // this is passed three times, as context and as the adapter's click and context-menu
            // listeners.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528730));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        Playlist playlist = this.playlist;
        // Without a playlist or a service the auto-play flags are kept, so onServiceConnected can
        // act on them later.
        if (playlist == null || this.audioService == null) {
            return;
        }
        if (this.lastAutoPlayIndex >= 0) {
            boolean matches = playlist.matches(this.audioService.getPlaylist());
            // Auto-play happens only if the service is preparing, or paused on a different list.
            // Example: opened with AutoPlayTrack 4 while the service is paused on another screen's
            // list, track 4 plays. If the service is already playing, nothing is started, but the
            // index is still cleared.
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                playTrack(this.lastAutoPlayIndex);
            }
            this.lastAutoPlayIndex = -1;
        } else {
            if (!this.autoStart) {
                return;
            }
            boolean matches = playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                playTrack(0);
            }
        }
        this.autoStart = false;
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file; the list scroll position
     * and player state use getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Acme.BTS.airplanepartOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (appPreferences != null) {
            // The stored name goes through Enum.valueOf, which never returns null and throws for
            // an unknown name. So the fallbacks below are reached only when no preferences object
            // is returned.
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (appPreferences != null) {
            // Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
            // default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the
     * playlist's player state and current index. Nothing is stored before the layout manager
     * exists.
     */
    void savePreferences() {
        // refreshList reads "listIndex" back to scroll the list after a reload.
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Decides whether the controls act on the service or only on the local list; it needs the
        // service's list to match this screen's.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime grant for changing system settings, so
        // the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so ringtone entries stay available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, as on Wi-Fi-only tablets.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
     * applies this later; otherwise it is applied now and the flag is cleared.
     */
    void updateRefreshMenu() {
        boolean deferred;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }
        this.progressWhenReady = deferred;
    }

    private void resetSeekBar() {
        // The seek bar is looked up again because onStop clears the cached reference.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress view and also clears the deferred flag, so a menu built later does
     * not show progress again.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Always looked up again rather than cached, since onStop clears the field. Without the
        // seek bar view nothing else is updated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Two branches. While the service plays this screen's list, the controls are filled from
        // the service and polling starts. Otherwise everything is reset to placeholders, the label
        // starts blinking and the list is redrawn.
        if (this.audioService != null && isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title replaces the shown text only when no title view is cached, no
                // text was ever set, or the placeholder is showing. Text set by
                // NOW_PLAYING_TEXT_CHANGED or an error broadcast therefore stays.
                if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the one-second poll only while playing; progressUpdater then keeps
                    // reposting itself.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while this screen's list is still the
                    // one playing, because the service may have switched lists since the listener
                    // was attached. The label follows the thumb in either case.
                    if (fromUser && Audio528730.this.audioService != null) {
                        if (Audio528730.this.isPlayingPlaylist()) {
                            Audio528730.this.audioService.seekTo(progress);
                        }
                        Audio528730.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();
        // The list is redrawn so row highlights drop any playing state.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // Publishes the current list through the manager's static slot before starting the
        // service, then asks it to write that list to the JSON file.
        Intent intent = new Intent("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.action.SAVE", null,
                this, Audio528730_PlaylistManager.class);
        intent.putExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.FILENAME",
                "Audio528730_playlist.json");
        Audio528730_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    void stopBlink() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    private void startBlink() {
        // Blinking starts only once the time label has been looked up. The label is made visible
        // first, so each cycle begins from a shown state.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Reads the persisted modes rather than the playlist's fields, so the icons match what the
        // preferences hold.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The group id selects the action and the item id carries the track index, which
     * onContextItemSelected reads back. The groups are 6 track info (only when the item exists), 1
     * ringtone (only with a phone radio), 2 notification, 3 alarm and 4 share. Each entry is also
     * gated by its base...MenuEnabled flag.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, and the header then shows
                // its title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.baseRingtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.baseNotificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.baseAlarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.baseShareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Offline entries for files that can be downloaded, by their state in the cache.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                // Without a bound cache service every item counts as not cached, so the download
                // entries are offered.
                CacheItem.Status status = this.cacheService != null
                        ? this.cacheService.getCacheItem(item.uri).status : CacheItem.Status.NONE;
                // A queued or running download offers only cancel; a downloaded file offers
                // delete; anything else offers download-and-play and download-only.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (this.cacheService != null && this.cacheService.isDownloaded(item.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes from requestWriteSettings. If the grant was given and a request is
        // pending, it continues with the storage permission step; otherwise the request is
        // dropped. super is always called afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    setAsSoundWithStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this screen's list to the service and starts it at the
     * list's current index, or 0 without a list. Pause and stop send the service's own actions.
     * Previous and next move the service only while it plays this list; otherwise they only move
     * the local index and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.Acme.BTS.airplanepartOffline.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Moving the local index does not start playback; it only changes which row is
            // highlighted and where play will start.
            if (this.playlist != null) {
                this.playlist.previousTrack();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches the context-menu group. Groups 1 to 3 go through the write-settings check, then
     * the storage permission, then setAsSound. Group 4 shares text, and group 6 starts a
     * track-info lookup. Groups 11 to 13 and 19 handle downloads. Groups 14 to 18 control playback
     * of the chosen track. Each case returns true even when its guards stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index the context menu was opened for
        int itemId = menuItem.getItemId();
        // An item without an id is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.baseRingtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.baseNotificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.baseAlarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.baseShareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = getListeningToText(item);
                            // An empty text falls back to naming the source resolved from
                            // sourceId.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, TextResolver.resolveSource(this, this.sourceId))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The pending item must be set before showDialog(3), because
                        // onPrepareDialog starts the lookup for it.
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Fresh request codes keep each download's PendingIntents separate.
                        // getService with an equal intent and the same request code would
                        // otherwise return the existing PendingIntent instead of a new one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.Acme.BTS.airplanepartOffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528730_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.TITLE", title);
                        }
                        // The load intent for the playlist file travels inside the play intent as
                        // its own PendingIntent.
                        Intent loadIntent = Audio528730_PlaylistManager.createLoadIntent(this, "Audio528730_playlist.json");
                        playIntent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise the same request goes to the cache service as a start
                                // intent with the autoplay extras.
                                this.cacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.BTS.airplanepartOffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.BTS.airplanepartOffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
                playTrack(itemId);
                return true;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen index is
                // playable. Auto-start is switched off first so the service does not start again
                // on its own.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Restarting from the beginning seeks to 0 when this list is playing and also
                // resets the cached progress for the track. If another list is playing, only the
                // cached progress is reset. The list is redrawn only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // With a bound cache service the file is deleted directly; otherwise a
                        // delete intent is sent to the cache service.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.BTS.airplanepartOffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Restores the track-info state first, so trackInfoPending is true when the dialog was
     * showing or a lookup was pending. The playlist is then either loaded by the manager
     * (expandable lists) or built from the resource arrays on the spot.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // The order matters: views and listeners first, then the list, then restored state, then
        // the playlist source, so refreshList and setTrackTitle find their views.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528730_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id; onToolbarSwatchReady
            // looks it up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so the control bar takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's size, so it can skip relayout of itself on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = TextResolver.getSourceId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The keys here must match the ones written in onSaveInstanceState.
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is re-read on each creation, so a recreated screen may auto-play
            // again.
            this.lastAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoStart = false;
        // When the manager is idle, the screen decides here whether the list comes from the
        // manager or from resources. When the manager is busy, the list arrives later through
        // PlaylistManagerReceiver, and only the flags and the progress indicator are set.
        if (!Audio528730_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528730_track_types, R.array.Audio528730_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A day's age limit; after a restore in which track info was showing or pending, 0
                // is passed instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio528730/playlist_969206_417767_528730";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio528730_track_files,
                        R.array.Audio528730_track_titles, R.array.Audio528730_track_descriptions,
                        R.array.Audio528730_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start during a manager run, the flags are derived from the resources;
                // after recreation the restored values are kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528730_track_types, R.array.Audio528730_track_files);
            }
            if (Audio528730_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into contentAdLayout; onDelayedAdLoad calls this again.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // The theme colours are applied with -1 right away; onToolbarSwatchReady applies them
        // again when a swatch is ready.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio528730.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio528730.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and clears the pending item. The dialog is
                        // removed so onCreateDialog builds a new one next time.
                        if (Audio528730.this.metadataLoader != null) {
                            Audio528730.this.metadataLoader.cancel(true);
                            Audio528730.this.metadataLoader = null;
                            Audio528730.this.trackInfoItem = null;
                            Audio528730.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only when needRefresh is set, and state requested before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // share and refresh are kept or removed after inflation, so the flags decide what the menu
        // shows.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                // Applies progress that was requested before the refresh item existed.
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // goto_current_track only shows a toast. Refresh saves the scroll position and then
        // expands the list. The repeat entries need a playlist and otherwise fall to the
        // superclass. The shuffle entries set the mode but still report unhandled, so the
        // superclass sees them too.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text order: the service's title (not the placeholder), followed by the uri
                // for a now-playing source. Without a service track, the local list's current item
                // is used. Failing both, the source name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNowPlayingSource()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TextResolver.resolveSource(this, this.sourceId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and player state survive even if the
        // process is killed afterwards.
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialog that is about to be shown. For dialog 2, each section is hidden (GONE)
     * when its text is empty. For dialog 3, the lookup that matches the pending item is started
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is a heading, a divider line and a text view, shown together or hidden
            // together.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier could be clamped to a shorter height.
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio528730.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup that fits the pending item. Live streams are fetched as HTML
            // unless the uri equals lastHtml, in which case an empty response is shown. Asset
            // files are read through a file descriptor, and anything else goes to the remote
            // metadata task. All three report back through showTrackInfo.
            final AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        MetadataTask.Callback liveCallback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(LoadResponse loadResponse) {
                                Audio528730.this.showTrackInfo(pendingItem, loadResponse);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(liveCallback);
                        this.metadataLoader = htmlTask;
                        htmlTask.execute(pendingItem.uri);
                        return;
                    }
                    showTrackInfo(pendingItem, LoadResponse.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                MetadataTask.Callback fileCallback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataLoaded(LoadResponse loadResponse) {
                        Audio528730.this.showTrackInfo(pendingItem, loadResponse);
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(fileCallback);
                    this.metadataLoader = assetTask;
                    try {
                        String uri = pendingItem.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3";
                        // a null or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio528730.this.showTrackInfo(pendingItem, LoadResponse.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileCallback);
                this.metadataLoader = remoteTask;
                remoteTask.execute(pendingItem.uri);
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next main-thread turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio528730.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes each time the menu is
        // prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups. A grant calls setAsSound with the mapped type,
     * where group 3 becomes RingtoneManager.TYPE_ALARM. The pending fields are cleared after every
     * result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which a cancelled request can produce, counts as
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared even for unrelated request codes.
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A list the manager left EXPANDED is expanded again, and a
        // SAVED one is reloaded with the one-day age limit; other statuses leave it as is.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio528730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags the configuration change; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only while a lookup runs, so onCreate treats its presence as
        // a pending lookup.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise the
        // stored field is saved as it was.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while bound or while an earlier bind is pending. The bind uses the
        // service's START action with auto-create.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.Acme.BTS.airplanepartOffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Acme.BTS.airplanepartOffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.example.BTS.airplanepartOffline.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once. Its null check pairs with onStop, which unregisters it
        // and sets the field to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Acme.BTS.airplanepartOffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Acme.BTS.airplanepartOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Acme.BTS.airplanepartOffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Acme.BTS.airplanepartOffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Acme.BTS.airplanepartOffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Acme.BTS.airplanepartOffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Acme.BTS.airplanepartOffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        // The player is drawn right away from whatever service reference is held;
        // onServiceConnected draws it again once the connection arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding, so two writes of
        // the JSON file are not started at once.
        if (this.playlistExpandable && !Audio528730_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // Both flags are cleared after unbinding, so the next onStart binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so updatePlayerUi and setTrackTitle look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    /**
     * toolbarColor, unless -1, colours the control bar background. textColor goes to
     * applyThemeColors, where -1 means the colours are derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The control bar root keeps its own id, music_controls, because onCreate inflates the
            // stub with View.NO_ID.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the shared
     * playlist with the persisted modes, merge it into the service and redraw the list. LOADED
     * also saves the list back and redraws the player, while EXPANDED hides the progress.
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read as: no service, or the service holds a list that does not match. It runs
                // before this.playlist is replaced, so it compares against the previous list.
                // Example: a service playing another screen's list is not given the new list; a
                // service without a list is.
                if (Audio528730.this.audioService == null || Audio528730.this.audioService.getPlaylist() != null
                        && !Audio528730.this.audioService.getPlaylist().matches(Audio528730.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio528730.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528730.this.getShuffleMode();
                Playlist sharedPlaylist = Audio528730_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio528730.this.playlist = sharedPlaylist;
                    Audio528730.this.playlist.repeatMode = repeatMode;
                    Audio528730.this.playlist.shuffleMode = shuffleMode;
                    Audio528730.this.mergeIntoAudioServicePlaylist(Audio528730.this.playlist);
                    Audio528730.this.refreshList();
                    Audio528730.this.updateModeIndicators();
                    Audio528730.this.savePlaylist();
                    if (syncService) {
                        // syncService can only be true here with a non-null service, because a
                        // null service clears it above.
                        Audio528730.this.audioService.setPlaylist(Audio528730.this.playlist);
                        Audio528730.this.audioService.startIndex = 0;
                    }
                    Audio528730.this.updatePlayerUi();
                    if (Audio528730.this.audioService != null && Audio528730.this.isPlayingPlaylist()
                            && Audio528730.this.audioService.getState() == AudioService.State.Paused) {
                        Audio528730.this.stopBlink();
                    }
                }
                return;
            }
            if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio528730.this.expandPlaylist();
                return;
            }
            if ("com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio528730.this.audioService == null || Audio528730.this.audioService.getPlaylist() != null
                        && !Audio528730.this.audioService.getPlaylist().matches(Audio528730.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio528730.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528730.this.getShuffleMode();
                Playlist sharedPlaylist = Audio528730_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio528730.this.playlist = sharedPlaylist;
                    Audio528730.this.playlist.repeatMode = repeatMode;
                    Audio528730.this.playlist.shuffleMode = shuffleMode;
                    Audio528730.this.mergeIntoAudioServicePlaylist(Audio528730.this.playlist);
                    Audio528730.this.refreshList();
                    Audio528730.this.updateModeIndicators();
                    if (syncService) {
                        Audio528730.this.audioService.setPlaylist(Audio528730.this.playlist);
                        Audio528730.this.audioService.startIndex = 0;
                    }
                }
                Audio528730.this.hideRefreshMenu();
                return;
            }
            // PLAYLIST_SAVED and unknown actions fall through without effect, so only ERROR is
            // examined. Its status name goes through PlaylistStatus.valueOf, which throws for an
            // unknown name. Only ERROR_EXPANDING has an effect: it hides the progress.
            if (!"com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio528730.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player from the service's broadcasts, but only while the service plays this
     * screen's list. Broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio528730.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.Acme.BTS.airplanepartOffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Acme.BTS.airplanepartOffline.extra.STATE");
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    // Stopped resets the position, shows play and clears a real title to "".
                    // Playing redraws the whole player. Paused shows play and stops the blink.
                    case Preparing:
                        if (Audio528730.this.audioService != null) {
                            Audio528730.this.setTrackTitle(Audio528730.this.audioService.getTrackTitle());
                        }
                        Audio528730.this.updatePlayPauseButtons(true);
                        Audio528730.this.startBlink();
                        if (Audio528730.this.seekBar != null) {
                            Audio528730.this.seekBar.setProgress(0);
                        }
                        Audio528730.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio528730.this.resetSeekBar();
                        Audio528730.this.updatePlayPauseButtons(false);
                        Audio528730.this.startBlink();
                        if (Audio528730.this.statusText != null
                                && !Audio528730.this.statusText.equals(Audio528730.this.getString(R.string.no_track))) {
                            Audio528730.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio528730.this.updatePlayerUi();
                        Audio528730.this.updatePlayPauseButtons(true);
                        Audio528730.this.startBlink();
                        break;
                    case Paused:
                        Audio528730.this.updatePlayPauseButtons(false);
                        Audio528730.this.stopBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio528730.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Acme.BTS.airplanepartOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio528730.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.Acme.BTS.airplanepartOffline.extra.SEEK_POSITION", 0);
                    Audio528730.this.seekBar.setProgress(position);
                    Audio528730.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.Acme.BTS.airplanepartOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Acme.BTS.airplanepartOffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text is
                // blanked if the service is stopped while a real title is showing.
                if (text != null && text.length() != 0) {
                    if (Audio528730.this.audioService != null
                            && Audio528730.this.audioService.getState() == AudioService.State.Stopped
                            && Audio528730.this.statusText != null
                            && !Audio528730.this.statusText.equals(Audio528730.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio528730.this.getString(R.string.no_track);
                }
                Audio528730.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED has no effect; ERROR shows the message in the title line when one is
            // given.
            if (!"com.Acme.BTS.airplanepartOffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Acme.BTS.airplanepartOffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Acme.BTS.airplanepartOffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio528730.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the cache connection before execute. doInBackground reads the playlist and both
         * services through it on a worker thread.
         */
        Audio528730 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Each downloaded entry is checked against the file on disk and the network policy.
            // Pinned entries lose their downloaded flag when either fails. Unpinned DOWNLOADED
            // entries gain the flag when both pass and drop to NONE otherwise. Without a service,
            // only this part runs.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean allowsAutoDownload = NetworkPolicy.allowsAutoDownload();
                boolean allowsQueued = NetworkPolicy.allowsQueued();
                if (this.activity.audioService != null) {
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the lists do not match, isCurrent does not matter, because both later
                    // checks pair it with matches.
                    AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(allowsAutoDownload && this.activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        this.activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowsAutoDownload && this.activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        this.activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading once the policy allows it, for
                                // downloadable, non-live items only. A PLAYING or STREAMING entry
                                // that is not the service's current item is reset to STOPPED.
                                if (allowsQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused. changed is set each time, so a playing track
                            // redraws the list on every run.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(allowsAutoDownload && this.activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        this.activity.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowsAutoDownload && this.activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        this.activity.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a boxed Boolean from doInBackground. onPostExecute runs on the main
            // thread, so it can redraw the list directly, and it skips that when the task was
            // cancelled or nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
