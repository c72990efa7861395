package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's navigation: the list of screens shown in the action bar's list navigation, the shared
 * options menu and the home/up button.
 */
final class ActionBarHelper {

    /** The app's screens in navigation order; the index of a screen is its place in this list. */
    static final String[] SCREENS = {
            "com.dalvitix.dev21.urhoboaudiobible.Audio41180",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41181",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41182",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41183",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41184",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41185",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41186",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41187",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41188",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41189",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41190",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41191",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41193",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41194",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41196",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41197",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41198",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41199",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41200",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41201",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41202",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41203",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41204",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41205",
            "com.dalvitix.dev21.urhoboaudiobible.Audio41206",
            "com.dalvitix.dev21.urhoboaudiobible.Radio62127",
            "com.dalvitix.dev21.urhoboaudiobible.Facebook38040",
            "com.dalvitix.dev21.urhoboaudiobible.About35463",
            "com.dalvitix.dev21.urhoboaudiobible.Market24437",
    };

    /** Market24437 is not an activity: picking it runs its store intent. */
    private static final String MARKET = "com.dalvitix.dev21.urhoboaudiobible.Market24437";

    private ActionBarHelper() {
    }

    /** The screen's index in the navigation list, or -1 for a class that is not in it. */
    static int getThemeIndex(Context context) {
        String name = context.getClass().getName();
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].equals(name)) return i;
        }
        return -1;
    }

    static void setup(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Puts the action bar into list navigation over the screen titles, this screen selected. */
    static void applyTheme(final Activity activity, final ActionBar actionBar, final int index) {
        if (index < 0) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item, activity.getResources().getStringArray(R.array.shell_screen_titles));
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long id) {
                if (position == index) return false;
                openScreen(activity, position);
                // This screen stays the selected entry for when the user comes back.
                actionBar.setSelectedNavigationItem(index);
                return true;
            }
        });
        actionBar.setSelectedNavigationItem(index);
    }

    /** Selects the screen's own entry again, on every onStart. */
    static void updateActionBar(ActionBar actionBar, int index) {
        if (index >= 0 && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    static void addMenuItems(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.shell_options_menu, menu);
    }

    /** Handles home/up (opens the first screen) and the shared items; false for any other item. */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.startActivity(homeIntent(activity));
            return true;
        }
        if (id == R.id.menu_about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /** The title of the screen at index, or the app name for an index outside the list. */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.shell_screen_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** The screen "up" leads to: an Intent for the first screen, or null for the first screen. */
    static Object findParent(Activity activity) {
        return getThemeIndex(activity) > 0 ? homeIntent(activity) : null;
    }

    static void openScreen(Context context, int index) {
        if (MARKET.equals(SCREENS[index])) {
            new Market24437().runIntent(context);
        } else {
            context.startActivity(new Intent().setClassName(context, SCREENS[index]));
        }
    }

    private static Intent homeIntent(Context context) {
        // Back to the first screen's running instance, closing the screens opened above it.
        return new Intent().setClassName(context, SCREENS[0])
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
