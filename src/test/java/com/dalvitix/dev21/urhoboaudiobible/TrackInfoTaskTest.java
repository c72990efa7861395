/*
 * Runs the two track-info tasks, AssetInfoTask on an asset file and TrackInfoFetchTask on a stream
 * URL, and checks what each hands to its listener. Tag values and errors come from the shadow
 * metadata retriever, registered per data source. The stream page comes from a local HTTP server
 * on a free port. Each test executes its task, waits with finish, and then reads the result that
 * the listeners captured in the fields below.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Filled by the listener callbacks; they start empty in every test because JUnit creates a new
     * instance for each test.
     */
    private TrackMetadata metadata;
    /**
     * Set on any callback, so a delivered null can be told apart from no callback at all.
     */
    private boolean metadataDelivered;
    private StreamInfo streamInfo;

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(TrackMetadata m) {
            metadataDelivered = true;
            metadata = m;
        }
    };

    private final StreamInfoListener streamListener = new StreamInfoListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            streamInfo = info;
        }
    };

    private static AssetFileDescriptor openTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio41180/chapter_1.wav");
    }

    private static DataSource sourceOf(AssetFileDescriptor afd) {
        // The shadow retriever keys registered tags and errors by this source, so it must use the
        // same descriptor, offset and length the task reads with.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static <R> void finish(TrackInfoTask<?, R> task) throws Exception {
        // get waits for the background result; idling the main looper then runs the callbacks
        // posted there, which fill the fields.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTaskDeliversTheTagsTheFileHolds() throws Exception {
        AssetFileDescriptor afd = openTrack();
        ShadowMediaMetadataRetriever.addMetadata(sourceOf(afd), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(sourceOf(afd), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        // Three tags registered for the same source are expected back through the matching
        // getters.
        ShadowMediaMetadataRetriever.addMetadata(sourceOf(afd), MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

        AssetInfoTask task = new AssetInfoTask(metadataListener);
        task.execute(afd);
        finish(task);

        assertEquals("Choir", metadata.getArtist());
        assertEquals("Psalms", metadata.getAlbum());
        assertEquals("2011", metadata.getYear());
    }

    @Test
    public void unreadableAssetReportsNull() throws Exception {
        AssetFileDescriptor afd = openTrack();
        // Reading this source throws, and the task is expected to deliver null to the listener
        // rather than fail.
        ShadowMediaMetadataRetriever.addException(sourceOf(afd), new IllegalArgumentException("bad file"));

        AssetInfoTask task = new AssetInfoTask(metadataListener);
        task.execute(afd);
        finish(task);

        assertEquals(true, metadataDelivered);
        assertNull(metadata);
    }

    @Test
    public void streamTaskParsesTheStatisticsPageOfTheStreamServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Like a SHOUTcast server: the page only for a browser, the audio for anyone else.
        server.createContext("/7.html", exchange -> {
            // Answers according to the User-Agent header, so the task gets the statistics only if
            // it sends an agent with the prefix checked here.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = (agent != null && agent.startsWith("Mozilla")
                    ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Hymns, Live</body></html>"
                    : "ICY 200 OK").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TrackInfoFetchTask task = new TrackInfoFetchTask(streamListener);
            // The stream URL ends in /;stream.mp3 while the server serves only /7.html, so the
            // task is expected to build the page address from the stream's host and port.
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            finish(task);
        } finally {
            // Stopped in finally, so a failing task does not leave the port bound.
            server.stop(0);
        }

        // The body's comma list maps in order to current 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128; the rest, Hymns, Live with its comma kept, is the song title, so only
        // the first six commas split fields.
        assertEquals(12, streamInfo.getCurrentListeners());
        assertEquals(1, streamInfo.getStatus());
        assertEquals(40, streamInfo.getPeakListeners());
        assertEquals(100, streamInfo.getMaxListeners());
        assertEquals(9, streamInfo.getUniqueListeners());
        assertEquals(128, streamInfo.getBitrate());
        assertEquals("Hymns, Live", streamInfo.getSongTitle());
    }

    @Test
    public void unreachableStatisticsPageGivesEmptyInfo() throws Exception {
        // Binding a port and then stopping the server leaves a port with nothing listening, so the
        // request is refused.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        int port = server.getAddress().getPort();
        server.stop(0);

        TrackInfoFetchTask task = new TrackInfoFetchTask(streamListener);
        task.execute("http://127.0.0.1:" + port + "/stream");
        finish(task);

        // Failure is expected to deliver the shared empty instance, not null or a new object.
        assertSame(StreamInfo.empty(), streamInfo);
    }
}
