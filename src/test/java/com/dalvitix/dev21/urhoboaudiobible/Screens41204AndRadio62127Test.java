/*
 * Tests Audio41204 and the radio screen Radio62127, with each test building its own harness or
 * harnesses. The AsyncTask executor runs tasks inline, while their results still pass through the
 * looper. Audio tests cover row taps, controls, track info, shares, the cache state and returning
 * to the screen. Radio tests register media info for a station URL before tapping it. The
 * station-info test starts a local HTTP server on a free port, swaps the screen's playlist for one
 * station pointing at it, and checks the dialog text that depends on the server's answer. Shared
 * helpers read drawables, dialog texts and sent share intents.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Screens41204AndRadio62127Test {

    @Before
    public void runTasksInPlace() {
        // The screens' AsyncTasks (track info, cache sync) run at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void bothOpenWithTheirListsAndBackgrounds() throws Exception {
        // Both screens are opened in one test, each in its own harness.
        ScreenHarness<Audio41204> audio = new ScreenHarness<Audio41204>(Audio41204.class);
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), audio.rowTitles());
        assertEquals(R.drawable.audio41204_background_image, imageOf(audio.screen, R.id.background_image));

        ScreenHarness<Radio62127> radio = new ScreenHarness<Radio62127>(Radio62127.class);
        // The radio screen lists two stations, each with its own background drawable.
        assertEquals(Arrays.asList("Station 1", "Station 2"), radio.rowTitles());
        assertEquals(R.drawable.radio62127_background_image, imageOf(radio.screen, R.id.background_image));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() throws Exception {
        ScreenHarness<Audio41204> h = new ScreenHarness<Audio41204>(Audio41204.class);
        // Row 1 is Chapter 2, and the title view must match the service's now-playing text.
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());
        assertEquals(h.audio.getNowPlayingText(), h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));

        SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The progress counts milliseconds, so 30000 must give position 30000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        h.settle();
        assertEquals(30000, h.audio.getPosition());

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));
        h.click(R.id.next);
        assertEquals("Chapter 3", h.audio.getCurrentItem().getTitle());
        h.click(R.id.prev);
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());
        // Stop comes from the options menu. The shuffle and repeat checks that follow show the
        // modes still change after playback has stopped.
        shadowOf(h.screen).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());

        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlaylist().getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, imageOf(h.screen, R.id.indicator_shuffle));
        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(h.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, imageOf(h.screen, R.id.indicator_repeat));
    }

    @Test
    public void trackInfoShowsTheTrackAndBothSharesSendIt() throws Exception {
        ScreenHarness<Audio41204> h = new ScreenHarness<Audio41204>(Audio41204.class);
        // Group 6 on row 1 opens info for Chapter 2; no metadata is registered, so only the title
        // and description are checked.
        h.screen.onContextItemSelected(h.contextItem(1, 6));
        h.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 2", textIn(dialog, R.id.title_text));
        assertEquals("Reading of chapter 2", textIn(dialog, R.id.description_text));

        // Group 4 on row 2 shares, with no settle before the intent is read.
        h.screen.onContextItemSelected(h.contextItem(2, 4));
        assertEquals("Listening to Chapter 3", sentText(h.screen));

        h.clickRow(0);
        // The menu share uses the now-playing track, Chapter 1.
        shadowOf(h.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chapter 1", sentText(h.screen));
    }

    @Test
    public void returningKeepsTheModesTheTrackAndItsButtons() throws Exception {
        ScreenHarness<Audio41204> h = new ScreenHarness<Audio41204>(Audio41204.class);
        h.clickRow(2);
        h.click(R.id.indicator_repeat_box);
        // The title is captured before leaving, to compare with the returned screen.
        String title = h.text(R.id.track_title).getText().toString();

        // leaveAndReturn hands back a harness whose screen is the new Audio41204 instance.
        Audio41204 back = h.leaveAndReturn().screen;

        assertEquals(title, ((TextView) back.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_indicator_repeat_one, imageOf(back, R.id.indicator_repeat));
        // The restored screen's playlist keeps repeat-one and index 2, the zero-based index of the
        // tapped third row.
        assertEquals(RepeatMode.ONE_TRACK, back.playlist.getRepeatMode());
        assertEquals(2, back.playlist.getCurrentIndex());
        assertTrue(back.findViewById(R.id.pause).isShown());
    }

    @Test
    public void withTheCacheBoundThePlayingRowShowsItsState() throws Exception {
        ScreenHarness<Audio41204> h = new ScreenHarness<Audio41204>(Audio41204.class);
        h.clickRow(0);
        // Only the tapped file is PLAYING and only its row reads "Playing".
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_1.wav"));
        assertEquals("Playing", h.rowState(0));
        assertEquals("", h.rowState(1));
    }

    @Test
    public void tappingAStationStreamsItAndItsRowSaysSo() throws Exception {
        ScreenHarness<Radio62127> h = new ScreenHarness<Radio62127>(Radio62127.class);
        // The station URL is the first entry of the screen's track-file array. Media info with a
        // 3600000 ms duration (one hour) and no preparation delay is registered for it before the
        // tap.
        String url = h.app.getResources().getStringArray(R.array.Radio62127_track_files)[0];
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        h.clickRow(0);
        assertTrue(h.audio.isPlaying());
        // A station must play as a stream, and its row reads "Streaming" rather than "Playing".
        assertTrue(h.audio.isStreaming());
        assertEquals(h.audio.getNowPlayingText(), h.text(R.id.track_title).getText().toString());
        assertEquals("Streaming", h.rowState(0));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));
        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertTrue(h.shown(R.id.pause));
        // On this screen stop is a view that is clicked, not a menu item.
        h.click(R.id.stop);
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void stationInfoShowsTheStreamStatistics() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers only this path, with one comma-separated line whose last field is the
        // song title the dialog must show.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Morning Hymns</body></html>".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, and the exchange is closed after
            // writing.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, with no delay.
        try {
            ScreenHarness<Radio62127> h = new ScreenHarness<Radio62127>(Radio62127.class);
            // The stream URL points at the same host and port, so the info lookup reaches this
            // server.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // The screen's playlist is replaced by a single station using parallel arrays of file,
            // title, description and "stream".
            h.screen.playlist = new PlaylistExpander(h.screen).setPath("Radio62127/test")
                    .addTracks(new String[] {url}, new String[] {"Station 1"},
                            new String[] {"Live stream of station 1"}, new String[] {"stream"})
                    .build();

            h.screen.onContextItemSelected(h.contextItem(0, 6));
            h.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            String sep = System.getProperty("line.separator");
            // The title is the station name, two line separators, then the song from the server;
            // the system line.separator is used.
            assertEquals("Station 1" + sep + sep + "Morning Hymns", textIn(dialog, R.id.title_text));
            assertTrue(textIn(dialog, R.id.shoutcast_text).startsWith(h.screen.getString(R.string.metadata_status_online)));
            assertEquals("Live stream of station 1", textIn(dialog, R.id.description_text));

            h.screen.onContextItemSelected(h.contextItem(0, 4));
            // Sharing a stream adds a space and its URL after the title.
            assertEquals("Listening to Station 1 " + url, sentText(h.screen));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Gives the resource id behind the view's drawable on the given screen.
     */
    private static int imageOf(Activity screen, int viewId) {
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static String textIn(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * Reads the next started activity, checks it is a plain-text ACTION_SEND, and returns its
     * text.
     */
    private static String sentText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
