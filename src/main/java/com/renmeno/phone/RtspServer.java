package com.renmeno.phone;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * A tiny RTSP-over-TCP server that streams H.264 (plus optional AAC) to a single client on
 * interleaved channels:
 *
 *   DESCRIBE -> SDP    (video m-line; audio m-line added once AAC params are set)
 *   SETUP    -> Session, interleaved channels 0-1 (video) and 2-3 (audio)
 *   PLAY     -> RTP/AVP/TCP frames on those channels
 *
 * Transport is RTP packetised per RFC 6184 (H.264, FU-A fragmentation) and RFC 3640 (AAC,
 * AU headers). RTP timestamps are derived from the monotonic microsecond clock (System.nanoTime).
 */
public class RtspServer {
    public static final String TAG = "RenmeNoPhone";

    private static final int VIDEO_PT = 96;
    private static final int AUDIO_PT = 97;
    private static final int MAX_PAYLOAD = 1400; // keep RTP packets under the MTU

    private final int port;
    private final String path;

    private volatile boolean running = false;
    private volatile boolean playing = false;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile Socket client;
    private volatile OutputStream clientOut;

    private int videoSeq = 0;
    private final int videoSsrc = 0x13572468;
    private byte[] sps, pps;

    private boolean hasAudio = false;
    private byte[] aacAsc;
    private int audioRate = 44100;
    private int audioChannels = 2;
    private int audioSeq = 0;
    private final int audioSsrc = 0x2468ACE0;

    // RTCP (RFC 3550) sender reports: one per media stream, carrying the NTP<->RTP mapping.
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L; // seconds between 1900 and 1970
    private static final long SR_INTERVAL_US = 2_000_000L;      // ~2 s between reports
    private final long wallMinusMonoUs =
        System.currentTimeMillis() * 1000L - System.nanoTime() / 1000L;
    // Time of the last sender report per stream, and the packet/octet counts reported in them.
    private long videoLastSrUs = Long.MIN_VALUE;
    private long audioLastSrUs = Long.MIN_VALUE;
    private long audioPackets, audioOctets;
    private long videoPackets, videoOctets;

    /** Run on the client connection thread when a viewer issues PLAY. */
    public Runnable onPlay;

    public RtspServer(int port, String path) {
        this.port = port;
        this.path = path;
    }

    public void start() {
        if (running) return;
        running = true;
        acceptThread = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "rtsp-accept");
        acceptThread.start();
    }

    public void stop() {
        running = false;
        playing = false;
        closeClient();
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception e) { }
    }

    /** Call once the H.264 codec emits csd-0 (SPS) and csd-1 (PPS). */
    public synchronized void setVideoParams(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    /** Call once the AAC encoder emits its AudioSpecificConfig. */
    public synchronized void setAudioParams(byte[] asc, int sampleRate, int channels) {
        this.aacAsc = asc;
        this.audioRate = sampleRate;
        this.audioChannels = channels;
        this.hasAudio = true;
    }

    public boolean isPlaying() { return playing; }

    // ---------------- RTSP control ----------------

    private void acceptLoop() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            Log.i(TAG, "RTSP listening on " + port + path);
            while (running) {
                Socket s = serverSocket.accept();
                closeClient();
                client = s;
                clientOut = s.getOutputStream();
                playing = false;
                videoSeq = 0;
                handleClient(s);
            }
        } catch (Exception e) {
            if (running) Log.e(TAG, "accept error: " + e);
        } finally {
            // stop() may have run before the socket existed, so it is closed here as well.
            try { if (serverSocket != null) serverSocket.close(); } catch (Exception e) { }
        }
    }

    private void handleClient(Socket s) {
        try {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String method = null, url = "", cseq = "0", transport = "";
            StringBuilder request = new StringBuilder();
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) {
                    respond(method, cseq, request.toString(), transport);
                    request.setLength(0);
                    method = null; url = ""; cseq = "0"; transport = "";
                    continue;
                }
                if (method == null) {
                    String[] parts = line.split(" ");
                    if (parts.length >= 2) { method = parts[0]; url = parts[1]; request.append(url); }
                } else {
                    String low = line.toLowerCase(Locale.US);
                    if (low.startsWith("cseq:")) cseq = line.substring(line.indexOf(':') + 1).trim();
                    else if (low.startsWith("transport:")) transport = line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "client error: " + e);
        } finally {
            closeClient();
        }
    }

    private void respond(String method, String cseq, String url, String transport) throws Exception {
        if (method == null) return;
        OutputStream out = clientOut;
        if (out == null) return;
        String reply;
        String ip = localIp();
        if (method.equalsIgnoreCase("OPTIONS")) {
            reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
            send(out, reply);
        } else if (method.equalsIgnoreCase("DESCRIBE")) {
            String sdp = buildSdp(ip);
            reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Base: rtsp://" + ip + ":" + port + path
                + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.getBytes("UTF-8").length
                + "\r\n\r\n" + sdp;
            send(out, reply);
        } else if (method.equalsIgnoreCase("SETUP")) {
            if (!transport.toUpperCase(Locale.US).contains("TCP")) {
                // Only RTP interleaved over the RTSP TCP connection is served; refuse UDP with 461
                // so the client retries with TCP.
                Log.i(TAG, "SETUP over UDP refused (461) so the client retries with TCP");
                send(out, "RTSP/1.0 461 Unsupported Transport\r\nCSeq: " + cseq + "\r\n\r\n");
                return;
            }
            int ch1 = url.contains("streamid=1") ? 2 : 0;
            int ch2 = ch1 + 1;
            reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved="
                + ch1 + "-" + ch2 + "\r\nSession: 12345678\r\n\r\n";
            send(out, reply);
        } else if (method.equalsIgnoreCase("PLAY")) {
            reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nSession: 12345678\r\nRTP-Info: url=rtsp://" + ip
                + ":" + port + path + "/streamid=0\r\n\r\n";
            send(out, reply);
            // A fresh PLAY starts a new session: clear the SR counters so the next reports reflect it.
            audioPackets = 0; audioOctets = 0; videoPackets = 0; videoOctets = 0;
            audioLastSrUs = Long.MIN_VALUE; videoLastSrUs = Long.MIN_VALUE;
            playing = true;
            Log.i(TAG, "client PLAY -> streaming");
            try { if (onPlay != null) onPlay.run(); } catch (Exception e) { }
        } else if (method.equalsIgnoreCase("TEARDOWN")) {
            send(out, "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nSession: 12345678\r\n\r\n");
            playing = false;
        } else {
            send(out, "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n");
        }
    }

    private String buildSdp(String ip) {
        String profile = "42c01e";
        String spsB64 = "", ppsB64 = "";
        synchronized (this) {
            if (sps != null && sps.length >= 4) {
                profile = String.format("%02x%02x%02x", sps[1], sps[2], sps[3]);
                spsB64 = Base64.encodeToString(sps, Base64.NO_WRAP);
            }
            if (pps != null) ppsB64 = Base64.encodeToString(pps, Base64.NO_WRAP);
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- 0 0 IN IP4 ").append(ip).append("\r\n");
        sdp.append("s=MirrorHub\r\n");
        sdp.append("c=IN IP4 ").append(ip).append("\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=control:*\r\n");
        // Video
        sdp.append("m=video 0 RTP/AVP ").append(VIDEO_PT).append("\r\n");
        sdp.append("a=rtpmap:").append(VIDEO_PT).append(" H264/90000\r\n");
        sdp.append("a=fmtp:").append(VIDEO_PT).append(" packetization-mode=1;profile-level-id=")
           .append(profile).append(";sprop-parameter-sets=").append(spsB64).append(",").append(ppsB64).append("\r\n");
        sdp.append("a=control:streamid=0\r\n");
        // Audio (only if AAC params are known)
        synchronized (this) {
            if (hasAudio && aacAsc != null) {
                StringBuilder cfg = new StringBuilder();
                for (byte b : aacAsc) cfg.append(String.format("%02x", b));
                sdp.append("m=audio 0 RTP/AVP ").append(AUDIO_PT).append("\r\n");
                sdp.append("a=rtpmap:").append(AUDIO_PT).append(" mpeg4-generic/").append(audioRate)
                   .append("/").append(audioChannels).append("\r\n");
                sdp.append("a=fmtp:").append(AUDIO_PT).append(" streamtype=5;profile-level-id=1;mode=AAC-hbr")
                   .append(";sizelength=13;indexlength=3;indexdeltalength=3;config=").append(cfg).append("\r\n");
                sdp.append("a=control:streamid=1\r\n");
            }
        }
        return sdp.toString();
    }

    // ---------------- RTP media ----------------

    /** Send one AAC access unit (raw, no ADTS). {@code ptsUs} is on the monotonic microsecond clock. */
    public void sendAudioFrame(byte[] aac, long ptsUs) {
        if (!playing || clientOut == null || !hasAudio) return;
        try {
            long ts = (ptsUs * audioRate) / 1000000L;
            if (audioLastSrUs == Long.MIN_VALUE || ptsUs - audioLastSrUs >= SR_INTERVAL_US) {
                audioLastSrUs = ptsUs;
                sendSenderReport(3, audioSsrc, ptsUs, ts, audioPackets, audioOctets);
            }
            int len = aac.length;
            audioPackets += 1;
            audioOctets += len + 4; // AU-header section + the raw payload (per RFC 3640)
            byte[] pkt = new byte[12 + 4 + len];
            writeRtpHeader(pkt, AUDIO_PT, audioSeq++, ts, audioSsrc, true);
            // AU headers: 16-bit length in bits (=16), then AU-header of 13-bit size + 3-bit index
            pkt[12] = 0; pkt[13] = 16;
            pkt[14] = (byte) ((len >> 5) & 0xFF);
            pkt[15] = (byte) (((len & 0x1F) << 3) & 0xF8);
            System.arraycopy(aac, 0, pkt, 16, len);
            sendInterleaved(2, pkt);
        } catch (Exception e) {
            Log.e(TAG, "sendAudio error: " + e);
        }
    }

    /**
     * Send one H.264 access unit in Annex-B. {@code ptsUs} is the codec pts on the monotonic
     * clock; it is used for the RTP timestamp and the sender report unless it is far from now.
     */
    public void sendVideoAccessUnit(byte[] data, long ptsUs) {
        if (!playing || clientOut == null) return;
        long nowUs = System.nanoTime() / 1000L;
        // If the pts is more than 5 s away from now it is on another timebase: use now instead.
        if (Math.abs(nowUs - ptsUs) > 5_000_000L) ptsUs = nowUs;
        long rtpTs = ptsUs * 90 / 1000L; // 90 kHz
        try {
            if (videoLastSrUs == Long.MIN_VALUE || ptsUs - videoLastSrUs >= SR_INTERVAL_US) {
                videoLastSrUs = ptsUs;
                sendSenderReport(1, videoSsrc, ptsUs, rtpTs, videoPackets, videoOctets);
            }
        } catch (Exception e) {
            Log.e(TAG, "video SR error: " + e);
        }
        try {
            // Split the AU into NAL units on Annex-B start codes and packetize each.
            int len = data.length;
            int i = 0;
            while (i < len) {
                int sc = findStartCode(data, i);
                if (sc < 0) break;
                int hdr = sc + ((sc + 3 < len && data[sc] == 0 && data[sc+1] == 0 && data[sc+2] == 0 && data[sc+3] == 1) ? 4 : 3);
                int next = findStartCode(data, hdr);
                int nalEnd = (next < 0) ? len : next;
                int nalLen = nalEnd - hdr;
                boolean lastOfAu = (next < 0);
                if (nalLen > 0) sendNal(data, hdr, nalLen, rtpTs, lastOfAu);
                i = nalEnd;
            }
        } catch (Exception e) {
            Log.e(TAG, "sendVideo error: " + e);
            playing = false;
        }
    }

    private void sendNal(byte[] data, int off, int len, long rtpTs, boolean lastOfAu) throws Exception {
        if (len <= MAX_PAYLOAD) {
            byte[] pkt = new byte[12 + len];
            writeRtpHeader(pkt, VIDEO_PT, videoSeq++, rtpTs, videoSsrc, lastOfAu);
            System.arraycopy(data, off, pkt, 12, len);
            videoPackets += 1;
            videoOctets += pkt.length - 12;
            sendInterleaved(0, pkt);
        } else {
            byte nalHeader = data[off];
            int nri = nalHeader & 0x60;
            int type = nalHeader & 0x1F;
            int pos = 1;                 // skip original NAL header
            int remaining = len - 1;
            boolean start = true;
            while (remaining > 0) {
                int chunk = Math.min(MAX_PAYLOAD - 2, remaining);
                remaining -= chunk;
                boolean end = (remaining == 0);
                byte[] pkt = new byte[12 + 2 + chunk];
                boolean marker = end && lastOfAu;
                writeRtpHeader(pkt, VIDEO_PT, videoSeq++, rtpTs, videoSsrc, marker);
                pkt[12] = (byte) (nri | 28);          // FU-A indicator
                pkt[13] = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | type);
                System.arraycopy(data, off + pos, pkt, 14, chunk);
                videoPackets += 1;
                videoOctets += pkt.length - 12;
                sendInterleaved(0, pkt);
                pos += chunk;
                start = false;
            }
        }
    }

    // ---------------- RTCP sender reports ----------------

    /**
     * Emit one RTCP Sender Report (payload type 200) for a stream on interleaved channel
     * {@code rtpChannel} (1 for video, 3 for audio).
     *
     * RFC 3550 SR layout (28 bytes): a 4-byte header, the sender SSRC, then the sender info block
     * -- 64-bit NTP wall time, a 32-bit RTP timestamp, a packet count and an octet count.
     *
     * The wall time is derived from the same monotonic {@code ptsUs} as the RTP timestamp, so the
     * NTP/RTP pairing reflects the frame's time rather than when the report was sent.
     */
    private void sendSenderReport(int rtpChannel, int ssrc, long ptsUs, long rtpTs,
                                  long packets, long octets) throws Exception {
        long wallUs = wallMinusMonoUs + ptsUs;                       // wall time (us since 1970)
        long ntpSec = wallUs / 1000000L + NTP_EPOCH_OFFSET_S;
        long ntpFrac = ((wallUs % 1000000L) << 32) / 1000000L;       // fraction of a second, 32-bit

        byte[] pkt = new byte[28];
        pkt[0] = (byte) 0x80;                  // V=2, P=0, RC=0
        pkt[1] = (byte) 200;                   // PT = SR
        pkt[2] = 0x00; pkt[3] = 0x06;          // length in 32-bit words minus one
        put32(pkt, 4, ssrc);                   // sender SSRC
        put32(pkt, 8, ntpSec);                 // NTP timestamp, seconds
        put32(pkt, 12, ntpFrac);               // NTP timestamp, fraction
        put32(pkt, 16, rtpTs);                 // RTP timestamp (same clock as the data packets)
        put32(pkt, 20, packets);               // sender's packet count
        put32(pkt, 24, octets);                // sender's octet count
        sendInterleaved(rtpChannel, pkt);
    }

    /** Write the low 32 bits of {@code v} big-endian at {@code off}. */
    private static void put32(byte[] b, int off, long v) {
        b[off]     = (byte) ((v >> 24) & 0xFF);
        b[off + 1] = (byte) ((v >> 16) & 0xFF);
        b[off + 2] = (byte) ((v >> 8) & 0xFF);
        b[off + 3] = (byte) (v & 0xFF);
    }

    private void writeRtpHeader(byte[] b, int pt, int seq, long ts, int ssrc, boolean marker) {
        b[0] = (byte) 0x80;
        b[1] = (byte) (pt | (marker ? 0x80 : 0));
        b[2] = (byte) ((seq >> 8) & 0xFF);
        b[3] = (byte) (seq & 0xFF);
        b[4] = (byte) ((ts >> 24) & 0xFF);
        b[5] = (byte) ((ts >> 16) & 0xFF);
        b[6] = (byte) ((ts >> 8) & 0xFF);
        b[7] = (byte) (ts & 0xFF);
        b[8] = (byte) ((ssrc >> 24) & 0xFF);
        b[9] = (byte) ((ssrc >> 16) & 0xFF);
        b[10] = (byte) ((ssrc >> 8) & 0xFF);
        b[11] = (byte) (ssrc & 0xFF);
    }

    private synchronized void sendInterleaved(int channel, byte[] payload) throws Exception {
        OutputStream out = clientOut;
        if (out == null) return;
        byte[] hdr = new byte[4];
        hdr[0] = '$';
        hdr[1] = (byte) channel;
        hdr[2] = (byte) ((payload.length >> 8) & 0xFF);
        hdr[3] = (byte) (payload.length & 0xFF);
        out.write(hdr);
        out.write(payload);
        out.flush();
    }

    // ---------------- helpers ----------------

    private static int findStartCode(byte[] d, int from) {
        for (int i = from; i + 3 <= d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) return i;
            if (i + 4 <= d.length && d[i] == 0 && d[i+1] == 0 && d[i+2] == 0 && d[i+3] == 1) return i;
        }
        return -1;
    }

    /** Replies take the media writes' lock, so they never land inside an RTP packet. */
    private synchronized void send(OutputStream out, String s) throws Exception {
        out.write(s.getBytes("UTF-8"));
        out.flush();
    }

    private void closeClient() {
        playing = false;
        try { if (client != null) client.close(); } catch (Exception e) { }
        client = null;
        clientOut = null;
    }

    private String localIp() {
        try {
            if (client != null) {
                InetAddress a = client.getLocalAddress();
                if (a != null) return a.getHostAddress();
            }
        } catch (Exception e) { }
        return "0.0.0.0";
    }
}
