/*
 * Stand-in for a SHOUTcast (v1) radio server, for the stream track-info path on loopback. It serves
 * /7.html, the status page, with its own live figures, and /stream, which sends silence at the
 * configured bitrate until the client leaves or STREAM_MS has passed. It plays no real audio.
 *
 * Run: java stubs/test/java/radio/RadioServer.java PORT [MAX [BITRATE [TITLE]]]   (PORT 0 = any free
 * port); it stops by itself after RUN_MS. Tests use start(port) and stop().
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioServer {

    private static final long STREAM_MS = 60_000;
    private static final long RUN_MS = 600_000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int max;
    private final int bitrate;
    private final String title;
    // Clients now on /stream, by address (SHOUTcast counts the unique ones apart).
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    private RadioServer(int port, int max, int bitrate, String title) throws IOException {
        this.max = max;
        this.bitrate = bitrate;
        this.title = title;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.start();
    }

    public static RadioServer start(int port) throws IOException {
        return start(port, 32, 128, "Stand-in Radio");
    }

    public static RadioServer start(int port, int max, int bitrate, String title) throws IOException {
        return new RadioServer(port, max, bitrate, title);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + current + ",1," + peak + "," + max + "," + listeners.size() + ","
                    + bitrate + "," + title + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++current);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // A quarter second of silence at the bitrate, four times a second.
        byte[] silence = new byte[bitrate * 1000 / 32];
        long end = System.currentTimeMillis() + STREAM_MS;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (System.currentTimeMillis() < end) {
                out.write(silence);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client left, or the server stops.
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
                current--;
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        RadioServer radio = start(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 32,
                args.length > 2 ? Integer.parseInt(args[2]) : 128,
                args.length > 3 ? args[3] : "Stand-in Radio");
        System.out.println("Radio on http://127.0.0.1:" + radio.getPort() + "/stream, status /7.html");
        Thread.sleep(RUN_MS);
        radio.stop();
    }
}
