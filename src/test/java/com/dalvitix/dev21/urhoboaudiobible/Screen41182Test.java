/*
 * Tests the Audio41182 screen under Robolectric through a ScreenHarness with its services bound,
 * checking both views and service state. It covers the playlist and the exact background image
 * resource, the playback controls, seeking, and the shuffle and repeat modes with their toasts. It
 * also covers track info and share from the context and options menus, and the list position,
 * modes and title kept across leaving and returning. AsyncTask work is made to run inline before
 * each fresh harness is built, while its results still wait for settle() on the main looper. After
 * leaveAndReturn the field h is replaced, so helpers that read h.screen look at the new screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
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

/** Audio41182 walked through the jobs of issue 12, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen41182Test {
   /**
    * Reassigned in the return-trip test, so indicator() always reads the harness under test.
    */
   private ScreenHarness<Audio41182> h;

   @Before
   public void open() throws Exception {
      // Background work (track info, cache sync) runs at once; its results are posted as usual.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // Built only after the override, so tasks started during opening also run inline.
      h = new ScreenHarness<Audio41182>(Audio41182.class);
   }

   @Test
   public void opensWithItsPlaylistListedAndItsBackground() {
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      ImageView background = (ImageView) h.screen.findViewById(R.id.background_image);
      // The shadow of the bitmap inside the drawable gives the resource it was decoded from, which
      // pins the exact background image.
      assertEquals(R.drawable.audio41182_background_image,
            shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap()).getCreatedFromResId());
   }

   @Test
   public void tappingARowPlaysItAndTheControlsDriveTheService() {
      h.clickRow(1);
      // This screen's tests check the state through isPlaying, isPaused and isStopped rather than
      // comparing PlaybackState values.
      assertTrue(h.audio.isPlaying());
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.pause));

      h.click(R.id.pause);
      assertTrue(h.audio.isPaused());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertTrue(h.audio.isPlaying());

      h.click(R.id.next);
      assertEquals("Chapter 3", h.text(R.id.track_title).getText().toString());
      h.click(R.id.prev);
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());

      SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
      // A user-made change at 30000 ms, expected to reach the service and show as "0:30".
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      h.settle();
      assertEquals(30000, h.audio.getPosition());
      assertEquals("0:30", h.text(R.id.time_current).getText().toString());

      // One shuffle click sets SHUFFLE and one repeat click sets ONE_TRACK; each also changes its
      // indicator and shows a toast.
      h.click(R.id.indicator_shuffle_box);
      assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
      assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

      h.click(R.id.indicator_repeat_box);
      assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
      assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

      h.click(R.id.stop);
      assertTrue(h.audio.isStopped());
      assertTrue(h.shown(R.id.play));
   }

   @Test
   public void trackInfoShowsTheTracksFieldsAndShareGivesTheSendIntent() throws Exception {
      AssetFileDescriptor afd = h.app.getAssets().openFd("Audio41182/chapter_1.wav");
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

      // Entry 6 of row 0's menu is expected to open track info; settle lets the posted result fill
      // the dialog.
      h.screen.onContextItemSelected(h.contextItem(0, 6));
      h.settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Chapter 1", textIn(dialog, R.id.title_text));
      assertEquals("Choir", textIn(dialog, R.id.artist_text));
      assertEquals("2011", textIn(dialog, R.id.year_text));
      assertEquals("Reading of chapter 1", textIn(dialog, R.id.description_text));

      // Entry 4 of row 2's menu shares that row's track, Chapter 3, with no track playing.
      h.screen.onContextItemSelected(h.contextItem(2, 4));
      assertEquals("Listening to Chapter 3", sharedText(shadowOf(h.screen).getNextStartedActivity()));
      h.clickRow(1);
      // The options-menu share sends the now-playing track, here Chapter 2.
      shadowOf(h.screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Chapter 2", sharedText(shadowOf(h.screen).getNextStartedActivity()));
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

      // Replacing h makes every later check, including indicator(), read the returned screen.
      h = h.leaveAndReturn();
      assertEquals(top, h.list().getChildAt(0).getTop());
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
      assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
      assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
      assertTrue(h.shown(R.id.pause));
   }

   private int indicator(int viewId) {
      // Reads the resource id the indicator drawable was created from, for comparison with
      // R.drawable ids.
      return shadowOf(((ImageView) h.screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
   }

   private static String textIn(Dialog dialog, int viewId) {
      // Reads the text without checking the view's visibility.
      return ((TextView) dialog.findViewById(viewId)).getText().toString();
   }

   private static String sharedText(Intent intent) {
      // Checks that the intent is a plain-text ACTION_SEND before returning its text.
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("text/plain", intent.getType());
      return intent.getStringExtra(Intent.EXTRA_TEXT);
   }
}
