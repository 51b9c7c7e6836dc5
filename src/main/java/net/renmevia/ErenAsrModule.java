/*
 * Native module, exposed to JS as ErenMtsModule, that plays server-generated speech and holds the
 * audio settings and file paths shared with SiriWaveView. playTts posts text to the TTS endpoint
 * on a background thread, saves the reply to TTS_AUDIO_NAME and plays it, settling the promise
 * when playback ends or fails. The static helpers turn raw 16-bit mono PCM into a WAV file and
 * clear old recordings.
 */
package net.renmevia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ErenAsrModule extends ReactContextBaseJavaModule {
    /**
     * With 16000 Hz mono this gives a byte rate of 32000 and a block align of 2 bytes.
     */
    public static final int RECORDER_BPP = 16;
    /**
     * Fixed paths in the external storage root, so each recording or TTS reply overwrites the
     * previous file.
     */
    public static final String AUDIO_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/asr_record.wav";
    public static final String RAW_AUDIO_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/asr_record.raw";
    public static final String TTS_AUDIO_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tts.wav";
    public static final int RECORDER_SAMPLERATE = 16000;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed once at class load; used as the AudioRecord buffer size and as the chunk size for
     * every audio read and copy.
     */
    public static final int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    private static final String TAG = "RecorderThread";
    public static ErenAsrModule instance;
    /**
     * Base URL for both the TTS and ASR endpoints; it is non-final, so a change affects all later
     * requests.
     */
    public static String serverUrl = "http://203.0.113.10";
    ReactApplicationContext reactContext;

    MediaPlayer mediaPlayer;

    public ErenAsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Clears recording files left from an earlier session.
        deleteTmp();
    }

    @ReactMethod
    public void playTts(final String text, final Promise promise) {
        // The HTTP call blocks, so the request, file write and player setup all run on a new
        // thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(serverUrl + "/tools/ai/tts").post(new FormBody.Builder().add("text", text).build()).build();
                    Response serverResponse = client.newCall(request).execute();
                    if (!serverResponse.isSuccessful()) {
                        throw new IOException("TTS server answered " + serverResponse.code());
                    }
                    FileOutputStream os = new FileOutputStream(TTS_AUDIO_NAME);
                    os.write(serverResponse.body().bytes());
                    os.close();

                    // Releases the player from any earlier call before the field is replaced.
                    stopTts();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Resolves only when playback finishes, so JS awaiting the promise
                            // waits for the whole utterance.
                            promise.resolve(text);
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            promise.reject("" + what, "playback error " + what + "/" + extra);
                            // Returning true marks the error handled, so the completion listener
                            // does not also run.
                            return true;
                        }
                    });
                    mediaPlayer.setDataSource(TTS_AUDIO_NAME);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    promise.reject(e);
                }
            }
        });
        thread.start();
    }

    @ReactMethod
    public void stopTts() {
        // No-op without a player; otherwise stops it if playing, releases it and clears the field.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }


    /**
     * Wraps the raw recording into AUDIO_NAME: the raw size becomes the data length, the header
     * goes first, then the PCM is copied in bufferSize chunks; errors are only printed.
     */
    public static void copyWaveFile() {//复制成WAV

        FileInputStream in = null;
        RandomAccessFile out = null;
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate = RECORDER_SAMPLERATE;
        int channels = 1;
        long byteRate = RECORDER_SAMPLERATE * channels * RECORDER_BPP / 8;

        byte[] data = new byte[bufferSize];
        try {
            in = new FileInputStream(RAW_AUDIO_NAME);
            out = new RandomAccessFile(AUDIO_NAME, "rw");


            totalAudioLen = in.getChannel().size();
            // RIFF size counts the 36 header bytes after the size field; one second of audio,
            // 32000 bytes, gives 32036.
            totalDataLen = totalAudioLen + 36;
            writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            int read;
            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 44-byte little-endian PCM WAV header: RIFF tag and size, WAVEfmt tags, fmt size
     * 16, format 1, channels, rates, block align, bits, then the data tag and size.
     */
    public static void writeWaveFileHeader(
            RandomAccessFile out, long totalAudioLen,
            long totalDataLen, long longSampleRate, int channels, long byteRate)
            throws IOException {

        byte[] header = new byte[44];
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Sizes go into 32-bit fields, so each cast keeps only the low 32 bits.
        b.put("RIFF".getBytes()).putInt((int) totalDataLen).put("WAVEfmt ".getBytes());
        b.putInt(16).putShort((short) 1).putShort((short) channels); // PCM
        b.putInt((int) longSampleRate).putInt((int) byteRate);
        b.putShort((short) (channels * RECORDER_BPP / 8)).putShort((short) RECORDER_BPP);
        b.put("data".getBytes()).putInt((int) totalAudioLen);
        out.write(header, 0, 44);
    }

    /**
     * Called at module creation and before each recording, so a session starts without leftover
     * files.
     */
    public static void deleteTmp() {
        File raw = new File(RAW_AUDIO_NAME);
        File wav = new File(AUDIO_NAME);
        if (raw.exists()) {
            raw.delete();
        }
        if (wav.exists()) {
            wav.delete();
        }
    }

    @Override
    @NonNull
    public String getName() {
        return "ErenMtsModule";
    }
}
