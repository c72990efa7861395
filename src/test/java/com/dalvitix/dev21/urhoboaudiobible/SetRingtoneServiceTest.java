package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

   private static final String P = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.";

   private final Application app = RuntimeEnvironment.getApplication();

   /** The intent a screen's setRingtone builds. */
   private Intent setRingtoneIntent(AudioItem audio, String folder, int type) {
      Intent intent = new Intent(app, SetRingtoneService.class);
      intent.putExtra(P + "AUDIO_ITEM", audio);
      intent.putExtra(P + "AUDIO_FOLDER", folder);
      intent.putExtra(P + "RINGTONE_TYPE", type);
      return intent;
   }

   private static byte[] read(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; )
         out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
   }

   private String lastBroadcast() {
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      return sent.get(sent.size() - 1).getAction();
   }

   @Test
   public void anAssetTrackBecomesTheDefaultRingtone() throws IOException {
      Playlist playlist = new PlaylistExpander(app).setPath("Audio41193/playlist_351892_214224_41193")
            .setResources(app, R.array.Audio41193_track_files, R.array.Audio41193_track_titles,
                  R.array.Audio41193_track_descriptions, R.array.Audio41193_track_types).build();
      Intent intent = setRingtoneIntent(playlist.getItem(1), playlist.getFolder(), RingtoneManager.TYPE_RINGTONE);

      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

      Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
      Cursor entry = app.getContentResolver().query(ringtone, new String[] {
            MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
      assertTrue(entry.moveToFirst());
      assertEquals("Chapter 2", entry.getString(0));
      assertEquals(1, entry.getInt(1));
      entry.close();
      assertArrayEquals(read(app.getAssets().open("Audio41193/chapter_2.wav")),
            read(app.getContentResolver().openInputStream(ringtone)));
      assertEquals(P + "RINGTONE_SET", lastBroadcast());
   }

   @Test
   public void aMissingAssetAnswersError() {
      AudioItem missing = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
      Intent intent = setRingtoneIntent(missing, "Audio41193", RingtoneManager.TYPE_ALARM);

      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

      assertEquals(P + "ERROR", lastBroadcast());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
   }
}
