/*
 * Checks Audio41198 and Audio41200 against the jobs a user does, running every test once per
 * class. Most helpers read the screen through the current harness, so after the restore test
 * replaces h they look at the rebuilt screen. Context items are found by building the row's
 * context menu with the screen's own onCreateContextMenu and matching a group id. Actions that
 * start work are followed by settle before any assertion. The cache test follows the cache state
 * as playback moves from one row to another.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio41198 and Audio41200 walked through the jobs a user does on them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens41198And41200Test {

    /**
     * "{0}" adds the screen class to each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio41198.class}, {Audio41200.class}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Replaced in open and again by reopen within the restore test.
     */
    private ScreenHarness<? extends Activity> h;

    public Screens41198And41200Test(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        // The screens' background tasks (cache sync, track info) run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the executor override, so the screen's startup tasks run inline.
        h = new ScreenHarness<>(screenClass);
    }

    /**
     * Reads h at call time, so after reopen every helper sees the new screen.
     */
    private Activity screen() {
        return h.screen;
    }

    /**
     * Gives the resource id behind an ImageView's drawable.
     */
    private int drawableOf(int imageViewId) {
        return shadowOf(((ImageView) screen().findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Picks an entry of the row's context menu, built as the screen builds it. */
    private void pickContextItem(int position, int group) {
        // The screen fills the menu itself. The menu info uses the row position as both position
        // and id, and takes the list's child at that index, which matches the row only while the
        // first row is at the top.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        screen().onCreateContextMenu(menu, h.list(),
                new AdapterView.AdapterContextMenuInfo(h.list().getChildAt(position), position, position));
        MenuItem item = null;
        // When several items share the group, the last one is kept; when none does, item stays
        // null and the assertNotNull fails.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                item = menu.getItem(i);
        }
        assertNotNull(item);
        screen().onContextItemSelected(item);
        // settle makes the dialog or the started intent available before the caller checks it.
        h.settle();
    }

    @Test
    public void opensWithItsPlaylistAndBackground() {
        assertEquals(List.of("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
        assertNotNull(((ImageView) screen().findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveTheService() {
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));

        h.click(R.id.next);
        // From Chapter 2, next makes the now-playing text the bare title "Chapter 3".
        assertEquals("Chapter 3", h.audio.getNowPlayingText());
        h.click(R.id.prev);
        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());

        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // The progress is taken as milliseconds, so 30000 must give position 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        h.settle();
        assertEquals(30000, h.audio.getPosition());

        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));

        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));

        // Stop comes from the options menu; afterwards play must be offered again.
        shadowOf(screen()).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void trackInfoAndShareOfARow() {
        // Group 6 on row 1 opens info for Chapter 2; no metadata is registered, so only the title
        // and description are checked.
        pickContextItem(1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reading of chapter 2", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Group 4 on row 2 shares "Listening to Chapter 3" as plain text.
        pickContextItem(2, 4);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Chapter 3", share.getStringExtra(Intent.EXTRA_TEXT));

        h.clickRow(0);
        // The menu share uses the now-playing track, Chapter 1, not the last long-pressed row.
        shadowOf(screen()).clickMenuItem(R.id.share);
        assertEquals("Listening to Chapter 1",
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingAndReturningKeepsTheTrackAndTheModes() {
        h.clickRow(2);
        h.click(R.id.indicator_shuffle_box);
        h.click(R.id.indicator_repeat_box);

        Bundle state = new Bundle();
        // Here the activity is paused before its state is saved, and then taken fully down.
        h.controller.pause().saveInstanceState(state).stop().destroy();
        // From here on every h call and drawableOf reads the reopened screen.
        h = reopen(h, state);

        assertEquals("Chapter 3", h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));
        // The restored row 2 must still read "Playing" and pause must still be offered.
        assertEquals("Playing", h.rowState(2));
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
    }

    /**
     * Keeps the harness's type parameter while building a new harness from the earlier one and the
     * saved bundle.
     */
    private static <T extends Activity> ScreenHarness<T> reopen(ScreenHarness<T> earlier, Bundle state) {
        return new ScreenHarness<T>(earlier, state);
    }

    @Test
    public void rowsFollowTheCacheStateOfThePlayingTrack() {
        h.clickRow(0);
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_1.wav"));
        assertEquals("Playing", h.rowState(0));

        // Switching rows marks the previous file STOPPED and clears its row, while the new file
        // becomes PLAYING.
        h.clickRow(1);
        assertEquals(CacheStatus.STOPPED, h.cache.getStatus("chapter_1.wav"));
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_2.wav"));
        assertEquals("", h.rowState(0));
        assertEquals("Playing", h.rowState(1));

        h.click(R.id.pause);
        assertEquals(CacheStatus.PAUSED, h.cache.getStatus("chapter_2.wav"));
    }
}
