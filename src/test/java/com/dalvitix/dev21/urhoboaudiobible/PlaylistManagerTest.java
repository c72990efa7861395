/*
 * Tests Audio41180_PlaylistManager by calling onHandleIntent with EXPAND, LOAD, SAVE and CANCEL
 * intents and reading the broadcasts it sends. Manager and test share the current playlist through
 * static get and set methods, which tearDown resets. EXPAND needs a placeholder playlist set
 * first; with saving on, the result goes to a JSON file that LOAD reads back within a maximum age.
 * The remote tests serve an M3U list or an HTTP error from a local server and use a subclass whose
 * arrays hold one playlist URL.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.dalvitix.dev21.urhoboaudiobible.";
    /**
     * Actions and broadcasts carry the Audio41180 prefix; extras use the shared PlaylistManager
     * prefix.
     */
    private static final String ACTION = P + "Audio41180.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio41180.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio41180_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // The current playlist is static, so it is cleared after each test; the server is stopped
        // only if a test started one.
        Audio41180_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** The placeholder Audio41180.expandPlaylist hands to its manager before EXPAND. */
    private Playlist placeholder() {
        // Carries the path, load mode, play order, repeat mode and owner, but no tracks.
        return new PlaylistExpander(app).setPath("Audio41180/playlist_351892_214224_41180")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner(P + "Audio41180").build();
    }

    /**
     * EXPAND names the four resource arrays by id, the file to write and whether to save
     * afterwards.
     */
    private Intent expandIntent() {
        Intent i = new Intent(ACTION + "EXPAND", null, app, Audio41180_PlaylistManager.class);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio41180_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio41180_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio41180_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio41180_track_types);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /**
     * MAX_AGE_MILLISECS is how old the saved file may be for LOAD to accept it.
     */
    private Intent request(String action, long maxAge) {
        Intent i = new Intent(ACTION + action, null, app, Audio41180_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", FILE);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    /**
     * A new manager is created for each call and handles the intent on the test thread.
     */
    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio41180_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Assumes at least one broadcast was sent; an empty list throws.
     */
    private Intent last() {
        List<Intent> all = broadcasts();
        return all.get(all.size() - 1);
    }

    @Test
    public void expandSavesFileAndLaterLoadReturnsSamePlaylist() {
        Audio41180_PlaylistManager.setCurrentPlaylist(placeholder());
        run(expandIntent());

        // The first broadcast is PLAYLIST_EXPANDED and the last PLAYLIST_SAVED, with the file in
        // the app's files folder.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts().get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Clearing the static playlist makes LOAD read the saved file.
        Audio41180_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so the file just written is fresh.
        run(request("LOAD", 86400000L));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audio41180_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio41180_track_titles);
        assertEquals(titles.length, loaded.size());
        assertEquals(titles[1], loaded.getItem(1).getTitle());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Audio41180", loaded.getFolder());
        assertEquals(PlaylistStatus.FRESH, Audio41180_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() {
        Audio41180_PlaylistManager.setCurrentPlaylist(placeholder());
        Intent expand = expandIntent();
        Audio41180_PlaylistManager manager =
                Robolectric.buildIntentService(Audio41180_PlaylistManager.class, expand).create().get();
        // CANCEL goes in through onStartCommand before the EXPAND is handled, so the expand meets
        // a cancel already set.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio41180_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand);

        int errors = 0;
        for (Intent sent : broadcasts()) {
            if ((BROADCAST + "ERROR").equals(sent.getAction())) errors++;
        }
        // The cancel yields exactly one ERROR broadcast, and the status becomes
        // CANCELLED_EXPANDING.
        assertEquals(1, errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio41180_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadPastMaxAgeIsNotLoaded() throws Exception {
        Audio41180_PlaylistManager.setCurrentPlaylist(placeholder());
        run(expandIntent());
        // Waiting 20 ms makes the saved file older than the 5 ms LOAD allows below.
        Thread.sleep(20);

        run(request("LOAD", 5L));

        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        // A stale file is reported as PLAYLIST_NOT_LOADED with STATUS "STALE".
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void shuffleRepeatAndCurrentTrackSurviveSaveAndLoad() {
        Playlist pl = new PlaylistExpander(app).setPath("Audio41180/playlist_351892_214224_41180")
                .setResources(app, R.array.Audio41180_track_files, R.array.Audio41180_track_titles,
                        R.array.Audio41180_track_descriptions, R.array.Audio41180_track_types)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(PlayOrder.SHUFFLE)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwner(P + "Audio41180").build();
        // The current index is set before shuffling, and both must come back after a reload.
        pl.setCurrentIndex(2);
        pl.shuffle();
        Audio41180_PlaylistManager.setCurrentPlaylist(pl);
        run(request("SAVE", 0L));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());

        Audio41180_PlaylistManager.setCurrentPlaylist(null);
        // LOAD with a maximum age of 0 still loads here, while 5 ms rejects an older file.
        run(request("LOAD", 0L));
        Playlist loaded = Audio41180_PlaylistManager.getCurrentPlaylist();

        assertEquals(PlayOrder.SHUFFLE, loaded.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.matches(pl));
        // The shuffled order is the same: both go on to the same tracks.
        for (int i = 0; i < pl.size(); i++) {
            pl.advance(AdvanceReason.COMPLETED);
            loaded.advance(AdvanceReason.COMPLETED);
            assertEquals(pl.getCurrentIndex(), loaded.getCurrentIndex());
        }
    }

    /** Audio41180's manager reading arrays whose only entry is a remote playlist at {@code url}. */
    public static class RemoteListManager extends Audio41180_PlaylistManager {
        static String url;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Wraps the real Resources so every array has one entry: the URL for files, "playlist"
            // for types and an empty string for the rest.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio41180_track_files) return new String[] {url};
                    if (id == R.array.Audio41180_track_types) return new String[] {"playlist"};
                    return new String[] {""};
                }
            };
        }
    }

    /**
     * Answers every request, on any path, with the given status code and UTF-8 body, and returns
     * the server's base URL.
     */
    private String serve(final int code, final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] b = body.getBytes("UTF-8");
                ex.sendResponseHeaders(code, b.length);
                OutputStream os = ex.getResponseBody();
                os.write(b);
                os.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void expandRemote(String url) {
        RemoteListManager.url = url;
        Audio41180_PlaylistManager.setCurrentPlaylist(placeholder());
        Intent i = expandIntent();
        // Saving is turned off so the remote tests write no file.
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
        Robolectric.buildIntentService(RemoteListManager.class, i).create().get().onHandleIntent(i);
    }

    @Test
    public void remotePlaylistEntryExpandsToItsTracks() throws Exception {
        // An M3U list with a relative file of 95 seconds and an absolute http entry with duration
        // -1.
        String base = serve(200, "#EXTM3U\n#EXTINF:95,Psalm 1\npsalm1.mp3\n\n#EXTINF:-1,Live reading\nhttp://127.0.0.1:9/live\n");
        expandRemote(base + "/list.m3u");

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", last().getAction());
        Playlist pl = Audio41180_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, pl.size());
        // The relative entry is resolved against the list URL and comes out as a downloadable
        // file.
        assertEquals(base + "/psalm1.mp3", pl.getUri(0));
        assertEquals("Psalm 1", pl.getItem(0).getTitle());
        assertTrue(pl.getItem(0).isDownloadable());
        // The test expects the -1 entry to become a live stream.
        assertTrue(pl.getItem(1).getType().isLiveStream());
    }

    @Test
    public void failingFetchEndsInErrorBroadcast() throws Exception {
        String base = serve(404, "not here");
        expandRemote(base + "/missing.m3u");

        // A 404 for the list ends in an ERROR broadcast with STATUS "ERROR_EXPANDING".
        assertEquals(BROADCAST + "ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
