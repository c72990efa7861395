package com.dalvitix.dev21.urhoboaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast statistics page (/7.html) of the server a stream URL points at. The
 * server answers with the audio stream instead unless the client looks like a browser. Any
 * failure gives StreamInfo.empty().
 */
public class TrackInfoFetchTask extends TrackInfoTask<String, StreamInfo> {
    private final StreamInfoListener listener;

    public TrackInfoFetchTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Tasks run one after another, so a server that never answers must not hold up the rest.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        listener.onStreamInfo(result);
    }
}
