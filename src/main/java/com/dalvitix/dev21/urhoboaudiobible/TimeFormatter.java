package com.dalvitix.dev21.urhoboaudiobible;

import java.util.Locale;

/** Formats a time in milliseconds as M:SS, or H:MM:SS from one hour on. */
public final class TimeFormatter {

   private TimeFormatter() {
   }

   public static String format(int ms) {
      int seconds = ms / 1000;
      int hours = seconds / 3600;
      if (hours > 0)
         return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
