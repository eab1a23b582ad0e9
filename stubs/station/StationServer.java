/*
 * Unlike a real Shoutcast v1 server, the status figures are fixed constants, and /stream answers
 * with an HTTP status line rather than ICY 200 OK.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * A stand-in for a Shoutcast station server, so that the app's live stream, its station status
 * and its remote files have something real to talk to on this machine. It listens on 127.0.0.1
 * (port from the system property {@code station.port}, default 8157) and serves:
 * <ul>
 * <li>{@code /stream}: a live MP3 stream with Shoutcast (ICY) headers that keeps sending the
 * frames of {@code files/track1.mp3} over and over, at about the stream's bitrate;</li>
 * <li>{@code /7.html}: the Shoutcast v1 status line, {@code CURRENTLISTENERS,STREAMSTATUS,
 * PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE};</li>
 * <li>{@code /files/NAME}: every file under stubs/station/files/.</li>
 * </ul>
 * The station's figures are fixed (the constants below) so tests can look for them. When a
 * station already answers on the port, start() leaves it to serve.
 */
public final class StationServer {

    public static final String NAME = "Harbour Radio";
    public static final String GENRE = "Ambient";
    public static final int BITRATE = 32;
    public static final int CURRENT_LISTENERS = 12;
    public static final int STATUS = 1;
    public static final int PEAK_LISTENERS = 31;
    public static final int MAX_LISTENERS = 100;
    public static final int UNIQUE_LISTENERS = 9;
    public static final String SONG_TITLE = "Harbour Lights - Morning Tide";

    private static final File FILES = new File("stubs/station/files");

    private static HttpServer server;

    private StationServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("station.port", 8157);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (BindException e) {
            // A station already runs on this port (started by hand with main, or by another test
            // run): the app can use that one.
            if (isStation(port)) {
                return;
            }
            throw e;
        }
        http.createContext("/stream", StationServer::stream);
        http.createContext("/7.html", StationServer::status);
        http.createContext("/files/", StationServer::file);
        // Listeners of the stream hold their thread for as long as they listen.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        server = http;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Station server on http://localhost:" + Integer.getInteger("station.port", 8157)
                + "/ (stream, 7.html, files/); Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private static boolean isStation(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/7.html")
                    .openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(SONG_TITLE);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static void status(HttpExchange exchange) throws IOException {
        String body = "<html><body>" + CURRENT_LISTENERS + "," + STATUS + "," + PEAK_LISTENERS + ","
                + MAX_LISTENERS + "," + UNIQUE_LISTENERS + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(FILES, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void stream(HttpExchange exchange) throws IOException {
        byte[] frames = frames(Files.readAllBytes(new File(FILES, "track1.mp3").toPath()));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", NAME);
        exchange.getResponseHeaders().set("icy-genre", GENRE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-pub", "0");
        exchange.getResponseHeaders().set("icy-url", "http://localhost:" + exchange.getLocalAddress().getPort() + "/");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // A request's Icy-MetaData header is ignored: no icy-metaint header is sent and no titles
        // are mixed into the audio. A real Shoutcast server interleaves such metadata blocks when
        // a client asks for them.
        exchange.sendResponseHeaders(200, 0);
        // A live stream has no end: the frames go round until the listener hangs up.
        int chunk = BITRATE * 1000 / 8 / 4;
        try (OutputStream out = exchange.getResponseBody()) {
            int at = 0;
            while (true) {
                int n = Math.min(chunk, frames.length - at);
                out.write(frames, at, n);
                out.flush();
                at = (at + n) % frames.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener left.
        } finally {
            exchange.close();
        }
    }

    /** The MP3 frames of a file, without its ID3v2 tag at the start and ID3v1 tag at the end. */
    private static byte[] frames(byte[] mp3) {
        int start = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        int end = mp3.length;
        if (end - 128 >= start && mp3[end - 128] == 'T' && mp3[end - 127] == 'A' && mp3[end - 126] == 'G') {
            end -= 128;
        }
        return Arrays.copyOfRange(mp3, start, end);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
