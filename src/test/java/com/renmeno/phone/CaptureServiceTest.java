package com.renmeno.phone;

import static com.renmeno.phone.StubMirror.until;
import static com.renmeno.phone.StubMirror.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.audiopolicy.AudioPolicy;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.util.Base64;
import android.view.Surface;
import android.view.View;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {CaptureServiceTest.Screen.class, CaptureServiceTest.Audio.class})
public class CaptureServiceTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40}, PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The host's screen: what the virtual display draws on the encoder's input surface arrives as its input. */
    @Implements(MediaCodec.class)
    public static class Screen extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation protected Surface createInputSurface() {
            Thread t = new Thread(() -> {
                try {
                    for (int n = 0; ; n++) {
                        int i = codec.dequeueInputBuffer(10_000);
                        if (i < 0) continue;
                        byte[] frame = new byte[3000];
                        frame[3] = 1;
                        frame[4] = (byte) (n % 30 == 0 ? 0x65 : 0x41);
                        codec.getInputBuffer(i).put(frame);
                        codec.queueInputBuffer(i, 0, frame.length, System.nanoTime() / 1000, 0);
                        Thread.sleep(30);
                    }
                } catch (Exception released) { }
            });
            t.setDaemon(true);
            t.start();
            return null;
        }
    }

    /** The host's audio service: it grants the playback-capture policy that the projection asks for. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("host");
            return AudioManager.SUCCESS;
        }
    }

    /** The host's encoders: they pass frames through and report their parameter sets as real ones do. */
    private static void encoder(String mime, byte[]... csd) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64_000, 64_000,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                @Override public void onConfigured(MediaFormat f, Surface s, android.media.MediaCrypto c, int flags) {
                    for (int i = 0; i < csd.length; i++) f.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd[i]));
                }
            }));
    }

    /** The system's grant of screen capture, as the consent screen hands it back. */
    static class Grant extends IMediaProjection.Stub {
        IMediaProjectionCallback callback;
        @Override public void start(IMediaProjectionCallback cb) { callback = cb; }
        @Override public void stop() throws android.os.RemoteException { if (callback != null) callback.onStop(); }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback cb) { }
        @Override public void unregisterCallback(IMediaProjectionCallback cb) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) { }
        @Override public void setTaskId(int id) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) { }
    }

    @Before public void host() throws Exception {
        encoder(MediaFormat.MIMETYPE_VIDEO_AVC, concat(new byte[] {0, 0, 0, 1}, SPS), concat(new byte[] {0, 0, 0, 1}, PPS));
        encoder(MediaFormat.MIMETYPE_AUDIO_AAC, new byte[] {0x12, 0x10});
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException ignore) { }
                for (int i = 0; i < size; i++) b.put(i, (byte) (i * 7));
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StubMirror.phoneOnLoopback();
    }

    @After public void clear() { ShadowMediaCodec.clearCodecs(); CaptureService.casting = false; }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test public void castingStreamsScreenAndSoundToTheMirrorUntilStopped() throws Exception {
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", m.id);
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            View start = view(a, "▶   Mirror my phone"), stop = view(a, "■   Stop casting");
            start.performClick();
            Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Grant()));
            Intent svc = shadowOf(app).getNextStartedService();
            ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class, svc).create();
            service.startCommand(0, 1);
            assertTrue(CaptureService.casting);

            m.waitFor("/cast?url=rtsp%3A%2F%2F127.0.0.1%3A8554%2Fscreen -> playing rtsp://127.0.0.1:8554/screen");
            m.waitFor("sprop-parameter-sets=" + Base64.encodeToString(SPS, Base64.NO_WRAP) + ","
                + Base64.encodeToString(PPS, Base64.NO_WRAP));
            m.waitFor("a=rtpmap:97 mpeg4-generic/48000/2");
            m.waitFor("(2 stream(s))");
            String counts = until(() -> {
                synchronized (m.lines) {
                    for (String l : m.lines) if (l.startsWith("received") && !l.contains("video=0 ") && !l.contains("audio=0 ")) return l;
                }
                return null;
            });
            assertTrue(counts, counts.contains("rtcp="));
            until(() -> stop.getVisibility() == View.VISIBLE && start.getVisibility() == View.GONE);
            view(a, "Your phone is on the mirror.");

            stop.performClick();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertFalse(CaptureService.casting);
            m.waitFor("stream ended");
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            until(() -> start.getVisibility() == View.VISIBLE);
            assertNull(CaptureService.notice);
        }
    }

    @Test public void aDeclinedConsentStartsNothing() {
        Config.save(app, "http://127.0.0.1:9", "Hall", "x1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(a, "▶   Mirror my phone").performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        view(a, "Screen capture declined.");
        assertFalse(CaptureService.casting);
    }

    @Test public void theEndOfTheProjectionStopsCastingAndSaysWhy() throws Exception {
        Grant grant = new Grant();
        Intent svc = new Intent(app, CaptureService.class).putExtra("resultCode", Activity.RESULT_OK)
            .putExtra("resultData", new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", grant));
        try (StubMirror m = new StubMirror("127.0.0.1", 0)) {
            Config.save(app, m.base, "Hall", "x1");
            Robolectric.buildService(CaptureService.class, svc).create().startCommand(0, 1);
            m.waitFor("(2 stream(s))");
            grant.callback.onStop();
            until(() -> !CaptureService.casting);
            assertEquals("Casting stopped: screen capture ended.", CaptureService.notice);
            m.waitFor("stream ended");
        }
    }
}
