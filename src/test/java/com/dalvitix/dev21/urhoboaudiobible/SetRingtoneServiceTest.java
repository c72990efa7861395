/*
 * Checks SetRingtoneService, once as a screen starts it and once from a hand-built intent. In both
 * cases the intent service runs synchronously, and the outcome is read from the system default
 * setting, the media provider entry and the last broadcast action. The success path also compares
 * the stored bytes with the asset they came from. The failure path expects an error broadcast and
 * no default set.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

   /**
    * Prefix for the service's extra keys and broadcast actions; each name is this prefix plus a
    * suffix.
    */
   private static final String P = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.";

   private final Application app = RuntimeEnvironment.getApplication();

   /** The intent a screen's setRingtone builds. */
   private Intent setRingtoneIntent(AudioItem audio, String folder, int type) {
      // Puts the track, its asset folder and the RingtoneManager type under the prefixed keys.
      Intent intent = new Intent(app, SetRingtoneService.class);
      intent.putExtra(P + "AUDIO_ITEM", audio);
      intent.putExtra(P + "AUDIO_FOLDER", folder);
      intent.putExtra(P + "RINGTONE_TYPE", type);
      return intent;
   }

   /**
    * Reads the stream to its end in 4096-byte chunks and closes it; the loop stops once read
    * returns -1 at end of stream.
    */
   private static byte[] read(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; )
         out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
   }

   /**
    * Action of the newest broadcast; throws an index error when nothing has been broadcast.
    */
   private String lastBroadcast() {
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      return sent.get(sent.size() - 1).getAction();
   }

   @Test
   public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
      // A device with storage mounted and a phone radio; Audio41180's setRingtone starts the service for track 2.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
      ScreenHarness<Audio41180> h = new ScreenHarness<Audio41180>(Audio41180.class);
      // Every screen keeps its ringtone menu flags off, so no menu entry reaches setRingtone.
      Method setRingtone = Audio41180.class.getDeclaredMethod("setRingtone", int.class, int.class);
      setRingtone.setAccessible(true);
      // Index 1 picks the second track, which the assertions below expect to be Chapter 2.
      setRingtone.invoke(h.screen, 1, RingtoneManager.TYPE_RINGTONE);
      Intent intent = shadowOf(app).getNextStartedService();
      // Skips other services the screen started until the one for SetRingtoneService; running out
      // yields null, which fails the assertion below.
      while (intent != null && !new ComponentName(app, SetRingtoneService.class).equals(intent.getComponent()))
         intent = shadowOf(app).getNextStartedService();
      assertNotNull(intent);

      // handleIntent does the service's work on this thread, so its results are in place by the
      // next line.
      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

      // The ringtone is read back through the system default and then from the media provider,
      // whose entry must carry the title and an IS_RINGTONE flag of 1.
      Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
      Cursor entry = app.getContentResolver().query(ringtone, new String[] {
            MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
      assertTrue(entry.moveToFirst());
      assertEquals("Chapter 2", entry.getString(0));
      assertEquals(1, entry.getInt(1));
      entry.close();
      // The copied audio must match the asset byte for byte.
      assertArrayEquals(read(app.getAssets().open("Audio41180/chapter_2.wav")),
            read(app.getContentResolver().openInputStream(ringtone)));
      assertEquals(P + "RINGTONE_SET", lastBroadcast());
   }

   @Test
   public void aMissingAssetAnswersError() {
      // An ASSET track under a name the asset folder is expected not to hold.
      AudioItem missing = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
      Intent intent = setRingtoneIntent(missing, "Audio41193", RingtoneManager.TYPE_ALARM);

      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

      assertEquals(P + "ERROR", lastBroadcast());
      // A failed copy leaves the alarm default unset.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
   }
}
