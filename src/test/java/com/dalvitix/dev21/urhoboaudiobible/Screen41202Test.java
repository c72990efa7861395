/*
 * Runs Audio41202 inside a ScreenHarness with live audio and cache services, each asset track
 * registered at 60000 ms. The expected background drawable is passed as a second parameter. Each
 * test gets a new harness, and every harness action settles the main looper and delivers started
 * service intents before the checks. Besides the playlist, controls, share and cache checks, the
 * tests register artist metadata for the first track's asset and expect it in the info dialog.
 * They also check that the service keeps playing across recreation and that pausing leaves the
 * track uncached.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio41202 walked through the jobs of issue 15, with its services bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screen41202Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each parameter row pairs the screen class with the drawable its background bitmap must
        // come from; the constructor receives both.
        return Arrays.asList(new Object[][] {
                { Audio41202.class, R.drawable.audio41202_background_image } });
    }

    private final Class<? extends Activity> screenClass;
    private final int backgroundId;
    private ScreenHarness<? extends Activity> h;

    public Screen41202Test(Class<? extends Activity> screenClass, int backgroundId) {
        this.screenClass = screenClass;
        this.backgroundId = backgroundId;
    }

    @Before
    public void open() throws Exception {
        // Background work (track info, cache sync) runs at once; its results are posted as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Background tasks must run inline before the harness starts the activity.
        h = new ScreenHarness<>(screenClass);
    }

    private String uri(int track) {
        // Maps a zero-based track index to its asset file name: track 0 gives "chapter_1.wav",
        // track 2 gives "chapter_3.wav".
        return "chapter_" + (track + 1) + ".wav";
    }

    /** Builds the row's context menu as the screen does and picks the item of the group. */
    private void pickContextItem(int position, int groupId) throws Exception {
        Context context = h.screen;
        // Loads the framework ContextMenuBuilder by name through reflection and creates it with
        // the screen as context; the screen fills it through its own onCreateContextMenu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(context);
        h.screen.onCreateContextMenu(menu, h.list(),
                new AdapterView.AdapterContextMenuInfo(h.list().getChildAt(position), position, position));
        // The first item in the group is selected and settled on, and the helper returns; with no
        // match the test fails with an AssertionError naming the group.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == groupId) {
                h.screen.onContextItemSelected(item);
                h.settle();
                return;
            }
        }
        throw new AssertionError("no context item of group " + groupId);
    }

    private static String sharedText(Intent intent) {
        // Checks that the intent is a plain-text send before handing back its text.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int indicatorImage(int viewId) {
        ImageView indicator = (ImageView) h.screen.findViewById(viewId);
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsPlaylistAndBackground() {
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), h.rowTitles());
        ImageView background = (ImageView) h.screen.findViewById(R.id.background_image);
        // The background is a BitmapDrawable, and the bitmap's shadow records the resource it was
        // decoded from; that id is compared with the parameter.
        assertEquals(backgroundId,
                shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void controlsDriveTheServiceAndShowIt() {
        h.clickRow(1);
        assertTrue(h.audio.isPlaying());
        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
        assertTrue(h.shown(R.id.pause));

        h.click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));

        h.click(R.id.next);
        assertEquals("Chapter 3", h.text(R.id.track_title).getText().toString());
        h.click(R.id.prev);
        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());

        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        h.settle();
        assertEquals(30000, h.audio.getPosition());
        // 30000 ms is 30 s, which the current-time view shows as "0:30".
        assertEquals("0:30", h.text(R.id.time_current).getText().toString());

        h.click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, h.audio.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicatorImage(R.id.indicator_shuffle));
        assertEquals(h.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        h.click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, indicatorImage(R.id.indicator_repeat));
        assertEquals(h.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        shadowOf(h.screen).clickMenuItem(R.id.stop);
        h.settle();
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void trackInfoAndShareDescribeTheTrack() throws Exception {
        // Opens the first track's asset and registers the artist "Choir" for it. The harness's
        // descriptor transform keys a DataSource by "asset@" plus the start offset, so when the
        // screen opens the same asset with its own descriptor it maps to this metadata.
        AssetFileDescriptor afd = h.app.getAssets().openFd(screenClass.getSimpleName() + "/" + uri(0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        afd.close();

        pickContextItem(0, 6);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chapter 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The artist view shows the registered metadata, while the title and description come from
        // the playlist.
        assertEquals("Choir", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Reading of chapter 1",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Row 2 is shared from its context menu; the options-menu share afterwards follows the
        // playing track, row 1.
        pickContextItem(2, 4);
        assertEquals("Listening to Chapter 3", sharedText(shadowOf(h.screen).getNextStartedActivity()));

        h.clickRow(1);
        shadowOf(h.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chapter 2", sharedText(shadowOf(h.screen).getNextStartedActivity()));
    }

    @Test
    public void leavingAndReturningKeepsTheTrackAndModes() {
        h.clickRow(1);
        h.click(R.id.indicator_shuffle_box);
        h.click(R.id.indicator_repeat_box);

        Bundle state = new Bundle();
        h.controller.pause().saveInstanceState(state).stop().destroy();
        // A raw ScreenHarness, built from the destroyed screen's saved state on the same two
        // services.
        h = new ScreenHarness(h, state);

        assertEquals("Chapter 2", h.text(R.id.track_title).getText().toString());
        assertEquals(h.screen.getString(R.string.playlist_row_playing), h.rowState(1));
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicatorImage(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, indicatorImage(R.id.indicator_repeat));
        // The service is still playing after the screen was destroyed and recreated, and the new
        // screen shows the pause button for it.
        assertTrue(h.audio.isPlaying());
        assertTrue(h.shown(R.id.pause));
    }

    @Test
    public void rowsFollowTheCacheStateOfThePlayingTrack() {
        h.clickRow(0);
        assertEquals(CacheStatus.PLAYING, h.cache.getStatus(uri(0)));
        assertEquals(h.screen.getString(R.string.playlist_row_playing), h.rowState(0));
        // Rows other than the playing one show an empty state.
        assertEquals("", h.rowState(1));

        h.click(R.id.pause);
        assertEquals(CacheStatus.PAUSED, h.cache.getStatus(uri(0)));
        // After a pause the first track is PAUSED and not cached.
        assertFalse(h.cache.isCached(uri(0)));
    }
}
