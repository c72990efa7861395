package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it. Screens bind it, give it their playlist and start it with
 * the PLAY / PAUSE / STOP / NEXT / PREVIOUS actions; it answers with broadcasts: STATE_CHANGED
 * (STATE = PlaybackState name, PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 * An asset track opens at folder/uri in the assets, a downloadable track plays from the cache
 * when AudioCacheService holds its file and is streamed otherwise; a live stream cannot seek.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ServiceConnection {

   private static final String ACTION_PLAY = "com.dalvitix.dev21.urhoboaudiobible.audio.action.PLAY";
   private static final String ACTION_PAUSE = "com.dalvitix.dev21.urhoboaudiobible.audio.action.PAUSE";
   private static final String ACTION_STOP = "com.dalvitix.dev21.urhoboaudiobible.audio.action.STOP";
   private static final String ACTION_NEXT = "com.dalvitix.dev21.urhoboaudiobible.audio.action.NEXT";
   private static final String ACTION_PREVIOUS = "com.dalvitix.dev21.urhoboaudiobible.audio.action.PREVIOUS";
   private static final String ACTION_URL = "com.dalvitix.dev21.urhoboaudiobible.audio.action.URL";
   private static final String ACTION_PAUSE_IF_PLAYING = "com.dalvitix.dev21.urhoboaudiobible.audio.action.PAUSE_IF_PLAYING";
   private static final String ACTION_PLAY_IF_PAUSED = "com.dalvitix.dev21.urhoboaudiobible.audio.action.PLAY_IF_PAUSED";

   private static final String EXTRA_TRACK_INDEX = "com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE";
   private static final String EXTRA_STATE = "com.dalvitix.dev21.urhoboaudiobible.extra.STATE";
   private static final String EXTRA_SEEK_POSITION = "com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE";

   private static final String BROADCAST_STATE_CHANGED = "com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR";

   private static final String NOTIFICATION_CHANNEL = "com.dalvitix.dev21.urhoboaudiobible.audio";
   private static final int NOTIFICATION_ID = 1;

   FocusState focusState = FocusState.NoFocusNoDuck;
   AudioFocusHelper audioFocus;
   PlaybackState playbackState = PlaybackState.Stopped;
   AudioPlayer player;

   private Playlist playlist;
   /** The item being prepared or played; null when stopped. */
   private AudioItem currentItem;
   private boolean streaming;
   private int playerType;
   private boolean autoPlay;
   private boolean extensionEnabled;
   private AudioCacheService cacheService;

   /* Start-intent actions; a subclass answers to its own. */

   public String getPlayAction() {
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }

   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   /* Playlist and modes */

   /** The playlist being played; null until a screen hands one over. */
   public Playlist getPlaylist() {
      return playlist;
   }

   /** Adopts the screen's playlist object itself; the next PLAY picks its track from it. */
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public AudioItem getCurrentItem() {
      return currentItem;
   }

   /** The screen's player type code (0 list screens, 3 radio), echoed in STATE_CHANGED. */
   public void setPlayerType(int playerType) {
      this.playerType = playerType;
   }

   int getPlayerType() {
      return playerType;
   }

   int getSecondaryType() {
      return 0;
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public boolean isExtensionEnabled() {
      return extensionEnabled;
   }

   public RepeatMode getRepeatMode() {
      return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
   }

   public void setRepeatMode(RepeatMode repeatMode) {
      if (playlist != null)
         playlist.setRepeatMode(repeatMode);
   }

   public PlayOrder getPlayOrder() {
      return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
   }

   /* State */

   public PlaybackState getPlaybackState() {
      return playbackState;
   }

   public boolean isPlaying() {
      return playbackState == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return playbackState == PlaybackState.Paused;
   }

   public boolean isStopped() {
      return playbackState == PlaybackState.Stopped;
   }

   /** A track is prepared: its duration, position and now-playing text are valid. */
   public boolean isPrepared() {
      return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
   }

   /** The current track comes from a remote URL, not from the assets or the cache. */
   public boolean isStreaming() {
      return currentItem != null && streaming;
   }

   /** Position in ms, -1 when no track is prepared. */
   public int getPosition() {
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
   public int getDuration() {
      return isPrepared() && player.isSupported(PlayerFeature.SEEK_TO) ? player.getDuration() : -1;
   }

   public void seekTo(int ms) {
      if (isPrepared() && player.isSupported(PlayerFeature.SEEK_TO)) {
         player.seekTo(ms);
         onSeekPosition(currentItem.getUri(), ms);

         Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
         intent.putExtra(EXTRA_SEEK_POSITION, ms);
         broadcast(intent);
      }
   }

   /** The title of the current track (its uri when it has none), "" when none. */
   public String getNowPlayingText() {
      if (currentItem == null)
         return "";
      return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
   }

   /* Commands */

   /**
   * Plays the TRACK_INDEX item of the playlist (the current one, or the first, when the index is
   * not valid). The paused track resumes; the track already playing goes on.
   */
   void play(Intent intent) {
      if (intent.hasExtra(EXTRA_PLAYER_TYPE))
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      boolean known = playlist != null && playlist.isValidIndex(index);
      if (currentItem != null && (known ? AudioItem.isSameItem(playlist.getItem(index), currentItem) : index == -1)) {
         if (playbackState == PlaybackState.Paused)
            resume();
         return;
      }

      if (playlist == null || playlist.size() == 0)
         return;
      if (!known)
         index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
      playlist.setCurrentIndex(index);
      prepare(playlist.getItem(index));
   }

   /** Plays the URL in the intent's data on its own, outside the playlist. */
   void playUrl(Intent intent) {
      String url = intent.getDataString();
      if (url != null)
         prepare(new AudioItem(url, "", "", TrackType.FILE));
   }

   void playIfPaused(Intent intent) {
      if (playbackState == PlaybackState.Paused)
         play(intent);
   }

   /** Pauses the playing track; abandonFocus gives audio focus back (a user's pause). */
   void pause(boolean abandonFocus) {
      if (playbackState != PlaybackState.Playing)
         return;

      player.pause();
      onSeekPosition(currentItem.getUri(), player.getCurrentPosition());
      setPlaybackState(PlaybackState.Paused);
      onPause();

      if (abandonFocus && audioFocus != null) {
         audioFocus.abandonFocus();
         focusState = FocusState.NoFocusNoDuck;
      }
   }

   void pauseIfPlaying() {
      if (playbackState == PlaybackState.Playing)
         pause(false);
   }

   /** Next track in play order; past the last one (no repeat) playback stops. */
   void skip() {
      if (playlist == null)
         return;
      playlist.advance(AdvanceReason.MANUAL);
      playCurrent();
   }

   /** Previous track in play order. */
   void rewind() {
      if (playlist == null)
         return;
      playlist.previous();
      playCurrent();
   }

   void stop() {
      if (player != null) {
         player.release();
         player = null;
         onRelease();
      }
      leaveCurrentItem();
      currentItem = null;
      streaming = false;
      setPlaybackState(PlaybackState.Stopped);
      onStop();

      if (audioFocus != null)
         audioFocus.abandonFocus();
      focusState = FocusState.NoFocusNoDuck;
      stopForeground(true);
      stopSelf();
   }

   private void resume() {
      updateFocus();
      player.start();
      setPlaybackState(PlaybackState.Playing);
      onPlay();
   }

   private void playCurrent() {
      if (playlist.isValidIndex(playlist.getCurrentIndex()))
         prepare(playlist.getItem(playlist.getCurrentIndex()));
      else
         stop();
   }

   /** Opens the item's source and prepares it asynchronously; onPrepared starts it. */
   private void prepare(AudioItem item) {
      if (player == null) {
         player = new AudioPlayer();
         player.setAudioStreamType(AudioManager.STREAM_MUSIC);
         player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
         player.setOnPreparedListener(this);
         player.setOnCompletionListener(this);
         player.setOnErrorListener(this);
      }
      else
         player.reset();

      leaveCurrentItem();
      currentItem = item;
      streaming = false;
      player.seekable = !item.getType().isLiveStream();
      setPlaybackState(PlaybackState.Preparing);
      broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
      broadcast(text);

      try {
         if (item.isAsset()) {
            String folder = playlist != null ? playlist.getFolder() : null;
            String path = folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
            AssetFileDescriptor afd = getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
         }
         else {
            String cached = item.getType().isLiveStream() ? null : getCachedFile(item.getUri());
            streaming = cached == null;
            player.setDataSource(streaming ? item.getUri() : cached);
         }
      }
      catch (IOException e) {
         fail();
         return;
      }
      onSourceChanged(item.getUri());
      player.prepareAsync();
   }

   /** The track being left shows as stopped in the cache, so that no row keeps it lit. */
   private void leaveCurrentItem() {
      if (currentItem != null && cacheService != null)
         cacheService.setStatus(currentItem.getUri(), CacheStatus.STOPPED);
   }

   /** The cache's file for the uri, or null when AudioCacheService does not hold it. */
   private String getCachedFile(String uri) {
      if (cacheService != null && cacheService.isCached(uri)) {
         String path = cacheService.getFilePath(uri);
         if (new File(path).exists())
            return path;
      }
      return null;
   }

   /** Stops, then reports that the current track cannot be played. */
   private void fail() {
      String message = getString(R.string.audio_error_unable_to_play, getNowPlayingText());
      stop();
      Intent intent = new Intent(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      broadcast(intent);
   }

   void setPlaybackState(PlaybackState state) {
      playbackState = state;
      if (playlist != null)
         playlist.setPlaybackState(state);

      Intent intent = new Intent(BROADCAST_STATE_CHANGED);
      intent.putExtra(EXTRA_STATE, state.name());
      intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
      broadcast(intent);
   }

   private void broadcast(Intent intent) {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(intent);
   }

   /** Keeps the service in the foreground with an ongoing notification showing the text. */
   void showNotification(String text) {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      PendingIntent content = PendingIntent.getActivity(this, 0, launch,
            Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      Notification notification;
      if (Build.VERSION.SDK_INT >= 26) {
         ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
               new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
                     NotificationManager.IMPORTANCE_LOW));
         notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
               .setSmallIcon(R.drawable.ic_launcher_icon).setContentTitle(getString(R.string.app_name))
               .setContentText(text).setContentIntent(content).setOngoing(true).build();
      }
      else
         notification = new NotificationCompat.Builder(this)
               .setSmallIcon(R.drawable.ic_launcher_icon).setContentTitle(getString(R.string.app_name))
               .setContentText(text).setContentIntent(content).setOngoing(true).getNotification();
      startForeground(NOTIFICATION_ID, notification);
   }

   /** The prepared track starts, with audio focus asked for first. */
   void onPlaybackReady() {
      updateFocus();
      player.start();
      onPlay();
   }

   void updateFocus() {
      if (focusState != FocusState.Focused && audioFocus != null
            && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
         focusState = FocusState.Focused;
   }

   /** From AudioFocusHelper: lowers the volume on a duckable loss, pauses on any other loss. */
   void onFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
         focusState = FocusState.Focused;
         if (player != null)
            player.setVolume(1.0f, 1.0f);
      }
      else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
         focusState = FocusState.NoFocusCanDuck;
         if (player != null)
            player.setVolume(0.1f, 0.1f);
      }
      else {
         focusState = FocusState.NoFocusNoDuck;
         pauseIfPlaying();
      }
   }

   /* Hooks for subclasses: a new source, a saved position, play/pause/stop, player released. */

   protected void onSourceChanged(String source) {
   }

   protected void onSeekPosition(String source, long position) {
   }

   protected void onPlay() {
   }

   protected void onPause() {
   }

   protected void onStop() {
   }

   protected void onRelease() {
   }

   /* MediaPlayer listeners */

   @Override
   public void onPrepared(MediaPlayer mp) {
      setPlaybackState(PlaybackState.Playing);

      showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
      onPlaybackReady();
   }

   /** Moves on in play order: the same track again under ONE_TRACK, stop after the last. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      if (playlist == null) {
         stop();
         return;
      }
      playlist.advance(AdvanceReason.COMPLETED);
      playCurrent();
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      fail();
      return true;
   }

   /* AudioCacheService connection: tells which downloads are on disk. */

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
      if (binder instanceof ServiceBinder)
         cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
   }

   /* Service */

   @Override
   public void onCreate() {
      super.onCreate();
      if (Build.VERSION.SDK_INT >= 8)
         audioFocus = new AudioFocusHelper(this);
      bindService(new Intent(this, AudioCacheService.class), this, 0);
   }

   @Override
   public IBinder onBind(Intent intent) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      return new ServiceBinder(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();

         if (getPlayAction().equals(action))
            play(intent);
         else if (getPauseAction().equals(action))
            pause(true);
         else if (getNextAction().equals(action))
            skip();
         else if (getStopAction().equals(action))
            stop();
         else if (getPreviousAction().equals(action))
            rewind();
         else if (ACTION_URL.equals(action))
            playUrl(intent);
         else if (ACTION_PAUSE_IF_PLAYING.equals(action))
            pauseIfPlaying();
         else if (ACTION_PLAY_IF_PAUSED.equals(action))
            playIfPaused(intent);
      }
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      unbindService(this);
      if (player != null) {
         player.release();
         player = null;
         onRelease();
      }
      if (audioFocus != null)
         audioFocus.abandonFocus();
      super.onDestroy();
   }
}
