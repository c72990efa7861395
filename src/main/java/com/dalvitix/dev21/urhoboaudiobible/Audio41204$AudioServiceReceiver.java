/*
 * Turns audio service broadcasts into updates on the Audio41204 screen, but only while the service
 * is playing that screen's playlist. State changes set the title, the play/pause buttons, the seek
 * bar and the blinking time, then redraw the list rows and resync cache state. Position,
 * now-playing text and error broadcasts each update a single widget.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Audio service receiver */
public class Audio41204$AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Screen whose widgets and fields every handled broadcast updates; set once in the
         * constructor.
         */
        final Audio41204 audio;

        public Audio41204$AudioServiceReceiver(Audio41204 audio) {
            this.audio = audio;
        }

        /**
         * Maps the STATE extra to a PlaybackState constant by exact name. A missing or unknown
         * name gives null, which makes onReceive ignore the broadcast instead of throwing.
         */
        private static PlaybackState parseState(String s) {
            if(s == null)
                return null;
            try {
                return PlaybackState.valueOf(s);
            } catch(IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving while there is no service, no playlist or a different playlist
            // are dropped here, so these controls do not follow another list's playback.
            if(audio.isPlayingFromPlaylist()) {
                if("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                    int playerType = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    PlaybackState state = parseState(s);
                    if(state == null)
                        return;
                    switch(state) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops any blinking and puts the bar and time back to 0:00.
                        case Preparing:
                            if(audio.audioService != null)
                                audio.setTrackTitle(audio.audioService.getNowPlayingText());
                            audio.updatePlayPauseButtons(true);

                            audio.stopTimeBlinking();
                            if(audio.seekBar != null)
                                audio.seekBar.setProgress(0);
                            audio.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            audio.resetSeekBar();
                            audio.updatePlayPauseButtons(false);

                            audio.stopTimeBlinking();
                            // On stop the title is cleared, unless it already shows the no-track
                            // text, which is then kept.
                            if(audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
                                audio.setTrackTitle("");
                            break;
                        case Playing:
                            audio.updateSeekBar();
                            audio.updatePlayPauseButtons(true);

                            audio.stopTimeBlinking();
                            break;
                        // Paused keeps the current position but blinks the time display.
                        case Paused:
                            audio.updatePlayPauseButtons(false);
                            audio.startTimeBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every parsed state so each row can reflect the new
                    // playback state.
                    BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    audio.syncCacheState();
                } else if("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    // Skipped while the screen holds no seek bar reference; a missing position
                    // extra counts as 0.
                    if(audio.seekBar != null) {
                        int position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                        audio.seekBar.setProgress(position);
                        String s = TimeFormatter.format(position);
                        audio.setCurrentTime(s);
                    }
                } else if("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text falls back to the no-track string. Non-empty text is
                    // blanked when the service has stopped and the title shows something other
                    // than no-track, matching the Stopped branch above.
                    if(s==null || s.length()==0)
                        s = audio.getString(R.string.no_track);
                    else {
                        if(audio.audioService != null && audio.audioService.getPlaybackState()==PlaybackState.Stopped) {
                            if(audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
                                s = "";
                        }
                    }

                    audio.setTrackTitle(s);
                } else if("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a broadcast without a message leaves the
                    // title as it is.
                    String s = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                    if(s != null)
                        audio.setTrackTitle(s);
                }
            }
        }
    }
