/*
 * Robolectric tests of the player screen working with AudioService. Each test launches the screen
 * and gets the service through AppHost, acts through rows, buttons, menus and the seek bar, then
 * waits with runUntil for the service state before checking texts, visibility, toasts and saved
 * preferences. Playback time moves forward by idling the main looper for a duration. The shuffle
 * and repeat modes chosen on screen are read back from the activity's shared preferences.
 */
package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;
    private Audio546383 screen;
    private AudioService service;

    @Before
    public void launch() {
        host = new AppHost();
        screen = host.launch();
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // After the click, the services it started are delivered, so the command reaches
        // AudioService before the test waits on its state.
        host.deliverStartedServices();
    }

    private void tapRow(int position) {
        AppHost.row(screen, position).performClick();
        // Returns only once the service reports that it is playing, so later checks see the new
        // track.
        host.runUntil(() -> service.isPlaying());
    }

    private static void play(Duration duration) {
        // Moves the main looper's clock forward, which lets playback progress and the screen's
        // timers run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void launchShowsTheSampleTracks() {
        assertEquals("Morning", ((TextView) AppHost.row(screen, 0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("A live stream",
                ((TextView) AppHost.row(screen, 3).findViewById(R.id.item_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals(android.view.View.GONE, visibility(R.id.play));
        assertEquals(android.view.View.VISIBLE, visibility(R.id.pause));
        assertEquals("Evening", text(R.id.track_title));
        // The total is shown as m:ss; after 2100 ms the seek bar is past 2000 and the current time
        // shows whole seconds, 0:02.
        assertEquals("0:03", text(R.id.time_total));
        play(Duration.ofMillis(2100));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        tapRow(0);
        click(R.id.pause);
        host.runUntil(() -> service.isPaused());
        assertEquals(android.view.View.VISIBLE, visibility(R.id.play));
        play(Duration.ofMillis(600));
        // After 600 ms paused the current time is expected to be invisible, part of its blinking.
        assertEquals("the paused time blinks", android.view.View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        host.runUntil(() -> service.isPlaying());
        assertEquals("the paused track resumes", 0, service.getPlaylist().getCurrentIndex());
        assertEquals(android.view.View.VISIBLE, visibility(R.id.time_current));

        click(R.id.stop);
        host.runUntil(() -> service.isStopped());
        assertEquals(android.view.View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anotherRowChosenWhilePausedStartsFromItsBeginning() {
        tapRow(0);
        // Row 0 plays for 1600 ms before the pause; a position under 1000 after tapping row 2
        // shows that Night started from the beginning and did not keep the old position.
        play(Duration.ofMillis(1600));
        click(R.id.pause);
        host.runUntil(() -> service.isPaused());
        tapRow(2);
        // The service's private player field is read by reflection so the same MediaPlayer can be
        // checked after pause and play.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(DataSource.toDataSource("https://example.org/music/night.mp3"), shadowOf(player).getDataSource());
        assertTrue(service.getPosition() < 1000);

        click(R.id.pause);
        host.runUntil(() -> service.isPaused());
        click(R.id.play);
        host.runUntil(() -> service.isPlaying());
        assertSame("the play button resumes the paused player", player, ReflectionHelpers.getField(service, "player"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        // The wait covers both playing and the title, since the title changes only once the
        // service has moved to the new track.
        host.runUntil(() -> service.isPlaying() && "Evening".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.runUntil(() -> service.isPlaying() && "Morning".equals(text(R.id.track_title)));
    }

    @Test
    public void seekingMovesThePlayer() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag to 2000 ms; idling lets the
        // seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAreKept() {
        // Shuffle toggles on with one press, while repeat cycles: the first press repeats the
        // current song and the second repeats all songs.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));

        tapRow(0);
        Playlist playlist = service.getPlaylist();
        // The expected next track is the entry after 0 in the shuffle order, wrapping modulo the
        // four tracks: for [3,0,2,1] the index of 0 is 1, so second is order[2], which is 2.
        int second = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 4);
        click(R.id.next);
        host.runUntil(() -> service.isPlaying() && (playlist.getCurrentIndex() == second));
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenu() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        tapRow(1);
        // Playing 100 ms past the track length ends it; with ONE_TRACK the same track, Evening,
        // plays again.
        play(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        host.runUntil(() -> service.isPlaying());
        assertEquals("a track that ends is played again", "Evening", service.getCurrentItem().title);
    }

    @Test
    public void theLastTrackEndsPlaybackWithRepeatOff() {
        // Row 3 is the last track, so with repeat off its end stops playback and the play button
        // shows again.
        tapRow(3);
        play(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        host.runUntil(() -> service.isStopped());
        assertEquals(android.view.View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void sharingATrack() {
        // Sharing from the context menu sends the title and the location; sharing from the options
        // menu while Morning plays sends only the title.
        host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Night https://example.org/music/night.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void goToCurrentTrackShowsThePlayingRowAndAfterStopSaysNoneIsPlaying() {
        tapRow(0);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rows.findViewHolderForAdapterPosition(0));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(rows.findViewHolderForAdapterPosition(0));
        assertNull(ShadowToast.getLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorShowsItsMessage() {
        // The shadow player is told to fail for Night's URL, so the title shows the error and the
        // service ends up stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.org/music/night.mp3"),
                new IOException("unreachable"));
        AppHost.row(screen, 2).performClick();
        host.runUntil(() -> text(R.id.track_title).startsWith("Unable to play Night"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() {
        // A second AppHost whose screen is never launched gives a service with no playlist; the
        // play intent carries track index 1, the playlist id and a PendingIntent that loads the
        // saved file, and Evening is expected to play.
        AppHost fresh = new AppHost();
        AudioService player = fresh.service(AudioService.class);
        Intent play = new Intent(player.getPlayAction(), null, fresh.app, AudioService.class)
                .putExtra("com.syteto.wardamusic.extra.TRACK_INDEX", 1)
                .putExtra("com.syteto.wardamusic.extra.PLAYLIST_ID", "Audio546383/playlist_988331_821325_546383")
                .putExtra("com.syteto.wardamusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(fresh.app, 1,
                        Audio546383_PlaylistManager.createLoadIntent(fresh.app, "Audio546383_playlist.json"), 0));
        fresh.app.startService(play);
        fresh.runUntil(player::isPlaying);
        assertEquals("Evening", player.getCurrentItem().title);
    }

    private android.content.SharedPreferences prefs() {
        // The file name and the keys PLAYLIST_MODE and REPEAT_MODE are where the screen's shuffle
        // and repeat choices are read back.
        return screen.getSharedPreferences("com.syteto.wardamusic.AudioActivity", Context.MODE_PRIVATE);
    }
}
