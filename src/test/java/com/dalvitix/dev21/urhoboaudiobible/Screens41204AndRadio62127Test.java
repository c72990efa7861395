package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Screens41204AndRadio62127Test {

    private ScreenHarness<Audio41204> h;

    @Before
    public void openScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        h = new ScreenHarness<Audio41204>(Audio41204.class);
    }

    @Test
    public void opensWithItsPlaylistAndBackground() {
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
        ImageView background = (ImageView) h.screen.findViewById(R.id.background_image);
        assertEquals(R.drawable.audio41204_background_image,
                shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());
        assertEquals(h.audio.getNowPlayingText(), h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));

        SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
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
        shadowOf(h.screen).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());

        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlaylist().getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(
                ((ImageView) h.screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(
                ((ImageView) h.screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTheTrackAndShareSendsIt() {
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        h.screen.onContextItemSelected(info);
        h.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reading of chapter 2",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        h.screen.onContextItemSelected(share);
        Intent sent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Chapter 3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void returningKeepsTheModesTheTrackAndItsRow() {
        h.clickRow(2);
        h.click(R.id.indicator_repeat_box);
        String title = h.text(R.id.track_title).getText().toString();

        Bundle state = new Bundle();
        h.controller.saveInstanceState(state).pause().stop().destroy();
        Audio41204 back = Robolectric.buildActivity(Audio41204.class).setup(state).get();
        h.settle();

        assertEquals(title, ((TextView) back.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(
                ((ImageView) back.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(RepeatMode.ONE_TRACK, back.playlist.getRepeatMode());
        assertTrue(back.findViewById(R.id.pause).isShown());
    }

    @Test
    public void withTheCacheBoundThePlayingRowShowsItsState() {
        h.clickRow(0);
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_1.wav"));
        assertEquals("Playing", h.rowState(0));
        assertEquals("", h.rowState(1));
    }
}
