/*
 * Owns at most one MediaPlayer at a time and drives it from start commands (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT), from the player's prepared, completion and error callbacks, and from playlist
 * copies handed over through static calls. Each new track releases the old player and picks its
 * source in the order asset, downloaded file, stream. It then prepares asynchronously and starts
 * in onPrepared. Every state change is stored in the playlist's playerState and sent as a
 * STATE_CHANGED broadcast. The static instance lets the playlist manager reach the running
 * service, and the handler moves that work to the main thread.
 */
package com.syteto.wardamusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer: a bundled track from the playlist's
 * asset folder, a downloaded track from its file, anything else streamed from its location. Each
 * change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error, and Paused is entered only
     * from Playing.
     */
    public enum State {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION = "com.syteto.wardamusic.audio.action.";
    private static final String BROADCAST = "com.syteto.wardamusic.broadcast.";
    private static final String EXTRA = "com.syteto.wardamusic.extra.";

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static AudioService instance;

    /**
     * Milliseconds sought to when a player is prepared; in this class only onCompletion sets it,
     * back to 0.
     */
    public int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem playerItem;
    /**
     * True only from onPrepared until the next release, so getPosition, getDuration and seekTo
     * never touch an unprepared or released player.
     */
    private boolean prepared;
    /**
     * True when the current track plays from its location directly rather than from an asset or a
     * downloaded file.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Set while a PLAY waits for its playlist to load; takePlaylist clears it when that id arrives
     * and starts pendingTrack.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    /**
     * Bound to the main looper, so playlist handovers from the manager's thread run on the thread
     * that handles start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only when no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action and matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE outside Playing, for example while Preparing, is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS does nothing when the playlist cannot move back.
            if ((playlist != null) && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            // NEXT stops playback when the playlist has no next track.
            if ((playlist != null) && playlist.next(Playlist.MoveReason.MANUAL)) {
                playCurrent();
            } else {
                stop();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes the paused track when the index is -1 or names the item the
     * player holds. A PLAY for a playlist the service doesn't have sends PLAYLIST_LOAD_INTENT and
     * waits for it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is asked for only when the intent carries both an id and a load intent and the
        // service has no playlist or a different one; for example, PLAY for "b" while "a" plays
        // stores "b" with its index and returns.
        if ((playlistId != null) && (loadIntent != null) &&
                ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent was cancelled, the wait is dropped, so a later playlist with
                // that id does not start playing.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Resuming reuses the paused player at its position without preparing again; a different
        // index falls through and builds a new player.
        if ((state == State.Paused) && ((index == -1) || AudioItem.isSame(playerItem, playlist.getItem(index)))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.MoveReason.MANUAL);
        }
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = getCurrentItem();
        // Released before the new player is built, so only one MediaPlayer is ever held.
        releasePlayer();
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        playerItem = item;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset is used even when a downloaded file exists, since the asset branch is
            // tested first.
            String file = AudioCacheMap.findDownloadedFile(item.location);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Folder "music" and location "a.mp3" give asset path "music/a.mp3"; with no
                // folder the location is used as is.
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.location : item.location;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else if (file != null) {
                player.setDataSource(file);
            } else {
                streaming = true;
                player.setDataSource(item.location);
            }
            // Listeners get TRACK_CHANGED and the new text before the Preparing state.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlayingText();
            setState(State.Preparing);
            // Preparation runs in the background and ends in onPrepared or onError, so nothing
            // here blocks on the network.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a location that setDataSource rejects gives an
            // error broadcast rather than a crash.
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String detail) {
        // Stopping first means listeners see Stopped before the ERROR broadcast; the message holds
        // the track text and the detail, each "" when unknown.
        stop();
        AudioItem item = getCurrentItem();
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track,
                (item != null) ? getNowPlayingText() : "", (detail != null) ? detail : ""));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A positive saved position is sought to before playback starts.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * A track that ended moves on under the playlist's repeat and shuffle modes, and playback
     * stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The saved position belonged to the track that ended, so it is cleared before the next
        // one.
        resumePosition = 0;
        if ((playlist != null) && playlist.next(Playlist.MoveReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what 1 and extra 2 give the detail "(1, 2)"; returning true tells MediaPlayer the error
        // was handled, so onCompletion is not called.
        fail("(" + what + ", " + extra + ")");
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is kept on the playlist too, so holders of the playlist object can read
            // it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The default category lets receivers that filter on it match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Called from the playlist manager's thread. The running service takes a new copy of the
     * playlist it plays, keeping its current track, or the playlist a PLAY waits for.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        // Copied to a local so the posted work keeps the service seen here even if instance
        // changes before it runs.
        final AudioService service = instance;
        if ((service == null) || (newPlaylist == null)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The playlist a PLAY waited for has arrived: its pending track becomes current
                // and playback starts at once.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    newPlaylist.setCurrentIndex(service.pendingTrack);
                    service.playCurrent();
                } else if ((service.playlist != null) && (service.playlist != newPlaylist) &&
                        service.playlist.isSameAs(newPlaylist)) {
                    // A new copy of the playlist being played: the current track is found again by
                    // location, index -1 stays when it is gone, and the player keeps running while
                    // only the playlist object is swapped.
                    AudioItem current = service.getCurrentItem();
                    newPlaylist.setCurrentIndex(-1);
                    for (int i = 0; i < newPlaylist.size(); i++) {
                        if (AudioItem.isSame(current, newPlaylist.getItem(i))) {
                            newPlaylist.setCurrentIndex(i);
                            break;
                        }
                    }
                    // Copied across so the new object reports the same player state as the old
                    // one.
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title, else its location; "" with no track.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : AudioItem.normalizeLocation(item.location);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play set, a stopped service starts the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && (state == State.Stopped) && (getCurrentItem() != null)) {
            playCurrent();
        }
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public int getPosition() {
        // -1 means no prepared player, both before onPrepared and after a release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // POSITION_CHANGED goes out only when a prepared player took the seek; otherwise the
            // call does nothing.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares each intent's action against these same strings, so a start intent
     * must carry one of them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
