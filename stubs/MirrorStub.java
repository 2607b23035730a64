/*
 * Stand-in for the mirror's own server, which runs on the mirror and is not part of this project.
 * It answers the mirror's HTTP interface from state it keeps and changes, prints one line per
 * request, and on /cast plays the phone's RTSP stream as a client over TCP interleaved, printing
 * how many video, audio and RTCP packets arrive. It decodes no video.
 *
 *   java stubs/MirrorStub.java [address] [port]      (default 127.0.0.1 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class MirrorStub {
    private final String id = String.format("%08x", new Random().nextInt());
    private final String name;
    private boolean awake = true;
    private String app = "clock", home = "clock", tz = "UTC";
    private int vol = 40, bright = 70, face = 7, faceTurn = 0;
    private String script = "";
    private int speed;
    private boolean scrolling;
    private Socket stream;

    MirrorStub(String name) { this.name = name; }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        MirrorStub m = new MirrorStub("Stand-in mirror");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 64);
        http.createContext("/", m::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("mirror " + m.id + " listening on http://" + address + ":" + http.getAddress().getPort());
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex.getRequestURI());
            String reply = answer(ex.getRequestURI().getPath(), q);
            int code = reply == null ? 404 : 200;
            if (reply == null) reply = "unknown command";
            synchronized (this) {
                System.out.println(ex.getRequestURI() + " -> " + reply + "   [" + state() + " awake=" + awake
                    + " app=" + app + " prompter=" + (scrolling ? "scrolling" : "stopped") + " speed=" + speed
                    + " script=" + script.replace("\n", "\\n") + "]");
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            System.out.println(ex.getRequestURI() + " failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private synchronized String state() {
        return "vol=" + vol + ";bright=" + bright + ";home=" + home + ";face=" + face + ";faceturn=" + faceTurn + ";tz=" + tz;
    }

    private synchronized String answer(String path, Map<String, String> q) {
        switch (path) {
            case "/id": return "examplemaker-mirror;id=" + id + ";name=" + name;
            case "/state": return state();
            case "/wake": awake = true; return "awake";
            case "/sleep": awake = false; return "asleep";
            case "/launcher": app = "launcher"; return "home screen";
            case "/homemode":
                home = q.getOrDefault("m", home); app = home;
                return "home mode: " + home;
            case "/volume": vol = clamp(q.get("v"), vol, 100); return "volume " + vol;
            case "/brightness": bright = clamp(q.get("b"), bright, 100); return "brightness " + bright;
            case "/clockface":
                face = clamp(q.get("f"), face, 39);
                faceTurn = clamp(q.get("turn"), faceTurn, 359);
                return "clock face: " + face + " turn " + faceTurn;
            case "/timezone":
                if (q.containsKey("z")) tz = q.get("z");
                return tz;
            case "/prompter":
                if (q.containsKey("stop")) { scrolling = false; return "prompter stopped"; }
                script = q.getOrDefault("text", script);
                speed = clamp(q.get("speed"), speed, 100);
                scrolling = true;
                return "prompter scrolling at speed " + speed;
            case "/cast":
                String url = q.get("url");
                if (url == null || !url.startsWith("rtsp://")) return null;
                if (stream != null) try { stream.close(); } catch (Exception ignore) { }
                app = "cast";
                new Thread(() -> play(url), "rtsp-client").start();
                return "playing " + url;
            default: return null;
        }
    }

    private static int clamp(String v, int old, int max) {
        try { return Math.max(0, Math.min(max, Integer.parseInt(v.trim()))); } catch (Exception e) { return old; }
    }

    // ---- RTSP client: OPTIONS, DESCRIBE, SETUP per stream over TCP interleaved, PLAY ----

    private void play(String url) {
        URI u = URI.create(url);
        try (Socket s = new Socket(u.getHost(), u.getPort() < 0 ? 554 : u.getPort())) {
            synchronized (this) { stream = s; }
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            int cseq = 0;
            request(out, in, "OPTIONS " + url, ++cseq, "");
            String sdp = request(out, in, "DESCRIBE " + url, ++cseq, "Accept: application/sdp\r\n");
            sdp = sdp.substring(sdp.indexOf("\n\n") + 2);
            List<String> controls = new ArrayList<>();
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=") || line.startsWith("a=fmtp") || line.startsWith("a=rtpmap")) System.out.println("sdp " + line);
                if (line.startsWith("a=control:") && !line.endsWith("*")) controls.add(line.substring(10));
            }
            String session = "";
            for (int i = 0; i < controls.size(); i++) {
                String reply = request(out, in, "SETUP " + url + "/" + controls.get(i), ++cseq,
                    "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * i) + "-" + (2 * i + 1) + "\r\n" + session);
                for (String h : reply.split("\n")) if (h.startsWith("Session:")) session = h.split(";")[0] + "\r\n";
            }
            request(out, in, "PLAY " + url, ++cseq, session + "Range: npt=0.000-\r\n");
            System.out.println("playing " + url + " (" + controls.size() + " stream(s))");
            long[] counts = new long[4];
            long total = 0;
            while (true) {
                int b = in.read();
                if (b < 0) break;
                if (b != '$') continue;
                int channel = in.readUnsignedByte();
                byte[] pkt = new byte[in.readUnsignedShort()];
                in.readFully(pkt);
                if (channel < 4) counts[channel]++;
                if (++total % 50 == 0) System.out.println(counts(counts));
            }
            System.out.println("stream ended: " + counts(counts));
        } catch (Exception e) {
            System.out.println("stream ended: " + e);
        }
    }

    private static String counts(long[] c) {
        return "received video=" + c[0] + " audio=" + c[2] + " rtcp=" + (c[1] + c[3]);
    }

    /** Sends one request and returns its headers, an empty line and its body; the status is printed. */
    private static String request(OutputStream out, DataInputStream in, String line, int cseq, String headers) throws Exception {
        out.write((line + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        String status = readLine(in), h;
        StringBuilder reply = new StringBuilder();
        int length = 0;
        while (!(h = readLine(in)).isEmpty()) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            reply.append(h).append('\n');
        }
        System.out.println(line.substring(0, line.indexOf(' ')) + " -> " + status);
        if (!status.contains(" 200 ")) throw new Exception(status);
        byte[] body = new byte[length];
        in.readFully(body);
        return reply.append('\n').append(new String(body, StandardCharsets.UTF_8)).toString();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) throw new Exception("connection closed");
        return b.toString(StandardCharsets.UTF_8);
    }
}
