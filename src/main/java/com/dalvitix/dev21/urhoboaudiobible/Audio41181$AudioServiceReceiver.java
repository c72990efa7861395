/*
 * Turns the player service's broadcasts into screen updates for one Audio41181, which registers it
 * in onStart for five actions and unregisters it in onStop. Nothing happens unless isPlaybackReady
 * holds, so broadcasts about another playlist leave this screen alone. STATE_CHANGED drives the
 * buttons, seek bar, time blinking and title, then redraws the rows and restarts the cache sync.
 * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio41181$AudioServiceReceiver extends BroadcastReceiver {
   final Audio41181 activity;

   public Audio41181$AudioServiceReceiver(Audio41181 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(this.activity.isPlaybackReady()) {
         if("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);

            // valueOf needs the exact constant name: a missing STATE extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            switch(PlaybackState.valueOf(state)) {
            // A new track starts at zero: the title comes from the service, the pause button shows
            // and the elapsed time is reset to 0:00.
            case Preparing:
               if(this.activity.audioService != null) {
                  this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
               }
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlinking();

               if (this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }

               this.activity.setCurrentTime("0:00");
               break;
            case Stopped:
               this.activity.resetPlaybackPosition();
               this.activity.updatePlayPauseButtons(false);
               this.activity.stopTimeBlinking();

               // The title is blanked only when it is not the no_track placeholder, so that
               // placeholder stays visible after a stop.
               if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  this.activity.setTrackTitle("");
               }
               break;
            case Playing:
               this.activity.updateSeekBar();
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlinking();
               break;
            // Paused: the play button returns and the elapsed time starts blinking.
            case Paused:
               this.activity.updatePlayPauseButtons(false);
               this.activity.startTimeBlinking();
               break;
            default:
               break;
            }

            // The rows are redrawn after every state change so they show the new state.
            BaseAdapter adapter2 = (BaseAdapter)this.activity.getListAdapter();
            if(adapter2 != null) {
               adapter2.notifyDataSetChanged();
            }

            this.activity.runCacheSync();
         } else if("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               // A missing extra gives 0 and moves the bar back to the start.
               int position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText != null && nowPlayingText.length() != 0) {
               // A non-empty text is dropped while the service is stopped and a real title is
               // shown, so a stopped screen stays blank rather than showing old text.
               if(this.activity.audioService != null && this.activity.audioService.getPlaybackState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               // An empty or missing text shows the no_track placeholder.
               nowPlayingText = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(nowPlayingText);
         } else if(!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            if("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  this.activity.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
}
