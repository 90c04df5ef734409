/*
 * Drives the audio cache through the running app under Robolectric. AppHost launches the screen, a
 * LocalHttpServer serves three routes, and each test points the playlist's third row at one of
 * them. The tests then use that row's context menu, the cache service's intents or its methods.
 * They wait with runUntil rather than fixed delays, because downloads run on background threads
 * while the host runs the main looper and hands started intents to services. A latch holds back
 * the slow route so a download can be caught mid-transfer.
 */
package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Its length is what a finished file and the progress notification's maximum are checked
     * against.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static final String EXTRA = "com.syteto.wardamusic.extra.";

    private LocalHttpServer server;
    /**
     * Given to the /slow.mp3 route; the cancel test opens it only after cancelling, and stop opens
     * it for every test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private AppHost host;
    private Audio546383 screen;
    private AudioCacheService cache;
    private String url;

    @Before
    public void serve() throws IOException {
        // The array is static and shared by all routes, so it is filled before the server is
        // built.
        Arrays.fill(AUDIO, (byte) 7);
        // /page.mp3 answers with text/html, the type the error test expects a download to refuse.
        server = new LocalHttpServer().serve("/night.mp3", "audio/mpeg", AUDIO)
                .serve("/slow.mp3", 200, "audio/mpeg", AUDIO, gate)
                .serve("/page.mp3", "text/html", "<html></html>".getBytes());
        url = server.url("/night.mp3");
    }

    @After
    public void stop() {
        // Opened before close, so a request still waiting on the slow route can finish.
        gate.countDown();
        server.close();
    }

    /**
     * Launches the screen with its remote track served by the local server.
     */
    private void launch(String location) {
        // Each AppHost resets the broadcast manager, current playlist and registered caches, so a
        // second launch in one test acts as a restart of the app.
        host = new AppHost();
        screen = host.launch();
        cache = host.service(AudioCacheService.class);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) rows.getAdapter()).playlist.getItem(2).location = location;
        // Waits until the service's map is the registered shared cache, so later reads of
        // cache.cache see the map the app uses.
        host.runUntil(() -> AudioCacheService.getCache(AudioCacheMap.SHARED_CACHE_FILE) == cache.cache);
    }

    private void awaitState(String key, CacheItem.CacheItemState state) {
        host.runUntil(() -> cache.getItem(key).state == state);
    }

    /**
     * Waits until the cache file is written and no save runs: a save asked for while another runs
     * is dropped, and a file read while it is written is cut short.
     */
    private void awaitSaved() {
        host.runUntil(() -> host.app.getFileStreamPath(AudioCacheMap.SHARED_CACHE_FILE).exists() &&
                "".equals(ReflectionHelpers.getField(cache, "savingFileName")));
    }

    private AudioCacheMap savedMap(String fileName) throws IOException {
        // Reads the file into a new map, apart from the service's copy in memory, so the check
        // proves what was written to disk.
        return AudioCacheMap.load(host.app, fileName);
    }

    @Test
    public void downloadFromTheContextMenu() throws IOException {
        launch(url);
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        awaitState(url, CacheItem.CacheItemState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        // The file lands in the cache directory under the URL's last path segment.
        assertEquals(new File(cache.cache.getDirectory(), "night.mp3"), file);
        assertEquals(AUDIO.length, file.length());
        assertTrue(cache.isDownloaded(url));
        awaitSaved();
        assertTrue(savedMap(AudioCacheMap.SHARED_CACHE_FILE).isDownloaded(url));
        assertNull("a downloaded track offers no second download",
                AppHost.contextItem(screen, 2, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayPlaysTheFile() {
        launch(url);
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertEquals("Night", player.getCurrentItem().title);
        // isStreaming false shows the player opened the downloaded file, not the URL.
        assertFalse("it plays the downloaded file", player.isStreaming());
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() {
        launch(server.url("/slow.mp3"));
        String key = server.url("/slow.mp3");
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        // Waiting for DOWNLOADING makes sure the file path exists, and it is kept so its removal
        // can be checked after the cancel.
        awaitState(key, CacheItem.CacheItemState.DOWNLOADING);
        String path = cache.getFilePath(key);
        host.runUntil(() -> {
            Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // A maximum equal to AUDIO.length and a positive progress show that bytes are being
            // written, so the cancel hits a running download, not a pending one.
            return (progress != null) && (progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length) &&
                    (progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_cancel_download);
        // Opened only after the cancel is chosen, so the rest of the body reaches a download that
        // is already cancelled.
        gate.countDown();
        awaitState(key, CacheItem.CacheItemState.CANCELLED);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deletingADownload() {
        launch(url);
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        awaitState(url, CacheItem.CacheItemState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_delete_download);
        awaitState(url, CacheItem.CacheItemState.READY);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));

        // A second download, this time removed through deleteCachedFile and onDestroy called
        // directly rather than through the menu.
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        awaitState(url, CacheItem.CacheItemState.DOWNLOADED);
        // Kept before onDestroy, so the final wait reads the same map instance the deletion was
        // made on.
        AudioCacheMap map = cache.cache;
        assertTrue(cache.deleteCachedFile(url));
        cache.onDestroy();
        host.runUntil(() -> !map.isDownloaded(url));
    }

    @Test
    public void theCacheServiceIntents() {
        launch(url);
        Intent download = new Intent("com.syteto.wardamusic.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
        // An explicit DOWNLOAD intent with the URL in FROM_URI, as another component would send
        // it.
        host.app.startService(download);
        awaitState(url, CacheItem.CacheItemState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        // The service leaves the foreground once the download is done; the repeated DOWNLOAD below
        // must not bring it back, and this is checked right after delivery.
        host.runUntil(shadowOf(cache)::isForegroundStopped);
        host.app.startService(download);
        host.deliverStartedServices();
        assertTrue("a track already cached leaves the foreground", shadowOf(cache).isForegroundStopped());

        host.app.startService(new Intent("com.syteto.wardamusic.AudioCache.action.DELETE", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        host.runUntil(() -> !cache.isDownloaded(url) && (cache.getItem(url).state == CacheItem.CacheItemState.READY));
        assertFalse(file.exists());

        // Lets any running save finish first, so the explicit SAVE_CACHE is not dropped.
        awaitSaved();
        host.app.startService(new Intent("com.syteto.wardamusic.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        host.deliverStartedServices();
        awaitSaved();
        // LOAD_CACHE must replace this instance with a map read from the file, in which the
        // deleted track is READY.
        AudioCacheMap before = cache.cache;
        host.app.startService(new Intent("com.syteto.wardamusic.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class));
        host.runUntil(() -> (cache.cache != before) && (cache.getItem(url).state == CacheItem.CacheItemState.READY));
    }

    @Test
    public void aRefusedTypeOrAnUnreachableServerEndsInError() throws IOException {
        String page = server.url("/page.mp3");
        launch(page);
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        awaitState(page, CacheItem.CacheItemState.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());

        String closed;
        // Port 0 gives a free port, and closing the socket leaves nothing listening there, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.mp3";
        }
        // Called on the service directly; deliverStartedServices then hands over any intent the
        // call started.
        cache.download(closed, false, false, null);
        host.deliverStartedServices();
        awaitState(closed, CacheItem.CacheItemState.ERROR);
    }

    @Test
    public void theCacheSurvivesARestartAndAVanishedFileLosesItsFlag() {
        launch(url);
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_download);
        awaitState(url, CacheItem.CacheItemState.DOWNLOADED);
        awaitSaved();

        // A second launch with a fresh host loads the saved cache as a restarted app does.
        launch(url);
        host.runUntil(() -> cache.isDownloaded(url));

        // A state the sync pass clears on a track that is not playing shows that the pass ran.
        cache.setStatus(url, CacheItem.CacheItemState.PLAYING);
        returnToTheScreen();
        assertTrue("an existing download keeps its flag", cache.isDownloaded(url));

        // Removes the file behind the cache's back, so only the sync pass can notice.
        new File(cache.getFilePath(url)).delete();
        cache.setStatus(url, CacheItem.CacheItemState.PLAYING);
        returnToTheScreen();
        assertFalse("a vanished download loses its flag", cache.isDownloaded(url));
    }

    @Test
    public void aVanishedDownloadLosesItsFlagWhenTheCacheFinishesLoading() throws IOException {
        launch(url);
        // A saved map that claims a download at a path where no file was ever written.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded(url, true);
        saved.setFilePath(url, new File(host.app.getCacheDir(), "gone.mp3").getPath());
        saved.save(host.app, AudioCacheMap.SHARED_CACHE_FILE);
        host.app.startService(new Intent("com.syteto.wardamusic.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class));
        // The item being present shows the load finished, and its missing flag shows the vanished
        // file was noticed.
        host.runUntil(() -> cache.hasItem(url) && !cache.isDownloaded(url));
    }

    private void returnToTheScreen() {
        // Takes the same screen through stop and restart without recreating it; reaching STOPPED
        // shows the sync pass has run.
        host.screenController.pause().stop().restart().start().resume();
        awaitState(url, CacheItem.CacheItemState.STOPPED);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnce() throws IOException {
        // A cache file under the screen's own name, as written before the shared cache existed.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://127.0.0.1/old.mp3", CacheItem.CacheItemState.STOPPED);
        old.save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio546383_cache.dat");
        launch(url);
        host.runUntil(() -> cache.hasItem("http://127.0.0.1/old.mp3"));
        // The screen's file is removed once its items are merged into the shared cache.
        host.runUntil(() -> !host.app.getFileStreamPath("Audio546383_cache.dat").exists());

        old.setStatus("http://127.0.0.1/older.mp3", CacheItem.CacheItemState.STOPPED);
        // Written after the merge; the next launch must neither load it nor remove it, showing the
        // merge happens once.
        old.save(host.app, "Audio546383_cache.dat");
        launch(url);
        assertFalse(cache.hasItem("http://127.0.0.1/older.mp3"));
        assertTrue(host.app.getFileStreamPath("Audio546383_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws IOException {
        launch(url);
        String path = new File(host.app.getCacheDir(), "other.mp3").getPath();
        // FileDownloader is told to record the result in another cache file, not the one the
        // service holds.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.runUntil(() -> host.app.getFileStreamPath("other_cache.dat").exists());
        AudioCacheMap other = savedMap("other_cache.dat");
        assertTrue(other.isDownloaded(url));
        assertEquals(path, other.getFilePath(url));
        // The service's current map must not gain an item for a download recorded elsewhere.
        assertFalse("the current cache is not touched", cache.hasItem(url));
    }
}
