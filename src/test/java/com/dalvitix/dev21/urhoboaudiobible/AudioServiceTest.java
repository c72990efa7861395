/*
 * Tests AudioService playback under Robolectric, plus the SoundboardService subclass. setUp builds
 * the Audio41193 playlist from its resource arrays and registers each asset with ShadowMediaPlayer
 * as a 3000 ms track that prepares at once. A test hands the playlist to the service, sends action
 * intents through send(), and idles the main looper. It then checks the playback state, the shadow
 * player and the STATE_CHANGED, ERROR and other broadcasts. A track finishing is simulated by
 * advancing the looper by its duration. One test binds a prepared AudioCacheService to show that a
 * cached download plays from its local file.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

   private static final String P = "com.dalvitix.dev21.urhoboaudiobible.";
   /**
    * Length of every registered track in ms; idling the looper this long plays a track to its end.
    */
   private static final int DURATION = 3000;

   private Application app;
   private Playlist playlist;
   private AudioService service;

   @Before
   public void setUp() throws IOException {
      app = RuntimeEnvironment.getApplication();
      // The device tells the asset files apart by their place in the package.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      // The asset folder is the screen name, so track URIs are looked up under "Audio41193/".
      playlist = screenPlaylist("Audio41193", R.array.Audio41193_track_files, R.array.Audio41193_track_titles,
            R.array.Audio41193_track_descriptions, R.array.Audio41193_track_types);
      // MediaInfo(DURATION, 0) gives a 0 ms preparation delay, so prepare completes as soon as the
      // looper idles.
      for (int i = 0; i < playlist.size(); i++)
         ShadowMediaPlayer.addMediaInfo(assetSource("Audio41193/" + playlist.getUri(i)),
               new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      service = Robolectric.buildService(AudioService.class).create().get();
   }

   private Playlist screenPlaylist(String screen, int files, int titles, int descriptions, int types) {
      return new PlaylistExpander(app).setPath(screen + "/playlist_351892_214224_1")
            .setResources(app, files, titles, descriptions, types).build();
   }

   /**
    * Builds the DataSource key from the same descriptor offset the transform above sees, so it
    * matches what the service later sets on the player.
    */
   private DataSource assetSource(String path) throws IOException {
      AssetFileDescriptor afd = app.getAssets().openFd(path);
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      return source;
   }

   /** What a screen does: hand over its playlist, then start the service with an action. */
   private void send(String action, int index) {
      // The explicit component is the current service's class, so the same helper drives
      // SoundboardService too.
      Intent intent = new Intent(action, null, app, service.getClass());
      // An index of -1 sends no TRACK_INDEX extra, as for pause, next, previous and stop.
      if (index >= 0)
         intent.putExtra(P + "extra.TRACK_INDEX", index);
      service.onStartCommand(intent, 0, 1);
      // Idling lets posted preparation and broadcasts finish before the caller asserts.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Sets up the service as a screen does before each play; calling it again on a paused track
    * resumes it.
    */
   private void play(int index) {
      service.setPlaylist(playlist);
      service.setPlayerType(0);
      service.setAutoPlay(false);
      send(service.getPlayAction(), index);
   }

   /**
    * The STATE extra of every STATE_CHANGED broadcast, in the order they were sent.
    */
   private List<String> broadcastStates() {
      List<String> states = new ArrayList<String>();
      for (Intent i : shadowOf(app).getBroadcastIntents())
         if ((P + "broadcast.STATE_CHANGED").equals(i.getAction()))
            states.add(i.getStringExtra(P + "extra.STATE"));
      return states;
   }

   /**
    * Walks forward and keeps the last match; null if the action was never broadcast.
    */
   private Intent lastBroadcast(String action) {
      Intent last = null;
      for (Intent i : shadowOf(app).getBroadcastIntents())
         if (action.equals(i.getAction()))
            last = i;
      return last;
   }

   private String playingUri() {
      return service.getCurrentItem() == null ? null : service.getCurrentItem().getUri();
   }

   @Test
   public void playPreparesAndStartsTheTrackAndBroadcastsItsStates() {
      // Index 1 is chapter_2.wav, whose title is Chapter 2.
      play(1);

      assertEquals(PlaybackState.Playing, service.getPlaybackState());
      assertTrue(shadowOf(service.player).isReallyPlaying());
      assertEquals("chapter_2.wav", playingUri());
      assertEquals("Chapter 2", service.getNowPlayingText());
      assertEquals(DURATION, service.getDuration());
      // A fresh play yields exactly two states: Preparing, then Playing.
      assertEquals(List.of("Preparing", "Playing"), broadcastStates());
      assertEquals("Chapter 2", lastBroadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
            .getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
   }

   @Test
   public void pauseResumeNextPreviousAndStopDoWhatTheySay() {
      play(0);

      send(service.getPauseAction(), -1);
      assertEquals(PlaybackState.Paused, service.getPlaybackState());
      assertFalse(shadowOf(service.player).isReallyPlaying());

      // Playing the paused track resumes it: the states show Paused then Playing with no Preparing
      // between.
      play(0);
      assertEquals(PlaybackState.Playing, service.getPlaybackState());
      assertTrue(shadowOf(service.player).isReallyPlaying());

      send(service.getNextAction(), -1);
      assertEquals("chapter_2.wav", playingUri());
      assertEquals(1, playlist.getCurrentIndex());

      send(service.getPreviousAction(), -1);
      assertEquals("chapter_1.wav", playingUri());
      assertEquals(PlaybackState.Playing, service.getPlaybackState());

      send(service.getStopAction(), -1);
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      assertNull(service.getCurrentItem());
      // Play, pause, resume, next (Preparing, Playing), previous (Preparing, Playing), then stop.
      assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
            "Preparing", "Playing", "Stopped"), broadcastStates());
   }

   @Test
   public void seekToSeeksThePlayerAndBroadcastsThePosition() {
      play(0);

      // seekTo is called directly rather than by intent, so the looper is idled for its broadcast.
      service.seekTo(1500);
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals(1500, service.getPosition());
      // The default -1 would show a missing extra; the broadcast carries 1500.
      assertEquals(1500, lastBroadcast(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
   }

   @Test
   public void afterTheLastTrackRepeatDecidesWhatPlays() {
      // Index 2 is chapter_3.wav; under ALL_TRACKS its end wraps to chapter_1.wav.
      play(2);
      service.setRepeatMode(RepeatMode.ALL_TRACKS);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
      assertEquals("chapter_1.wav", playingUri());

      // ONE_TRACK replays chapter_1.wav when it ends and keeps playing.
      service.setRepeatMode(RepeatMode.ONE_TRACK);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
      assertEquals("chapter_1.wav", playingUri());
      assertEquals(PlaybackState.Playing, service.getPlaybackState());

      service.setRepeatMode(RepeatMode.OFF);
      // With repeat OFF, the end of index 2 stops playback.
      play(2);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
   }

   @Test
   public void shuffleMakesNextFollowTheShuffledOrder() {
      play(1);
      // The service holds this same playlist object, so shuffling it changes what Next plays.
      playlist.setPlayOrder(PlayOrder.SHUFFLE);
      playlist.shuffle();
      List<String> expected = new ArrayList<String>();
      // A second, unshuffled copy maps the shuffled indexes back to URIs.
      Playlist order = screenPlaylist("Audio41193", R.array.Audio41193_track_files, R.array.Audio41193_track_titles,
            R.array.Audio41193_track_descriptions, R.array.Audio41193_track_types);
      // The assertion needs the shuffled order to begin with the playing track, and Next to follow
      // the next two entries.
      for (int i : playlist.getOrder())
         expected.add(order.getUri(i));

      List<String> played = new ArrayList<String>();
      played.add(playingUri());
      send(service.getNextAction(), -1);
      played.add(playingUri());
      send(service.getNextAction(), -1);
      played.add(playingUri());

      assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
      assertEquals(expected, played);
   }

   @Test
   public void aTrackThatCannotBeOpenedBroadcastsError() throws IOException {
      // Setting this asset as the data source now throws an IOException, so the play below fails.
      ShadowMediaPlayer.addException(assetSource("Audio41193/chapter_3.wav"), new IOException("bad file"));

      play(2);

      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      // The error message is "Unable to play" followed by the track title, and the last state
      // broadcast is Stopped.
      assertEquals("Unable to play Chapter 3",
            lastBroadcast(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertEquals("Stopped", broadcastStates().get(broadcastStates().size() - 1));
   }

   @Test
   public void aLiveStreamIsPreparedFromItsUrlAndCannotSeek() {
      // Radio62127's first entry is a live stream, registered under its URL rather than an asset
      // descriptor.
      Playlist radio = screenPlaylist("Radio62127", R.array.Radio62127_track_files, R.array.Radio62127_track_titles,
            R.array.Radio62127_track_descriptions, R.array.Radio62127_track_types);
      // MediaInfo(DURATION, 200) delays preparation 200 ms, so the state stays Preparing until the
      // looper has advanced that far.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getUri(0)), new ShadowMediaPlayer.MediaInfo(DURATION, 200));
      service.setPlaylist(radio);
      service.setPlayerType(3);
      send(service.getPlayAction(), 0);
      assertEquals(PlaybackState.Preparing, service.getPlaybackState());

      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      // Seeking a live stream must not broadcast POSITION_CHANGED.
      service.seekTo(1000);

      assertEquals(PlaybackState.Playing, service.getPlaybackState());
      assertTrue(service.isStreaming());
      // A stream reports -1 as its duration; player type 3 travels in the STATE_CHANGED extra.
      assertEquals(-1, service.getDuration());
      assertNull(lastBroadcast(P + "broadcast.POSITION_CHANGED"));
      assertEquals(3, lastBroadcast(P + "broadcast.STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
   }

   @Test
   public void aDownloadTheCacheHoldsPlaysFromItsFile() throws IOException {
      // An .invalid host never resolves, so playing can only work from the cached file.
      String url = "https://downloads.invalid/psalm23.wav";
      File file = new File(app.getExternalFilesDir(null), "psalm23.wav");
      // Creates an empty file so the cached path exists on disk.
      new FileOutputStream(file).close();
      AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
      cache.setFilePath(url, file.getAbsolutePath());
      cache.setLoaded(url, true);
      // Binding to AudioCacheService now hands out this cache through a ServiceBinder.
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            new ServiceBinder(cache));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      // A new AudioService is built after the binding is arranged, and the looper is idled before
      // playing.
      service = Robolectric.buildService(AudioService.class).create().get();
      shadowOf(Looper.getMainLooper()).idle();

      // One "file" entry whose URL is the cached one.
      playlist = new PlaylistExpander(app).setPath("Audio41188/playlist_351892_214224_41188")
            .addTracks(new String[] { url }, new String[] { "Psalm 23" }, new String[] { "" }, new String[] { "file" }).build();
      play(0);

      assertEquals(PlaybackState.Playing, service.getPlaybackState());
      assertFalse(service.isStreaming());
      // The player's data source is the local file path, not the URL.
      assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(service.player).getDataSource());
   }

   @Test
   public void soundboardServiceAnswersItsOwnActions() {
      // The SoundboardService instance replaces the field, so play() and send() drive it.
      service = Robolectric.buildService(SoundboardService.class).create().get();
      play(0);
      assertEquals(PlaybackState.Playing, service.getPlaybackState());

      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      // Playing the track that is already playing starts it over: position 0 after 1000 ms had
      // run.
      play(0);
      assertEquals(0, service.getPosition());

      send(service.getNextAction(), -1);
      assertEquals("chapter_2.wav", playingUri());
      send(service.getPauseAction(), -1);
      assertEquals(PlaybackState.Paused, service.getPlaybackState());
      send(service.getStopAction(), -1);
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      // The last state broadcast carries player type 1, although play() set type 0.
      assertEquals(1, lastBroadcast(P + "broadcast.STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
   }
}
