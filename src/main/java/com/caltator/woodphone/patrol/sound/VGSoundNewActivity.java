/*
 * Runs a two-way voice link through the shared VGSoundController. onCreate builds an 8000 Hz mono
 * 16-bit AudioRecord and AudioTrack and starts two worker threads. While the controller reports
 * VCS_ON, the voice thread does one of two things. It either records microphone blocks, encodes
 * each 240-sample frame into 9 shorts through jniEncodedBridge and queues them in the controller's
 * consumer, or it pulls 36 encoded shorts from the provider, decodes them to 960 samples and plays
 * them. The transfer thread drains the consumer 18 bytes at a time, frames each chunk with a
 * status byte and hands it to writeBinData2BT. isRecordVoice picks between recording and
 * listening, and the volatile exit flags set in onDestroy end both loops.
 */
package com.caltator.woodphone.patrol.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.JNIBridge;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.map.VGSettings;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.util.DeviderNArrayIterator;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VGSoundNewActivity extends AppCompatActivity {

    /**
     * Stop requests for the worker threads. The voice loop checks only isAllThreadExit; the
     * transfer loop checks it together with isTransferThreadExit.
     */
    private volatile boolean isAllThreadExit = false;
    private volatile boolean isTransferThreadExit = false;
    private volatile boolean isRecordThreadExit = false;
    private volatile boolean isListenThreadExit = false;

    public static String TAG = "EX_SOUND";

    public static String TAG_MATH = "MATH";
    public static String TAG_MIN_MAX = "MIN_MAX";

    private static String recordFileName = "sound.1.raw";
    /**
     * Only getInitialStatus reads these flags here, to build the first status line.
     */
    private volatile ByteOrder byteOrderInFile = ByteOrder.BIG_ENDIAN;
    private volatile boolean isRecordSoundFile = false;
    private volatile boolean isListenSoundFile = false;
    private volatile boolean isEncodeSoundFile = false;
    private volatile boolean isEncodeSoundFromVoicBuffer = false;


    /**
     * Shared by the UI thread and both worker threads; it holds the voice connection status and
     * the provider and consumer arrays.
     */
    private VGSoundController soundControllerGlobal = VGSoundController.instance();

    /**
     * Creates the app root directory if needed; a failure there is only logged, so audio setup and
     * the threads still start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_new_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView tv = findViewById(R.id.sample_text);
        tv.setText(" some text");

        try {
            VGSettings settings = VGSettings.instance();
            settings.getAppRootDirElseCreateIt();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        //! ALL INIT here
        showStatus(getInitialStatus());

        initAudioAndRunAllThreads();

    }

    @Override
    protected void onDestroy() {
        // Only sets the stop flags and does not join the threads. The voice thread releases the
        // AudioRecord and AudioTrack in its own finally once its loop sees isAllThreadExit, which
        // may be after a sleep of up to 100 ms.
        super.onDestroy();
        isAllThreadExit = true;
        isListenThreadExit = true;
        isRecordThreadExit = true;
        isTransferThreadExit = true;
    }

    /**
     * Posts the text to the UI thread, so the worker threads may call it; a failing view lookup is
     * logged instead of thrown.
     */
    private void showStatus(final String statusText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView sDebug = findViewById(R.id.main_status);
                    sDebug.setText(statusText);

                } catch (Throwable tr) {
                    Log.d(TAG, "ERROR: " + tr.getMessage(), tr);
                }
            }
        });
    }

    private String getInitialStatus() {
        String initStatus = " Зап.в файл = " + isRecordSoundFile + "; Слуш. из файла = " + isListenSoundFile
                + "; Имя файла = " + recordFileName + "; Поряд. байт = " + byteOrderInFile
                + "; Сжат. файла = " + isEncodeSoundFile + "; Сж. Buff = " + isEncodeSoundFromVoicBuffer + ";";
        return initStatus;
    }

    /**
     * Multipliers on the platform minimum buffer sizes, so each audio buffer is twice the minimum.
     */
    final int coefInterBufRicord = 2;
    final int coefInterBufListen = 2;

    private void __voice_specific__() {
    }

    /**
     * After init, the voice thread starts and stops this recorder and releases it in its finally,
     * which leaves the field null.
     */
    AudioRecord audioRecord;
    int recordPointer = 0;

    int sampleRate = 8000;


    int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    int channelConfigOut = AudioFormat.CHANNEL_OUT_MONO;

    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Set by initAudioRecorder before the voice thread starts. It is both the AudioRecord buffer
     * size and the count of shorts each read asks for.
     */
    int internalBufferSizeForReading = 0;
    int minInternalBufferSizeForReading = 0;

    AudioTrack audioTrack;

    int internalBufferForListen;
    int minBufferForListen;
    int minAudioTrackBufferSize = 0;

    Button recordListenButton;

    //! ACTION
    private AtomicBoolean isRecordVoice = new AtomicBoolean(false);


    Thread allVoiceLightThread;

    //! =============================================== INIT ===================================================
    private void initAudioAndRunAllThreads() {
        // The audio objects must exist before runLightAllVoiceTask, because the voice thread reads
        // audioRecord, audioTrack and internalBufferSizeForReading as soon as it runs.
        initAudioRecorder();
        initAudioTrack();
        runLightAllVoiceTask();
        transferFromComsumerToBT();
    }
    //! ====================================== END INIT ================================================

    //! =============================================== GUI EVENT ===================================================

    //! START RECORD
    public void onClickStartRecordSound(View view)    {
        // Switches the voice thread to recording on its next pass. It starts the recorder only
        // while the link is VCS_ON, and the transfer thread clears this flag whenever the link is
        // not on.
        isRecordVoice.set(true);
        String debStr = "Стартовала запись звука";
        showStatus(debStr);
        Log.d(TAG, "=====================   Стартовала запись звука ==============");
    }

    public void onClickUpPhone(View view) {
        // upPhone does not use its view argument, so null is passed.
        upPhone(null);
    }


    //! START LISTEN
    public void onClickStartListenSound(View view)    {
        // On its next pass the voice thread stops the recorder, vibrates and resumes pulling
        // encoded frames from the provider.
        isRecordVoice.set(false);
        String debStr = "Стартовало слушание  звука";
        showStatus(debStr);
        Log.d(TAG, "---------------------   Стартовало слушание  звука --------------");
    }

    public void onClickDownPhone(View view) {
        downPhone(view);
    }

    //! =============================================== END GUI EVENT ===================================================


    //! =============================================== CONSUMER PRODUCER ===================================================
    private void ___CONSUMER__() {
    }

    /**
     * The transfer thread calls this with false to force listening mode whenever the link is not
     * VCS_ON.
     */
    public void setIsRecordVoice(boolean val) {
        isRecordVoice.set(val);
    }

    private void putShort9ToCunsumer(short[] short9, int startIx, int len) {
        soundControllerGlobal.putShort9ToCunsumer(short9, startIx, len);
    }

    /**
     * Returns how many shorts were copied. The voice thread accepts only 0 or exactly the
     * requested count.
     */
    private int getShort9FromProvider(short[] short9, int shortLen) {
        return soundControllerGlobal.getShort9FromProvider(short9, shortLen);
    }

    /**
     * Starts the sender thread. When the link is VCS_ON it copies up to SIZE9 * SIZEOFSHORT = 18
     * bytes from the consumer. Any non-zero count sends the whole 18-byte array, framed with the
     * current status byte. With no data it sleeps 60 ms; with the link off it forces listening
     * mode and sleeps 200 ms.
     */
    private void transferFromComsumerToBT() {

        Thread transferSoundThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final String thrName = "  THREAD TRANSFER  ";

                long debCount = 0;
                try {
                    VGUtils ut = new VGUtils();
                    VGSoundController soundController = VGSoundController.instance();

                    int bytesTransferSize = SIZE9 * SIZEOFSHORT;
                    byte[] bytes = new byte[bytesTransferSize];

                    // Stream status byte, cycling 0xe1 at the start, 0xf0 while a backlog exists,
                    // and 0xd2 for the last queued frame. For example, a backlog of 30 after the
                    // first send flips it to 0xf0. A later backlog of 9 before a send makes that
                    // frame 0xd2.
                    byte status = (byte) 0xe1;

                    VGBLEController2 controller2 = VGBLEController2.instanceWithoutCreate();

                    long delta30 = 20;

                    long separTime = delta30;

                    long totalByteSend = 0;

                    while (!isAllThreadExit && !isTransferThreadExit) {

                        ++debCount;

                        int connStatus = soundController.getVoiceConnectionStatus();
                        // 2 - voice channel connected
                        if (connStatus == VGSoundController.VCS_ON) {

                            int realLen = soundController.getBytesFromConsumer(bytes, 0, bytesTransferSize);
                            if (realLen != 0) {

                                // The last frame queued goes out as 0xd2 (end of the stream).
                                if ((status == (byte) 0xf0) && soundController.sizeByteArrayConsumer() <= SIZE9) {
                                    status = (byte) 0xd2;
                                }

                                byte[] binMsg = VGNavigationDataParser.makeNewSoundDataForSender(bytes, status);
                                // Adds the full array length for every send, whatever realLen was.
                                totalByteSend += bytes.length;

                                long s1 = System.currentTimeMillis();
                                writeBinData2BT(binMsg);
                                long s2 = System.currentTimeMillis();
                                // Pads each send to separTime. A write that took 5 ms is followed
                                // by a 15 ms sleep, so chunks leave no faster than one per 20 ms;
                                // a write of 20 ms or more gets no extra sleep.
                                if ((s2 - s1 < separTime)){
                                    VGUtils ut2 = new VGUtils();
                                    ut2.sleepInAnyCase(separTime - (s2 - s1));
                                }
                                long s3 = System.currentTimeMillis();

                                Log.d(VGUtils.TAG_VOICE_INPUT, thrName + " send to BT deltaTime = "
                                        + (s2 - s1)
                                        + "; total30 = " + (s3 - s1)
                                        + "; All Byte Send = " + totalByteSend);


                                // The status byte changes once the consumer backlog reaches SIZE9,
                                // and to 0xd2 above for the last frame queued.
                                if ((status == (byte) 0xe1) && soundController.sizeByteArrayConsumer() >= SIZE9) {
                                    status = (byte) 0xf0;
                                }

                            } else {
                                if (debCount % 8 == 0) {
                                    Log.d(TAG, thrName + " LONG SLEEP TRANSFER  NO DATA [" + debCount + "]");
                                }
                                ut.sleep(60);
                            }
                        } else {
                            //! закрываем все запуски
                            setIsRecordVoice(false);
                            if (debCount % 8 == 0) {
                                Log.d(TAG, thrName + " LONG SLEEP TRANSFER  CONNECTION OFF [" + debCount + "]");
                            }
                            ut.sleep(200);
                        }

                        // After a 0xd2 frame the status goes back to 0xe1 only once the consumer
                        // is empty. Until then later frames keep 0xd2, and the next burst starts
                        // again at 0xe1.
                        if (status == (byte) 0xd2) {
                            if (soundController.sizeByteArrayConsumer() == 0) {
                                status = (byte) 0xe1;
                            }
                        }
                        // Every 8th pass logs the link text, both array sizes and the mode flags.
                        if (debCount % 8 == 0) {
                            String recStatus = "; recStatus = " + isRecordVoice.get();
                            String isVebrate = "; isVibrate = " + isOneVibrate.get();
                            String statusString = soundControllerGlobal.getVoiceConnectionStatusText()
                                    + isVebrate
                                    + recStatus
                                    + "; provider = " + soundController.sizeByteArrayProvider()
                                    + "; consumer = " + soundController.sizeByteArrayConsumer();
                            Log.d(TAG, thrName + " [" + debCount + "] " + statusString);
                        }
                    }
                } finally {
                    // Runs whether the loop ended by the flags or by an exception. It clears
                    // isTransferThreadExit but leaves isAllThreadExit as it was.
                    isTransferThreadExit = false;
                    Log.d(TAG, thrName + "         TRANSFER  THREAD STOP [" + debCount + "]");
                }
            }
        });
        transferSoundThread.start();

    }
    //! =============================================== END CONSUMER PRODUCER ==============================================


    //! =============================================== ALL VOICE ===================================================

    final String recordListenSync = new String("recordListenSync");

    /**
     * In the shown code this is only read for the transfer thread's status log.
     */
    AtomicBoolean isOneVibrate = new AtomicBoolean(true);

    /**
     * Starts the voice thread. Each pass it checks the link status and then isRecordVoice. A
     * recording pass reads one block and encodes it into the consumer; a listening pass decodes
     * one provider chunk to the track. Any throw ends the loop, and the finally releases both
     * audio objects and clears allVoiceLightThread.
     */
    private void runLightAllVoiceTask() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Urgent audio priority for the thread that runs both the capture and encode path
                // and the decode and playback path.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                final String thrName = "    THREAD ALL VOICE -  ";

                isListenThreadExit = false;

                int debCount = 0;
                try {
                    showStatus("Идет воспроизведение голоса ...");

                    short[] encShort9 = new short[10240];
                    // Listening pulls 4 encoded frames at a time: 4 × 9 = 36 shorts, which decode
                    // to 4 × 240 = 960 samples.
                    int len9 = SIZE9 * 4;
                    short[] decodedShort240Buf = new short[512000];
                    short[] shortBuffer = new short[514048];
                    short[] encodedShort9Buf = new short[514048];
                    long totalPreLen = 0;

                    // The iterator hands out positions in shortBuffer: ixStartForRead is where
                    // each read lands, and after next() the pair ixStartForProcess and
                    // realProcessingLen gives the span to encode. When isNext() turns false the
                    // thread throws and ends.
                    DeviderNArrayIterator iterator = new DeviderNArrayIterator(SIZE240, shortBuffer.length, internalBufferSizeForReading);
                    iterator.reset();

                    //! vibrator
                    long vibrateTime = 100; // milliseconds
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                    while (!isAllThreadExit) {

                        ++debCount;

                        int connStatus = soundControllerGlobal.getVoiceConnectionStatus();
                        // 2 - voice channel connected
                        if (connStatus == VGSoundController.VCS_ON) {

                            if (!isRecordVoice.get()) {

                                showStatus("Слушаем звука ...");

                                totalPreLen = 0;
                                // Switching to listening stops an active recorder; the 100 ms
                                // vibration marks the mode change.
                                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                    audioRecord.stop();
                                    v.vibrate(vibrateTime);
                                    Log.d(TAG_MIN_MAX, "------------------------------------------");
                                }

                                Log.d(TAG, thrName + " [" + debCount + "]  LISTEN  try get from provider ...");
                                int realGetLen = getShort9FromProvider(encShort9, len9);
                                Log.d(TAG, thrName + " [" + debCount + "]  LISTEN  get from provider = " + realGetLen);
                                // An empty provider means a 100 ms wait and retry. A partial chunk
                                // sets isAllThreadExit, which also stops the transfer loop, and
                                // then throws to end this thread.
                                if (realGetLen == 0){
                                    Log.d(TAG, thrName + " [" + debCount + "]  SHORT SLEEP LISTEN realGetLen = 0");
                                    Thread.sleep(100);
                                    continue;
                                } else
                                if (realGetLen != len9){
                                    isAllThreadExit = true;
                                    Log.d(TAG, thrName + "ERROR: realGetLen != len9");
                                    throw new RuntimeException("realGetLen != len9");
                                }



                                //! декодируем
                                int voiceLen = decodeVoice(encShort9, 0, len9, decodedShort240Buf);

//! AUTO AMPLIFY и проверка входа
                                String debString = "\n           NOFILTER MIN-MAX: min =  " + min(decodedShort240Buf)
                                        + "; Max =  " + max(decodedShort240Buf);
                                // min and max scan all of decodedShort240Buf, so the logged range
                                // also covers samples left from earlier passes, not only the
                                // voiceLen just decoded.
                                Log.d(TAG_MIN_MAX, debString);

                                // Level pass over the decoded samples. Values inside (-200, 200)
                                // pass untouched; others are multiplied by the factor 1 and
                                // clamped to the short range. With factor 1 every sample comes out
                                // unchanged, and a larger factor would saturate instead of
                                // wrapping. Each sample is also logged under TAG_MATH, 960 lines
                                // per pass.
                                for (int i = 0; i < voiceLen; i++) {
                                    short s = decodedShort240Buf[i];
                                    short v_ = s;

                                    if (s < 200 && s > -200){
                                        v_ = s;
                                    }else
                                    if ((s * 1) > Short.MAX_VALUE){
                                        v_ = Short.MAX_VALUE;
                                    }else
                                    if ((s * 1) < Short.MIN_VALUE){
                                        v_ = Short.MIN_VALUE;
                                    }else {
                                        v_ = (short) (s * 1);
                                    }
                                    String str = "LIST M: " + decodedShort240Buf[i] + ";  S: " + s + ";  V: " + v_;
                                    Log.d(TAG_MATH, str);
                                    decodedShort240Buf[i] = v_;
                                }
                                debString = "FILTER  MIN-MAX: min =  " + min(decodedShort240Buf)
                                        + "; Max =  " + max(decodedShort240Buf);
                                Log.d(TAG_MIN_MAX, debString);
//! AUTO AMPLIFY и проверка выхода


                                audioTrack.write(decodedShort240Buf, 0, voiceLen);
                                Log.d(TAG, thrName + " [" + debCount + "]  LISTEN ... NOW voiceLen = " + voiceLen);

                                // Called after every write, so playback resumes after the record
                                // branch has paused and flushed the track.
                                audioTrack.play();

                            } else {

                                showStatus("Идет запись звука...");

                                if (debCount % 8 == 0) {
                                    Log.d(TAG, thrName + " [" + debCount + "]  LONG SLEEP  = LISTEN");
                                }

                                int realReadLenOrResult = 0;

                                int state = audioRecord.getRecordingState();
                                // Entering recording pauses the track and flushes it, which drops
                                // any audio still queued for playback, before the recorder starts
                                // and the phone vibrates.
                                if (state == AudioRecord.RECORDSTATE_STOPPED) {
                                    audioTrack.pause();
                                    audioTrack.flush();
                                    audioRecord.startRecording();
                                    v.vibrate(vibrateTime);
                                }

                                if (iterator.isNext()) {
                                    Log.d(TAG, thrName + "RECORD ... [" + debCount + "]"  + "  try read .....");
                                    // Reads at most internalBufferSizeForReading shorts into
                                    // shortBuffer, starting at the iterator's read position.
                                    realReadLenOrResult = audioRecord.read(shortBuffer, iterator.ixStartForRead, internalBufferSizeForReading);
                                    Log.d(TAG, thrName + "RECORD ... [" + debCount + "]"  + "  NOW read  = " + realReadLenOrResult);

                                    // A negative result is an AudioRecord error code. It is only
                                    // logged and shown; the iterator does not advance, and the
                                    // next pass reads again.
                                    if (realReadLenOrResult < 0) {
                                        String alarmStr = thrName + "audioRecord.read() returned ERROR_INVALID_OPERATION or ERROR_BAD_VALUE, error = "
                                                + realReadLenOrResult;
                                        Log.d(TAG, alarmStr);
                                        showStatus("audioRecord.read(): READ VOICE -- FAILED error = " + realReadLenOrResult);
                                    } else {

                                        totalPreLen += realReadLenOrResult;
                                        iterator.next(realReadLenOrResult);

                                        //! в encodeVoice передаем  iterator.ixStartForProcess и iterator.realProcessingLen
                                        int encodedShort9BufLen = encodeVoice(shortBuffer, iterator.ixStartForProcess, iterator.realProcessingLen, encodedShort9Buf);
                                        // Only whole 240-sample frames are encoded. For example, a
                                        // realProcessingLen of 1000 gives 4 frames and 36 encoded
                                        // shorts, and the last 40 samples are not encoded by this
                                        // call.
                                        putShort9ToCunsumer(encodedShort9Buf, 0, encodedShort9BufLen);
                                        Log.d(TAG, thrName + "RECORD ... [" + debCount + "]"  + "  put To Consumer, one READ = " + realReadLenOrResult
                                                + "; total READ = " + totalPreLen);
                                    }
                                } else {
                                    // Throwing here ends the voice thread, and its finally then
                                    // releases both audio objects.
                                    throw new RuntimeException("iterator.isNext() !!!!!!!!!!!!!");
                                }

                            }
                        } else {  //! не соединено
                            if (debCount % 8 == 0) {
                                Log.d(TAG, thrName + " [" + debCount + "]  LONG SLEEP ALL VOICE");
                            }

                            // While the link is not VCS_ON the status is reposted on every 100 ms
                            // pass.
                            showStatus("Канал связи закрыт");

                            VGUtils.sleep(100);
                        }
                    }
                    Log.d(TAG, thrName + " ЗАВЕРШАЕТСЯ ...");

                } catch (Throwable tr) {
                    Log.d(TAG, thrName + " ERROR: " + tr.getMessage(), tr);
                } finally {
                    // Runs however the loop ended. Both destroy methods null their fields, so
                    // calling them again does nothing.
                    destroyAudioTrack();
                    destroyAudioRecord();
                    allVoiceLightThread = null;
                    isListenThreadExit = false;
                    showStatus("Воспроизведение закончено");
                    Log.d(TAG, thrName + "         LISTEN  THREAD STOP [" + debCount + "]");
                }


            }
        };
        allVoiceLightThread = new Thread(runnable);
        allVoiceLightThread.start();
    }

    private void __MATH__(){}

    /**
     * Scans the whole array. An empty array yields Short.MAX_VALUE here and Short.MIN_VALUE from
     * max.
     */
    short min(short[] buf) {
        short min = Short.MAX_VALUE;
        for (short s : buf) {
            if (s < min) {
                min = s;
            }
        }
        return min;
    }

    short max(short[] buf) {
        short max = Short.MIN_VALUE;
        for (short s : buf) {
            if (s > max) {
                max = s;
            }
        }
        return max;
    }

    /**
     * Volume floor of 0.001, which is -60 dBFS.
     */
    final double EPSILON = 0.001;

    /**
     * Maps a 0..1 slider position onto a logarithmic volume: 0.001^(1 - scale). For example, scale
     * 1 gives 1.0, scale 0.5 gives about 0.0316, and scale 0 gives exactly 0.001, which is not
     * above EPSILON and so returns 0.
     */
    double scale2volume(double scale) {
        double res = Math.pow(EPSILON, 1 - scale);
        if (res > EPSILON) {
        } else {
            res = 0;
        }
        return res;
    }

    /**
     * Inverse of scale2volume, with volume floored at EPSILON. Volume 0.0316 gives 1 -
     * ln(0.0316)/ln(0.001), about 0.5; volume 0 gives 0.
     */
    double volume2scale(double volume) {
        return 1 - Math.log(Math.max(volume, EPSILON)) / Math.log(EPSILON);
    }

    /**
     * 20 / ln 10, about 8.686, so DBFS_COEF * ln(v) equals 20 * log10(v).
     */
    final double DBFS_COEF = 20 / Math.log(10.0);

    /**
     * Volume 0.5 gives about -6.02 dBFS, volume 1 gives 0, and volume 0 gives negative infinity.
     */
    double volumeToDBFS(double volume) {
        return DBFS_COEF * Math.log(volume);
    }

    /**
     * Inverse of volumeToDBFS: -6.02 dBFS gives about 0.5.
     */
    double volumeFromDBFS(double db) {
        return Math.exp(db / DBFS_COEF);
    }


    //! ============================================== END ALL VOICE  ========================================================


    //! =============================================== RECORD ===================================================
    private void ___RECORD___() {
    }

    /**
     * Sizes the recorder buffer at twice AudioRecord.getMinBufferSize, which is in bytes, for 8000
     * Hz mono 16-bit microphone input. It reports the resulting state in a toast, so it must run
     * on the UI thread, as it does from onCreate.
     */
    void initAudioRecorder() {
        minInternalBufferSizeForReading = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);

        internalBufferSizeForReading = minInternalBufferSizeForReading * coefInterBufRicord;

        Log.d(TAG, "minInternalBufferSizeForReading = " + minInternalBufferSizeForReading
                + ", internalBufferSizeForReading = " + internalBufferSizeForReading);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat, internalBufferSizeForReading);

        int state = audioRecord.getState();
        if (state == AudioRecord.STATE_INITIALIZED) {
            Toast.makeText(this, "AudioRecord state OK", Toast.LENGTH_SHORT).show();
        } else if (state == AudioRecord.STATE_UNINITIALIZED) {
            Toast.makeText(this, "AudioRecord state FAILD", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "AudioRecord state UNKNOWN", Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, "state = " + state);
    }

    /**
     * The field is nulled after release, so a repeat call does nothing.
     */
    void destroyAudioRecord() {
        if (audioRecord != null) {
            // stop() throws on a recorder that failed to initialise.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    //! ============================================================= END RECORD ======================================================
    private void ___LISTEN___() {
    }

    /**
     * Builds a streaming STREAM_MUSIC track at 8000 Hz mono 16-bit, with twice the minimum buffer
     * size, and reports its state in a toast.
     */
    void initAudioTrack() {
        minBufferForListen =
                AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, audioFormat);
        internalBufferForListen = minBufferForListen * coefInterBufListen;

        audioTrack =
                new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfigOut,
                        audioFormat,
                        internalBufferForListen, AudioTrack.MODE_STREAM);

        Log.d(TAG, "audioTrack (Listen) min buffer size = " + minBufferForListen);

        int state = audioTrack.getState();

        // Recomputes the same minimum that minBufferForListen already holds.
        minAudioTrackBufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfigOut, audioFormat);

        if (state == AudioTrack.STATE_INITIALIZED) {
            Toast.makeText(this, "AudioTrack state OK", Toast.LENGTH_SHORT).show();
        } else if (state == AudioTrack.STATE_UNINITIALIZED) {
            Toast.makeText(this, "AudioTrack state FAILD", Toast.LENGTH_SHORT).show();
        } else if (state == AudioTrack.STATE_NO_STATIC_DATA) {
            Toast.makeText(this, "AudioTrack state STATE_NO_STATIC_DATA", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "AudioTrack state UNKNOWN", Toast.LENGTH_SHORT).show();
        }

        // Sets the track's own gain to the maximum the platform reports.
        float maxVolume = AudioTrack.getMaxVolume();
        audioTrack.setVolume(maxVolume);
    }

    /**
     * flush discards any queued samples before release. Nulling the field makes a repeat call a
     * no-op.
     */
    void destroyAudioTrack() {
        if (audioTrack != null) {
            // pause() throws on a track that failed to initialise.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    //! ========================================================= END LISTEN ===========================================================

    //! ========================================================= PRODUCE ENC DEC ===========================================================
    private void __PROD_ENC__DEC_() {
    }


    /**
     * Кодирует записанный голос блоками по SIZE240 в блоки по SIZE9.
     * @param voiceBuffer  = массив коротких, запись микрофона ... voiceBuffer
     * @param startIx      = начальный индекс в массиве voiceBuffer
     * @param voiceBufferLen = длина кодируемого участка массива voiceBuffer
     * @param encodedShort9Buf = куда пишутся закодированные шорты
     * @return сколько шортов записано в encodedShort9Buf
     */
    private int encodeVoice(short[] voiceBuffer, int startIx, int voiceBufferLen, short[] encodedShort9Buf) {

        // Frame count rounds down: 500 samples give (500 - 20) / 240 = 2 frames and 18 output
        // shorts. The destination must hold count × 9 shorts.
        int count9or240Enc = (voiceBufferLen - (voiceBufferLen % (SIZE240))) / SIZE240;
        // The direct buffers are allocated once per call and reused for every frame; clear()
        // resets their positions before each frame.
        ByteBuffer inVoiceDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZE240 * SIZEOFSHORT);
        ByteBuffer outEncodeDirectByteBuffer9 = ByteBuffer.allocateDirect(SIZE9 * SIZEOFSHORT);

        int ixEncodedShort9Buf = 0;
        short[] transShortBuffer9 = new short[SIZE9];

        for (int jj = 0; jj < count9or240Enc; ++jj) {

            inVoiceDirectByteBuffer240.clear();
            outEncodeDirectByteBuffer9.clear();


            // PCM goes in little-endian, but the 9 encoded shorts are read back in the buffer's
            // default big-endian order. decodeVoice uses the same two orders, so both methods must
            // change together.
            ShortBuffer inShortBuff240 = inVoiceDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            inShortBuff240.put(voiceBuffer, (startIx + SIZE240 * jj), SIZE240);

            // Each call turns one 240-short frame into 9 shorts, which is 18 bytes, the size of
            // the output buffer.
            jniEncodedBridge.acelpEncode(inVoiceDirectByteBuffer240, SIZE240, outEncodeDirectByteBuffer9);

            outEncodeDirectByteBuffer9.asShortBuffer().get(transShortBuffer9);

            for (int ii = 0; ii < transShortBuffer9.length; ++ii) {
                encodedShort9Buf[ixEncodedShort9Buf] = transShortBuffer9[ii];
                ++ixEncodedShort9Buf;
            }
        }

        return ixEncodedShort9Buf;
    }


    /**
     * Separate bridges for encoding and decoding; in the shown code both are used only on the
     * voice thread.
     */
    JNIBridge jniEncodedBridge = new JNIBridge();
    /**
     * Frame sizes in shorts. SIZE9 also sets the 18-byte transfer chunk and the 36-short listen
     * request, so changing it changes both.
     */
    int SIZE240 = 240;
    int SIZE9 = 9;
    JNIBridge jniDecodedBridge = new JNIBridge();

    /**
     *
     * @param encShort9  массив шортов для декодирования
     * @param startIx начальный индекс мссива для декодирования
     * @param encShort9Len длина массива шортов для декодирования (на самом деле интересует кратность только 9)
     * @param decodedShort240Buf куда пишутся декодированные шорты
     * @return  сколько шортов декодировали
     */
    private int decodeVoice(short[] encShort9, int startIx, int encShort9Len, short[] decodedShort240Buf) {

        // Frame count rounds down: 36 shorts give 4 frames and 960 decoded samples. Any remainder
        // below 9 is ignored, and the destination must hold count × 240 shorts.
        long startTime = System.currentTimeMillis();

        int count9or240Dec = (encShort9Len - (encShort9Len % (SIZE9))) / SIZE9;
        ByteBuffer inOtherByteBuffer9 = ByteBuffer.allocateDirect(SIZE9 * SIZEOFSHORT);
        ByteBuffer outDecodeDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZE240 * SIZEOFSHORT);

        int ixDecodedShort240Buf = 0;
        short[] transShortBuffer240 = new short[SIZE240];

        for (int jj = 0; jj < count9or240Dec; ++jj) {

            inOtherByteBuffer9.clear();
            outDecodeDirectByteBuffer240.clear();

            // Encoded shorts are written big-endian, matching how encodeVoice read them; decoded
            // PCM is read back little-endian.
            ShortBuffer inShortBuff9 = inOtherByteBuffer9.asShortBuffer();
            inShortBuff9.put(encShort9, (startIx + SIZE9 * jj), SIZE9);

            jniDecodedBridge.acelpDecode(inOtherByteBuffer9, SIZE9, outDecodeDirectByteBuffer240);

            outDecodeDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(transShortBuffer240);

            for (int ii = 0; ii < transShortBuffer240.length; ++ii) {
                decodedShort240Buf[ixDecodedShort240Buf] = transShortBuffer240[ii];
                ++ixDecodedShort240Buf;
            }
        }

        long estimatedTime = System.currentTimeMillis() - startTime;
        String resTime = String.format("%d", estimatedTime);

        return ixDecodedShort240Buf;
    }
    //! ============================================== END  PRODUCE ENC DEC  ===========================================

    private void __ENC__DEC__() {}


    /**
     * Bytes per 16-bit sample or encoded short; it is used for the direct buffer sizes and the
     * 18-byte transfer size.
     */
    static final int SIZEOFSHORT = 2;

    //! =============================================== CONNECTION =============================
    private void ___CONNECTION__() {
    }

    private VGBLEController2 controller2 = VGBLEController2.instanceWithoutCreate();

    /**
     * Acts only when the link is VCS_OFF or VCS_TRY_DISC, so pressing again while connecting or
     * connected does nothing. The status is set to VCS_TRY_CONN before the request is written.
     */
    public void upPhone(View v) {
        VGSoundController soundController = VGSoundController.instance();
        int connStatus = soundController.getVoiceConnectionStatus();
        // 0 - not connected, 3 - closed
        if ((connStatus == VGSoundController.VCS_OFF) || (connStatus == VGSoundController.VCS_TRY_DISC)) {
            // Both byte arrays are emptied before the request, so leftover audio from an earlier
            // call is not sent or played.
            soundControllerGlobal.clearAllByteArray();

            // The request is an "S" server message with CN set to 1. String.getBytes uses the
            // platform default charset, which is UTF-8 on Android.
            Map<String, String> msgData = new HashMap<>();
            msgData.put("CN", "1");
            String srvMsg = VGNavigationDataParser.makeSrvMsg("S", msgData);
            Log.d(VGUtils.TAG_DEBUG, "try connection = " + srvMsg);
            byte[] binByteDa = srvMsg.getBytes();
            // 1 - connection requested
            soundController.setVoiceConnectionStatus(VGSoundController.VCS_TRY_CONN);
            writeBinData2BT(binByteDa);
        }
    }

    /**
     * Clears both arrays on every call. The CN=0 message and the move to VCS_TRY_DISC happen only
     * from VCS_ON or VCS_TRY_CONN. Once the link leaves VCS_ON, the transfer thread forces
     * listening mode and the voice thread goes idle.
     */
    public void downPhone(View v) {
        soundControllerGlobal.clearAllByteArray();
        int connStatus = soundControllerGlobal.getVoiceConnectionStatus();
        // 2 - connected, 1 - connection requested
        if ((connStatus == VGSoundController.VCS_ON) || (connStatus == VGSoundController.VCS_TRY_CONN)) {
            Map<String, String> msgData = new HashMap<>();
            msgData.put("CN", "0");
            String responseMsg = VGNavigationDataParser.makeSrvMsg("S", msgData);
            byte[] frameEncodedData = responseMsg.getBytes();
            soundControllerGlobal.setVoiceConnectionStatus(VGSoundController.VCS_TRY_DISC);
            writeBinData2BT(frameEncodedData);
        }

    }


    VGMsgBuffer msgBufGlob;

    {
        // Instance initializer, so the shared message buffer is in place before onCreate runs.
        msgBufGlob = VGMsgBuffer.getInstance();
    }

    private void ____write_2_BT__() {
    }

    /**
     * With isEmulation true and num 3, the message is appended to the shared VGMsgBuffer,
     * VGDBEventSaver.goOn() is called, and the calling thread then sleeps 20 ms. Any Throwable is
     * logged and swallowed, so callers never learn that a write failed.
     */
    private void writeBinData2BT(byte[] binByteData) {
        try {
            boolean isEmulation = true;
            if (!isEmulation) {
                controller2.writeDataAnySize(binByteData);
            } else {
                int num = 3;
                switch (num) {
                    case 1: {
                    }
                    break;
                    case 2: {
                    }
                    break;
                    case 3: {
                        VGUtils.timeCheckPointOut("TAG3", " msgBufGlob.addRawMsg ");
                        Log.d(VGUtils.TAG_DEBUG, "BEFORE msgBufGlob.size() = " + msgBufGlob.size());
                        msgBufGlob.addRawMsg(binByteData, binByteData.length);
                        Log.d(VGUtils.TAG_DEBUG, "AFTER msgBufGlob.size() = " + msgBufGlob.size());
                        VGDBEventSaver.goOn();
                    }
                    break;
                    default:
                        break;
                }
                VGUtils ut = new VGUtils();
                ut.sleepInAnyCase(20);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "ERROR: " + tr.getMessage(), tr);
        }

    }
}
