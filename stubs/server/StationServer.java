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

public class StationServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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

    // ---- Downloadable audio files: /files/<name>.wav is a generated 2 s tone (audio/wav); any other name is 404.
    // AudioCacheService's FileDownloader fetches them into the cache.

    static void addFileRoute(HttpServer server) {
        server.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".wav")) {
                send(exchange, 200, "audio/wav", toneWav(2));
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
