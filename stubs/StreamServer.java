/*
 * STAND-IN, not part of the app: a small live-stream server (SHOUTCAST v1 style) and file server for
 * local runs, standing in for the radio servers and web hosts the track arrays name.
 *
 * Run (JDK 11+):  java stubs/StreamServer.java 8765 stubs/www
 * It listens on 127.0.0.1 at the given port and serves the given folder:
 *   /stream   the live stream: the first audio file of the folder (by name), its bytes looped for as
 *             long as the client stays connected, paced at the file's byte rate, with icy-* headers;
 *   /7.html   the status page, computed from the server's own state: its body holds
 *             currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *             (listeners connected to /stream now, 1 when there is a file to stream, the most listeners
 *             at once since the start, MAX_LISTENERS, distinct client addresses among those connected,
 *             the bitrate in kbit/s, the streamed file's name without its extension);
 *   any other path: that file of the folder (404 when there is none).
 */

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class StreamServer {

    static final int MAX_LISTENERS = 32;

    static Path root;
    static Path song;
    /** Bytes per second the stream is sent at. */
    static int byteRate = 16000;
    /** The listeners connected to /stream now, with their addresses. */
    static final Map<HttpExchange, String> listeners = new HashMap<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toAbsolutePath().normalize();
        try (Stream<Path> files = Files.list(root)) {
            song = files.filter(p -> contentType(p).startsWith("audio/")).sorted().findFirst().orElse(null);
        }
        if (song != null) {
            byte[] head = Files.readAllBytes(song);
            if (head.length >= 32 && new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                byteRate = ByteBuffer.wrap(head, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StreamServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in stream server on http://127.0.0.1:" + port + "/ serving " + root
                + (song != null ? ", streaming " + song.getFileName() : ", nothing to stream"));
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                status(exchange);
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    send(exchange, 200, contentType(file), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
                }
            }
        } finally {
            exchange.close();
        }
    }

    static void stream(HttpExchange exchange) throws IOException {
        if (song == null) {
            send(exchange, 404, "text/plain", "Nothing to stream".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] data = Files.readAllBytes(song);
        exchange.getResponseHeaders().set("Content-Type", contentType(song));
        exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
        exchange.getResponseHeaders().set("icy-genre", "Test");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
        exchange.getResponseHeaders().set("icy-pub", "0");
        // The reply carries a plain HTTP 200 status line and icy headers, unlike a SHOUTCAST v1
        // server, which answers "ICY 200 OK". It also never reads an Icy-MetaData request header,
        // so no in-stream title metadata is ever interleaved.
        exchange.sendResponseHeaders(200, 0);
        synchronized (listeners) {
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            int chunk = Math.max(1, byteRate / 4);
            for (int pos = 0; ; ) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                Thread.sleep(1000L * n / byteRate);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        String csv;
        synchronized (listeners) {
            String title = song == null ? "" : song.getFileName().toString().replaceFirst("\\.[^.]*$", "");
            csv = listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners.values()).size() + "," + bitrate() + "," + title;
        }
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + csv + "</body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static int bitrate() {
        return byteRate * 8 / 1000;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".xml")) return "application/xml; charset=UTF-8";
        if (name.endsWith(".html")) return "text/html; charset=UTF-8";
        return "application/octet-stream";
    }
}
