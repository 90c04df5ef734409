/*
 * Runs playlist load, expand and save jobs on the background worker of an IntentService, one
 * queued intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static status helpers without binding to the service. The most
 * recently loaded or expanded playlist is kept in a static field, which the expand and save
 * actions use as their input. Cancellation arrives through onStartCommand on the main thread and
 * is signalled to whichever store or expander the worker is currently using.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syteto.wardamusic.Playlist.PlaylistExpander;
import com.syteto.wardamusic.Playlist.PlaylistExpander.ExpanderState;
import com.syteto.wardamusic.Playlist.PlaylistStore;
import com.syteto.wardamusic.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546383_PlaylistManager extends IntentService {

    /**
     * Static so that it outlives each short-lived service instance and can be read by callers
     * through getCurrentPlaylist; it is assigned before the loaded or expanded broadcast is sent,
     * so receivers already see the new playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirror of the persisted status, read by broadcastError, the not-loaded broadcast and
     * onDestroy; setStatus keeps it and the preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio546383_PlaylistManager() {
        super("Audio546383_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age, because a value at
     * or below zero skips the age test.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.syteto.wardamusic.Audio546383.PlaylistManager.action.LOAD", null, context,
                Audio546383_PlaylistManager.class);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syteto.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name used here starts with this prefix followed by "action." or
     * "broadcast.", so receivers can build filters from it.
     */
    public static String getActionPrefix() {
        return "com.syteto.wardamusic.Audio546383.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Status is read from shared preferences rather than from a service instance, so it can be
     * queried when the service is not running; UNKNOWN is returned when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.syteto.wardamusic.Audio546383.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String tempStatusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException for any other text.
            tempStatus = PlaylistStatus.valueOf(tempStatusString);
        }
        return tempStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus tempStatus = readStatus(contextWrapper);
        return tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus tempStatus = readStatus(contextWrapper);
        return tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.syteto.wardamusic.Audio546383.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent has an empty branch
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Never reset to false, so once a cancel arrives, later LOAD or EXPAND intents handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // A save is left to finish when status is SAVING, so stopping the service does not mark an
        // in-progress write as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == StoreState.LOADING || loader.state == StoreState.SAVING)) {

            loader.state = StoreState.CANCELLED;
        }
        if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.syteto.wardamusic.Audio546383.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, which still fits in an int before widening to long.
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.syteto.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //load data from file
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Checked after loading, so a cancel that arrived during the read is reported as
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    //broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                String playlistToExpandId = null;
                Playlist loadedPlaylist = null;

                // Takes a local copy of the static playlist so a concurrent setCurrentPlaylist
                // cannot swap the input halfway through the expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                    // Each resource ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an unknown ID such as the default 0.
                    int filesResId = intent.getIntExtra("com.syteto.wardamusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.syteto.wardamusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.syteto.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.syteto.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandPlaylistFileName = intent.getStringExtra(
                            "com.syteto.wardamusic.PlaylistManager.extra.FILENAME");

                    // A null file name passes this test and still reads the save flag;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(expandPlaylistFileName)) {
                        save = intent.getBooleanExtra(
                                "com.syteto.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // The expander is stored in the field before it runs, so a CANCEL from
                            // onStartCommand can reach it through expander.cancel().
                            expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the built
                                // playlist keeps its description, author, artwork and genre
                                // alongside the added tracks.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.genre = playlistToExpand.genre;

                                loadedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded broadcast goes out before any save, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING when save is true.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        //broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);

                        if (save) {
                            savePlaylist(loadedPlaylist, expandPlaylistFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled; a null
                // playlist or name ends in ERROR_SAVING via savePlaylist.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.syteto.wardamusic.Audio546383.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.syteto.wardamusic.Audio546383.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the specific error status
     * first; filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistToExpandId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistToExpandId != null) {
            broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.PLAYLIST_ID", playlistToExpandId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // Time is taken before reading, so the duration of the load does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != StoreState.FAILED) {
                    long birthdate = loader.timestamp;
                    long age = now - birthdate;
                    // Example: with the one-day default, a timestamp 1,000 ms before now gives an
                    // age of 1,000 and is FRESH; a timestamp after now gives a negative age and is
                    // STALE, unless the max age is zero or less.
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        Playlist newPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                        return newPlaylist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a store wrapping this playlist, so CANCEL and onDestroy
        // act on the save job rather than on an earlier load.
        this.loader = new PlaylistStore(playlist);

        if (this.loader == null) {
            return;
        }
        try {
            loader.state = StoreState.SAVING;
            DataOutputStream dataOutputStream = null;
            try {
                // openFileOutput with MODE_PRIVATE overwrites the app-private file of that name; a
                // name containing a path separator makes it throw IllegalArgumentException.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                loader.write(dataOutputStream);
                loader.state = StoreState.DONE;
            } catch (IOException e) {
                loader.state = StoreState.FAILED;
                // Rethrown after marking the store FAILED so the outer catch logs it and the
                // method falls through to ERROR_SAVING.
                throw e;
            } finally {
                if (dataOutputStream != null) {
                    try {
                        // Close runs even if flush throws; an exception from either also reaches
                        // the outer catch, giving ERROR_SAVING even after a successful write.
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.syteto.wardamusic.Audio546383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.syteto.wardamusic.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
            // Returning here skips the error status and broadcast that follow the catch.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
