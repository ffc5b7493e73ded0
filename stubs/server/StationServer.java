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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StationServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        registerStatusPages(server);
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

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server on " + station.baseUrl());
    }
}
