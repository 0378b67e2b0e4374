package com.Raltatra.BTS.airplanepartOffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, http://host:port/7.html. Its body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, which may itself contain commas. An unreachable or malformed page gives the
 * empty response.
 */
public class HtmlFetchTask extends MetadataTask<String> {

    public interface ResultCallback {
        void onResponse(LoadResponse loadResponse);

        void onPathChanged(String path, int statusCode);
    }

    public HtmlFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResponse doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast serves the stream itself, not the page, to clients it takes for players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return LoadResponse.empty();
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(html.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return LoadResponse.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The tags are dropped and the text is split into at most seven fields, so commas in the
     * title stay in it.
     */
    private static LoadResponse parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return LoadResponse.empty();
        }
        try {
            LoadResponse loadResponse = new LoadResponse();
            loadResponse.currentListeners = Integer.parseInt(fields[0].trim());
            loadResponse.status = Integer.parseInt(fields[1].trim());
            loadResponse.peakListeners = Integer.parseInt(fields[2].trim());
            loadResponse.maxListeners = Integer.parseInt(fields[3].trim());
            loadResponse.uniqueListeners = Integer.parseInt(fields[4].trim());
            loadResponse.bitrate = Integer.parseInt(fields[5].trim());
            loadResponse.trackTitle = fields[6].trim();
            return loadResponse;
        } catch (NumberFormatException e) {
            return LoadResponse.empty();
        }
    }
}
