/*
 * Runs Audio41190 inside a ScreenHarness bound to live audio and cache services. Expected titles,
 * descriptions and file names are read from the screen's own string-array resources rather than
 * written as literals. Every test gets a new harness, and every harness action settles the main
 * looper and delivers started service intents before the checks run. The tests cover the playlist,
 * the playback controls with the time display and modes, track info and share from the harness's
 * context menu, leaving and returning, and the cache status of a played track.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio41190 does its jobs end to end, with its services bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screen41190Test {

   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static Collection<Object[]> screens() {
      // A single parameter row, so each test runs once for this class.
      return Arrays.asList(new Object[][] { { Audio41190.class } });
   }

   private final Class<Activity> screenClass;
   private ScreenHarness<Activity> h;

   @SuppressWarnings("unchecked")
   public Screen41190Test(Class<? extends Activity> screenClass) {
      // The unchecked cast fixes the type parameter at Activity so the harness can be typed
      // ScreenHarness<Activity>; the class object is still the screen subclass.
      this.screenClass = (Class<Activity>) screenClass;
   }

   @Before
   public void openScreen() throws Exception {
      // Background work (track info, cache sync) runs as soon as it is started; results arrive on the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      h = new ScreenHarness<Activity>(screenClass);
   }

   /** An entry of the screen's own track array ("titles", "descriptions", "files"). */
   private String track(String array, int position) {
      // The array name is the class's simple name, "_track_" and the kind, for example
      // "Audio41190_track_titles"; getIdentifier returns 0 when no such array exists, and
      // getStringArray then throws.
      int id = h.app.getResources().getIdentifier(screenClass.getSimpleName() + "_track_" + array, "array",
            h.app.getPackageName());
      // The position indexes the array directly, so a row beyond its length throws.
      return h.app.getResources().getStringArray(id)[position];
   }

   private String title(int position) {
      return track("titles", position);
   }

   private int drawableOf(int viewId) {
      return shadowOf(((ImageView) h.screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
   }

   @Test
   public void opensWithItsPlaylistAndBackground() {
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      assertNotNull(((ImageView) h.screen.findViewById(R.id.background_image)).getDrawable());
   }

   @Test
   public void tappingARowPlaysItAndTheControlsDriveTheService() {
      h.clickRow(1);
      assertTrue(h.audio.isPlaying());
      assertEquals(title(1), h.audio.getCurrentItem().getTitle());
      assertEquals(title(1), h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.pause));
      assertFalse(h.shown(R.id.play));

      h.click(R.id.pause);
      assertTrue(h.audio.isPaused());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertTrue(h.audio.isPlaying());

      h.click(R.id.next);
      assertEquals(title(2), h.audio.getCurrentItem().getTitle());
      h.click(R.id.prev);
      assertEquals(title(1), h.audio.getCurrentItem().getTitle());

      SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
      h.settle();
      assertEquals(30000, h.audio.getPosition());
      // The current-time view shows minutes and seconds: 30000 ms is 30 s, shown as "0:30".
      assertEquals("0:30", h.text(R.id.time_current).getText().toString());

      h.click(R.id.indicator_shuffle_box);
      assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
      // Toasts are compared with string resources, so the checks follow the screen's own strings.
      assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      h.click(R.id.indicator_repeat_box);
      assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
      assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
      assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

      shadowOf(h.screen).clickMenuItem(R.id.stop);
      h.settle();
      assertTrue(h.audio.isStopped());
      assertTrue(h.shown(R.id.play));
   }

   @Test
   public void trackInfoShowsTheTrackAndShareSendsIt() {
      // contextItem fills a RoboMenu through a ContextMenu proxy and does not settle, so the test
      // settles itself before it looks for the dialog that the track-info task shows.
      h.screen.onContextItemSelected(h.contextItem(0, 6));
      h.settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(title(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
      assertEquals(track("descriptions", 0),
            ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

      // The started share activity is read straight after the selection, without settling.
      h.screen.onContextItemSelected(h.contextItem(2, 4));
      Intent shared = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      assertEquals("text/plain", shared.getType());
      assertEquals("Listening to " + title(2), shared.getStringExtra(Intent.EXTRA_TEXT));

      h.clickRow(1);
      shadowOf(h.screen).clickMenuItem(R.id.share);
      shared = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, shared.getAction());
      assertEquals("Listening to " + title(1), shared.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void leavingAndReturningKeepsTheTrackTheModesAndTheTitle() {
      h.clickRow(2);
      h.click(R.id.indicator_shuffle_box);

      // leaveAndReturn pauses, saves, stops and destroys the screen, settles, then builds a new
      // one from the saved Bundle on the same services; only shuffle was changed, so only its
      // indicator is checked.
      h = h.leaveAndReturn();
      assertEquals(title(2), h.text(R.id.track_title).getText().toString());
      assertEquals(h.app.getString(R.string.playlist_row_playing), h.rowState(2));
      assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
      assertTrue(h.shown(R.id.pause));
   }

   @Test
   public void rowsFollowTheCacheStateOfTheirTracks() {
      // The cache status is keyed by the first entry of the files array.
      String uri = track("files", 0);
      h.clickRow(0);
      assertEquals(CacheStatus.PLAYING, h.cache.getStatus(uri));
      assertEquals(h.app.getString(R.string.playlist_row_playing), h.rowState(0));

      h.click(R.id.pause);
      assertEquals(CacheStatus.PAUSED, h.cache.getStatus(uri));
   }
}
