/*
 * Tests the Audio41180 screen under Robolectric through a ScreenHarness that opens it with its
 * audio and cache services bound. Tests drive it by row clicks, button clicks, seek bar callbacks
 * and context or options menu items, then check both the views and the service state. Each test
 * gets a fresh harness from open(), after AsyncTask work is made to run inline. That work's
 * results still wait on the main looper until a test lets time pass with settle() or idleFor.
 * Helpers build the row context menu, read the resource id behind an indicator drawable, swap in a
 * one-track playlist and open the Track info dialog. Two tests start a local HttpServer to serve,
 * or to withhold, a station statistics page.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio41180, the launcher screen, end to end with both services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen41180Test {
   /**
    * Rebuilt before every test; the tests read its screen, app, audio, cache and controller
    * fields.
    */
   private ScreenHarness<Audio41180> h;

   @Before
   public void open() throws Exception {
      // Background tasks (cache sync, track info) run as soon as they are started; their results
      // still arrive through the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // Built only after the executor override, so tasks started while the screen opens also run
      // inline.
      h = new ScreenHarness<Audio41180>(Audio41180.class);
   }

   /** Builds the row's context menu as the screen does and picks the entry with that title. */
   static MenuItem contextItem(ScreenHarness<?> h, int position, String title) {
      // A fresh builder each call, filled by the screen's own handler, so the entries are the ones
      // a long press would show.
      ContextMenuBuilder menu = new ContextMenuBuilder(h.screen);
      h.screen.onCreateContextMenu(menu, h.list(),
            new AdapterView.AdapterContextMenuInfo(h.list().getChildAt(0), position, position));
      // Entries are matched by title; if none matches, the test fails with the missing title
      // rather than a null item.
      for (int i = 0; i < menu.size(); i++)
         if (menu.getItem(i).getTitle().toString().equals(title))
            return menu.getItem(i);
      throw new AssertionError("no context menu entry " + title);
   }

   @Test
   public void opensWithItsPlaylistListedAndItsBackgroundImage() {
      // The screen's own playlist, in order: Chapter 1, 2 and 3.
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      assertNotNull(((ImageView) h.screen.findViewById(R.id.background_image)).getDrawable());
   }

   @Test
   public void tappingARowPlaysItAndTheButtonsDriveTheService() {
      // Index 1 is the second row, so Chapter 2 should play.
      h.clickRow(1);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.pause));
      // Advances the main looper by 3 s of fake time so the screen's progress updates run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      // Only a lower bound of 2000 ms is checked, so the test does not depend on the exact update
      // period.
      assertTrue(h.screen.seekBar.getProgress() >= 2000);
      // The time label must match the formatted progress, whatever value it reached.
      assertEquals(TimeFormatter.format(h.screen.seekBar.getProgress()), h.text(R.id.time_current).getText().toString());

      h.click(R.id.pause);
      assertEquals(PlaybackState.Paused, h.audio.getPlaybackState());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      // Resuming keeps the paused item instead of moving on.
      assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());

      // From Chapter 2, next gives Chapter 3 and prev returns to Chapter 2.
      h.click(R.id.next);
      assertEquals("Chapter 3", h.text(R.id.track_title).getText().toString());
      h.click(R.id.prev);
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());

      h.click(R.id.stop);
      assertEquals(PlaybackState.Stopped, h.audio.getPlaybackState());
      // After stop the title is cleared to an empty string.
      assertEquals("", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.play));
   }

   @Test
   public void draggingTheSeekBarSeeksTheService() {
      h.clickRow(0);
      SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
      // Calls the listener directly with fromUser true, as a drag would, at 30000 ms.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      h.settle();
      assertEquals(30000, h.audio.getPosition());
      // 30000 ms shows as "0:30".
      assertEquals("0:30", h.text(R.id.time_current).getText().toString());
   }

   @Test
   public void shuffleGoesOnAfterTheLastTrackAndItsIndicatorAndToastSaySo() {
      // Starts on the last row, so what follows its end depends only on the play order.
      h.clickRow(2);
      h.click(R.id.indicator_shuffle_box);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
      assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
      // With shuffle on, reaching the end of Chapter 3 still leaves the service playing, on
      // another track.
      finishTrack();
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      assertTrue(!"Chapter 3".equals(h.text(R.id.track_title).getText().toString()));

      h.click(R.id.indicator_shuffle_box);
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(R.id.indicator_shuffle));
      // With shuffle off, the last track is replayed, and its end is expected to stop playback.
      h.clickRow(2);
      finishTrack();
      assertEquals(PlaybackState.Stopped, h.audio.getPlaybackState());
   }

   @Test
   public void repeatCyclesOneAllOffAndDecidesWhatPlaysAfterTheLastTrack() {
      h.clickRow(2);
      // Each click moves repeat one step: first to one track, then to all tracks, then off.
      h.click(R.id.indicator_repeat_box);
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
      finishTrack();
      // Repeat one replays Chapter 3 after its end.
      assertEquals("Chapter 3", h.audio.getCurrentItem().getTitle());

      h.click(R.id.indicator_repeat_box);
      assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
      finishTrack();
      // Repeat all wraps from the last track back to Chapter 1.
      assertEquals("Chapter 1", h.text(R.id.track_title).getText().toString());

      h.click(R.id.indicator_repeat_box);
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
      assertEquals(RepeatMode.OFF, h.audio.getRepeatMode());
   }

   @Test
   public void aTrackThatFailsToPrepareShowsTheServiceError() throws Exception {
      // Chapter 1's asset descriptor gives the file, offset and length that make up the data
      // source key.
      AssetFileDescriptor afd = h.app.getAssets().openFd("Audio41180/chapter_1.wav");
      // Registers an IOException for that exact asset region, so preparing Chapter 1 fails.
      ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
            afd.getLength()), new IOException("unreadable"));
      h.clickRow(0);
      assertEquals(PlaybackState.Stopped, h.audio.getPlaybackState());
      // The service's error replaces the title in the now-playing label.
      assertEquals("Unable to play Chapter 1", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.play));
   }

   @Test
   public void trackInfoShowsTheMetadataOfTheAssetAndItsDescription() throws Exception {
      AssetFileDescriptor afd = h.app.getAssets().openFd("Audio41180/chapter_1.wav");
      // The same key the screen's retriever must open, or the metadata below is not found.
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

      Dialog dialog = trackInfo(0);
      assertEquals("Chapter 1", textIn(dialog, R.id.title_text));
      assertEquals("Choir", textIn(dialog, R.id.artist_text));
      assertEquals("Genesis", textIn(dialog, R.id.album_text));
      assertEquals("2011", textIn(dialog, R.id.year_text));
      assertEquals("Reading of chapter 1", textIn(dialog, R.id.description_text));
      // The statistics heading stays hidden for this row.
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
   }

   @Test
   public void anAssetThatCannotBeOpenedStillShowsTitleAndDescription() {
      // A file name with no packaged asset, so metadata cannot be read for it.
      showPlaylist("missing.wav", "Lost chapter", "Not packaged", "asset");
      Dialog dialog = trackInfo(0);
      assertEquals("Lost chapter", textIn(dialog, R.id.title_text));
      assertEquals("Not packaged", textIn(dialog, R.id.description_text));
      // Artist and year fields are hidden, not shown empty, when no metadata was read.
      assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
      assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
   }

   @Test
   public void trackInfoOfALiveStreamShowsTheStationStatistics() throws Exception {
      // Port 0 lets the system pick a free port on loopback.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange -> {
         // The page's comma-separated fields, as the expected text below maps them: 12 listeners,
         // status 1 shown as online, peak 40, max 100, 9 unique, bitrate 128, then the song title
         // "Hymns, Live", which keeps its own comma.
         byte[] body = "<html><body>12,1,40,100,9,128,Hymns, Live</body></html>".getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         // The stream URL names another path, but the server answers only /7.html, so the dialog
         // can show statistics only if they are fetched from that path on the same host and port.
         showPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Station", "Live choir", "stream");
         Dialog dialog = trackInfo(0);
         // Lines in the dialog are joined with the platform line separator.
         String sep = System.getProperty("line.separator");
         // The title becomes the station name, a blank line, then the current song.
         assertEquals("Station" + sep + sep + "Hymns, Live", textIn(dialog, R.id.title_text));
         assertEquals("Status: online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 40" + sep
               + "Max listeners: 100" + sep + "Bitrate: 128 kbps", textIn(dialog, R.id.shoutcast_text));
         assertEquals("Live choir", textIn(dialog, R.id.description_text));
      } finally {
         // Stopped in finally, so a failed assertion does not leave the port bound.
         server.stop(0);
      }
   }

   /** The screen's callback takes an unreachable page like no statistics: dialog 2, not the toast. */
   @Test
   public void anUnreachableStatisticsPageShowsTheTitleOnlyAndNoToast() throws Exception {
      // Starting and at once stopping the server yields a port that, just then, has no listener.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
      int port = server.getAddress().getPort();
      server.stop(0);
      showPlaylist("http://127.0.0.1:" + port + "/;stream.mp3", "Station", "Live choir", "stream");

      Dialog dialog = trackInfo(0);
      assertEquals("Station", textIn(dialog, R.id.title_text));
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
      // Robolectric's toast record holds no toast.
      assertNull(ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void shareOffersTheNowPlayingTextAndTheContextMenuOneTrack() {
      h.clickRow(1);
      // The options-menu share sends the now-playing track.
      shadowOf(h.screen).clickMenuItem(R.id.share);
      assertSend("Listening to Chapter 2", shadowOf(h.screen).getNextStartedActivity());

      // The context-menu share sends its own row, Chapter 1, even while Chapter 2 is playing.
      h.screen.onContextItemSelected(contextItem(h, 0, "Share"));
      assertSend("Listening to Chapter 1", shadowOf(h.screen).getNextStartedActivity());
   }

   @Test
   public void leavingAndReturningKeepsTheListPositionTheModesAndTheNowPlayingTitle() {
      h.clickRow(1);
      h.click(R.id.indicator_shuffle_box);
      h.click(R.id.indicator_repeat_box);
      // Selecting row 2 after the modes are set gives a scrolled list to restore.
      h.list().setSelection(2);
      h.settle();
      int top = h.list().getChildAt(0).getTop();
      // A negative top means the first visible row is partly scrolled off, so the restore must
      // keep a pixel offset, not just a row index.
      assertTrue(top < 0);
      Bundle saved = new Bundle();
      // Old screen goes through pause, save, stop and destroy in the usual order; the bundle is
      // all that carries over to the new screen.
      h.controller.pause().saveInstanceState(saved).stop().destroy();

      // A new instance set up from the saved bundle.
      Audio41180 back = Robolectric.buildActivity(Audio41180.class).setup(saved).get();
      h.settle();
      // The same first-row offset as before leaving.
      assertEquals(top, ((ListView) back.findViewById(android.R.id.list)).getChildAt(0).getTop());
      assertEquals("Chapter 2", ((TextView) back.findViewById(R.id.track_title)).getText().toString());
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(back, R.id.indicator_shuffle));
      assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(back, R.id.indicator_repeat));
      // Playback kept running, so the pause button shows.
      assertTrue(back.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
   }

   @Test
   public void withBothServicesBoundThePlayingRowShowsItsCacheState() {
      h.clickRow(1);
      // The cache service records PLAYING for the file of the tapped track.
      assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_2.wav"));
      assertEquals("Playing", h.rowState(1));
      // Rows without a status show an empty label.
      assertEquals("", h.rowState(0));

      h.click(R.id.pause);
      assertEquals(CacheStatus.PAUSED, h.cache.getStatus("chapter_2.wav"));
      assertEquals("Paused", h.rowState(1));

      h.click(R.id.stop);
      assertEquals(CacheStatus.STOPPED, h.cache.getStatus("chapter_2.wav"));
      // STOPPED shows no label on the row.
      assertEquals("", h.rowState(1));

      // Play Chapter 1, pause it, then move on: only Chapter 2 is marked and Chapter 1's PAUSED
      // mark is gone.
      h.clickRow(0);
      h.click(R.id.pause);
      h.click(R.id.next);
      assertEquals(Arrays.asList("", "Playing", ""), Arrays.asList(h.rowState(0), h.rowState(1), h.rowState(2)));

      // A PAUSED mark that the cache file kept for a track the service has left is cleared.
      h.cache.setStatus("chapter_3.wav", CacheStatus.PAUSED);
      // A pause and play round trip makes the screen sync again, which must clear the stale mark
      // on Chapter 3.
      h.click(R.id.pause);
      h.click(R.id.play);
      assertEquals(Arrays.asList("", "Playing", ""), Arrays.asList(h.rowState(0), h.rowState(1), h.rowState(2)));
   }

   /** Plays the current track to its end. */
   private void finishTrack() {
      // Waits one second past the harness track length, so the track has surely ended.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHarness.DURATION + 1000));
      h.settle();
   }

   private int drawableOf(int viewId) {
      return drawableOf(h.screen, viewId);
   }

   private static int drawableOf(Activity screen, int viewId) {
      // The shadow records which resource the drawable was loaded from, so the result compares
      // directly with R.drawable ids.
      return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
   }

   /** Shows a one-track playlist the test made, in place of the screen's own. */
   private void showPlaylist(String file, String title, String description, String type) {
      // Replaces the screen's playlist field with a one-track list under the Audio41180/test path.
      h.screen.playlist = new PlaylistExpander(h.app).setPath("Audio41180/test")
            .addTracks(new String[] { file }, new String[] { title }, new String[] { description },
                  new String[] { type }).build();
      // The list is rebound so its rows come from the replaced playlist.
      h.screen.bindListAdapter(h.list());
   }

   /** Picks Track info on the row and returns the dialog the screen then shows. */
   private Dialog trackInfo(int position) {
      h.screen.onContextItemSelected(contextItem(h, position, "Track info"));
      // Lets the track info result, posted to the main looper, arrive before the dialog is read.
      h.settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      // Each dialog check first confirms that the Track info dialog is the one showing.
      assertEquals("Track info", shadowOf(dialog).getTitle().toString());
      return dialog;
   }

   private static String textIn(Dialog dialog, int viewId) {
      TextView view = (TextView) dialog.findViewById(viewId);
      // Fails on a hidden view, so a test never reads text left in a field the dialog hid.
      assertEquals(View.VISIBLE, view.getVisibility());
      return view.getText().toString();
   }

   /**
    * Checks a plain-text ACTION_SEND intent carrying the given text.
    */
   private static void assertSend(String text, Intent intent) {
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("text/plain", intent.getType());
      assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
   }
}
