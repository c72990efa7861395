/*
 * Drives the shell screen About35463 through its options menu and its action-bar list navigation.
 * The about dialog must show the version. Each navigation entry whose class name contains .Audio
 * must start that class, and once opened that screen must show the three-chapter playlist with its
 * own entry selected.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellNavigationTest {

    @Test
    public void aboutMenuItemShowsTheAboutDialogWithTheAppVersion() {
        About35463 about = Robolectric.buildActivity(About35463.class).setup().get();

        shadowOf(about).clickMenuItem(R.id.menu_about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyAudioScreenOpensFromTheListWithItsPlaylist() throws Exception {
        About35463 about = Robolectric.buildActivity(About35463.class).setup().get();
        ActionBar bar = about.getActionBar();
        for (int i = 0; i < ActionBarHelper.SCREENS.length; i++) {
            // Entries for other kinds of screen are skipped.
            if (!ActionBarHelper.SCREENS[i].contains(".Audio")) continue;
            bar.setSelectedNavigationItem(i);
            // The selection is handled through the main looper, so the looper must be idled before
            // the started activity can be read.
            shadowOf(Looper.getMainLooper()).idle();
            String opened = shadowOf(about).getNextStartedActivity().getComponent().getClassName();
            assertEquals(ActionBarHelper.SCREENS[i], opened);

            // The class comes back from the intent as a name string, hence the unchecked cast.
            ScreenHarness<Activity> screen = new ScreenHarness<Activity>((Class<Activity>) Class.forName(opened));
            // The screen's class name serves as the failure message.
            assertEquals(opened, Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), screen.rowTitles());
            // Each screen must select its own index in the shared navigation list.
            assertEquals(i, screen.screen.getActionBar().getSelectedNavigationIndex());
        }
    }
}
