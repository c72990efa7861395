package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;

/** The screens' playback-mode preference. */
public final class PodcastPreferences {

   private static final String PREFERENCES = "com.dalvitix.dev21.urhoboaudiobible.PodcastPreferences";
   private static final String PLAYER_TYPE = "com.dalvitix.dev21.urhoboaudiobible.PLAYER_TYPE";

   private PodcastPreferences() {
   }

   /** The stored player type, STREAM when none is stored. */
   public static PlayerType getPlayerType(Context context) {
      return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
   }
}
