/*
 * Stand-in for the online hot-music service: an HTTP server on 127.0.0.1 that serves the songs of
 * media.csv (see MediaFiles) as a track list and streams their files.
 *   GET /tracks[?q=text]  JSON array of {id, title, artist, duration (ms), stream_url, image_url};
 *                         q keeps the tracks whose title or artist contains it, ignoring case.
 *   GET /stream/<id>      the file's bytes (audio/mpeg).
 *   GET /image/<id>       404: the service has no pictures.
 * Track ids are the service's own: ID_BASE + the song's MediaStore _id.
 */
package com.obtetec.music.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

public class CloudMusicServer {

    /** Added to a song's _id to make its track id. */
    public static final long ID_BASE = 1000;
    /** Preparation delay, in ms, of every stream registered with the media player. */
    public static final int PREPARE_MS = 500;

    private final int port;
    private HttpServer server;
    private List<MediaFiles.Item> songs;

    /** A server on any free port. */
    public CloudMusicServer() {
        this(0);
    }

    /** A server on the given port (0 = any free port). */
    public CloudMusicServer(int port) {
        this.port = port;
    }

    /** Starts serving and registers each stream URL with Robolectric's media player. */
    public void start() throws IOException {
        songs = MediaFiles.music(MediaFiles.load());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/tracks", this::tracks);
        server.createContext("/stream/", this::stream);
        server.createContext("/image/", exchange -> send(exchange, 404, "text/plain", "No image".getBytes(StandardCharsets.UTF_8)));
        server.start();
        // Robolectric's shadow MediaPlayer never fetches this URL or decodes any audio, unlike a
        // real player: it prepares after PREPARE_MS and plays for the song's duration only because
        // of this registration. A URL with no registration is not playable there.
        for (MediaFiles.Item song : songs) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl(song)),
                    new ShadowMediaPlayer.MediaInfo((int) song.duration, PREPARE_MS));
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** http://127.0.0.1:<port>, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String streamUrl(MediaFiles.Item song) {
        return getBaseUrl() + "/stream/" + (ID_BASE + song.id);
    }

    public String imageUrl(MediaFiles.Item song) {
        return getBaseUrl() + "/image/" + (ID_BASE + song.id);
    }

    private void tracks(HttpExchange exchange) throws IOException {
        String query = null;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("q=")) {
                    query = URLDecoder.decode(pair.substring(2), "UTF-8").toLowerCase(Locale.ROOT);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (MediaFiles.Item song : songs) {
            if (query != null && !song.title.toLowerCase(Locale.ROOT).contains(query)
                    && !song.artist.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            JsonObject track = new JsonObject();
            track.addProperty("id", ID_BASE + song.id);
            track.addProperty("title", song.title);
            track.addProperty("artist", song.artist);
            track.addProperty("duration", song.duration);
            track.addProperty("stream_url", streamUrl(song));
            track.addProperty("image_url", imageUrl(song));
            list.add(track);
        }
        send(exchange, 200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/stream/".length());
        for (MediaFiles.Item song : songs) {
            if (String.valueOf(ID_BASE + song.id).equals(id)) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(song.path).toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No track " + id).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
