// StationServer: a stand-in for the real internet-radio station, for the app's tests.
// It serves, on 127.0.0.1 only:
//   /live        an endless live stream with ICY metadata (the folder's audio files in a loop, paced to 128 kbit/s)
//   /files/NAME  the audio files of a folder (other files are sent as text/html)
//   /7.html      the SHOUTCAST v1 stats page
//   /            an index page
// JDK only. Run it as a single-file program:  java stubs/StationServer.java [port] [folder]
// (defaults: 8061, stubs/station), or in-process from tests with StationServer.start(port, folder).

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StationServer {
    static final int BYTES_PER_SECOND = 16000;          // 128 kbit/s
    static final long NANOS_PER_BYTE = 1_000_000_000L / BYTES_PER_SECOND;
    static final int CHUNK = 1600;                       // 100 ms of audio per write
    static final int METAINT = 8192;
    static final int MAX_LISTENERS = 32;
    static final Map<String, String> AUDIO_TYPES = Map.of(
            "mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg",
            "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac");

    private record Track(File file, long length, String title) {}

    private final ServerSocket server;
    private final File folder;
    private final long startNanos = System.nanoTime();  // the station-wide playback clock
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private StationServer(ServerSocket server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and serves the folder on daemon threads. */
    public static StationServer start(int port, File folder) throws IOException {
        StationServer s = new StationServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), folder);
        daemon(s::acceptLoop, "station-accept");
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes the server socket and every open connection. */
    public void stop() {
        running = false;
        closeQuietly(server);
        for (Socket c : open) closeQuietly(c);
    }

    /** The title of the file the station is playing right now ("Silence" when there is none). */
    public String currentTitle() {
        List<Track> tracks = tracks();
        long total = tracks.stream().mapToLong(Track::length).sum();
        if (total == 0) return "Silence";
        long pos = stationBytes() % total;
        for (Track t : tracks) {
            if (pos < t.length()) return t.title();
            pos -= t.length();
        }
        return tracks.get(tracks.size() - 1).title();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8061;
        File folder = new File(args.length > 1 ? args[1] : "stubs/station");
        StationServer s = start(port, folder);
        System.out.println("StationServer listening on http://127.0.0.1:" + s.port() + "/ serving " + folder.getAbsolutePath());
        Thread.currentThread().join();  // block forever
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = server.accept();
                open.add(c);
                if (!running) closeQuietly(c);  // stop() raced with accept()
                daemon(() -> handle(c), "station-conn");
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void handle(Socket c) {
        try (c) {
            c.setSoTimeout(10_000);  // for reading the request only
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
            String line = in.readLine();
            if (line == null || line.isBlank()) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            String[] parts = line.trim().split(" +");
            boolean head = parts[0].equals("HEAD");
            if (parts.length < 2) {
                html(out, 400, "Bad Request", "<html><body>Bad request</body></html>", false);
            } else if (!head && !parts[0].equals("GET")) {
                html(out, 405, "Method Not Allowed", "<html><body>Only GET and HEAD</body></html>", false);
            } else {
                String path = parts[1].replaceFirst("\\?.*", "");
                if (path.equals("/live")) live(c, out, headers, head);
                else if (path.equals("/7.html")) sendPage(out, 200, "OK", "text/html", stats(), head);
                else if (path.equals("/")) html(out, 200, "OK", index(), head);
                else if (path.startsWith("/files/")) file(out, path.substring("/files/".length()), head);
                else notFound(out, head);
            }
            out.flush();
        } catch (IOException e) {
            // client went away: just end this connection
        } finally {
            open.remove(c);
        }
    }

    // ---- routes ----

    private void live(Socket c, OutputStream out, Map<String, String> headers, boolean headOnly) throws IOException {
        boolean meta = "1".equals(headers.get("icy-metadata"));
        List<String> icy = new ArrayList<>(List.of("icy-name: Stand-in Station", "icy-genre: Various", "icy-br: 128", "icy-pub: 0"));
        if (meta) icy.add("icy-metaint: " + METAINT);
        String[] extra = icy.toArray(new String[0]);
        if (headOnly) {
            sendHead(out, 200, "OK", "audio/mpeg", -1, extra);
            return;
        }
        int now = current.incrementAndGet();
        try {
            if (now > MAX_LISTENERS) {
                html(out, 503, "Service Unavailable", "<html><body>Station full</body></html>", false);
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            unique.add(c.getInetAddress().getHostAddress() + " " + headers.getOrDefault("user-agent", ""));
            // The status line is HTTP/1.0 here, whereas a SHOUTCAST v1 server answers a stream
            // request with "ICY 200 OK".
            sendHead(out, 200, "OK", "audio/mpeg", -1, extra);
            stream(out, meta);
        } finally {
            current.decrementAndGet();
        }
    }

    /** Plays the folder in a loop from the station's current position until the client leaves or stop(). */
    private void stream(OutputStream out, boolean meta) throws IOException {
        List<Track> tracks = tracks();
        long total = tracks.stream().mapToLong(Track::length).sum();
        int ti = 0, off = 0;
        byte[] data = null;
        if (total > 0) {  // find the track and offset the station is at
            long pos = stationBytes() % total;
            while (pos >= tracks.get(ti).length()) pos -= tracks.get(ti++).length();
            data = read(tracks.get(ti));
            off = (int) Math.min(pos, data.length - 1);
        }
        byte[] chunk = new byte[CHUNK];
        int untilMeta = METAINT;
        String lastTitle = null;
        long sent = 0, t0 = System.nanoTime();
        while (running) {
            int n = meta ? Math.min(CHUNK, untilMeta) : CHUNK;
            if (data == null) Arrays.fill(chunk, (byte) 0);  // silence
            else for (int filled = 0; filled < n; ) {
                int k = Math.min(n - filled, data.length - off);
                System.arraycopy(data, off, chunk, filled, k);
                filled += k;
                off += k;
                if (off == data.length) {  // next track, looping
                    ti = (ti + 1) % tracks.size();
                    data = read(tracks.get(ti));
                    off = 0;
                }
            }
            out.write(chunk, 0, n);
            if (meta && (untilMeta -= n) == 0) {
                String title = currentTitle();
                out.write(metaBlock(title, lastTitle));
                lastTitle = title;
                untilMeta = METAINT;
            }
            out.flush();
            sent += n;
            long wait = t0 + sent * NANOS_PER_BYTE - System.nanoTime();  // pace to the bitrate
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One length byte N, then N*16 bytes of StreamTitle='...'; zero padded; N=0 when the title is unchanged. */
    static byte[] metaBlock(String title, String lastTitle) {
        if (title.equals(lastTitle)) return new byte[1];
        byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int n = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, n * 16));
        return block;
    }

    private String stats() {
        // The stream-status field is always 1 and the bitrate always 128 in this stub, whereas a
        // SHOUTCAST v1 server reports 0 as the status when no source is connected and reports the
        // source's own bitrate.
        return "<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + unique.size() + ",128," + currentTitle() + "</body></html>";
    }

    private String index() {
        StringBuilder sb = new StringBuilder("<html><head><title>Stand-in Station</title></head><body>"
                + "<h1>Stand-in Station</h1><ul><li><a href=\"/live\">/live</a> (live stream)</li>"
                + "<li><a href=\"/7.html\">/7.html</a> (stats)</li>");
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                String href = URLEncoder.encode(f.getName(), UTF_8).replace("+", "%20");
                sb.append("<li><a href=\"/files/").append(href).append("\">").append(escape(f.getName())).append("</a></li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    private void file(OutputStream out, String raw, boolean headOnly) throws IOException {
        String name;
        try {
            name = URLDecoder.decode(raw.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            name = "";
        }
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile()) {
            notFound(out, headOnly);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        sendHead(out, 200, "OK", AUDIO_TYPES.getOrDefault(ext(name), "text/html; charset=utf-8"), data.length);
        if (!headOnly) out.write(data);
    }

    private static void notFound(OutputStream out, boolean headOnly) throws IOException {
        html(out, 404, "Not Found", "<html><body>Not found</body></html>", headOnly);
    }

    // ---- helpers ----

    private static void sendHead(OutputStream out, int code, String reason, String type, long length, String... extra)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\n");
        if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n");
        for (String e : extra) sb.append(e).append("\r\n");
        sb.append("Server: StationServer\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(ISO_8859_1));
    }

    private static void sendPage(OutputStream out, int code, String reason, String type, String body, boolean headOnly)
            throws IOException {
        byte[] b = body.getBytes(UTF_8);
        sendHead(out, code, reason, type, b.length);
        if (!headOnly) out.write(b);
    }

    private static void html(OutputStream out, int code, String reason, String body, boolean headOnly) throws IOException {
        sendPage(out, code, reason, "text/html; charset=utf-8", body, headOnly);
    }

    /** The folder's audio files, sorted by name (empty files skipped). */
    private List<Track> tracks() {
        File[] files = folder.listFiles(f -> f.isFile() && f.length() > 0 && AUDIO_TYPES.containsKey(ext(f.getName())));
        if (files == null) return List.of();
        Arrays.sort(files, Comparator.comparing(File::getName));
        List<Track> list = new ArrayList<>();
        for (File f : files) list.add(new Track(f, f.length(), title(f.getName())));
        return list;
    }

    /** A track's bytes; silence of the same length if the file vanished meanwhile. */
    private static byte[] read(Track t) {
        try {
            byte[] b = Files.readAllBytes(t.file().toPath());
            if (b.length > 0) return b;
        } catch (IOException ignored) {
        }
        return new byte[(int) Math.min(t.length(), Integer.MAX_VALUE)];
    }

    /** Bytes played by the station since start, at 16000 B/s. */
    private long stationBytes() {
        return (System.nanoTime() - startNanos) / NANOS_PER_BYTE;
    }

    /** harbour_lights.wav -> Harbour Lights */
    static String title(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ').trim();
        StringBuilder sb = new StringBuilder();
        for (String w : base.split(" +")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
