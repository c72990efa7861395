/*
 * Handles one ringtone request at a time on the IntentService worker thread, and binds
 * AudioCacheService when created so that downloaded tracks can be read from its cache.
 * onHandleIntent opens the source stream and builds MediaStore values for the chosen use. It then
 * creates the store row and the output stream, through RELATIVE_PATH from API 29 or through a file
 * path before that, copies the bytes and sets the default sound for that type. The cache binding
 * is shared through a one-shot latch and a volatile field: open waits up to two seconds for the
 * connection before it reads cacheService.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4).
 * The track's audio (the asset at AUDIO_FOLDER/uri, or the file AudioCacheService holds for a
 * download) is copied to external storage and added to the MediaStore marked for that use.
 * Answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService implements ServiceConnection {

   private static final String EXTRA_AUDIO_ITEM = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM";
   private static final String EXTRA_AUDIO_FOLDER = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER";
   private static final String EXTRA_RINGTONE_TYPE = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE";
   private static final String BROADCAST_RINGTONE_SET = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET";
   private static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR";

   /**
    * Counted down on the first connection, so later requests to this instance do not wait at all.
    */
   private final CountDownLatch cacheConnected = new CountDownLatch(1);
   /**
    * Volatile because the connection callbacks write it on the main thread while open reads it on
    * the worker thread.
    */
   private volatile AudioCacheService cacheService;

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // A request with no type extra is treated as TYPE_RINGTONE.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

      // Starts as the error reply and switches action only after a store URI exists, so every
      // failure path ends by sending ERROR.
      Intent reply = new Intent(BROADCAST_ERROR);
      try {
         InputStream in = open(item, folder);
         // The file name is the text after the last slash, e.g. "songs/psalm1.mp3" gives
         // "psalm1.mp3"; a URI with no slash is used whole.
         String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
         // Any type other than ringtone or notification is filed under the alarms directory.
         String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
               : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
               : Environment.DIRECTORY_ALARMS;

         ContentValues values = new ContentValues();
         // An item with an empty title is listed under its file name instead.
         values.put(MediaStore.MediaColumns.TITLE, item.getTitle().length() > 0 ? item.getTitle() : name);
         values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

         Uri uri;
         OutputStream out;
         try {
            if (Build.VERSION.SDK_INT >= 29) {
               // Scoped storage: the MediaStore makes the file in the shared directory of that use.
               values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
               values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
               uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
               // If the insert gives no row there is no output stream, so the copy loop reads
               // nothing and no default is set.
               out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            }
            else {
               File dir = new File(Environment.getExternalStorageDirectory(), directory);
               // If the directory can't be made, the FileOutputStream constructor below throws and
               // ERROR is sent.
               dir.mkdirs();
               File file = new File(dir, name);
               out = new FileOutputStream(file);
               // The path is set before the insert so that the new row points at the file written
               // here.
               values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
               // The store holds one row per file: a row left by an earlier copy is replaced.
               Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
               getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                     new String[] { file.getAbsolutePath() });
               uri = getContentResolver().insert(table, values);
            }
         }
         catch (IOException e) {
            // The input is closed here because the finally block below covers only failures after
            // both streams exist.
            in.close();
            throw e;
         }
         catch (RuntimeException e) {
            in.close();
            throw e;
         }
         try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns 0 or -1.
            for (int n; out != null && (n = in.read(buffer)) > 0; )
               out.write(buffer, 0, n);
         }
         finally {
            // Both streams are closed even when the copy fails, and the copy's IOException then
            // reaches the outer catch.
            if (out != null)
               out.close();
            in.close();
         }

         if (uri != null) {
            // Runs only after the copy has finished, so the new default points at a file whose
            // bytes are written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(BROADCAST_RINGTONE_SET);
         }
      }
      catch (IOException e) {
         // The ERROR reply stands.
      }
      catch (SecurityException e) {
         // The ERROR reply stands: the app may not write the settings.
      }
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(reply);
   }

   /** The asset at folder/uri, or the file AudioCacheService holds for the uri. */
   private InputStream open(AudioItem item, String folder) throws IOException {
      // Assets are read without waiting for the cache; a null or empty folder means the URI is
      // itself the asset path.
      if (item.isAsset())
         return getAssets().open(folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());

      try {
         // The await result is ignored: after two seconds with no connection, cacheService is
         // still null and the item is reported as not cached.
         cacheConnected.await(2, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
         // An interrupt becomes an IOException so that onHandleIntent sends ERROR.
         throw new IOException(e.toString());
      }
      AudioCacheService cache = cacheService;
      if (cache == null || !cache.isCached(item.getUri()))
         throw new IOException("not in the cache: " + item.getUri());
      return new FileInputStream(cache.getFilePath(item.getUri()));
   }

   /* AudioCacheService connection, for the files of downloaded tracks. */

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
      // A binder of any other type leaves cacheService null, yet the latch is still released so
      // that open doesn't wait.
      if (binder instanceof ServiceBinder)
         cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      cacheConnected.countDown();
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      // Downloaded items fail from then on, while the latch stays released.
      cacheService = null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // One connection serves every request this instance handles; BIND_AUTO_CREATE starts
      // AudioCacheService if it isn't running.
      bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
   }

   @Override
   public void onDestroy() {
      // Pairs with the bind in onCreate.
      unbindService(this);
      super.onDestroy();
   }
}
