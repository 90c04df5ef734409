/*
 * Robolectric tests for saving, loading, expanding and navigating playlists. Each test gets a
 * fresh AppHost, and listen registers a local receiver that queues every playlist-manager
 * broadcast in arrival order. send starts Audio546383_PlaylistManager with an action, the file
 * name and a maximum age. await runs the host until a broadcast is queued, takes the oldest one
 * and checks its name. The tests then check the manager's current playlist, the status it reads
 * back, the screen's refresh menu and list, and the move rules of Playlist itself.
 */
package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name, so one prefix covers both.
     */
    private static final String PREFIX = "com.syteto.wardamusic.Audio546383.PlaylistManager.";
    private static final String EXTRA = "com.syteto.wardamusic.PlaylistManager.extra.";
    private static final String FILE = "Audio546383_playlist.json";

    private AppHost host;
    /**
     * Filled by the receiver and drained from the front by await, so any broadcast left over from
     * earlier steps makes the next await fail unless the list is cleared first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches regardless, and adding the default category also
        // lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the four-track sample from resource arrays; its path is the id that the refresh test
     * expects to see on PLAYLIST_EXPANDED.
     */
    private static Playlist samplePlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio546383/playlist_988331_821325_546383";
        expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
        expander.setTracks(context.getResources().getStringArray(R.array.Audio546383_track_files),
                context.getResources().getStringArray(R.array.Audio546383_track_titles),
                context.getResources().getStringArray(R.array.Audio546383_track_descriptions),
                context.getResources().getStringArray(R.array.Audio546383_track_types));
        return expander.build();
    }

    /**
     * maxAge goes out as MAX_AGE_MILLISECS: LOAD with 60000 accepts a file saved within the last
     * minute, while a SAVE uses 0.
     */
    private Intent send(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio546383_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        return intent;
    }

    /**
     * Because the oldest broadcast is removed and its action asserted, consecutive awaits must
     * name broadcasts in exactly the order they are sent.
     */
    private Intent await(String name) {
        host.runUntil(() -> !broadcasts.isEmpty());
        Intent broadcast = broadcasts.remove(0);
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        return broadcast;
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() {
        Playlist saved = samplePlaylist(host.app);
        // A non-default index and repeat mode are set so that the reload proves both were written
        // to the file.
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio546383_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", 0);
        await("PLAYLIST_SAVED");

        // Clearing the manager's current playlist makes sure the later result comes from the file
        // and not from memory.
        Audio546383_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", 60000);
        assertEquals(saved.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio546383_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.audioFolder, loaded.audioFolder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The file is far younger than the 60000 ms allowed, so the status read back is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio546383_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aStaleOrMissingPlaylistIsNotLoaded() throws Exception {
        // The fresh app has no file under that name yet, so the first load reports NOT_FOUND.
        send("LOAD", 60000);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Audio546383_PlaylistManager.setCurrentPlaylist(samplePlaylist(host.app));
        send("SAVE", 0);
        await("PLAYLIST_SAVED");
        // Sleeping 20 ms and then loading with a 10 ms maximum age makes the saved file too old,
        // so the load reports STALE.
        Thread.sleep(20);
        send("LOAD", 10);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio546383_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadingError() throws Exception {
        // A file with the right name but non-JSON content is found and cannot be read as a
        // playlist, giving ERROR_LOADING.
        try (java.io.OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        send("LOAD", 60000);
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWithItsProgressShown() {
        Audio546383 screen = host.launch();
        AudioService player = host.service(AudioService.class);
        // Row 1 is played first so the test can check that the player keeps the Evening track
        // after the playlist is swapped.
        AppHost.row(screen, 1).performClick();
        host.runUntil(player::isPlaying);
        // Clears broadcasts from the launch and play steps so that await sees only those caused by
        // the refresh.
        broadcasts.clear();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expansion runs and is collapsed
        // once PLAYLIST_SAVED has arrived.
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals("Audio546383/playlist_988331_821325_546383", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue("the player takes the expanded playlist",
                player.getPlaylist() == Audio546383_PlaylistManager.getCurrentPlaylist());
        assertEquals("and keeps its track", "Evening", player.getCurrentItem().title);
    }

    @Test
    public void expandingReplacesAnM3uEntryWithItsStreams() throws Exception {
        // The M3U body holds a header, an EXTINF line, two URLs and a blank line; only the two
        // URLs should become tracks.
        try (LocalHttpServer server = new LocalHttpServer().serve("/radio.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\n\nhttp://127.0.0.1/two\n".getBytes(StandardCharsets.UTF_8))) {
            Playlist playlist = new Playlist.PlaylistExpander("list", "List")
                    .addTracks(new String[]{server.url("/radio.m3u"), "song.wav"}, new String[]{"Radio", "Song"},
                            new String[]{"", ""}, new String[]{"live", "audio"}).build();
            // The M3U entry at index 0 becomes two entries, so song.wav moves from index 1 to
            // index 2.
            assertEquals(Arrays.asList("http://127.0.0.1/one", "http://127.0.0.1/two", "song.wav"),
                    Arrays.asList(playlist.getLocation(0), playlist.getLocation(1), playlist.getLocation(2)));
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("list", playlist.audioFolder);
        }
    }

    @Test
    public void cancellingStopsAnExpansion() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds back the second half of the PLS body, so the expansion is stuck
        // mid-download when the test cancels it.
        try (LocalHttpServer server = new LocalHttpServer().serve("/slow.pls", 200, "audio/x-scpls",
                "[playlist]\nFile1=http://127.0.0.1/one\n".getBytes(StandardCharsets.UTF_8), gate)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List")
                    .addTracks(new String[]{server.url("/slow.pls"), "song.wav"}, new String[]{"a", "b"},
                            new String[]{"", ""}, new String[]{"live", "audio"});
            // build blocks on the download, so it runs on its own thread; waiting for RUNNING
            // makes cancel hit an expansion that has already started.
            Future<Playlist> result = Executors.newSingleThreadExecutor().submit(expander::build);
            host.runUntil(() -> expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING);
            expander.cancel();
            // The gate opens only after cancel so the server can finish; a cancelled build is
            // expected to return null.
            gate.countDown();
            assertNull(result.get());
            assertTrue(expander.isCancelled());
        }

        Playlist before = samplePlaylist(host.app);
        Audio546383_PlaylistManager.setCurrentPlaylist(before);
        // CANCEL, then EXPAND and LOAD are sent in that order; each of the two later requests is
        // expected to end in an ERROR broadcast naming its cancellation, in order, and the current
        // playlist must still be the same object.
        send("CANCEL", 0);
        send("EXPAND", 0);
        send("LOAD", 0);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("no other error follows", "CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio546383_PlaylistManager.getCurrentPlaylist() == before);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = samplePlaylist(host.app);
        // A new playlist has no current track (-1); a manual next goes to 0, and previous at 0
        // returns true but stays at 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.MoveReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals("the first track stays first", 0, playlist.getCurrentIndex());

        // Index 3 is the last of the four tracks; with repeat off, a COMPLETED move returns false
        // and leaves the index unchanged.
        playlist.setCurrentIndex(3);
        assertFalse("repeat off stops after the last track", playlist.next(Playlist.MoveReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        // With ALL_TRACKS, next wraps from 3 to 0 and previous wraps from 0 back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.MoveReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK replays 3 when a track completes, but a MANUAL move still goes from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.MoveReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.MoveReason.MANUAL));
        assertEquals("a manual move still moves", 2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledNavigationFollowsTheShuffleOrder() {
        Playlist playlist = samplePlaylist(host.app);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // The shuffle order must be a permutation of 0 to 3, which the sorted copy checks.
        assertEquals(Arrays.asList(0, 1, 2, 3), order.stream().sorted().collect(java.util.stream.Collectors.toList()));
        List<Integer> visited = new ArrayList<>();
        // Starting from -1, each COMPLETED move follows the shuffle order until the last entry,
        // where repeat off returns false; for an order of [2,0,3,1] the visited list is also
        // [2,0,3,1].
        while (playlist.next(Playlist.MoveReason.COMPLETED)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(order, visited);
        playlist.previous();
        // previous from the last entry steps back one place in the shuffle order, to order.get(2).
        assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }
}
