/*
 * Checks the track-info dialog opened from a row's context menu for a live stream, a bundled track
 * and a remote track, and for a failed status fetch. A local HTTP server serves the stream's
 * status page, and a latch can hold that reply back so the progress dialog stays up while a test
 * cancels it or rotates the screen. Bundled and remote metadata come from Robolectric's shadow
 * metadata retriever. Each test waits for the result dialog and then reads its text views.
 */
package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog reads these fields as 12 listeners, 1 for online, 30 peak, 100 maximum,
     * 9 unique and 128 kbps. Everything after the sixth comma is the song title, so the title
     * keeps its own comma.
     */
    private static final String STATUS = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";

    /**
     * The delayed-reply tests pass this latch to the server. It is released by the test or in
     * stop(), and a second countDown on a released latch does nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private LocalHttpServer server;
    private AppHost host;
    private Audio546383 screen;

    @Before
    public void launch() throws IOException {
        server = new LocalHttpServer();
        host = new AppHost();
        screen = host.launch();
    }

    @After
    public void stop() {
        // Releasing the latch before closing lets any request still waiting on it finish instead
        // of staying blocked.
        gate.countDown();
        server.close();
    }

    private void streamAt(String path, int status, String body, CountDownLatch holdBack) {
        // Item 3's location becomes path plus "stream", and its status page is served at path plus
        // "7.html" beside it. This is where the lookup for that item is expected to ask.
        server.serve(path + "7.html", status, "text/html", body.getBytes(StandardCharsets.UTF_8), holdBack);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) rows.getAdapter()).playlist.getItem(3).location = server.url(path + "stream");
    }

    private Dialog showInfo(int position) {
        // The wait skips the ProgressDialog shown during the lookup, so the dialog returned is the
        // finished result.
        host.chooseFromContextMenu(screen, position, R.string.audio_context_menu_track_info);
        host.runUntil(() -> (ShadowDialog.getLatestDialog() != null) &&
                ShadowDialog.getLatestDialog().isShowing() &&
                !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() {
        streamAt("/", 200, STATUS, null);
        Dialog dialog = showInfo(3);
        assertEquals("Warda Radio\n\nArtist - Song, live", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailingOrMalformedStatusShowsTheTitleOnly() {
        streamAt("/", 500, "", null);
        Dialog dialog = showInfo(3);
        assertEquals("Warda Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Three fields, and seven fields whose counts are not numbers, must both give the shared
        // empty instance, which is checked by identity.
        assertTrue(OnlineMetadataTask.parse("<html>12,1,30</html>") == TrackMetadata.empty());
        assertTrue(OnlineMetadataTask.parse("<b>a,b,c,d,e,f,Song</b>") == TrackMetadata.empty());
    }

    @Test
    public void aBundledTrackShowsItsMetadata() {
        // Every file descriptor maps to the one key "bundled", so the bitrate registered below
        // applies to the bundled asset at any offset. 64000 bps is expected to show as 64 kbps.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        Dialog dialog = showInfo(0);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("A short bundled tone", text(dialog, R.id.description_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void aRemoteTrackShowsItsMetadata() {
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource("https://example.org/music/night.mp3", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Song");
        Dialog dialog = showInfo(2);
        // The retrieved title follows the item's own title after a blank line.
        assertEquals("Night\n\nNight Song", text(dialog, R.id.title_text));
        assertEquals("A track to stream or download", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupShowsNothing() throws InterruptedException {
        streamAt("/", 200, STATUS, gate);
        host.chooseFromContextMenu(screen, 3, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is cancelled before the reply is released. The loop then pumps about 300 ms
        // so that a late result would have time to open a new dialog, which the asserts rule out.
        progress.cancel();
        gate.countDown();
        for (int i = 0; i < 30; i++) {
            host.runUntil(() -> true);
            Thread.sleep(10);
        }
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void aRotationDuringTheLookupResumesIt() {
        streamAt("/", 200, STATUS, gate);
        host.chooseFromContextMenu(screen, 3, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The recreated activity replaces screen. The held reply is released only after rotation,
        // so the result has to reach the new activity.
        screen = host.rotate();
        gate.countDown();
        host.runUntil(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing() &&
                !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Warda Radio\n\nArtist - Song, live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
