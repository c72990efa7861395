/*
 * Tests the Audio41181 screen against the same behaviour as the launcher screen, through a
 * ScreenHarness that opens it with both services bound. The tests cover the playlist, the playback
 * controls, the seek bar, the shuffle and repeat indicators, track info, share, and state kept
 * when leaving and returning. Each test gets a fresh harness after AsyncTask work is made to run
 * inline. Context menu entries come from the harness's contextItem(position, index) and the return
 * trip from its leaveAndReturn. The helpers read the now-playing title, the resource id behind an
 * indicator drawable, and the text of a visible dialog field.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio41181, written from Audio41180, end to end with both services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen41181Test {
   /**
    * A fresh harness per test, giving the screen, list, app and audio service.
    */
   private ScreenHarness<Audio41181> h;

   @Before
   public void open() throws Exception {
      // Must come before the harness is built, so tasks started while the screen opens run inline.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      h = new ScreenHarness<Audio41181>(Audio41181.class);
   }

   @Test
   public void opensWithItsPlaylistListed() {
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      assertNotNull(((ImageView) h.screen.findViewById(R.id.background_image)).getDrawable());
   }

   @Test
   public void tappingARowPlaysItAndTheControlsDriveTheService() {
      h.clickRow(1);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      // Index 1 is the second row, Chapter 2.
      assertEquals("Chapter 2", title(h.screen));
      assertTrue(h.shown(R.id.pause));

      h.click(R.id.pause);
      assertEquals(PlaybackState.Paused, h.audio.getPlaybackState());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      h.click(R.id.next);
      assertEquals("Chapter 3", title(h.screen));
      h.click(R.id.prev);
      assertEquals("Chapter 2", title(h.screen));

      SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
      // A user-made progress change at 30000 ms, which must reach the service and show as "0:30".
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      h.settle();
      assertEquals(30000, h.audio.getPosition());
      assertEquals("0:30", h.text(R.id.time_current).getText().toString());
   }

   @Test
   public void theShuffleAndRepeatIndicatorsSetTheModes() {
      h.clickRow(0);
      // One click turns shuffle on; one click on repeat sets it to a single track.
      h.click(R.id.indicator_shuffle_box);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(h.screen, R.id.indicator_shuffle));
      assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());

      h.click(R.id.indicator_repeat_box);
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(h.screen, R.id.indicator_repeat));
      assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
   }

   @Test
   public void trackInfoShowsTheTrackFieldsAndShareSendsTheTrack() throws Exception {
      // The descriptor gives the file, offset and length that key the fake metadata for Chapter 1.
      AssetFileDescriptor afd = h.app.getAssets().openFd("Audio41181/chapter_1.wav");
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

      // Entry 6 of row 0's menu is expected to open the track info dialog.
      h.screen.onContextItemSelected(h.contextItem(0, 6));
      // Lets the posted track info result arrive before the dialog is read.
      h.settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Chapter 1", textIn(dialog, R.id.title_text));
      assertEquals("Choir", textIn(dialog, R.id.artist_text));
      assertEquals("2011", textIn(dialog, R.id.year_text));
      assertEquals("Reading of chapter 1", textIn(dialog, R.id.description_text));

      // Entry 4 of row 1's menu is expected to share that row as a plain-text send intent.
      h.screen.onContextItemSelected(h.contextItem(1, 4));
      Intent send = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      assertEquals("Listening to Chapter 2", send.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void leavingAndReturningKeepsTheListPositionTheModesAndTheNowPlayingTitle() {
      h.clickRow(1);
      h.click(R.id.indicator_shuffle_box);
      h.click(R.id.indicator_repeat_box);
      h.list().setSelection(2);
      h.settle();
      int top = h.list().getChildAt(0).getTop();
      assertTrue(top < 0);

      // The harness for the screen rebuilt after the round trip; the old h is no longer used.
      ScreenHarness<Audio41181> back = h.leaveAndReturn();
      // The same pixel offset of the first visible row as before leaving, which the negative top
      // above makes more than a row index.
      assertEquals(top, back.list().getChildAt(0).getTop());
      assertEquals("Chapter 2", title(back.screen));
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(back.screen, R.id.indicator_shuffle));
      assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(back.screen, R.id.indicator_repeat));
      assertTrue(back.shown(R.id.pause));
   }

   private static String title(Activity screen) {
      return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
   }

   private static int drawableOf(Activity screen, int viewId) {
      // Reads the resource id the indicator drawable was created from, for comparison with
      // R.drawable ids.
      return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
   }

   private static String textIn(Dialog dialog, int viewId) {
      TextView view = (TextView) dialog.findViewById(viewId);
      // Fails on a hidden view instead of reading its stale text.
      assertEquals(View.VISIBLE, view.getVisibility());
      return view.getText().toString();
   }
}
