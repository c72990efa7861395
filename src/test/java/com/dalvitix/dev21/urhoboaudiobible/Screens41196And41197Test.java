/*
 * Walks Audio41196 and Audio41197 through the same user jobs, once per class from the parameters
 * method. Each test starts from a harness rebuilt after the AsyncTask executor is swapped, so the
 * screen's tasks run on the test thread. Row taps, view clicks, context items and menu items drive
 * the bound services, and the checks read both the services and the views. The restore test builds
 * a second activity from the saved bundle and reads only that instance's views.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens41196And41197Test {

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio41196.class }, { Audio41197.class } });
    }

    /**
     * Fixed by the runner for the whole run, and used for the harness, the asset folder and the
     * rebuild.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * Rebuilt before every test so none inherits another's state.
     */
    private ScreenHarness<? extends Activity> h;

    public Screens41196And41197Test(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        // The screens' AsyncTasks (track info, cache sync) run as soon as they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the override, so tasks started while the screen opens run inline.
        h = new ScreenHarness<>(screenClass);
    }

    /**
     * Gives the resource id behind an ImageView's current drawable.
     */
    private static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsPlaylistAndBackground() {
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
        // Checks only that some background drawable is set, not which one.
        assertNotNull(((ImageView) h.screen.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void tappingARowPlaysItAndTheButtonsDriveTheService() {
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        // While playing, pause must be visible and play hidden, so exactly one of the two is
        // offered.
        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));

        // From Chapter 2, next gives Chapter 3 and previous returns to Chapter 2.
        h.click(R.id.next);
        assertEquals("Chapter 3", h.audio.getCurrentItem().getTitle());
        h.click(R.id.prev);
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());

        SeekBar bar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The progress counts milliseconds: 5000 gives position 5000 and the label "0:05", with
        // the seconds padded to two digits.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        h.settle();
        assertEquals(5000, h.audio.getPosition());
        assertEquals("0:05", h.text(R.id.time_current).getText().toString());

        // Stop comes from the options menu and needs settle before the service is checked.
        shadowOf(h.screen).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatIndicatorsChangeTheModes() {
        h.clickRow(0);
        h.click(R.id.indicator_shuffle_box);
        // The order is read from the service itself rather than from its playlist.
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                imageRes((ImageView) h.screen.findViewById(R.id.indicator_shuffle)));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one,
                imageRes((ImageView) h.screen.findViewById(R.id.indicator_repeat)));
        // The repeat toast is compared with the string resource, not with a literal.
        assertEquals(h.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoAndShareOnARow() throws Exception {
        // The year is keyed by the chapter_1 asset's descriptor, offset and length, and must
        // appear in year_text.
        AssetFileDescriptor afd = h.app.getAssets().openFd(screenClass.getSimpleName() + "/chapter_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        afd.close();
        // Group 6 on row 0 opens the info dialog for Chapter 1.
        h.screen.onContextItemSelected(h.contextItem(0, 6));
        h.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2011", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Reading of chapter 1",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Group 4 on row 1 shares Chapter 2. No settle comes before the started activity is read,
        // so the intent must be started within onContextItemSelected itself.
        h.screen.onContextItemSelected(h.contextItem(1, 4));
        Intent share = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Chapter 2", share.getStringExtra(Intent.EXTRA_TEXT));

        h.clickRow(2);
        // The menu share uses the now-playing track, Chapter 3 after row 2 was tapped.
        shadowOf(h.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chapter 3",
                shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingAndReturningKeepsTheModesAndTheNowPlayingTitle() {
        // Only repeat is changed, so shuffle stays off across the rebuild.
        h.clickRow(1);
        h.click(R.id.indicator_repeat_box);
        Bundle saved = new Bundle();
        h.controller.saveInstanceState(saved).pause().stop().destroy();

        // The new controller is built from the bundle while h keeps the old, destroyed one.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass).setup(saved);
        h.settle();
        Activity screen = again.get();
        assertEquals("Chapter 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_indicator_repeat_one,
                imageRes((ImageView) screen.findViewById(R.id.indicator_repeat)));
        // isShown needs the view and all its ancestors visible, so the pause button must really be
        // on screen.
        assertTrue(screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void withTheCacheBoundRowsShowTheirCacheState() {
        // Only the tapped file is PLAYING and only its row reads "Playing".
        h.clickRow(0);
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_1.wav"));
        assertEquals("Playing", h.rowState(0));
        assertEquals("", h.rowState(1));

        h.click(R.id.pause);
        assertEquals(CacheStatus.PAUSED, h.cache.getStatus("chapter_1.wav"));
    }
}
