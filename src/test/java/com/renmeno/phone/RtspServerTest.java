/*
 * Tests RtspServer by speaking RTSP to it over a plain socket, the way a client on the mirror
 * would. connect starts the server and opens the socket before each test, and close tears both
 * down. ask writes one request with the next CSeq and reads the reply: headers line by line up to
 * a blank line, then a body whose size comes from Content-Length. The media test reads interleaved
 * frames straight from the same stream, after PLAY.
 */
package com.renmeno.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
    private static final String URL = "rtsp://127.0.0.1:18554/screen";
    /**
     * A fixed port; close stops the server after each test so the next test can bind it again.
     */
    private final RtspServer server = new RtspServer(18554, "/screen");
    private Socket socket;
    private DataInputStream in;
    /**
     * A new test instance is made for each test, so CSeq starts from 1 in each test.
     */
    private int cseq;

    @Before public void connect() throws Exception {
        server.start();
        // The server may still be binding when start returns, so connecting is retried every 20
        // ms; after about 100 failures the last error is thrown.
        for (int i = 0; socket == null; i++) {
            try { socket = new Socket("127.0.0.1", 18554); } catch (Exception e) { if (i > 100) throw e; Thread.sleep(20); }
        }
        in = new DataInputStream(socket.getInputStream());
    }

    @After public void close() throws Exception {
        server.stop();
        socket.close();
    }

    /** Sends one request and returns the reply, headers and body. */
    private String ask(String request, String headers) throws Exception {
        // The pre-increment makes the first request CSeq 1, which the UDP refusal below expects to
        // see echoed.
        socket.getOutputStream().write((request + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers + "\r\n")
            .getBytes(StandardCharsets.UTF_8));
        StringBuilder reply = new StringBuilder();
        int length = 0;
        for (String line; !(line = line()).isEmpty(); ) {
            // "Content-Length:" is 15 characters long, so the value starts at index 15; the match
            // is case-sensitive.
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
            reply.append(line).append('\n');
        }
        byte[] body = new byte[length];
        in.readFully(body);
        // The reply comes back as headers with \n line ends, a blank line, then the body.
        return reply.append('\n').append(new String(body, StandardCharsets.UTF_8)).toString();
    }

    private String line() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Carriage returns are dropped, so headers compare against \n-only strings.
        for (int c; (c = in.read()) != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    @Test public void setupOverUdpIsRefusedAndInterleavedChannelsFollowTheStream() throws Exception {
        String udp = ask("SETUP " + URL + "/streamid=0", "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n");
        // Plain UDP transport is refused with 461; the server still answers with the request's
        // CSeq.
        assertTrue(udp, udp.startsWith("RTSP/1.0 461 Unsupported Transport\nCSeq: 1\n"));
        String video = ask("SETUP " + URL + "/streamid=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
        // Interleaved TCP is accepted and the channel pair is echoed back; audio then takes 2-3,
        // and CSeq 3 shows the refused request still counted.
        assertTrue(video, video.contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\n"));
        String audio = ask("SETUP " + URL + "/streamid=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n");
        assertTrue(audio, audio.startsWith("RTSP/1.0 200 OK\nCSeq: 3\n") && audio.contains("interleaved=2-3\n"));
    }

    @Test public void theSdpCarriesTheParameterSetsAndAudioOnceItIsKnown() throws Exception {
        server.setVideoParams(new byte[] {0x67, 0x64, 0x00, 0x28, 0x11}, new byte[] {0x68, (byte) 0xee});
        String sdp = ask("DESCRIBE " + URL, "Accept: application/sdp\r\n");
        // profile-level-id is the hex of SPS bytes 1 to 3 (64 00 28), and sprop-parameter-sets is
        // the Base64 of the SPS and the PPS, comma-separated.
        assertTrue(sdp, sdp.contains("a=fmtp:96 packetization-mode=1;profile-level-id=640028;sprop-parameter-sets=Z2QAKBE=,aO4=\r\n"));
        // With no audio parameters set, the SDP describes video only.
        assertFalse(sdp, sdp.contains("m=audio"));
        server.setAudioParams(new byte[] {0x11, (byte) 0x90}, 48000, 2);
        sdp = ask("DESCRIBE " + URL, "Accept: application/sdp\r\n");
        assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/48000/2\r\n"));
        // The config value is the hex of the two config bytes, 0x11 0x90 giving 1190; the audio
        // track's control is streamid=1.
        assertTrue(sdp, sdp.contains(";config=1190\r\na=control:streamid=1\r\n"));
    }

    @Test public void aKeepAliveReplyWaitsForTheMediaPacketBeingWritten() throws Exception {
        // Media packets are written under the server's lock; a reply sent meanwhile would land
        // inside the packet.
        synchronized (server) {
            socket.getOutputStream().write(("OPTIONS " + URL + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            Thread.sleep(300);
            // While this thread holds the lock, no reply byte may arrive, even after 300 ms.
            assertEquals(0, in.available());
        }
        // Once the lock is released, the reply arrives with the status line first.
        assertEquals("RTSP/1.0 200 OK", line());
    }

    @Test public void aNalUnitOverThePayloadLimitIsSentAsFuAFragments() throws Exception {
        // PLAY runs with a made-up session id; the loop waits until the server marks itself
        // playing before sending media.
        assertTrue(ask("PLAY " + URL, "Session: 12345678\r\n").startsWith("RTSP/1.0 200 OK"));
        while (!server.isPlaying()) Thread.sleep(5);
        byte[] nal = new byte[3000];
        for (int i = 0; i < nal.length; i++) nal[i] = (byte) (i * 31 + 7);
        // 0x65 is an H.264 IDR header: NRI 3, type 5.
        nal[0] = 0x65;
        byte[] au = new byte[nal.length + 4];
        // Bytes 0 to 3 hold the start code 00 00 00 01 ahead of the NAL unit.
        au[3] = 1;
        System.arraycopy(nal, 0, au, 4, nal.length);
        server.sendVideoAccessUnit(au, System.nanoTime() / 1000);

        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        // Fragments drop the NAL header byte, so the rebuilt unit starts from it.
        rebuilt.write(0x65);
        int packets = 0;
        for (boolean end = false; !end; ) {
            // Each interleaved frame is '$', a channel byte, a 16-bit big-endian length, then the
            // packet.
            assertEquals('$', in.read());
            int channel = in.read();
            byte[] pkt = new byte[in.readUnsignedShort()];
            in.readFully(pkt);
            if (channel == 1) continue; // the sender report
            assertEquals(0, channel);
            // A 12-byte RTP header and at most 1400 bytes of payload; with 2 FU bytes that leaves
            // at most 1398 NAL bytes per fragment, so 2999 bytes need 3 packets.
            assertTrue(pkt.length <= 12 + 1400);
            // 0x60 keeps the NRI bits of 0x65; 28 is the FU-A type.
            assertEquals(0x60 | 28, pkt[12]);                    // FU-A indicator keeps the NRI
            boolean start = (pkt[13] & 0x80) != 0;
            end = (pkt[13] & 0x40) != 0;
            assertEquals(packets == 0, start);
            assertEquals(5, pkt[13] & 0x1F);                     // the IDR type
            assertEquals(end, (pkt[1] & 0x80) != 0);             // marker on the last fragment only
            // Skips the 12-byte RTP header and the two FU bytes.
            rebuilt.write(pkt, 14, pkt.length - 14);
            packets++;
        }
        assertEquals(3, packets);
        assertArrayEquals(nal, rebuilt.toByteArray());
    }
}
