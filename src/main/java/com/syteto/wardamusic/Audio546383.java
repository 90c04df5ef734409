/*
 * Runs a music screen that lists a playlist and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio546383_PlaylistManager service,
 * which reports back through local broadcasts that replace the playlist field and refresh the
 * list. onStart binds both services and registers every receiver, and onStop saves the playlist,
 * cancels the sync task, unbinds and unregisters, so broadcast-driven updates arrive only between
 * those two calls. The playlist, audioService and audioCacheService fields are shared by the UI
 * callbacks and by PlaylistSyncTask, which reads them on a background thread to reconcile cache
 * records with files and playback. Context-menu actions pass through a settings-then-storage
 * permission chain that carries its request in pendingRequestCode and pendingRequestTrack, and
 * shuffle and repeat choices persist in shared preferences.
 */
package com.syteto.wardamusic;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The playlist adapter calls back into this activity for row clicks and row context menus, and the
 * same object handles clicks on the player buttons, so every user action on the screen ends up in
 * one of the handlers below.
 */
public class Audio546383 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Scroll position used by refreshPlaylistAdapter when no list index has been saved yet, so a
     * first launch shows the top of the list.
     */
    private static final int LIST_INDEX_DEFAULT = 0;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate; a key that is renamed
     * on one side only silently loses that piece of state after rotation or process death.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Also the key under which savePlaybackState stores the first fully visible row in the
     * activity's own preferences, which refreshPlaylistAdapter reads to restore the scroll
     * position.
     */
    public static final String KEY_CURRENT_LIST_INDEX = "listIndex";

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills it on
     * every showDialog, and removeDialog discards it so the next show rebuilds it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult,
     * separate from the runtime permission codes below.
     */
    private static final int REQUEST_CODE_MODIFY_WRITE_SETTINGS = 50;
    /**
     * These three codes serve twice: as the runtime permission request codes and as the selector
     * that handleStoragePermission and onRequestPermissionsResult map to the ringtone,
     * notification or alarm sound type.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches and is passed to ActivityTitles when share text needs a fallback
     * title.
     */
    int activityIndex = -1;

    /**
     * A pending ringtone-type request and its track position, kept across the permission dialog,
     * the settings screen and the permission callback; -1 in either means nothing is pending, and
     * every final outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so no receiver
     * is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Non-null while a sync pass is stored; startPlaylistSync refuses to start another while it is
     * set. Nothing in the task clears it when the pass finishes, so a new pass starts only after
     * the cache-loaded receiver or onStop clears it.
     */
    private PlaylistSyncTask playlistSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; it is null until the
     * first connection, which is why almost every use is guarded by a null check or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new shuffle or repeat message replaces the text of the visible
     * toast instead of queueing another one behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting tints, replaced by applyToolbarColors from onCreate and onToolbarSwatchReady;
     * inactiveColor is then derived from activeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound reflects the connection callbacks, while bindRequested records that bindService
     * was already called, so onStart does not bind a second time while the first connection is
     * still pending; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Feature switches for the row context menu: onCreateItemContextMenu adds an entry only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu keeps the share action and shows it in the toolbar; when
     * false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by the blinker task on each run, so successive runs alternate the current-time label
     * between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult read
     * the pending fields later, not the parameters. Without storage permission it either explains
     * and asks, or asks at once; with permission it applies the sound type immediately and clears
     * the pending request.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(
                Audio546383.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when storage permission was asked for before and refused without the user
            // choosing never to be asked again, so an explanation is shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio546383.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which the answer in
                                        // onRequestPermissionsResult will carry back to pick the
                                        // ringtone type for pendingRequestTrack.
                                        ActivityCompat.requestPermissions(
                                                Audio546383.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    // Any button other than the positive one abandons the request,
                                    // so a later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            // Dismissing the dialog with back or a touch outside abandons the
                            // request the same way as the negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }

                        });
            } else {
                // No explanation needed: the system prompt is shown directly and its answer comes
                // back with requestCode in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Audio546383.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission already held, so the request is carried out now; a code other than the
            // three storage codes does nothing and only clears the pending state.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * playlistExpandable is true when the playlist comes from the playlist manager service rather
     * than being built in place; the auto-play fields hold a start request from the launching
     * intent until both playlist and service are ready.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean resumeFlag;

    /**
     * Assumed non-null after onCreate: many handlers call recyclerView.getAdapter() without
     * checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only set when onCreateOptionsMenu keeps the refresh item; while it is null, showRefreshItem
     * can only record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list; it is replaced by the playlist manager broadcasts, by the
     * built-in expander in onCreate, and by the service's own instance when onServiceConnected
     * finds an equal one.
     */
    private Playlist playlist;
    private AudioCacheController cacheTask;

    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the last text passed to setTrackTitle, saved across recreation and compared with
     * the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes one day, or 0 while a
     * track-info dialog is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.syteto.wardamusic.Audio546383.PlaylistManager.action.LOAD", null,
                this, Audio546383_PlaylistManager.class);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", "Audio546383_playlist.json");
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text as the title, then any of album, artist and shoutcast in parentheses
     * separated by commas, then the location when it is shareable. Example: title Song, artist
     * Band, the other two empty, location not shareable, gives Song (Band), wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                // Parentheses are added only when at least one extra field has text, so a bare
                // title gets no empty brackets.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackTitle += shoutcast;
                    }
                    trackTitle += ")";
                }

                if (item.isLocationShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.location;
                }

                nowPlaying = trackTitle;
            } else {
                String location = item.location;

                if ((location != null) && (location.length() > 0)) {
                    nowPlaying = item.location;
                }
            }
        }

        // An empty result stays empty rather than being formatted, so callers can test for length
        // 0 and fall back to the activity title.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this activity's playlist;
     * when another playlist is playing, every broadcast is ignored and the controls keep their
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.syteto.wardamusic.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.syteto.wardamusic.extra.STATE");

                    // Enum.valueOf throws when the state extra is missing or names no State
                    // constant, so the service must always send a valid name.
                    switch (AudioService.State.valueOf(stateName)) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, blinking stops and the progress restarts from zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        // The title is blanked only when it holds real track text; a null status
                        // or the no_track message is left as it is.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateControls also reads the duration and restarts the once-a-second
                        // progress updater.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // The paused position blinks until playback resumes, stops or a new track
                        // is prepared.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the list reflects the new player
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syteto.wardamusic.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar != null) {
                        // The position shares the seek bar's units, whose maximum updateControls
                        // sets from the service's duration, and defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.syteto.wardamusic.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.syteto.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.syteto.wardamusic.extra.NOW_PLAYING_TEXT");
                    // A missing text shows no_track; a text arriving while the service is stopped
                    // is blanked unless no_track is already shown, matching the Stopped branch
                    // above.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (
                            (audioService != null) &&
                                    (audioService.getState() == AudioService.State.Stopped) &&
                                    (statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.syteto.wardamusic.broadcast.TRACK_CHANGED".equals(action)
                        && "com.syteto.wardamusic.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.syteto.wardamusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expanding error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // against the old playlist; it is also true when the service holds no playlist at
                // all.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and copied onto the new playlist, so a reload
                // never resets the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static, not through the broadcast;
                // null means there is nothing to apply.
                Playlist newPlaylist = Audio546383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synchronised before the adapter is refreshed, so it can keep
                    // its current track index in the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back to its file with the modes just applied.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    // Restores blinking when playback of this playlist is paused, since
                    // updateControls alone does not start it.
                    if (((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused))) {
                        startBlinking();
                    }
                }
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from resources;
                // expandPlaylist also shows the refresh progress.
                expandPlaylist();
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but without saving, because the expand
                // request already asks the manager to save afterwards.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio546383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden even when no playlist came back, so the spinner cannot stay
                // up forever.
                hideRefreshItem();
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.syteto.wardamusic.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws on a status name the enum does not contain.
                    switch (PlaylistStatus.valueOf(error)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expanding failure stops the refresh progress; save and load
                        // failures change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A pass run before the cache finished loading saw the empty map, so it runs afresh.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the field is what lets startPlaylistSync create a new task, since it
            // refuses while one is stored.
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
                playlistSyncTask = null;
            }
            startPlaylistSync();
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteto.wardamusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syteto.wardamusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with what the service is playing, and returns whether any record changed. It reads the
     * activity's fields from its worker thread, and activity must be assigned before execute.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio546383 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Without both a playlist and a bound cache service the pass changes nothing and
            // reports false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean externalStorage = false;
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since the pass only checks that cached files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorage = true;
                }
                boolean autoDownload = ConnectivityUtil.canAutoDownload();
                AudioItem currentItem = null;
                // With a service the pass also updates playback states; the else branch only
                // checks files.
                if (activity.audioService != null) {
                    // isCurrent says the service plays this very playlist; when it does not, every
                    // item is compared against AudioItem.empty().
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop or the
                    // cache-loaded receiver stops the pass between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            // Tracks match when their normalised locations are equal ignoring
                            // case, so differences that normalizeLocation removes or that are only
                            // in letter case do not break the match.
                            boolean sameTrack = ((currentItem != null) &&
                                    (item.location != null) &&
                                    (currentItem.location != null) &&
                                    AudioItem.normalizeLocation(item.location)
                                            .equalsIgnoreCase(AudioItem.normalizeLocation(currentItem.location)));
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem.CacheItemState dbItemState;
                                CacheItem dbItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is not mounted, is marked not downloaded.
                                if (dbItem.downloaded) {
                                    boolean fileExists = (externalStorage &&
                                            activity.isCachedFileAvailable(dbItem.fileName));
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if ((dbItem.state == CacheItem.CacheItemState.DOWNLOADED)) {
                                    boolean fileExists = (externalStorage &&
                                            activity.isCachedFileAvailable(dbItem.fileName));
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    dirty = true;
                                }
                                dbItemState = dbItem.state;

                                // When auto-download is allowed, queued items are queued again,
                                // but only downloadable ones that are not live streams.
                                if (autoDownload && (dbItemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.location);
                                    }
                                } else if ((dbItemState == CacheItem.CacheItemState.PLAYING) ||
                                        (dbItemState == CacheItem.CacheItemState.STREAMING)) {
                                    if (!isCurrent || !sameTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // For the track the service is on, the mark follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise.
                            if (isCurrent && sameTrack) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, so playback marks keep whatever
                    // value they had.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem dbItem = activity.audioCacheService.getItem(url);
                                if (dbItem.downloaded) {
                                    boolean fileExists = (externalStorage &&
                                            activity.isCachedFileAvailable(dbItem.fileName));
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else if (dbItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileExists = (externalStorage &&
                                            activity.isCachedFileAvailable(dbItem.fileName));
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast it back from the raw AsyncTask result.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass finished uncancelled and
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService: hands it the playlist or adopts its equal copy, applies any
     * pending auto-play, and refreshes the controls and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef, so the activity calls the service
            // object directly.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist hand-over, from whatever the service
            // already holds.
            updateControls();

            if (((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused))) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist oldList = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this playlist with auto-play
                // off.
                if ((oldList == null) || (oldList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean playlistsAreEqual = playlist.isSameAs(oldList);

                    // When the service already holds an equal playlist, its instance is adopted
                    // here and in the adapter, so the activity and the service share one current
                    // index.
                    if (playlistsAreEqual) {
                        playlist = oldList;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }

                // Auto-play runs once, after the hand-over; an explicit track from the launching
                // intent wins over the pending flag, which starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: makes sure the shared cache file is open, starts a one-time
     * merge of this activity's own cache file, and then starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // If the service has a cache open under another name, that cache is registered and
            // saved before the shared file is opened; with an unnamed cache open, or none, the
            // file is opened with the flag value shown in each branch.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!filename.equals(audioCacheService.currentFileName)) {
                        if ((audioCacheService.currentFileName != null) && (audioCacheService.currentFileName.length() > 0)) {
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.openCache(filename, false);
                        } else {
                            audioCacheService.openCache(filename, true);
                        }
                    }
                } else {
                    audioCacheService.openCache(filename, false);
                }
            }

            // The per-activity cache file is merged into the shared one once and then deleted.
            // A merged file is marked not found, which prevents a second merge.
            filename = "Audio546383_cache.dat";
            if ((filename.length() > 0) && !AudioCacheService.isNotFound(audioCacheService, filename)) {
                // No merge is started when that file is already the one the service has open.
                if (!filename.equals(audioCacheService.currentFileName)) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.syteto.wardamusic.extra.FILENAME", filename);
                    intent.putExtra("com.syteto.wardamusic.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
            }
            // This first pass may run before the cache has finished loading; the LOADED broadcast
            // then restarts it through AudioCacheServiceReceiver.
            startPlaylistSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself is not cleared, so code that tests it for null still sees
            // the last instance.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Text for the track-info dialog, filled by showTrackInfo, saved across recreation and shown
     * by onPrepareDialog, which hides any section whose text is empty.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, read from the live view when state is saved and
     * reapplied after layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; non-null means the progress dialog is active, and it
     * is parcelled into the saved state so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's location by isNewTrackHtml to decide whether an online fetch
     * is made; volatile, so a write on any thread is seen when the main thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Each run flips the current-time label between hidden and shown; startBlinking and
     * stopBlinking schedule and cancel it through the controller's handler.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and stops rescheduling itself as soon as
     * it is not; updateControls starts it again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (progressSeekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressSeekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    // A position of -1 is passed as is, and ProgressBar clamps it to the bar's
                    // minimum, while the label shows 0:00.
                    progressSeekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, which the adapter may report for a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected switches on and uses as the track index. Rows outside the playlist get
     * no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Short-circuit evaluation keeps audioService from being dereferenced when it is null,
        // because isCurrent is false then. A row that is not current, or a stopped service, offers
        // Play; the current row offers Resume or Pause, Stop and Rewind.
        boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        if (!isCurrent || audioService.isStopped()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            if (audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Download entries appear only for downloadable items that are not live streams. A
        // downloaded file offers Delete, a queued or running download offers Cancel, and anything
        // else offers both Download and Download-and-play; without a cache service the state
        // counts as NONE.
        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem.CacheItemState state = (audioCacheService != null) ?
                    audioCacheService.getItem(item.location).state : CacheItem.CacheItemState.NONE;
            if ((audioCacheService != null) && audioCacheService.isDownloaded(item.location)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546383_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if the setting is now allowed and a request is
     * pending, the chain continues with the storage permission step; otherwise the pending request
     * is dropped. super always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both halves must be set; a request whose track is -1 is not continued.
                if ((pendingRequestCode != -1) && (pendingRequestTrack != -1)) {
                    handleStoragePermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player bar buttons. Play hands this playlist to the service first so the track
     * index refers to it, using the playlist's current index or 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.syteto.wardamusic.extra.TRACK_INDEX", track);
                    intent.putExtra("com.syteto.wardamusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows redraw, and with no playlist
                // a toast reports it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        message = getString(R.string.audio_shuffle_is_on);
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;

                    default:
                        message = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }
                setShuffleMode(shuffleMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id picks the
     * action; an id of -1 or an unknown group goes to super. Every known group returns true, even
     * when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                // Setting a sound type needs the write-settings permission first and storage
                // permission second. Example: alarm sound on row 5 without write-settings goes
                // requestWriteSettingsPermission(3, 5), the settings screen, onActivityResult,
                // handleStoragePermission(3, 5) and finally setRingtoneFor(5, TYPE_ALARM).
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, id);
                        }
                    }
                    break;

                // Shares the row's now-playing text, or a listening_to line built from the
                // activity title when that text is empty; a missing playlist or item shows an
                // error toast instead.
                case 4:
                    if (shareEnabled) {
                        int errorResId = 0;

                        Intent intent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackTitle = getNowPlayingText(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorResId != 0) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download and play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent that the cache service fires when the download completes. Fresh
                // request codes from RequestIdGenerator keep each PendingIntent distinct, so an
                // earlier one with matching extras is not reused.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = RequestIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.syteto.wardamusic.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.syteto.wardamusic.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.syteto.wardamusic.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.syteto.wardamusic.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.syteto.wardamusic.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio546383_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.syteto.wardamusic.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the service reload this playlist from
                            // its file when it needs it.
                            Intent loadIntent = Audio546383_PlaylistManager.createLoadIntent(this,
                                    "Audio546383_playlist.json");
                            playIntent.putExtra("com.syteto.wardamusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.location,
                                            false, true,
                                            autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.syteto.wardamusic.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", audioItem.location);
                                    cacheIntent.putExtra("com.syteto.wardamusic.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.syteto.wardamusic.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download: queued without auto-play, through the bound service or a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.location);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.syteto.wardamusic.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", audioItem.location);
                                cacheIntent.putExtra("com.syteto.wardamusic.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; the cancel request carries the location,
                // the current time and the cache file name to FileDownloader.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Cancel the download if it is still queued or running
                            AudioCacheService service = audioCacheService;
                            String location = audioItem.location;
                            if ((service.cache != null) && (location != null) && (location.length() > 0)) {
                                CacheItem.CacheItemState state = service.cache.getState(location);
                                if ((state == CacheItem.CacheItemState.QUEUED) ||
                                        (state == CacheItem.CacheItemState.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent(
                                            "com.syteto.wardamusic.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", location);
                                    cancelIntent.putExtra("com.syteto.wardamusic.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.syteto.wardamusic.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Resume and Play both go through playTrackAt, which sends a play request for that
                // index.
                case 14:
                case 15:
                    playTrackAt(id);
                    break;

                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind seeks the current track to 0 and clears its stored progress; for any
                // other row only the stored progress is cleared, which needs the cache service.
                // The rows redraw only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getLocation(id), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getLocation(id), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.location);
                            } else {
                                Intent cacheIntent = new Intent("com.syteto.wardamusic.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.syteto.wardamusic.extra.FROM_URI", audioItem.location);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the player bar, wires the buttons and list, restores saved state, and either builds
     * the playlist from resources or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546383_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout
            // gives it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to the controls the layout provides; a missing button is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the full class name with the package name plus each array entry; for example an
        // entry Audio546383 matches com.syteto.wardamusic.Audio546383.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityLongClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (activityLongClassName.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // True when a track-info dialog was showing or a fetch was in progress before recreation;
        // it makes the playlist load below use a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is shown at once, before any service connection can update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to start once the service connects; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built here from the four resource track arrays.
        if (!Audio546383_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio546383/playlist_988331_821325_546383";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio546383_track_files),
                        resources.getStringArray(R.array.Audio546383_track_titles),
                        resources.getStringArray(R.array.Audio546383_track_descriptions),
                        resources.getStringArray(R.array.Audio546383_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is already being loaded or expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio546383_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the active colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Called once per dialog id by the managed dialog mechanism; the dialog is then reused until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                AlertDialog dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag when the dialog closes keeps it from being
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                result = dialog;
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request rebuilds
                // it; nothing happens if no task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Keeps the share action visible in the toolbar, keeps the refresh item only when the playlist
     * can be refreshed, and applies any refresh progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items leave handled false after applying the mode, so
     * super also receives them, and the repeat items fall through to super when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before the playlist is rebuilt.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Scrolls to the current track only when the service plays this playlist and is not
            // stopped; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Prefers the service's now-playing text plus a shareable location, falls back to the
            // playlist's current item, and finally to a listening_to line with the activity title.
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isLocationShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.location;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    trackTitle = getNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default: {
                handled = false;
                break;
            }
        }

        // For unhandled items the result of super is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each pause stores the scroll position, player state and current index.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        resumeFlag = false;
    }

    /**
     * For the progress dialog this starts the right metadata fetch for pendingTrackItem; for the
     * info dialog it fills the views from the stored track-info text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream is fetched online only when its location differs from
                    // lastBadHtml; otherwise the dialog shows without stream metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.location)) {
                            pendingTrackItem = item;
                            TrackMetadata.TrackMetadataCallback callback = new TrackMetadata.TrackMetadataCallback() {
                                @Override
                                public final void onResult(final TrackMetadata metadata) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    showTrackInfo(item, metadata);
                                }
                            };
                            trackInfoTask = new OnlineMetadataTask(callback);
                            trackInfoTask.execute(item.location);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackMetadata.TrackMetadataCallback callback = new TrackMetadata.TrackMetadataCallback() {
                            @Override
                            public final void onResult(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset tracks are read from the app's assets, prefixed by the playlist's
                        // audio folder; for example folder audio and location a.mp3 open
                        // audio/a.mp3.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(callback);
                            try {
                                String path = item.location;
                                String folder = playlist.audioFolder;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are not assets are read by location through
                            // CacheMetadataTask.
                            trackInfoTask = new CacheMetadataTask(callback);
                            trackInfoTask.execute(item.location);
                        }
                    }
                } else {
                    // No item to fetch, so the dialog is removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

            // Fills the info dialog only while it is meant to be showing; each of artist, album,
            // year, shoutcast and description has its heading, divider and text hidden together
            // when the value is empty.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it applies after the description has been
                            // laid out; trackInfoScrollY is 0 for a newly opened dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the track stored in pendingRequestTrack and acts only when the first result is a grant;
     * the pending request is cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED rebuilds the
     * playlist again and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio546383_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change.
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and menu state. pendingTrackItem is stored only when a fetch is running,
     * since onCreate treats its presence as a pending fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once per start, binds the cache service, and registers the local
     * receivers, then refreshes the controls. Local broadcasts reach only receivers in this
     * process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            final Intent intent;
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            intent = new Intent("com.syteto.wardamusic.audio.action.START", null, Audio546383.this, AudioService.class);
            intent.putExtra("com.syteto.wardamusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value is stored, so a failed bind is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteto.wardamusic.broadcast.STATE_CHANGED");
            filter.addAction("com.syteto.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteto.wardamusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteto.wardamusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteto.wardamusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteto.wardamusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteto.wardamusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteto.wardamusic.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync pass, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio546383_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next update look them up again; a null title view
        // also lets updateControls overwrite the title.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshItem();
    }

    /**
     * A colour of -1 leaves the player bar background unchanged; the active colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int activeColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, starts a sync
     * pass, restores the saved scroll row and then consumes any auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistSync();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(KEY_CURRENT_LIST_INDEX, LIST_INDEX_DEFAULT);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback in progress; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles the playlist with the download cache once both are there.
     */
    private void startPlaylistSync() {
        // Only one pass at a time: nothing starts while a task is stored, or before both the
        // playlist and the cache service exist.
        if ((playlist != null) && (audioCacheService != null) && (playlistSyncTask == null)) {
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity class;
     * shuffle and repeat modes are kept here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syteto.wardamusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf never returns null, so the fallback chain only runs when no preferences object is
     * available; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index; commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_CURRENT_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this one, the test that gates most
     * playback-driven updates.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the result is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Throws for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; when no telephony manager is
     * returned, telephony is assumed present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, as is
     * a ringtone on a device without telephony; otherwise SetRingtoneService receives the item,
     * the audio folder and the sound type.
     */
    private void setRingtoneFor(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syteto.wardamusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syteto.wardamusic.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.syteto.wardamusic.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so the progress cannot appear later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds a playlist description without tracks, stores it as the manager's current playlist,
     * and sends the resource array ids so the manager fills in and saves the tracks. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syteto.wardamusic.Audio546383.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546383_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio546383/playlist_988331_821325_546383";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = Audio546383.this.getClass().getName();
        Audio546383_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546383_track_files);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546383_track_titles);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546383_track_descriptions);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546383_track_types);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", "Audio546383_playlist.json");
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The playlist goes to the manager through its static slot, not inside the intent, so it must
     * be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syteto.wardamusic.Audio546383.PlaylistManager.action.SAVE", null,
                this, Audio546383_PlaylistManager.class);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", "Audio546383_playlist.json");
        Audio546383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track when the
    // service already plays a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over directly. Otherwise, when
        // this playlist differs field by field from the service's, the service keeps its own
        // unless that one isSameAs the new one, and the current track is carried over by item,
        // then by location.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.beginSync();
                boolean playlistsAreEqual = true;
                if (playlist != oldPlaylist) {
                    if (playlist != null) {
                        playlistsAreEqual = (ObjectUtils.equals(oldPlaylist.expandMode, playlist.expandMode) &&
                                ObjectUtils.equals(oldPlaylist.id, playlist.id) &&
                                ObjectUtils.equals(oldPlaylist.source, playlist.source) &&
                                ObjectUtils.equals(oldPlaylist.audioFolder, playlist.audioFolder) &&
                                ObjectUtils.equals(oldPlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equals(oldPlaylist.title, playlist.title) &&
                                ObjectUtils.equals(oldPlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equals(oldPlaylist.version, playlist.version) &&
                                ObjectUtils.equals(oldPlaylist.items, playlist.items) &&
                                ObjectUtils.equals(oldPlaylist.shuffleOrder, playlist.shuffleOrder));
                    } else {
                        playlistsAreEqual = false;
                    }
                }
                if (!playlistsAreEqual) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // The service is playing something unrelated, so its playlist is left
                        // alone.
                        return;
                    }
                    // The old index is kept when its item is still the service's current item.
                    // Example: the service is on item X but the old list's current index no longer
                    // points at X, and the new list holds X at 5, so index 5 is set.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            String url = currentItem.location;
                            if ((newPlaylist.items != null) && (currentItem != null)) {
                                for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Second search: the first item whose location equals the current one
                            // ignoring case.
                            if ((trackIndex == -1) && (newPlaylist.items != null) && (url != null)) {
                                for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
                                    AudioItem otherItem = newPlaylist.items.get(i);
                                    if (url.equalsIgnoreCase(otherItem.location)) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index that stays -1 or lies outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's state is copied before the hand-over, so the new playlist records
                // whether it is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Moves the playlist cursor and, when the adapter yields an item and the service exists, hands
     * this playlist over and sends a play request for the index. A not-yet-bound service is bound
     * with that same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(index);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syteto.wardamusic.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the cached title view lets updateControls overwrite the title with the
                // new track.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null location or one equal to lastBadHtml, which skips the online metadata
     * fetch.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * A cached file counts as available only while the cache service is bound and the name points
     * to an existing file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(fileName).exists();
    }

    /**
     * Clears the fetch state at once, then builds the dialog text on the handler's thread. Null
     * metadata, or the very TrackMetadata.empty() object, shows the title only; otherwise the
     * stream title follows the track title after two line separators, and five status lines fill
     * the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist, whose shuffle order is copied from this one when the service list is empty or the
     * sizes match. Example: 10 local and 10 service items copy the order; 12 service items
     * reshuffle on their own. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldList = null;
        boolean copiedOrderFromCurrent = false;
        if (audioService != null) {
            oldList = audioService.getPlaylist();
        }
        if (oldList != null) {
            oldList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) &&
                        (playlist.shuffleOrder != null)) {
                    boolean useCurrentList = (oldList.items == null) || (oldList.items.size() == 0);
                    if (!useCurrentList) {
                        if (playlist.shuffleOrder.size() == oldList.items.size()) {
                            useCurrentList = true;
                        }
                    }
                    if (useCurrentList) {
                        copiedOrderFromCurrent = true;
                        oldList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }
                if (!copiedOrderFromCurrent) {
                    oldList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Creates the toast once and then only changes its text; empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; every other mode resets the icon
     * and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorFilter = inactiveColor;

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }

            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, while OFF and ALL_TRACKS show the plain repeat icon;
     * only OFF uses the inactive tint, applied by the closing setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorFilter = inactiveColor;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
            }

            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * its result returns to onActivityResult with REQUEST_CODE_MODIFY_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.syteto.wardamusic"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_MODIFY_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }

                });
    }

    /**
     * One listener serves both buttons, told apart by its which argument; the cancel listener
     * covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Refreshes the player bar from the service. While the service plays this playlist the seek
     * bar is enabled and set from duration and position, and the updater restarts if playing;
     * otherwise everything resets to 0:00 with the no_track title.
     */
    private void updateControls() {
        String totalTimeString = "0:00";
        int currentPosition;
        String timeString;
        int totalTime;

        // Looked up anew on each call, since onStop drops the cached reference.
        this.progressSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                this.progressSeekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view was dropped or the status
                    // shows nothing or no_track, so an error message set by a broadcast survives.
                    if (((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressSeekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        progressSeekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);

                    totalTime = audioService.getDuration();
                    // A duration of -1 leaves the total at 0:00.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTimeTotal(totalTimeString);
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }
                // Installed on each call, replacing the previous listener. Only user drags seek,
                // and only for this playlist; the time label still follows the drag.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.progressSeekBar.setEnabled(false);
                this.progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed and zeroes both it and the time label.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            BlinkController controller = blinker;
            // The running flag prevents a second post, which would double the blink rate.
            if (!controller.running) {
                controller.handler.postDelayed(controller.task, controller.intervalMillis);
                controller.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing when the time view was never looked up; otherwise it cancels the task and
        // leaves the time visible.
        if ((blinker != null) && (timeCurrentView != null)) {
            BlinkController controller = blinker;
            controller.handler.removeCallbacks(controller.task);
            controller.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up once and caches it; does nothing when the layout lacks it.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Picks the active colour from the argument, or from the toolbar theme's text colour when it
     * is -1, derives the inactive colour from the theme, and tints the controls. Shuffle and
     * repeat start with the inactive tint until their update methods run.
     */
    private void applyToolbarColors(int activeColor) {
        final int toolbarColorId = R.attr.toolbar_theme;
        if (activeColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, toolbarColorId);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveResourceId(this, toolbarColorId);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, resId), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }
}
