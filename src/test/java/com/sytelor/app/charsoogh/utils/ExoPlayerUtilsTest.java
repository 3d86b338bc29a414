/*
 * Tests that ExoPlayerUtils gives players that end ready and paused for a local file path and an
 * HTTP URL, and that end in an error state for bad input. A local HttpServer, started once for the
 * class, serves a one-second WAV and records the User-Agent it receives. Each test passes its
 * prepared player to await. await drives Robolectric's main looper until buffering ends, checks
 * the state and error, releases the player and returns its duration.
 */
package com.sytelor.app.charsoogh.utils;

import static com.google.android.exoplayer2.Player.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerUtilsTest {
    // A WAV file: one second of 16-bit mono PCM at 8000 Hz.
    private static final byte[] WAV = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes()).putInt(16036).put("WAVEfmt ".getBytes()).putInt(16)
            .putInt(0x10001).putInt(8000).putInt(16000).putInt(0x100002).put("data".getBytes()).putInt(16000).array();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ExoPlayerUtils utils = new ExoPlayerUtils();
    private static String base;
    private static String userAgent;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", exchange -> {
            // The header is kept in a static field so the HTTP test can check it after playback
            // settles.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.sendResponseHeaders(200, WAV.length);
            exchange.getResponseBody().write(WAV);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private String wavFile() throws IOException {
        return Files.write(context.getFilesDir().toPath().resolve("a.wav"), WAV).toString();
    }

    /**
     * Polls at most 1000 times, advancing the looper 10 ms and sleeping 10 ms of real time so
     * loader threads can progress. This caps the wait near ten seconds.
     */
    private static long await(ExoPlayer player, int state) throws Exception {
        for (int i = 0; i < 1000 && player.getPlaybackState() == STATE_BUFFERING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(state, player.getPlaybackState());
        // An error must exist exactly when the expected state is idle.
        assertEquals(state == STATE_IDLE, player.getPlayerError() != null);
        assertFalse(player.getPlayWhenReady());
        long duration = player.getDuration();
        player.release();
        return duration;
    }

    @Test
    public void localFileIsReadyAndPaused() throws Exception {
        // 16000 data bytes at 16000 bytes per second give 1000 ms.
        assertEquals(1000, await(utils.prepareExoPlayerFromURL(context, wavFile()), STATE_READY));
    }

    @Test
    public void httpUrlIsReadyWithAppUserAgent() throws Exception {
        assertEquals(1000, await(utils.prepareExoPlayerForVideoUrl(context, base + "a.wav"), STATE_READY));
        assertTrue(userAgent, userAgent.startsWith("Charsoogh"));
    }

    @Test
    public void failuresEndInPlayerError() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stderr to confirm the failure was printed, and restores it before asserting.
        System.setErr(new PrintStream(printed, true));
        // No context matches this path, so the server answers 404.
        await(utils.prepareExoPlayerForVideoUrl(context, base + "missing.wav"), STATE_IDLE);
        System.setErr(err);
        assertTrue(printed.toString().contains("ExoPlaybackException"));
        await(utils.prepareExoPlayerFromURL(context, "/no/such/file.wav"), STATE_IDLE);
        // A file URL passed to the video method is expected to fail.
        await(utils.prepareExoPlayerForVideoUrl(context, "file://" + wavFile()), STATE_IDLE);
    }
}
