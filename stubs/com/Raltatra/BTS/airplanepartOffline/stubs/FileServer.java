package com.Raltatra.BTS.airplanepartOffline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stands in for the app's remote hosts (audio files, M3U/PLS playlists, Shoutcast 7.html pages):
 * serves the files of a folder laid out as folder/host/path, for example
 * www/audio.example.com/tracks/boarding_call.mp3. A run makes it the JVM's HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=the port start returns), so a request for
 * http://host:port/path arrives with that absolute address and gets folder/host/path, or 404
 * (also for a request that names no host).
 */
public class FileServer {

    private HttpServer server;

    /**
     * Binds 127.0.0.1 on a free port and returns the port.
     */
    public int start(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                File file = new File(new File(folder, String.valueOf(uri.getHost())), uri.getPath());
                if (uri.getHost() == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * A name without an extension is a live stream's path, served as audio.
     */
    private static String contentType(String name) {
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "audio/mpeg";
    }
}
