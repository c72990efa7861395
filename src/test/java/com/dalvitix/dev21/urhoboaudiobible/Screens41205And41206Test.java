/*
 * Runs the same end-to-end checks against Audio41205 and Audio41206, once for each class, each
 * time on a fresh ScreenHarness that the tests act through and read back from. The harness exposes
 * the screen, the audio and cache services, and settle(), which is called after steps whose effect
 * is read only afterwards. Most steps act on a view or menu and then assert both the service state
 * and what the screen shows. The checks cover the opening playlist, the transport controls,
 * seeking, the shuffle and repeat toggles, the track-info dialog and sharing, state kept across
 * destruction, and the per-row cache labels.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio41205 and Audio41206 walked through the jobs of their screen issue, on the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens41205And41206Test {

   /**
    * The {0} pattern labels each run with its screen class, so a failing run names the screen it
    * came from.
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static Collection<Object[]> screens() {
      return Arrays.asList(new Object[][] { { Audio41205.class }, { Audio41206.class } });
   }

   /**
    * Screen class of the current run, handed in by the parameterized runner through the
    * constructor.
    */
   private final Class<? extends Activity> screenClass;
   private ScreenHarness<? extends Activity> h;

   public Screens41205And41206Test(Class<? extends Activity> screenClass) {
      this.screenClass = screenClass;
   }

   @Before
   public void setUp() throws Exception {
      // The screens' background tasks run as soon as they are executed; their results still come
      // through the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // Built after the executor override, so tasks the screen starts while it opens already run
      // inline.
      h = new ScreenHarness<>(screenClass);
   }

   private String shownTitle() {
      return h.text(R.id.track_title).getText().toString();
   }

   /**
    * Gives the drawable resource id the view's image was created from, so it can be compared with
    * an R.drawable constant; it takes a harness because one test reads a second, rebuilt harness.
    */
   private int imageOf(ScreenHarness<?> harness, int viewId) {
      ImageView view = (ImageView) harness.screen.findViewById(viewId);
      return shadowOf(view.getDrawable()).getCreatedFromResId();
   }

   @Test
   public void opensWithItsPlaylistAndBackground() {
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      ImageView background = (ImageView) h.screen.findViewById(R.id.background_image);
      assertNotNull(background.getDrawable());
   }

   @Test
   public void tappingARowPlaysItAndTheControlsDriveTheService() {
      h.clickRow(0);
      assertTrue(h.audio.isPlaying());
      assertEquals("Chapter 1", h.audio.getCurrentItem().getTitle());
      assertEquals("Chapter 1", shownTitle());
      assertTrue(h.shown(R.id.pause));
      assertFalse(h.shown(R.id.play));

      h.click(R.id.pause);
      assertTrue(h.audio.isPaused());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertTrue(h.audio.isPlaying());

      h.click(R.id.next);
      assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());
      assertEquals("Chapter 2", shownTitle());
      h.click(R.id.prev);
      assertEquals("Chapter 1", shownTitle());

      SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
      // Calls the listener directly, as a user drag would (fromUser true); 30000 ms should come
      // out as position 30000 and as the label 0:30, which is thirty seconds in minutes and
      // seconds.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      h.settle();
      assertEquals(30000, h.audio.getPosition());
      assertEquals("0:30", h.text(R.id.time_current).getText().toString());

      // Each toggle is checked three ways: the service mode, the indicator icon and the text of
      // the latest toast.
      h.click(R.id.indicator_shuffle_box);
      assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
      assertEquals(R.drawable.ic_indicator_shuffle_on, imageOf(h, R.id.indicator_shuffle));
      assertEquals(h.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      h.click(R.id.indicator_repeat_box);
      assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
      assertEquals(R.drawable.ic_indicator_repeat_one, imageOf(h, R.id.indicator_repeat));
      assertEquals(h.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

      // Here stop is chosen from the options menu; the cache test below clicks a view with the
      // same id.
      shadowOf(h.screen).clickMenuItem(R.id.stop);
      h.settle();
      assertTrue(h.audio.isStopped());
      assertTrue(h.shown(R.id.play));
   }

   @Test
   public void trackInfoShowsTheTrackAndShareSendsIt() throws Exception {
      // Registers an artist tag for chapter_1.wav in the screen's own asset folder; the shadow
      // retriever matches by descriptor, offset and length, so the source must describe the same
      // asset the screen reads.
      AssetFileDescriptor afd = h.app.getAssets().openFd(screenClass.getSimpleName() + "/chapter_1.wav");
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
            afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
      afd.close();

      // The info entry for the first row shows a dialog whose artist comes from the tag registered
      // above.
      h.screen.onContextItemSelected(h.contextItem(0, 6));
      h.settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Chapter 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
      assertEquals("Choir", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("Reading of chapter 1", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

      // The share entry for the second row sends plain text naming that row's track, even though
      // nothing is playing yet.
      h.screen.onContextItemSelected(h.contextItem(1, 4));
      Intent send = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      assertEquals("Listening to Chapter 2", send.getStringExtra(Intent.EXTRA_TEXT));

      // Sharing from the options menu uses the track that is playing instead.
      h.clickRow(0);
      shadowOf(h.screen).clickMenuItem(R.id.share);
      send = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("Listening to Chapter 1", send.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void leavingAndReturningKeepsPlaceModesAndTitle() throws Exception {
      // Plays the second row, turns shuffle on and notes the scroll position, so each can be
      // compared once the screen is rebuilt.
      h.clickRow(1);
      h.click(R.id.indicator_shuffle_box);
      int firstVisible = h.list().getFirstVisiblePosition();

      Bundle saved = new Bundle();
      // Takes the lifecycle down as leaving the screen would, saving state before stop and
      // destroy; the next harness is built from the first one and the saved bundle.
      h.controller.pause().saveInstanceState(saved).stop().destroy();
      ScreenHarness<? extends Activity> back = new ScreenHarness<>(h, saved);

      assertEquals("Chapter 2", back.text(R.id.track_title).getText().toString());
      assertEquals(back.screen.getString(R.string.playlist_row_playing), back.rowState(1));
      assertEquals(firstVisible, back.list().getFirstVisiblePosition());
      assertEquals(R.drawable.ic_indicator_shuffle_on, imageOf(back, R.id.indicator_shuffle));
      assertTrue(back.shown(R.id.pause));
   }

   @Test
   public void rowsFollowTheCacheStateOfThePlayingTrack() {
      // Playing chapter_3.wav marks it PLAYING in the cache and labels its row.
      h.clickRow(2);
      assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_3.wav"));
      assertEquals(h.screen.getString(R.string.playlist_row_playing), h.rowState(2));

      h.click(R.id.pause);
      assertEquals(CacheStatus.PAUSED, h.cache.getStatus("chapter_3.wav"));
      // After stop, the row label is empty.
      h.click(R.id.stop);
      assertEquals("", h.rowState(2));

      // Pressing next while paused is expected to move the playing label to the second row and
      // leave the other rows empty.
      h.clickRow(0);
      h.click(R.id.pause);
      h.click(R.id.next);
      String playing = h.screen.getString(R.string.playlist_row_playing);
      assertEquals(Arrays.asList("", playing, ""), Arrays.asList(h.rowState(0), h.rowState(1), h.rowState(2)));
   }
}
