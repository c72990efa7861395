/*
 * Runs the same user-flow tests against two audio screens, once for each class the parameters
 * method supplies. Before each test the AsyncTask executor is swapped and a fresh harness is built
 * for the current class. Each test acts through the harness, by tapping rows, clicking views and
 * picking context or menu items. It then checks both the bound audio and cache services and the
 * views. Steps that start work on the screen are followed by settle before anything is checked.
 * The restore test takes the activity down and reads the views of a second instance built from the
 * saved bundle.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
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
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio41194 and Audio41195 walked through the same user steps, each with its services bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens41194And41195Test {

    /**
     * The "{0}" pattern puts each row's screen class into the test name, so a failure shows which
     * screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument, so two rows make every test run twice.
        return Arrays.asList(new Object[][] { { Audio41194.class }, { Audio41195.class } });
    }

    /**
     * Set once per run and used to build the harness, to form asset paths and resource names, and
     * to rebuild the screen in the restore test.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * Rebuilt in setUp, so a test never reads views or service state left by another test.
     */
    private ScreenHarness<? extends Activity> h;

    public Screens41194And41195Test(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // The screens' background work (track info, cache sync) runs as the device would finish it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Built after the executor override, so tasks the screen starts while opening already run
        // inline.
        h = new ScreenHarness<>(screenClass);
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, so images can be
     * compared with R.drawable ids.
     */
    private int drawableOf(int imageViewId) {
        return shadowOf(((ImageView) h.screen.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsPlaylistAndBackground() {
        // The selected navigation entry must be this screen's position in ActionBarHelper.SCREENS,
        // looked up by its fully qualified class name; a class missing from that list gives
        // indexOf -1.
        assertEquals(Arrays.asList(ActionBarHelper.SCREENS).indexOf(screenClass.getName()),
                h.screen.getActionBar().getSelectedNavigationIndex());
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
        // The background is looked up by name: Audio41194 gives "audio41194_background_image",
        // which getIdentifier resolves among the package's drawables.
        String background = screenClass.getSimpleName().toLowerCase() + "_background_image";
        assertEquals(h.screen.getResources().getIdentifier(background, "drawable", h.screen.getPackageName()),
                drawableOf(R.id.background_image));
    }

    @Test
    public void rowsAndControlsDriveTheService() {
        // Row 1 is the second row, so the service must report Chapter 2 and the title view must
        // show exactly the service's now-playing text.
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());
        assertEquals(h.audio.getNowPlayingText(), h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));
        h.click(R.id.play);
        assertTrue(h.audio.isPlaying());

        // With shuffle still off, next from Chapter 2 gives Chapter 3 and previous returns to
        // Chapter 2.
        h.click(R.id.next);
        assertEquals("Chapter 3", h.audio.getCurrentItem().getTitle());
        h.click(R.id.prev);
        assertEquals("Chapter 2", h.audio.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The
        // progress is taken as milliseconds, so 30000 becomes position 30000 and the label "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        h.settle();
        assertEquals(30000, h.audio.getPosition());
        assertEquals("0:30", h.text(R.id.time_current).getText().toString());

        // One click on the box must change three things together: the playlist order, the
        // indicator image and the toast.
        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlaylist().getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The first repeat click picks repeating one track.
        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // Stop is reached through the options menu; after it the play button must be offered
        // again.
        shadowOf(h.screen).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void trackInfoShowsTheTrackAndShareSendsIt() throws Exception {
        // The metadata is keyed by this screen's asset descriptor, start offset and length, so the
        // artist is found only when the same asset region is read.
        AssetFileDescriptor afd = h.app.getAssets().openFd(screenClass.getSimpleName() + "/chapter_3.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        afd.close();

        // Group 6 on row 2 opens the track-info dialog, filled from Chapter 3.
        h.screen.onContextItemSelected(h.contextItem(2, 6));
        h.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Choir", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Reading of chapter 3",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Group 4 on the same row shares a plain-text ACTION_SEND reading "Listening to " plus the
        // title.
        h.screen.onContextItemSelected(h.contextItem(2, 4));
        h.settle();
        Intent share = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Chapter 3", share.getStringExtra(Intent.EXTRA_TEXT));

        h.clickRow(0);
        // The menu share follows the now-playing track, which is Chapter 1 after row 0 was tapped,
        // and not the row that was long-pressed.
        shadowOf(h.screen).clickMenuItem(R.id.share);
        share = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + h.audio.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void returningKeepsTheModesAndTheNowPlayingTitle() {
        h.clickRow(2);
        h.click(R.id.indicator_shuffle_box);
        h.click(R.id.indicator_repeat_box);
        String title = h.text(R.id.track_title).getText().toString();

        Bundle saved = new Bundle();
        // State is saved while the screen is still resumed, then the activity is taken fully down
        // before a new one is set up from the bundle.
        h.controller.saveInstanceState(saved).pause().stop().destroy();
        Activity again = Robolectric.buildActivity(screenClass).setup(saved).get();
        h.settle();

        // The new instance must show the same title, offer pause while playback goes on, and show
        // both indicators as they were set.
        assertEquals(title, ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_one,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // These checks go through the first harness's audio, so the order and the track must still
        // hold there after that screen was destroyed.
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlaylist().getPlayOrder());
        assertEquals("Chapter 3", h.audio.getCurrentItem().getTitle());
    }

    @Test
    public void withTheCacheBoundRowsShowTheirCacheState() {
        // Only the tapped file is marked PLAYING, and only its row reads "Playing"; the other rows
        // are empty.
        h.clickRow(0);
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus("chapter_1.wav"));
        assertEquals("Playing", h.rowState(0));
        assertEquals("", h.rowState(1));

        h.click(R.id.pause);
        assertEquals(CacheStatus.PAUSED, h.cache.getStatus("chapter_1.wav"));
    }
}
