/*
 * Tests the two metadata tasks: HtmlFetchTask reads a Shoutcast status line from a 7.html page
 * served by a local HttpServer, and AssetFetchTask reads a track title supplied through the
 * Robolectric metadata retriever shadow. Each task hands its LoadResponse to the shared callback,
 * which stores it in result; finish waits for the background work and then drains the main looper
 * so that callback has run.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private LoadResponse result;
    /**
     * Each callback overwrites result, which stays as before until the task's completion step runs
     * on the main looper.
     */
    private final MetadataTask.Callback callback = response -> result = response;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as /7.html and returns the address of a stream on that server. */
    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port; the field is kept so stopServer can shut it
        // down after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The address names /stream, yet only /7.html is served, so the success test passes only
        // if the task fetches /7.html from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private LoadResponse finish(AsyncTask<?, ?, LoadResponse> task) throws Exception {
        // get waits up to ten seconds for the background result; the completion step is posted to
        // the main looper, hence the idle.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void htmlFetchReadsShoutcastStatus() throws Exception {
        // Fields in order: 12 current, 1 status, 40 peak, 500 max, 9 unique, 128 bitrate; all text
        // after the sixth comma is the title, so "Tower Talk, Live" keeps its comma.
        String stream = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Tower Talk, Live</body></html>");
        LoadResponse response = finish(new HtmlFetchTask(callback).execute(stream));
        assertEquals(12, response.currentListeners);
        assertEquals(1, response.status);
        assertEquals(40, response.peakListeners);
        assertEquals(500, response.maxListeners);
        assertEquals(9, response.uniqueListeners);
        assertEquals(128, response.bitrate);
        assertEquals("Tower Talk, Live", response.getTrackTitle());
    }

    @Test
    public void htmlFetchFailuresGiveEmptyResponse() throws Exception {
        // "forty" is not a number, so parsing fails; assertSame shows failures return the one
        // shared empty instance.
        String stream = serve("<html><body>12,1,forty</body></html>");
        assertSame(LoadResponse.empty(), finish(new HtmlFetchTask(callback).execute(stream)));
        // Second case: with the server stopped the connection fails; result is cleared so a stale
        // response cannot satisfy the check.
        server.stop(0);
        server = null;
        result = null;
        assertSame(LoadResponse.empty(), finish(new HtmlFetchTask(callback).execute(stream)));
    }

    @Test
    public void assetFetchReadsTitle() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio528730/playlist_969206_417767_528730/cabin_chime.mp3");
        // The shadow answers only for a data source with this descriptor's file, offset and
        // length, so the task must open the retriever with the same three values.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Cabin Chime");
        assertEquals("Cabin Chime", finish(new AssetFetchTask(callback).execute(descriptor)).getTrackTitle());
    }
}
