/*
 * Native view that records speech, animates a wave from the live volume and sends the recording
 * for recognition, reporting to JS through device events. setListen(true) checks permissions, then
 * startRecording runs a worker thread that writes 16 kHz PCM to RAW_AUDIO_NAME and feeds each
 * chunk's loudness to setVolume; clearing the volatile record flag ends the loop. The worker then
 * calls sendAsr, which on another thread wraps the PCM into a WAV, uploads it and emits
 * onAsrResponse even when it fails. onDraw redraws itself continuously.
 */
package net.renmevia;

import static net.renmevia.ErenAsrModule.AUDIO_NAME;
import static net.renmevia.ErenAsrModule.RAW_AUDIO_NAME;
import static net.renmevia.ErenAsrModule.RECORDER_AUDIO_ENCODING;
import static net.renmevia.ErenAsrModule.RECORDER_CHANNELS;
import static net.renmevia.ErenAsrModule.RECORDER_SAMPLERATE;
import static net.renmevia.ErenAsrModule.bufferSize;
import static net.renmevia.ErenAsrModule.deleteTmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SiriWaveView extends View {

    /**
     * Floor for mAmplitude, so silence still draws a small moving wave rather than a flat line.
     */
    private static final float MIN_AMPLITUDE = 0.0575f;
    private final String[] RECORD_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    AudioRecord recorder;
    boolean needCut = false;
    private Paint mPrimaryPaint, mSecondaryPaint;
    private Path mPath;
    private float mPrimaryWidth = 1, mSecondaryWidth = 0.5f;
    private float mAmplitude = 0.0575f;
    /**
     * Subtracted from mPhase each frame in effect, so the waves shift by 0.1875 radians per
     * redraw.
     */
    private float mPhaseShift = -0.1875f;
    private float mLastX, mLastY;
    private int mWaveColor = Color.DKGRAY;
    private int mDensity = 2;
    private int mWaveCount = 5;
    private float mFrequency = 0.1875f;
    private float mPhase = mPhaseShift;
    /**
     * Volatile because the UI thread clears it while the worker thread polls it in its read loop.
     */
    private volatile boolean record = false;

    public SiriWaveView(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
        initialize();
    }

    protected void requestPermissions() {
        // Assumes the current activity is a ReactActivity; the request code 522 is matched again
        // in the listener.
        ReactActivity activity = (ReactActivity) ((ReactContext) getContext()).getCurrentActivity();
        activity.requestPermissions(RECORD_PERMISSIONS, 522, new PermissionListener() {
            @Override
            public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                if (requestCode == 522) {
                    // On grant, calls setListen(true) again, which now passes the permission check
                    // and starts recording.
                    if (hasPermissions()) {
                        setListen(true);
                        return true;
                    } else {
                        // On denial, JS gets onAsrError with code -5 and an empty error string,
                        // and recording does not start.
                        WritableMap params = Arguments.createMap();
                        params.putString("error", "");
                        params.putInt("code", -5);
                        sendEvent("onAsrError", params);
                    }
                }
                return false;
            }
        });

    }

    private boolean hasPermissions() {
        // Runtime permissions exist only from Android 6.0 (M); earlier versions grant them at
        // install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ReactContext reactContext = (ReactContext) getContext();
            int pass = 0;
            for (int i = 0; i < RECORD_PERMISSIONS.length; i++) {
                pass += ContextCompat.checkSelfPermission(reactContext.getCurrentActivity(), RECORD_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            }
            return pass == RECORD_PERMISSIONS.length;
        } else {
            return true;
        }
    }

    private void initialize() {
        mPrimaryPaint = new Paint();
        mPrimaryPaint.setStrokeWidth(mPrimaryWidth);
        mPrimaryPaint.setAntiAlias(true);
        mPrimaryPaint.setStyle(Paint.Style.STROKE);
        mPrimaryPaint.setColor(mWaveColor);
        mSecondaryPaint = new Paint();
        mSecondaryPaint.setStrokeWidth(mSecondaryWidth);
        mSecondaryPaint.setAntiAlias(true);
        mSecondaryPaint.setStyle(Paint.Style.STROKE);
        mSecondaryPaint.setColor(mWaveColor);
        mPath = new Path();
    }

    private void startRecording() {
        deleteTmp();
        // set before the worker starts, so that a stop that comes first is not undone
        record = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDER_SAMPLERATE,
                            RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
                    recorder.startRecording();

                    byte[] data = new byte[bufferSize];
                    FileOutputStream os = new FileOutputStream(RAW_AUDIO_NAME);

                    while (record) {
                        // Blocks until up to bufferSize bytes are read; error codes are skipped so
                        // a failed read writes nothing and does not move the wave.
                        int read = recorder.read(data, 0, bufferSize);
                        if (AudioRecord.ERROR_INVALID_OPERATION != read && AudioRecord.ERROR_BAD_VALUE != read) {
                            float volume = calculateVolume(data);
                            os.write(data);
                            setVolume(volume);
                        }
                    }
                    os.close();

                    if (null != recorder) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }
                    sendAsr();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != recorder) {
                        recorder.release();
                        recorder = null;
                    }
                    // On failure JS gets onAsrError and no onAsrResponse, since sendAsr is never
                    // reached.
                    onAsrError(e.toString());
                    // Views may only be changed on the UI thread, so hiding is posted from this
                    // worker.
                    post(() -> setVisibility(INVISIBLE));
                }

            }
        });
        thread.start();
    }


    /**
     * Starting without permissions only asks for them and returns before showing the view.
     * Stopping just clears the flag; the worker then finishes its read, closes the file and
     * uploads.
     */
    public void setListen(boolean listen) {
        if (listen) {
            if (!hasPermissions()) {
                requestPermissions();
                return;
            }
            startRecording();
        } else {
            record = false;
        }
        setVisibility(listen ? VISIBLE : INVISIBLE);

    }

    /**
     * Converts the raw recording to a WAV, posts it to the ASR endpoint as a multipart form and
     * emits the recognised text. The finally block always emits onAsrResponse, with empty text
     * after an error, then deletes the raw file; the WAV stays until the next deleteTmp.
     */
    private void sendAsr() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] data = new byte[bufferSize];
                FileInputStream in;
                RandomAccessFile out;
                long totalAudioLen;
                long totalDataLen;
                long longSampleRate = RECORDER_SAMPLERATE;
                int channels = 1;
                long byteRate = RECORDER_SAMPLERATE * channels * ErenAsrModule.RECORDER_BPP / 8;
                String text = "";

                try {
                    in = new FileInputStream(RAW_AUDIO_NAME);
                    out = new RandomAccessFile(AUDIO_NAME, "rw");


                    totalAudioLen = in.getChannel().size();
                    totalDataLen = totalAudioLen + 36;
                    ErenAsrModule.writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

                    int read;
                    while ((read = in.read(data)) != -1) {
                        out.write(data, 0, read);
                    }
                    in.close();
                    out.close();

                    File voiceResource = new File(AUDIO_NAME);
                    OkHttpClient client = new OkHttpClient();
                    MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                    multipartBody.setType(MultipartBody.FORM);
                    multipartBody.addFormDataPart("SecretKey", "" + (voiceResource.length() + 38));
                    multipartBody.addFormDataPart("audio", "audio", RequestBody.create((MediaType) null, voiceResource));
                    Request request = new Request.Builder().header("Accept", "application/json").url(ErenAsrModule.serverUrl + "/tools/ai/asr").post(multipartBody.build()).build();
                    Response serverResponse = client.newCall(request).execute();
                    // Expects a JSON object whose responseData field holds the text; a missing
                    // field or non-JSON body throws into the catch.
                    JSONObject jsonResponse = new JSONObject(serverResponse.body().string());
                    text = jsonResponse.getString("responseData");
                    // The text null, which getString returns for a JSON null, is treated like an
                    // empty result.
                    if (text == null || text.equals("null") || text.isEmpty()) {
                        text = "";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onAsrError(e.toString());
                } finally {
                    WritableMap params = Arguments.createMap();
                    params.putString("text", text);
                    sendEvent("onAsrResponse", params);
                    File raw = new File(RAW_AUDIO_NAME);
                    if (raw.exists()) {
                        raw.delete();
                    }
                }


            }
        });
        thread.start();
    }

    private void onAsrError(String error) {
        WritableMap params = Arguments.createMap();
        params.putString("error", error);
        sendEvent("onAsrError", params);
    }

    private void sendEvent(String eventName, WritableMap params) {
        ((ReactContext) getContext())
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void setVolume(float volume) {
        // Clamps quiet input up to MIN_AMPLITUDE; called from the recording thread and read by
        // onDraw on the UI thread.
        mAmplitude = Math.max(volume, MIN_AMPLITUDE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window ends any recording in progress, which still proceeds to upload.
        record = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float centerHeight = height / 2f;
        int offset = 4;
        // Peak wave height is a quarter of the view height minus 4 pixels, e.g. 200 px tall gives
        // 46.
        float wMax = centerHeight / 2 - offset;
        float halfWidth = width / 2f;

        float y;

        for (int i = 0; i < mWaveCount; i++) {
            // With 5 waves, progress runs 1, 0.8, 0.6, 0.4, 0.2 from front to back.
            float progress = 1.0f * (mWaveCount - i) / mWaveCount;
            // Amplitude factor 1.5p - 0.5 gives 1, 0.7, 0.4, 0.1 and -0.2, so the last wave is
            // drawn inverted.
            float normedAmplitude = (1.5f * progress - 0.5f) * mAmplitude;
            float multiplier = (float) Math.min(1d, (progress / 3f * 2f) + (1 / 3f));
            if (i != 0) {
                // Alpha min(1, 2p/3 + 1/3) * 255 gives 221, 187, 153 and 119 for the back waves.
                mSecondaryPaint.setAlpha((int) (multiplier * 255));
            }
            mPath.reset();
            for (int x1 = 0; x1 < width + mDensity; x1 += mDensity) {
                // Parabolic envelope, 1 at the centre and 0 at both edges, pinning each wave's
                // ends to the centre line.
                float scaling = (float) (1 - Math.pow(1 / halfWidth * (x1 - halfWidth), 2));
                // Across the full width the sine argument grows by 180 * 0.1875 / pi, about 10.7
                // radians or 1.7 cycles, offset by mPhase.
                y = (scaling) * (wMax) * normedAmplitude * (float) Math.sin((180 * x1 * mFrequency) / (width * Math.PI) + mPhase) + centerHeight;
                if (x1 == 0) {
                    mPath.moveTo(x1, y);
                } else {
                    mPath.lineTo(x1, y);
                }
                mLastX = x1;
                mLastY = y;
            }
            if (i == 0)
                canvas.drawPath(mPath, this.mPrimaryPaint);
            else
                canvas.drawPath(mPath, this.mSecondaryPaint);
        }
        Rect rect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.clipRect(rect);
        // Advancing the phase and calling invalidate on every draw makes the animation loop
        // without any timer.
        mPhase += mPhaseShift;
        invalidate();
    }

    /**
     * Returns a loudness score from 16-bit little-endian samples; bytes are read in pairs, so the
     * buffer length must be even.
     */
    private float calculateVolume(byte[] buffer) {
        double sumVolume = 0.0;
        double avgVolume;
        double volume;
        for (int i = 0; i < buffer.length; i += 2) {
            int v1 = buffer[i] & 0xFF;
            int v2 = buffer[i + 1] & 0xFF;
            int sample = v1 + (v2 << 8);// 小端
            if (sample >= 0x8000) {
                // Maps negative samples to a magnitude: 0xFFFF (-1) becomes 0 and 0x8000 (-32768)
                // becomes 32767.
                sample = 0xffff - sample;
            }
            sumVolume += Math.abs(sample);
        }
        avgVolume = sumVolume / (buffer.length / 2);
        // Log-scaled average: average 0 gives 0, 999 gives 10 * log10(1000) / 20 = 1.5, and full
        // scale about 2.26.
        volume = Math.log10(1 + avgVolume) * 10;
        return (float) (volume / 20);
    }


}
