package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher41180Test {

   @Test
   public void theAppStartsOnAudio41180AndTheListLeadsAwayAndHomeBack() throws Exception {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
      assertEquals(1, launchers.size());
      @SuppressWarnings("unchecked")
      Class<Audio41180> launcher = (Class<Audio41180>) Class.forName(launchers.get(0).activityInfo.name);
      ScreenHarness<Audio41180> h = new ScreenHarness<Audio41180>(launcher);
      ActionBar bar = h.screen.getActionBar();
      assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
      assertEquals(0, bar.getSelectedNavigationIndex());

      bar.setSelectedNavigationItem(15);
      shadowOf(Looper.getMainLooper()).idle();
      Intent opened = shadowOf(h.screen).getNextStartedActivity();
      assertEquals(Facebook38040.class.getName(), opened.getComponent().getClassName());
      assertEquals(0, bar.getSelectedNavigationIndex());

      Facebook38040 web = Robolectric.buildActivity(Facebook38040.class, opened).setup().get();
      shadowOf(web).clickMenuItem(android.R.id.home);
      assertEquals(Audio41180.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
   }
}
