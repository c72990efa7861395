/*
 * Finds the launcher activity through the package manager, opens it in a ScreenHarness, and prints
 * its title, its list-navigation state and a tree of its visible views to standard output. It
 * asserts nothing, so it fails only when starting or walking the screen throws.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the activity the manifest marks MAIN/LAUNCHER,
 * with the services bound as a device binds them, and prints what its screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

   @Test
   @SuppressWarnings("unchecked")
   public void start() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      // The first match is taken when several activities handle the launcher intent; an empty
      // result throws.
      String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
      Activity screen = new ScreenHarness<Activity>((Class<Activity>) Class.forName(launcher)).screen;

      System.out.println("Screen: " + launcher + " (" + screen.getTitle() + ")");
      ActionBar bar = screen.getActionBar();
      if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
         System.out.println("Navigation: \"" + ActionBarHelper.getTitle(screen, bar.getSelectedNavigationIndex())
               + "\" selected, " + bar.getNavigationItemCount() + " entries");
      // Printing starts at the content frame, so the window decor is left out.
      View content = screen.findViewById(android.R.id.content);
      System.out.println("Shows:");
      print(screen, content, "  ");
   }

   /** A row's texts, joined. */
   private static String texts(View view) {
      // A text view gives its text; a group gives its children's non-empty texts, depth first,
      // joined with " | ", so a row with title Chapter 1 and an empty state prints just Chapter 1;
      // any other view gives an empty string.
      if (view instanceof TextView)
         return ((TextView) view).getText().toString();
      String all = "";
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         String text = texts(((ViewGroup) view).getChildAt(i));
         if (text.length() > 0)
            all += (all.length() > 0 ? " | " : "") + text;
      }
      return all;
   }

   /** The visible views that have an id or show a text, a list with its rows. */
   private static void print(Activity screen, View view, String indent) {
      // An invisible view hides its whole subtree, not just its own line.
      if (view.getVisibility() != View.VISIBLE)
         return;
      // Views without an id get no name; a view prints a line only if it has an id, text, image,
      // description or disabled state.
      String line = view.getId() > 0 ? screen.getResources().getResourceEntryName(view.getId()) : "";
      if (view instanceof TextView && ((TextView) view).getText().length() > 0)
         line += " \"" + ((TextView) view).getText() + "\"";
      if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
         Drawable image = ((ImageView) view).getDrawable();
         int res = shadowOf(image).getCreatedFromResId();
         // A drawable not created from a resource reports 0 and prints as [image].
         line += " [" + (res > 0 ? screen.getResources().getResourceEntryName(res) : "image") + "]";
      }
      if (view.getContentDescription() != null)
         line += " (" + view.getContentDescription() + ")";
      if (!view.isEnabled())
         line += " disabled";
      // trim drops the leading space left when a view has text but no id.
      if (line.length() > 0)
         System.out.println(indent + line.trim());
      // Rows of a list come from its adapter, each built fresh for printing, so rows scrolled out
      // of view are printed too; the list's own child views are not walked.
      if (view instanceof AdapterView) {
         ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
         for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            System.out.println(indent + "  " + (i + 1) + ". " + texts(adapter.getView(i, null, (ViewGroup) view)));
      }
      else if (view instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            print(screen, ((ViewGroup) view).getChildAt(i), indent + (line.length() > 0 ? "  " : ""));
   }
}
