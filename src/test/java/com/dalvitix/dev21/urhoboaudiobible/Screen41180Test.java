package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio41180, the launcher screen, end to end with both services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen41180Test {
   private ScreenHarness<Audio41180> h;

   @Before
   public void open() throws Exception {
      // Background tasks (cache sync, track info) run as soon as they are started; their results
      // still arrive through the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      h = new ScreenHarness<Audio41180>(Audio41180.class);
   }

   /** Builds the row's context menu as the screen does and picks the entry with that title. */
   static MenuItem contextItem(ScreenHarness<?> h, int position, String title) {
      ContextMenuBuilder menu = new ContextMenuBuilder(h.screen);
      h.screen.onCreateContextMenu(menu, h.list(),
            new AdapterView.AdapterContextMenuInfo(h.list().getChildAt(0), position, position));
      for (int i = 0; i < menu.size(); i++)
         if (menu.getItem(i).getTitle().toString().equals(title))
            return menu.getItem(i);
      throw new AssertionError("no context menu entry " + title);
   }

   @Test
   public void opensWithItsPlaylistListedAndItsBackgroundImage() {
      assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
      assertNotNull(((ImageView) h.screen.findViewById(R.id.background_image)).getDrawable());
   }

   @Test
   public void tappingARowPlaysItAndTheButtonsDriveTheService() {
      h.clickRow(1);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.pause));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      assertTrue(h.screen.seekBar.getProgress() >= 2000);
      assertEquals(TimeFormatter.format(h.screen.seekBar.getProgress()), h.text(R.id.time_current).getText().toString());

      h.click(R.id.pause);
      assertEquals(PlaybackState.Paused, h.audio.getPlaybackState());
      assertTrue(h.shown(R.id.play));
      h.click(R.id.play);
      assertEquals(PlaybackState.Playing, h.audio.getPlaybackState());
      assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());

      h.click(R.id.next);
      assertEquals("Chapter 3", h.text(R.id.track_title).getText().toString());
      h.click(R.id.prev);
      assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());

      shadowOf(h.screen).clickMenuItem(R.id.stop);
      h.settle();
      assertEquals(PlaybackState.Stopped, h.audio.getPlaybackState());
      assertEquals("", h.text(R.id.track_title).getText().toString());
      assertTrue(h.shown(R.id.play));
   }
}
