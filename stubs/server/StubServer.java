/*
 * Stand-in for the two hosts named in the app's track lists, which cannot be reached here:
 *   - the podcast host  http://podcast.chilatalilbriki.example:8765/feed.rss (RSS 2.0 feed + episode files)
 *   - the radio host    http://radio.chilatalilbriki.example:8765/live (live stream) and its
 *                       Shoutcast v1 status page /7.html
 * Both names point at this one server through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 *
 * Run from the project folder: java stubs/server/StubServer.java [port]   (default 8765, binds 127.0.0.1)
 * Episodes are the WAV files in stubs/server/episodes/ (8000 Hz, 16-bit, mono PCM).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
    static final Path EPISODES = Paths.get("stubs", "server", "episodes");
    static final int MAX_LISTENERS = 4;   // fewer than the pool's threads, so other requests still get one
    static final int THREADS = 8;
    static final String STATION = "Chilatalilbriki Live";

    static int port;
    static final long startNanos = System.nanoTime();
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();

    /** The live loop: all episodes' PCM one after another, and where each one starts. */
    static byte[] loopPcm;
    static final List<Integer> loopStarts = new ArrayList<>();
    static final List<String> loopTitles = new ArrayList<>();
    static int sampleRate, channels, bits, byteRate;

    /** A parsed WAV file: its format and the bytes of its data chunk. */
    static class Wav {
        int sampleRate, channels, bits;
        byte[] pcm;
    }

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        if (!Files.isDirectory(EPISODES)) {
            System.err.println("no folder " + EPISODES.toAbsolutePath() + " (run from the project folder)");
            System.exit(1);
        }
        loadLoop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(THREADS));
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.rss")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/episodes/")) {
                Path file = episodeNamed(path.substring("/episodes/".length()));
                if (file == null) send(ex, 404, "text/plain", "no such episode\n".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "audio/x-wav", Files.readAllBytes(file));
            } else if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                // Fields follow the Shoutcast v1 7.html order: current listeners, stream status,
                // peak, max, unique, bitrate and song title. Unlike a real server, which reports
                // status 0 when no source is connected, this one always reports 1, and max is the
                // fixed 4. Bitrate comes from the PCM rate: 8000 Hz 16-bit mono is 16000 bytes/s,
                // so 128.
                String status = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + uniqueAddresses.size() + "," + (byteRate * 8 / 1000) + "," + currentTitle();
                send(ex, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The WAV files in the episodes folder, sorted by name. */
    static List<Path> episodes() throws IOException {
        try (Stream<Path> s = Files.list(EPISODES)) {
            return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".wav"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The listed episode with exactly this file name, or null. */
    static Path episodeNamed(String name) throws IOException {
        for (Path p : episodes()) if (p.getFileName().toString().equals(name)) return p;
        return null;
    }

    /** "episode-1-welcome.wav" -> "Episode 1 Welcome". */
    static String titleOf(String fileName) {
        StringBuilder sb = new StringBuilder();
        for (String w : fileName.replaceFirst("(?i)\\.wav$", "").split("[-_ ]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    static String feed() throws IOException {
        DateTimeFormatter rfc822 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
        String base = "http://podcast.chilatalilbriki.example:" + port;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Chilatalilbriki Podcast</title>\n<link>").append(base).append("/feed.rss</link>\n")
                .append("<description>Episodes served by the local stub server.</description>\n");
        for (Path p : episodes()) {
            String name = p.getFileName().toString();
            Wav w = readWav(p);
            double secs = w.pcm.length / (double) (w.sampleRate * w.channels * w.bits / 8);
            String desc = String.format("%s: %.1f seconds, %d Hz, %d-bit, %s.", titleOf(name), secs, w.sampleRate,
                    w.bits, w.channels == 1 ? "mono" : w.channels + " channels");
            sb.append("<item>\n<title>").append(xml(titleOf(name))).append("</title>\n")
                    .append("<description>").append(xml(desc)).append("</description>\n")
                    .append("<enclosure url=\"").append(xml(base + "/episodes/" + name)).append("\" length=\"")
                    .append(Files.size(p)).append("\" type=\"audio/x-wav\"/>\n")
                    .append("<guid>").append(xml(base + "/episodes/" + name)).append("</guid>\n")
                    .append("<pubDate>").append(rfc822.format(Instant.ofEpochMilli(Files.getLastModifiedTime(p).toMillis())))
                    .append("</pubDate>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Wav readWav(Path p) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a WAV file: " + p);
        Wav w = new Wav();
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt(), size = b.getInt(), at = b.position();
            if (size < 0 || size > b.remaining()) size = b.remaining();
            if (id == 0x20746d66) {            // "fmt "
                w.channels = b.getShort(at + 2);
                w.sampleRate = b.getInt(at + 4);
                w.bits = b.getShort(at + 14);
            } else if (id == 0x61746164) {     // "data"
                w.pcm = new byte[size];
                b.get(w.pcm);
            }
            b.position(Math.min(b.limit(), at + size + (size & 1)));
        }
        if (w.pcm == null || w.sampleRate == 0) throw new IOException("no fmt/data chunk: " + p);
        return w;
    }

    /** Joins the episodes' PCM into the loop the live stream plays; all must share one format. */
    static void loadLoop() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Path p : episodes()) {
            Wav w = readWav(p);
            if (all.size() == 0) { sampleRate = w.sampleRate; channels = w.channels; bits = w.bits; }
            else if (w.sampleRate != sampleRate || w.channels != channels || w.bits != bits)
                throw new IOException("episode format differs from the first one: " + p);
            loopStarts.add(all.size());
            loopTitles.add(titleOf(p.getFileName().toString()));
            all.write(w.pcm);
        }
        if (all.size() == 0) throw new IOException("no episodes in " + EPISODES);
        loopPcm = all.toByteArray();
        byteRate = sampleRate * channels * bits / 8;
    }

    /** Where the station is in the loop now (frame aligned): it plays on whether anyone listens or not. */
    static int loopPosition() {
        long bytes = (System.nanoTime() - startNanos) / 1000 * byteRate / 1_000_000L;
        int frame = channels * bits / 8;
        return (int) (bytes % loopPcm.length) / frame * frame;
    }

    static String currentTitle() {
        int pos = loopPosition(), i = loopStarts.size() - 1;
        while (i > 0 && loopStarts.get(i) > pos) i--;
        return loopTitles.get(i);
    }

    static void live(HttpExchange ex) throws IOException {
        if (listeners.incrementAndGet() > MAX_LISTENERS) {
            listeners.decrementAndGet();
            send(ex, 503, "text/plain", "server full\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            peak.accumulateAndGet(listeners.get(), Math::max);
            uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("icy-name", STATION);
            ex.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // A Shoutcast v1 server answers a stream request with an "ICY 200 OK" status line.
            // This one sends a plain HTTP 200 with a chunked body that never ends.
            ex.sendResponseHeaders(200, 0);   // chunked, no end
            OutputStream out = ex.getResponseBody();
            out.write(streamHeader());
            int pos = loopPosition(), chunk = byteRate / 10 / (channels * bits / 8) * (channels * bits / 8);
            long sent = 0, start = System.nanoTime();
            while (true) {
                int n = Math.min(chunk, loopPcm.length - pos);
                out.write(loopPcm, pos, n);
                out.flush();
                pos = (pos + n) % loopPcm.length;
                sent += n;
                long due = start + sent * 1_000_000_000L / byteRate - System.nanoTime();
                if (due > 0) Thread.sleep(due / 1_000_000L, (int) (due % 1_000_000L));
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** A WAV header for a stream of unknown length (sizes set to the maximum). */
    static byte[] streamHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(0xFFFFFFFF).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(byteRate).putShort((short) (channels * bits / 8)).putShort((short) bits)
                .putInt(0x61746164).putInt(0xFFFFFFFF - 36);
        return b.array();
    }
}
