/*
 * The first task run comes one interval after start(). Each run then reposts this object, so runs
 * are 500 ms apart plus the task's own running time.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public final class ProgressHelper implements Runnable {

   private static final long INTERVAL_MS = 500;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;
   private boolean running;

   public ProgressHelper(Runnable task) {
      this.task = task;
   }

   public void start() {
      // Without this guard, a second start would queue a second repost chain.
      if (!running) {
         running = true;
         handler.postDelayed(this, INTERVAL_MS);
      }
   }

   public void stop() {
      running = false;
      handler.removeCallbacks(this);
   }

   @Override
   public void run() {
      // If the task itself calls stop(), the repost below still happens; this check makes that
      // last queued run do nothing.
      if (running) {
         task.run();
         handler.postDelayed(this, INTERVAL_MS);
      }
   }
}
