/*
 * Tests speech recognition and speech playback through ErenAsrModule and the ErenAsrView, against
 * a local SpeechServer whose URL replaces the module's serverUrl before each test. listen() feeds
 * Robolectric's AudioRecord a set number of loud chunks. It then blocks the reader until the
 * view's listen prop goes false, and waits for the onAsrResponse event. The playback tests give
 * MediaPlayer durations computed from the WAV file the module wrote, so the looper clock can run
 * playback to its end. A dynamic proxy serves as the Promise and keeps only its first settle call.
 */
package net.renmevia;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static net.renmevia.ErenAsrModule.TTS_AUDIO_NAME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import net.renmevia.rmt.zlmy.AppTestBase;
import net.renmevia.speech.SpeechServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class ErenAsrTest extends AppTestBase {
    /**
     * Started when the test instance is built and stopped after each test.
     */
    private final SpeechServer server;
    private final CompletableFuture<String> result = new CompletableFuture<>();
    /**
     * Whichever Promise method is called completes result with its name and first argument, for
     * example "resolve ab". A later call leaves the completed future unchanged.
     */
    private final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
            new Class<?>[] {Promise.class}, (self, m, a) -> {
                result.complete(m.getName() + " " + a[0]);
                return null;
            });

    public ErenAsrTest() throws Exception {
        server = new SpeechServer();
    }

    @Before
    public void useServer() {
        ErenAsrModule.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Listens while the recorder hands out chunks of loud sound; returns the text sent to JS. */
    private String listen(int chunks) throws Exception {
        AtomicInteger reads = new AtomicInteger();
        Semaphore stopped = new Semaphore(0);
        // Each read fills the whole requested range with the byte 0x30. Once chunks reads have
        // been served, the reader waits on stopped and then returns a negative count.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int off, int len, boolean blocking) {
                if (reads.getAndIncrement() < chunks) {
                    Arrays.fill(data, off, off + len, (byte) 0x30);
                    return len;
                }
                stopped.acquireUninterruptibly();
                return -3;
            }
        });
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        SiriWaveView view = js.createView("ErenAsrView", "listen", true);
        assertEquals(View.VISIBLE, view.getVisibility());
        // reads passes chunks only after every loud chunk has been taken and the reader has
        // reached the blocking read.
        await(() -> reads.get() > chunks);
        // The view's amplitude, read by reflection, must have risen above 1 from the loud samples.
        assertTrue(ReflectionHelpers.<Float>getField(view, "mAmplitude") > 1);
        js.setProps(view, "ErenAsrView", "listen", false);
        // The release comes after listen goes false, so the blocked read only ends once recording
        // has been told to stop.
        stopped.release();
        assertEquals(View.INVISIBLE, view.getVisibility());
        await(() -> !js.events("onAsrResponse").isEmpty());
        return ((ReadableMap) js.events("onAsrResponse").get(0)[3]).getString("text");
    }

    private static ByteBuffer wav(String path) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(LITTLE_ENDIAN);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listenRecordsAndSendsTheServersTextToJs() throws Exception {
        // Four loud chunks come back from the server as the text "1.00".
        assertEquals("1.00", listen(4));
    }

    @Test
    public void listenWithoutPermissionsAsksThroughTheActivity() throws Exception {
        SiriWaveView view = js.createView("ErenAsrView", "listen", true);
        // Without granted permissions, the view asks through the activity with request code 522
        // and stays hidden.
        assertEquals(522, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The grant result -1 denies the request. After onResume, JS receives an onAsrError event
        // with code -5.
        activity.onRequestPermissionsResult(522, new String[] {RECORD_AUDIO}, new int[] {-1});
        ReflectionHelpers.callInstanceMethod(activity, "onResume");
        assertEquals(-5, ((ReadableMap) js.events("onAsrError").get(0)[3]).getInt("code"));
        // asked again and granted: listening starts; stopped at once, it still ends
        js.setProps(view, "ErenAsrView", "listen", true);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(522, new String[] {RECORD_AUDIO}, new int[] {0});
        ReflectionHelpers.callInstanceMethod(activity, "onResume");
        assertEquals(View.VISIBLE, view.getVisibility());
        js.setProps(view, "ErenAsrView", "listen", false);
        await(() -> !js.events("onAsrResponse").isEmpty());
    }

    @Test
    public void copyWaveFileWritesThePcmHeader() throws Exception {
        // Header trace for 8001 bytes of PCM: RIFF size 8001 + 36 = 8037, fmt size 16, format 1,
        // one channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16 bits, data size
        // 8001, and a file of 8001 + 44 = 8045 bytes.
        Files.write(Paths.get(ErenAsrModule.RAW_AUDIO_NAME), new byte[8001]); // no whole number of buffers
        ErenAsrModule.copyWaveFile();
        ByteBuffer b = wav(ErenAsrModule.AUDIO_NAME);
        byte[] wav = b.array();
        assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4) + new String(wav, 8, 8) + new String(wav, 36, 4));
        assertArrayEquals(new int[] {8037, 16, 1, 1, 16000, 32000, 2, 16, 8001, 8045}, new int[] {b.getInt(4),
                b.getInt(16), b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28), b.getShort(32),
                b.getShort(34), b.getInt(40), wav.length});
    }

    @Test
    public void playTtsPlaysTheServersSpeechAndStopTtsStopsIt() throws Exception {
        List<Integer> played = new ArrayList<>();
        // Duration in ms = data size × 1000 / byte rate, both read from the header the module just
        // wrote. played ends up holding 200 for "ab" and 500 for "hello".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ByteBuffer b = wav(TTS_AUDIO_NAME);
            played.add(b.getInt(40) * 1000 / b.getInt(28));
            return new ShadowMediaPlayer.MediaInfo(played.get(played.size() - 1), 0);
        });
        ErenAsrModule tts = js.module("ErenMtsModule");
        tts.playTts("ab", promise);
        await(result::isDone); // idle() moves the clock on until playback completes
        assertEquals("resolve ab", result.get());
        tts.stopTts();
        tts.playTts("hello", promise);
        // The module's player is read straight from its field. stopTts must release it, leaving it
        // in state END, and clear the field to null.
        await(() -> tts.mediaPlayer != null && tts.mediaPlayer.isPlaying());
        MediaPlayer player = tts.mediaPlayer;
        tts.stopTts();
        assertNull(tts.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(Arrays.asList(200, 500), played);
    }

    @Test
    public void serverErrorsGiveEmptyTextAndRejectTts() throws Exception {
        // An unknown path on the server makes recognition return empty text and makes playTts
        // reject.
        ErenAsrModule.serverUrl = server.url() + "/none";
        assertEquals("", listen(1));
        js.<ErenAsrModule>module("ErenMtsModule").playTts("ab", promise);
        await(result::isDone);
        assertTrue(result.get().startsWith("reject"));
    }
}
