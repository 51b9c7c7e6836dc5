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
import java.io.IOException;
import java.io.RandomAccessFile;

public class ErenAsrModule extends ReactContextBaseJavaModule {
    public static final int RECORDER_BPP = 16;
    public static final String AUDIO_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/asr_record.wav";
    public static final String RAW_AUDIO_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/asr_record.raw";
    public static final int RECORDER_SAMPLERATE = 16000;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    private static final String TAG = "RecorderThread";
    public static ErenAsrModule instance;
    ReactApplicationContext reactContext;

    MediaPlayer mediaPlayer;

    public ErenAsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        deleteTmp();
    }

    @ReactMethod
    public void playTts(String text, Promise promise) {
    }

    @ReactMethod
    public void stopTts() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }


    public static void copyWaveFile() {//复制成WAV

        FileInputStream in = null;
        RandomAccessFile out = null;
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate = RECORDER_SAMPLERATE;
        int channels = 1;
        long byteRate = 256;

        byte[] data = new byte[bufferSize];
        try {
            in = new FileInputStream(RAW_AUDIO_NAME);
            out = new RandomAccessFile(AUDIO_NAME, "");


            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            while (in.read(data) != -1) {
                out.write(data);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void WriteWaveFileHeader(
            RandomAccessFile out, long totalAudioLen,
            long totalDataLen, long longSampleRate, int channels, long byteRate)
            throws IOException {

        byte[] header = new byte[44];
        out.write(header, 0, 44);
    }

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
