/*
 * lookUp fetches the status page of a live stream's server and hands its text to parse. parse
 * turns the seven comma-separated fields into a TrackMetadata. parse is static, so it can read a
 * status line without any connection.
 */
package com.syteto.wardamusic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port. Its body is
 * one line, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE, inside HTML tags.
 */
public class OnlineMetadataTask extends TrackInfoTask {

    public OnlineMetadataTask(TrackMetadata.TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata lookUp(Object source) throws Exception {
        URL stream = new URL((String) source);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast servers answer 7.html to browsers and send the stream to players.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Stops reading once isCancelled reports true; whatever was read is still parsed.
            for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return parse(body.toString("UTF-8"));
    }

    static TrackMetadata parse(String html) {
        // Tags are stripped and the line is split at most 7 ways, so commas in the song title stay
        // in the last field. For example, "5,1,9,100,4,128,Artist, Song" gives the title "Artist,
        // Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body was not a status line, such as an error page.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        return metadata;
    }
}
