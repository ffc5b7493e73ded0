/*
 * Stand-in for the internet radio stations' stream server, for tests and tries on this machine.
 * JDK only. It serves, on 127.0.0.1, the .pls and .m3u playlists that name its own streams, and
 * the streams themselves. Start: java stubs/server/StationServer.java [port]   (default port 8765)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StationServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        registerStatusPages(server);
        registerPlaylists(server);
        addFileRoute(server);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- Track info: the SHOUTcast v1 status page and an ID3-tagged file ----

    /** What /7.html answers, as a SHOUTcast v1 server with its stream on air, off air, or not one. */
    public enum Status {
        /**
         * These lines are fixed, while a real SHOUTcast v1 server fills its seven fields
         * (listeners, stream status, peak, max, unique, bitrate, song title) from its live state.
         */
        ONLINE("12,1,40,100,9,128,Artist - Song, Live"), OFFLINE("0,0,40,100,0,0,"), MALFORMED("garbage");

        final String line;

        Status(String line) {
            this.line = line;
        }
    }

    /** The status page of every stream of this server (one host and port, one SHOUTcast server). */
    public volatile Status status = Status.ONLINE;

    /**
     * GET /7.html: the status line of {@link #status} in an HTML body. GET /trackinfo/tagged.mp3:
     * a one-second MP3 with an ID3v1 tag (Remote Tone, Stand-in Band, Loopback Sessions, 2021),
     * read from stubs/server/tagged.mp3 under the working directory (the project's root).
     */
    private void registerStatusPages(HttpServer server) {
        server.createContext("/7.html", exchange ->
                sendText(exchange, 200, "text/html", "<html><body>" + status.line + "</body></html>"));
        server.createContext("/trackinfo/tagged.mp3", exchange ->
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(Paths.get("stubs/server/tagged.mp3"))));
    }

    // ---- Playlists and streams -------------------------------------------------------------
    // /playlist/<station>.pls and /playlist/<station>.m3u name two streams of this server,
    // /stream/<station>-1 and -2. A stream is 30 s of silent 128 kbit/s MP3 frames, sent at once.

    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, all of its audio data zero. */
    static final byte[] MP3_FRAME = new byte[417];
    static {
        MP3_FRAME[0] = (byte) 0xFF;
        MP3_FRAME[1] = (byte) 0xFB;
        MP3_FRAME[2] = (byte) 0x90;
        MP3_FRAME[3] = (byte) 0xC0;
    }

    static void registerPlaylists(HttpServer server) {
        server.createContext("/playlist/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring("/playlist/".length());
            String station = file.replaceFirst("\\.(pls|m3u)$", "");
            String streams = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/stream/" + station;
            if (file.endsWith(".pls")) {
                sendText(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + streams + "-1\nTitle1=" + station + " stream 1\n"
                        + "File2=" + streams + "-2\nTitle2=" + station + " stream 2\nVersion=2\n");
            } else if (file.endsWith(".m3u")) {
                sendText(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:-1," + station + " stream 1\n" + streams + "-1\n"
                        + "#EXTINF:-1," + station + " stream 2\n" + streams + "-2\n");
            } else {
                sendText(exchange, 404, "text/plain", "No playlist " + file);
            }
        });
        server.createContext("/stream/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // This writes 1148 frames (30 * 44100 / 1152), about 30 s of audio, with no
                // pacing, and then closes the stream, unlike a live station, whose stream runs on
                // in real time.
                for (int i = 0; i < 30 * 44100 / 1152; i++) {
                    out.write(MP3_FRAME);
                }
            } catch (IOException e) {
                // the listener hung up
            }
        });
    }

    // ---- Downloadable audio files: /files/<name>.wav is a generated 2 s tone (audio/wav), /files/<name>.mp3
    // the ID3-tagged stubs/server/tagged.mp3; any other name is 404. The stations' remote files.

    static void addFileRoute(HttpServer server) {
        server.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".wav")) {
                send(exchange, 200, "audio/wav", toneWav(2));
            } else if (exchange.getRequestURI().getPath().endsWith(".mp3")) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(Paths.get("stubs/server/tagged.mp3")));
            } else {
                sendText(exchange, 404, "text/plain", "Not found");
            }
        });
    }

    /** A mono 8-bit 8 kHz WAV of a 440 Hz sine tone. */
    public static byte[] toneWav(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server on " + station.baseUrl());
    }
}
