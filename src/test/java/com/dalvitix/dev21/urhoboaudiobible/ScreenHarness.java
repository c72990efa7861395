package com.dalvitix.dev21.urhoboaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as the device would: the audio and cache services are created and handed to the screen's
 * bindings, the service intents the screen starts are delivered to them, and the device knows the media of the
 * screen's tracks (each lasts DURATION ms).
 */
final class ScreenHarness<T extends Activity> {
   static final int DURATION = 60000;

   final Application app = RuntimeEnvironment.getApplication();
   final AudioService audio;
   final AudioCacheService cache;
   final ActivityController<T> controller;
   final T screen;

   ScreenHarness(Class<T> screenClass) throws IOException {
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      String folder = screenClass.getSimpleName();
      for (String file : app.getAssets().list(folder)) {
         AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file);
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
               afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
         afd.close();
      }
      cache = Robolectric.buildService(AudioCacheService.class).create().get();
      ShadowApplication shadowApp = shadowOf(app);
      // Robolectric keeps one default binding: the audio service is the default, and the cache
      // service answers the plain intent the screens and the audio service bind it with.
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
      audio = Robolectric.buildService(AudioService.class).create().get();
      shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.onBind(new Intent()));
      controller = Robolectric.buildActivity(screenClass).setup();
      screen = controller.get();
      settle();
   }

   /** The screen created again from the state an earlier one saved, on that one's services. */
   @SuppressWarnings("unchecked")
   ScreenHarness(ScreenHarness<T> earlier, Bundle saved) {
      audio = earlier.audio;
      cache = earlier.cache;
      controller = Robolectric.buildActivity((Class<T>) earlier.screen.getClass()).setup(saved);
      screen = controller.get();
      settle();
   }

   /** The user leaves the screen (its state saved, the screen destroyed) and comes back to a new one. */
   ScreenHarness<T> leaveAndReturn() {
      Bundle saved = new Bundle();
      controller.pause().saveInstanceState(saved).stop().destroy();
      settle();
      return new ScreenHarness<T>(this, saved);
   }

   /** The context menu the screen builds for a row (long press), as a plain menu. */
   Menu contextMenu(int position) {
      final RoboMenu menu = new RoboMenu(screen);
      ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
            new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
               Method target = findMenuMethod(method);
               return target != null ? target.invoke(menu, args) : proxy;
            });
      View row = list().getAdapter().getView(position, null, list());
      screen.onCreateContextMenu(contextMenu, list(),
            new AdapterView.AdapterContextMenuInfo(row, position, position));
      return menu;
   }

   /** The context menu item of the given group for a row. */
   MenuItem contextItem(int position, int groupId) {
      Menu menu = contextMenu(position);
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == groupId)
            return menu.getItem(i);
      }
      return null;
   }

   private static Method findMenuMethod(Method method) {
      if (method.getDeclaringClass() != Menu.class && method.getDeclaringClass() != Object.class)
         return null;
      try {
         return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes());
      } catch (NoSuchMethodException e) {
         return null;
      }
   }

   /** Lets the main looper run, and delivers the audio and cache service intents the screen started. */
   void settle() {
      for (int round = 0; round < 10; round++) {
         shadowOf(Looper.getMainLooper()).idle();
         Intent started = shadowOf(app).getNextStartedService();
         if (started == null)
            return;
         // Robolectric also records bind intents here; those without an action start nothing.
         if (started.getAction() == null)
            continue;
         String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
         if (target.equals(AudioService.class.getName()))
            audio.onStartCommand(started, 0, 1);
         else if (target.equals(AudioCacheService.class.getName()))
            cache.onStartCommand(started, 0, 1);
      }
   }

   ListView list() {
      return (ListView) screen.findViewById(android.R.id.list);
   }

   /** The row texts as the list shows them. */
   List<String> rowTitles() {
      ListAdapter adapter = list().getAdapter();
      List<String> titles = new ArrayList<String>();
      for (int i = 0; i < adapter.getCount(); i++) {
         View row = adapter.getView(i, null, list());
         titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
      }
      return titles;
   }

   String rowState(int position) {
      View row = list().getAdapter().getView(position, null, list());
      return ((TextView) row.findViewById(R.id.row_state)).getText().toString();
   }

   void clickRow(int position) {
      shadowOf(list()).performItemClick(position);
      settle();
   }

   void click(int viewId) {
      screen.findViewById(viewId).performClick();
      settle();
   }

   TextView text(int viewId) {
      return (TextView) screen.findViewById(viewId);
   }

   boolean shown(int viewId) {
      View view = screen.findViewById(viewId);
      return view != null && view.getVisibility() == View.VISIBLE;
   }
}
