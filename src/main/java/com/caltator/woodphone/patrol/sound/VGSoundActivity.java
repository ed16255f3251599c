/*
 * Runs a push-to-talk voice channel over Bluetooth. onCreate wires the buttons, builds the
 * recorder and the player, then starts two worker threads. The voice thread either records
 * microphone audio, encodes each 240-sample block into 9 shorts and queues them on the shared
 * VGSoundController, or takes coded groups from the controller's provider side, decodes them and
 * plays them. The atomic isRecordVoice flag picks which of the two it does. The transfer thread
 * drains the consumer side in 18-byte frames, tags each frame with a status byte and writes it to
 * Bluetooth. Both threads work only while the controller reports VCS_ON, and the volatile exit
 * flags set in onDestroy end their loops.
 */
package com.caltator.woodphone.patrol.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.JNIBridge;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.util.DeviderNArrayIterator;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VGSoundActivity extends AppCompatActivity {
    /**
     * Bytes per PCM or coded short, used to size the direct ByteBuffers: 2*240 = 480 bytes for one
     * voice block and 2*9 = 18 bytes for one coded frame.
     */
    static final int SIZEOFSHORT = 2;
    public static String TAG = "EX_SOUND";

    private ImageButton speakButton;
    private ImageButton upphone;
    private ImageButton downphone;
    private Vibrator vibrator;

    /**
     * Vibration length in ms for long presses on the connect and disconnect buttons. The voice
     * thread uses its own local 100 ms value when it switches mode.
     */
    private long vibratePeriod = 300;
    private boolean isSpeakerPressed = false;
    /**
     * Holds the provider and consumer queues and the connection status that every thread here
     * polls. The transfer thread and upPhone(View) fetch it again through
     * VGSoundController.instance().
     */
    private VGSoundController soundControllerGlobal = VGSoundController.instance();

    /**
     * Volatile so that flags written on the UI thread in onDestroy reach the worker loops.
     * isAllThreadExit ends both loops, and isTransferThreadExit also ends the transfer loop.
     */
    private volatile boolean isAllThreadExit = false;
    private volatile boolean isTransferThreadExit = false;
    private volatile boolean isRecordThreadExit = false;
    private volatile boolean isListenThreadExit = false;

    int recordPointer = 0;
    /**
     * 8000 Hz mono 16-bit PCM for both capture and playback, so one 240-sample codec block lasts
     * 240/8000 = 30 ms.
     */
    int sampleRate = 8000;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int channelConfigOut = AudioFormat.CHANNEL_OUT_MONO;

    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Multipliers applied to the platform minimum buffer sizes. If getMinBufferSize returned 640,
     * the buffer would be 4*640 = 2560.
     */
    final int coefInterBufRicord = 4;
    final int coefInterBufListen = 4;
    /**
     * Set in initAudioRecorder. The same number is the recorder's buffer size in bytes and the
     * count of shorts asked for by each audioRecord.read, and it is passed to
     * DeviderNArrayIterator.
     */
    int internalBufferSizeForReading = 0;
    int minInternalBufferSizeForReading = 0;
    AudioRecord audioRecord;
    AudioTrack audioTrack;
    private MediaPlayer mp;
    /**
     * True means the voice thread records and encodes, false means it listens. The UI thread
     * writes it and the transfer thread clears it while the connection is not on, so it is atomic
     * for cross-thread visibility.
     */
    private AtomicBoolean isRecordVoice = new AtomicBoolean(false);
    final String recordListenSync = new String("recordListenSync");
    int minBufferForListen;
    int internalBufferForListen;
    int minAudioTrackBufferSize = 0;
    Thread allVoiceLightThread;

    AtomicBoolean isOneVibrate = new AtomicBoolean(true);
    //
    JNIBridge jniEncodedBridge = new JNIBridge();
    /**
     * One 240-sample PCM block encodes to one 9-short frame and back, which is 480 bytes in and 18
     * bytes out.
     */
    int SIZE240 = 240;
    int SIZE9 = 9;
    /**
     * Encoding and decoding use separate bridge objects, so the two codec directions never make
     * their calls through the same instance.
     */
    JNIBridge jniDecodedBridge = new JNIBridge();
    /**
     * Every Bluetooth write in writeBinData2BT goes through this controller while emulation is
     * off.
     */
    private VGBLEController2 controller2 = VGBLEController2.instanceWithoutCreate();
    /**
     * Used only by the emulation branch of writeBinData2BT.
     */
    VGMsgBuffer msgBufGlob = VGMsgBuffer.getInstance();
    //
    //---------------------------------------------------------
    private void __activity_specific__(){}
    //---------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sound_main_layout);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        speakButton = findViewById(R.id.sound_main_layout_press_and_say);
        // A long press starts recording. Returning false leaves the event unconsumed. The release
        // is caught by the touch listener below.
        speakButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                speakButton.setBackgroundResource(R.drawable.talkbutton_pressed);
                isSpeakerPressed = true;

                isRecordVoice.set(true);
                showStatus("\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u0430 \u0437\u0430\u043f\u0438\u0441\u044c \u0437\u0432\u0443\u043a\u0430");
                Log.d(TAG, "=====================   \u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u0430 \u0437\u0430\u043f\u0438\u0441\u044c \u0437\u0432\u0443\u043a\u0430 ==============");
                showStatus("\u041d\u0430\u0447\u0430\u043b\u043e \u0437\u0430\u043f\u0438\u0441\u0438 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430");

                return false;
            }
        });

        // A long-click listener has no release callback, so the release is detected here.
        // ACTION_UP acts only after a long press has set isSpeakerPressed, so a short tap changes
        // nothing. Returning false keeps the view's own touch handling, which long-click detection
        // needs.
        speakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && isSpeakerPressed) {
                    speakButton.setBackgroundResource(R.drawable.talkbutton_unpressed);
                    isSpeakerPressed = false;

                    isRecordVoice.set(false);

                    showStatus("\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u043e \u0441\u043b\u0443\u0448\u0430\u043d\u0438\u0435  \u0437\u0432\u0443\u043a\u0430");
                    Log.d(TAG, "---------------------   \u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u043e \u0441\u043b\u0443\u0448\u0430\u043d\u0438\u0435  \u0437\u0432\u0443\u043a\u0430 --------------");
                    showStatus("\u0421\u043b\u0443\u0448\u0430\u0435\u043c \u0434\u0440\u0443\u0433\u0438\u0445");
                }

                return false;
            }
        });

        upphone = findViewById(R.id.up_phone);
        upphone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrator.vibrate(vibratePeriod);

                // Calls the empty no-argument hook first, then upPhone(null), which sends the
                // connect request if the current status allows one.
                upPhone();

                showStatus("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043d\u0430\u043b \u0441\u0432\u044f\u0437\u0438");
                //---------------------------------------------
                upPhone(null);

                return false;
            }
        });

        downphone = findViewById(R.id.down_phone);
        downphone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrator.vibrate(vibratePeriod);

                // Puts the application back into navigation-radio mode before the disconnect
                // request goes out.
                VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO);

                downPhone();

                showStatus("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043d\u0430\u043b \u0441\u0432\u044f\u0437\u0438");
                //----------------------------------------
                downPhone(null);

                return false;
            }
        });

        // Has to run last, because the voice thread reads audioRecord, audioTrack and
        // internalBufferSizeForReading as soon as it starts.
        initAudioAndRunAllThreads();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The threads see these flags only at their next loop check, so each can finish its
        // current pass, including a sleep of up to 200 ms, after the activity is destroyed.
        isAllThreadExit = true;
        isListenThreadExit = true;
        isRecordThreadExit = true;
        isTransferThreadExit = true;

        VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO);
    }

    /**
     * Worker threads call this, so the update is posted to the UI thread. A failure such as a
     * missing view is logged rather than thrown.
     */
    private void showStatus(final String statusText) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    TextView status = findViewById(R.id.sound_main_layout_status);
                    status.setText(statusText);
                } catch (Throwable tr) {
                    Log.e(TAG, "ERROR: " + tr.getMessage(), tr);
                }
            }
        });
    }

    public void upPhone() {
    }

    public void downPhone() {
    }

    private void __voice_specific__(){}

    /**
     * The order matters: initAudioRecorder computes internalBufferSizeForReading, which the voice
     * thread hands to its iterator, and both audio objects must exist before any thread starts.
     */
    private void initAudioAndRunAllThreads() {
        initAudioRecorder();
        initAudioTrack();
        runLightAllVoiceTask();
        transferFromComsumerToBT();
    }

    /**
     * Has the same effect as a long press on the speak button: it switches the voice thread into
     * recording on its next pass.
     */
    public void onClickStartRecordSound(View view) {
        isRecordVoice.set(true);

        showStatus("\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u0430 \u0437\u0430\u043f\u0438\u0441\u044c \u0437\u0432\u0443\u043a\u0430");
        Log.d(TAG, "=====================   \u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u0430 \u0437\u0430\u043f\u0438\u0441\u044c \u0437\u0432\u0443\u043a\u0430 ==============");
    }

    public void onClickUpPhone(View view) {
        upPhone(view);
    }

    /**
     * Switches the voice thread back to listening. The thread then stops the recorder itself.
     */
    public void onClickStartListenSound(View view) {
        isRecordVoice.set(false);

        showStatus("\u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u043e \u0441\u043b\u0443\u0448\u0430\u043d\u0438\u0435  \u0437\u0432\u0443\u043a\u0430");
        Log.d(TAG, "---------------------   \u0421\u0442\u0430\u0440\u0442\u043e\u0432\u0430\u043b\u043e \u0441\u043b\u0443\u0448\u0430\u043d\u0438\u0435  \u0437\u0432\u0443\u043a\u0430 --------------");
    }

    public void onClickDownPhone(View view) {
        downPhone(view);
    }

    //----------------------------------------------------------------------

    private void ___CONSUMER__(){}

    /**
     * Lets outside code choose between recording and listening without touching the buttons.
     */
    public void setIsRecordVoice(boolean val) {
        isRecordVoice.set(val);
    }

    private void putShort9ToCunsumer(short[] short9, int startIx, int len) {
        soundControllerGlobal.putShort9ToCunsumer(short9, startIx, len);
    }

    /**
     * Returns the number of shorts actually copied into short9, up to shortLen. The voice thread
     * treats 0 as no data and any other short count as fatal.
     */
    private int getShort9FromProvider(short[] short9, int shortLen) {
        return soundControllerGlobal.getShort9FromProvider(short9, shortLen);
    }

    // записывает данные в массив который отосылает по bl
    private void transferFromComsumerToBT() {
        // The transfer thread. While connected, each pass pulls one coded frame from the consumer
        // queue, wraps it with the current status byte, writes it to Bluetooth, then sleeps so
        // that sends stay at least 21 ms apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long debCount = 0;
                String thrName = "  THREAD TRANSFER  ";
                try {

                    VGUtils ut = new VGUtils();

                    VGSoundController soundController = VGSoundController.instance();
                    // One Bluetooth sound packet carries exactly one coded frame: 2*9 = 18 bytes.
                    int bytesTransferSize = SIZEOFSHORT * SIZE9; // 18 - 2*9 ;  обычно
                    //
                    byte[] bytes = new byte[bytesTransferSize];
                    //
                    VGBLEController2.instanceWithoutCreate();

                    // Stays 0, so every frame is copied to the start of bytes.
                    int ixBytes = 0;
                    // Every new stream starts with 0xE1. The state changes below move it to 0xF0
                    // and then to 0xD2.
                    byte status = (byte) 0xE1;
                    // Minimum spacing between sends in ms. A write that takes 5 ms is followed by
                    // a 16 ms sleep, and one that takes 25 ms gets no sleep.
                    long protocolTimePause30 = 21;
                    long allByteSend = 0;

                    long time0 =  System.currentTimeMillis();
                    long time1 = 0;
                    long time2 = 0;
                    long time3 = 0;
                    long deltaTime1 = 0;
                    long total30 = 0;

                    while (!isAllThreadExit && !isTransferThreadExit) {
                        debCount++;

                        if ( soundController.getVoiceConnectionStatus() == VGSoundController.VCS_ON) {
                            // Returns how many bytes were copied into bytes. Zero means the
                            // consumer queue is empty.
                            int realLen = soundController.getBytesFromConsumer(bytes, ixBytes, bytesTransferSize);
                            if (realLen == 0) {
                                if (debCount % 8 == 0)
                                    Log.d(TAG, thrName + " LONG SLEEP TRANSFER  NO DATA " +
                                        "[" + debCount + "]");
                                // With no data queued, the thread waits 10 ms, and it logs only on
                                // every 8th pass to keep the log small.
                                ut.sleep(10);
                            } else {

                                // The last frame queued goes out as 0xD2 (end of the stream).
                                if (status == (byte) 0xF0) {
                                    // While in 0xF0, a queue that has dropped to 9 or fewer
                                    // entries marks this frame as the last one.
                                    if (soundController.sizeByteArrayConsumer() <= SIZE9) {
                                        status = (byte) 0xD2;
                                    }
                                }

                                byte[] binMsg = VGNavigationDataParser.makeNewSoundDataForSender(bytes, status);

                                // Counts payload bytes only, not the framed message length. The
                                // count is used only in the log line.
                                allByteSend = allByteSend + bytes.length;

                                time1 =  System.currentTimeMillis();
                                writeBinData2BT(binMsg);
                                time2 = System.currentTimeMillis();

                                // keep at least protocolTimePause30 ms between two sends
                                if (time2 - time1 < protocolTimePause30)
                                    ut.sleepInAnyCase(1L * (protocolTimePause30 - (time2 - time1)));

                                time3 = System.currentTimeMillis();
                                deltaTime1 = time2 - time1;
                                total30 =  time3 - time1;
                                Log.d(VGUtils.TAG_VOICE_INPUT, thrName + " send to BT" + " deltaTime = " + deltaTime1 + ";" + " total30 = " + total30 + "; All Byte Send = " + allByteSend + "; delTime1 = " + (time1-time0));
                                // Carrying time1 forward makes the next log's delTime1 the
                                // interval between the starts of two consecutive sends.
                                time0 = time1;

                                // The status byte changes from 0xE1 to 0xF0 once at least 9
                                // entries are queued in the consumer, and from 0xF0 to 0xD2 for
                                // the last frame queued. Only the shown transitions change it.
                                if (status == (byte) 0xE1) {
                                    if (soundController.sizeByteArrayConsumer() >= SIZE9) {
                                        status = (byte) 0xF0;
                                    }
                                }
                            }
                        }  else {
                            // With the connection not on, recording is switched off, so the voice
                            // thread will be in listen mode when the connection returns. It then
                            // polls every 200 ms.
                            isRecordVoice.set(false);
                            if (debCount % 8 == 0)
                                Log.d(TAG, thrName + " LONG SLEEP TRANSFER  CONNECTION OFF "
                                        + "[" + debCount + "]");
                            ut.sleep(200);
                        }

                        // This runs on every pass, connected or not. Once the 0xD2 frame has gone
                        // out and the queue is empty, the status goes back to 0xE1 for the next
                        // stream.
                        if (status == (byte) 0xD2) {
                            if (soundController.sizeByteArrayConsumer() == 0) {
                                status = (byte) 0xE1;
                            }
                        }

                        // Diagnostics on every 8th pass: connection text, flags and the sizes of
                        // both queues.
                        if (debCount % 8 == 0) {
                            String recordStatus = "; recStatus = " + isRecordVoice.get();
                            String isVebrate = "; isVibrate = " + isOneVibrate.get();
                            String connStatus = soundControllerGlobal.getVoiceConnectionStatusText();
                            int providerSize = soundController.sizeByteArrayProvider();
                            int consumerSize = soundController.sizeByteArrayConsumer();
                            String str = connStatus + isVebrate + recordStatus + "; provider = " + providerSize +
                                    "; consumer = " + consumerSize;
                            Log.d(TAG, thrName + " [" + debCount + "] " + str);
                        }

                    }

                } finally {
                    // Runs whether the loop ended on an exit flag or on an exception. It resets
                    // the transfer flag to false.
                    isTransferThreadExit = false;
                    Log.d(TAG, thrName + "         TRANSFER  THREAD STOP [" + debCount + "]");
                }


            }
        }).start();
    }

    /**
     * Builds and starts the voice thread, which does all recording, encoding, decoding and
     * playback in a single loop.
     */
    private void runLightAllVoiceTask() {
        Runnable allVoiceTask = new Runnable() {
            @Override
            public void run() {

                // Audio priority helps keep capture reads and playback writes on time.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                isListenThreadExit = false;
                String thrName = "    THREAD ALL VOICE -  ";
                int debOne = 0;
                try {
                    String status = "\u0418\u0434\u0435\u0442 \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0433\u043e\u043b\u043e\u0441\u0430 ...";
                    showStatus(status);
                    int ixDecodedShort240Buf;
                    // Receives one group of len9 = 9*4 = 36 coded shorts, which is four frames or
                    // 960 samples (120 ms at 8000 Hz).
                    short[] encShort9 = new short[10240];
                    int len9 = SIZE9 * 4;
                    short[] decodedShort240Buf = new short[512000];
                    long totalRead = 0;
                    long vibratePeriod = 100;
                    // Recorded samples are read into shortBuffer at the iterator's read index. The
                    // iterator then gives the start and length of the part to encode.
                    int shortBufLen = 514048;

                    short[] shortBuffer = new short[shortBufLen];
                    short[] encodedShort9Buf = new short[shortBufLen];

                    DeviderNArrayIterator iterator
                            = new DeviderNArrayIterator(SIZE240, shortBuffer.length, internalBufferSizeForReading);
                    iterator.reset();
                    int encodedShort9BufLen;
                    int realReadLenOrResult;
                    int realProcessingLen;
                    int realGetLen;

                    // This local vibrator shadows the field. It gives a 100 ms pulse at each
                    // switch between recording and listening.
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                    while (!isAllThreadExit) {

                        ++debOne;
                        if (soundControllerGlobal.getVoiceConnectionStatus() == VGSoundController.VCS_ON) {
                            if (!isRecordVoice.get()) {

                                status = "\u0421\u043b\u0443\u0448\u0430\u0435\u043c \u0437\u0432\u0443\u043a\u0430 ...";
                                showStatus(status);

                                totalRead = 0;

                                // Recording stops only when it is currently running, so the stop
                                // and the vibration happen once per switch into listen mode.
                                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                        audioRecord.stop();
                                    vibrator.vibrate(vibratePeriod);
                                }

                                Log.d(TAG, thrName + " [" + debOne + "]  LISTEN  try get from provider ...");

                                // 1) получаем блок данных нужной длины

                                realGetLen = getShort9FromProvider(encShort9, len9);

                                // If nothing is queued, the thread sleeps 100 ms. A partial group
                                // sets isAllThreadExit, which also ends the transfer thread, and
                                // throws. The catch below logs it and the finally releases both
                                // audio objects.
                                Log.d(TAG, thrName + " [" + debOne + "]  LISTEN  get from provider = " + realGetLen);
                                if (realGetLen == 0) {
                                    Log.d(TAG, thrName + " [" + debOne + "]  SHORT SLEEP LISTEN realGetLen = 0");
                                    Thread.sleep(100);
                                } else if (realGetLen != len9) {
                                    isAllThreadExit = true;
                                    Log.d(TAG, thrName + "ERROR: realGetLen != len9");
                                    throw new RuntimeException("realGetLen != len9");
                                } else {
                                    // 2) декодируем должный блок данных
                                    ixDecodedShort240Buf = decodeVoice(encShort9, 0, len9, decodedShort240Buf);

                                    // 3) записываем в аудио трек
                                    audioTrack.write(decodedShort240Buf, 0, ixDecodedShort240Buf);
                                    // The decoded samples are written before play() is called, so
                                    // playback starts with the first 960 samples already queued.
                                    Log.d(TAG, thrName + " [" + debOne + "]  LISTEN ... NOW voiceLen = " + ixDecodedShort240Buf);
                                    audioTrack.play();

                                }
                            } else {
                                status = "\u0418\u0434\u0435\u0442 \u0437\u0430\u043f\u0438\u0441\u044c \u0437\u0432\u0443\u043a\u0430...";

                                showStatus(status);

                                if (debOne % 8 == 0)
                                    Log.d(TAG, thrName + " [" + debOne + "]  LONG SLEEP  = LISTEN");

                                // Runs once per switch into recording. Pausing and flushing the
                                // track drops any received audio still pending before the
                                // microphone starts.
                                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                                        audioTrack.pause();
                                        audioTrack.flush();
                                        audioRecord.startRecording();
                                    vibrator.vibrate(vibratePeriod);
                                }

                                // Running out of room in the iterator is treated as fatal and ends
                                // the thread through the catch below.
                                if (!iterator.isNext()) {
                                    throw new RuntimeException("iterator.isNext() !!!!!!!!!!!!!");
                                }

                                Log.d(TAG, thrName + "RECORD ... [" + debOne + "]" + "  try read .....");
                                // Asks for internalBufferSizeForReading shorts at the iterator's
                                // read position. A negative result is an error code, and nothing
                                // is queued for it.
                                realReadLenOrResult = audioRecord.read(shortBuffer, iterator.ixStartForRead,
                                        internalBufferSizeForReading);
                                Log.d(TAG, thrName + "RECORD ... [" + debOne + "]" + "  NOW read  = " + realReadLenOrResult);
                                if (realReadLenOrResult >= 0) {

                                    totalRead = totalRead + realReadLenOrResult;
                                    iterator.next(realReadLenOrResult);
                                    realProcessingLen = iterator.realProcessingLen;

                                    // Only whole 240-sample blocks are encoded. A processing
                                    // length of 1000 gives 4 blocks, 36 shorts go to the consumer,
                                    // and the last 40 samples are not encoded by this call.
                                    encodedShort9BufLen = encodeVoice(shortBuffer, iterator.ixStartForProcess, realProcessingLen, encodedShort9Buf);

                                    putShort9ToCunsumer(encodedShort9Buf, 0, encodedShort9BufLen);

                                    Log.d(TAG, thrName + "RECORD ... [" + debOne + "]" + "  put To Consumer, one READ = " + realReadLenOrResult + "; total READ = "
                                            + totalRead);

                                } else {
                                    Log.d(TAG, thrName + "audioRecord.read() returned ERROR_INVALID_OPERATION or ERROR_BAD_VALUE"
                                            + ", error = " + realReadLenOrResult);
                                    showStatus("audioRecord.read(): READ VOICE -- FAILED error = " + realReadLenOrResult);
                                }


                            }
                        } else {
                            // While the connection is not on, the recorder and the track keep
                            // whatever state they had, and the thread polls every 100 ms.
                            if (debOne % 8 == 0)
                                Log.d(TAG, thrName + " [" + debOne + "]" + " " + " LONG SLEEP ALL VOICE");

                            status = "\u041a\u0430\u043d\u0430\u043b \u0441\u0432\u044f\u0437\u0438 \u0437\u0430\u043a\u0440\u044b\u0442";
                            showStatus(status);
                            VGUtils.sleep(100);
                        }

                    }

                    Log.d(TAG, thrName + " \u0417\u0410\u0412\u0415\u0420\u0428\u0410\u0415\u0422\u0421\u042f ...");

                } catch (Throwable tr) {
                    // Any throwable ends the loop and is logged here. The finally block then runs,
                    // releasing the audio objects and clearing allVoiceLightThread.
                    Log.d(TAG, thrName + " ERROR: " + tr.getMessage(), tr);
                } finally {

                    destroyAudioTrack();
                    destroyAudioRecord();
                    allVoiceLightThread = null;

                    isListenThreadExit = false;
                    String status = "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u043e\u043d\u0447\u0435\u043d\u043e";
                    showStatus(status);
                    Log.d(TAG, thrName + "         LISTEN  THREAD STOP [" + debOne + "]");
                }
            }
        };
        allVoiceLightThread = new Thread(allVoiceTask);
        allVoiceLightThread.start();

    }

    //---------------------------------------------------------
    private void ___RECORD___(){}
    //---------------------------------------------------------

    void initAudioRecorder() {
        // Returns a size in bytes for 8000 Hz mono 16-bit capture. Four times that becomes the
        // recorder buffer.
        minInternalBufferSizeForReading = AudioRecord
                .getMinBufferSize(sampleRate, channelConfig, audioFormat);
        internalBufferSizeForReading = coefInterBufRicord * minInternalBufferSizeForReading;

        Log.d(TAG, "minInternalBufferSizeForReading = " + minInternalBufferSizeForReading
        + ", internalBufferSizeForReading = " + internalBufferSizeForReading);

        // Capture comes from the microphone. The state is only reported in a toast, and the
        // recorder is kept even if it failed to initialise.
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate,
                channelConfig, audioFormat,
                internalBufferSizeForReading);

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
     * stop() comes before release(), on a recorder that was initialised (stop() throws on one
     * that failed). The field is nulled so a second call does nothing.
     */
    void destroyAudioRecord() {
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                audioRecord.stop();
            audioRecord.release();

            // Nulling the field means a second call does nothing.
            audioRecord = null;
        }
    }

    //---------------------------------------------------------
    private void ___LISTEN___(){}
    //---------------------------------------------------------

    void initAudioTrack() {
        // Playback uses the music stream in streaming mode, with four times the minimum buffer, so
        // decoded groups are pushed in by write() calls.
        minBufferForListen = AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, audioFormat);
        internalBufferForListen = coefInterBufListen * minBufferForListen;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfigOut,
                audioFormat, internalBufferForListen, AudioTrack.MODE_STREAM);
        Log.d(TAG, "audioTrack (Listen) min buffer size = " + minBufferForListen);
        int state = audioTrack.getState();

        // Called with the same arguments as above, so it equals minBufferForListen.
        minAudioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, audioFormat);

        if (state == AudioTrack.STATE_INITIALIZED) {
            Toast.makeText(this, "AudioTrack state OK", Toast.LENGTH_SHORT).show();
        } else if (state == AudioTrack.STATE_UNINITIALIZED) {
            Toast.makeText(this, "AudioTrack state FAILD", Toast.LENGTH_SHORT).show();
        } else if (state == AudioTrack.STATE_NO_STATIC_DATA) {
            Toast.makeText(this, "AudioTrack state STATE_NO_STATIC_DATA", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "AudioTrack state UNKNOWN", Toast.LENGTH_SHORT).show();
        }

        // The track's own gain is set to its maximum.
        float max = AudioTrack.getMaxVolume();
        audioTrack.setVolume(max);
    }

    /**
     * Pending audio is paused and flushed before release, so nothing queued plays afterwards.
     * pause() throws on a track that failed to initialise, so it is left out there.
     */
    void destroyAudioTrack() {
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                audioTrack.pause();
            audioTrack.flush();

            audioTrack.release();
            audioTrack = null;
        }
    }

    //---------------------------------------------------------
    private void __PROD_ENC__DEC_(){}
    //---------------------------------------------------------


    private int encodeVoice(short[] voiceBuffer, int startIx, int voiceBufferLen, short[] encodedShort9Buf) {

        // аллоцируем память для входного короткого буфера
        // копируем в него блок в 240 отчетов

        System.currentTimeMillis();

        // Counts whole 240-sample blocks. voiceBufferLen 1000 gives 4 blocks and a return value of
        // 36, so encodedShort9Buf must hold count*9 shorts from index 0.
        int count9or240Enc = voiceBufferLen / SIZE240;

        // The direct buffers are allocated once per call and cleared for every block.
        ByteBuffer inVoiceDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZEOFSHORT*SIZE240);

        ByteBuffer outEncodeDirectByteBuffer9 = ByteBuffer.allocateDirect(SIZEOFSHORT*SIZE9);

        int ixEncodedShort9Buf = 0;
        short[] transShortBuffer9 = new short[SIZE9];

        for (int jj = 0; jj < count9or240Enc; jj++) {

            inVoiceDirectByteBuffer240.clear();
            outEncodeDirectByteBuffer9.clear();

            // PCM goes to the codec in little-endian order, starting at startIx plus 240 per
            // block.
            inVoiceDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(voiceBuffer,
                    startIx + SIZE240 * jj, SIZE240);

            jniEncodedBridge.acelpEncode(inVoiceDirectByteBuffer240, SIZE240, outEncodeDirectByteBuffer9);

            // The frame is read back using the buffer's default byte order. decodeVoice writes
            // frames into the codec with the same default order, so the 18-byte layout matches on
            // both sides.
            outEncodeDirectByteBuffer9.asShortBuffer().get(transShortBuffer9);

            for (int ii = 0; ii < SIZE9; ii++) {
                encodedShort9Buf[ixEncodedShort9Buf] = transShortBuffer9[ii];
                ++ixEncodedShort9Buf;
            }
        }


        return ixEncodedShort9Buf;

    }

    private int decodeVoice(short[] encShort9, int startIx, int encShort9Len, short[] decodedShort240Buf) {
        long beforeG729aDecode = System.currentTimeMillis();

        // Counts whole 9-short frames. A 36-short group gives 4 frames and a return value of 960
        // decoded samples.
        int count9or240Dec = encShort9Len / SIZE9;

        ByteBuffer inOtherByteBuffer9 = ByteBuffer.allocateDirect(SIZEOFSHORT*SIZE9);

        ByteBuffer outDecodeDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZEOFSHORT*SIZE240);



        int ixDecodedShort240Buf= 0;
        short[] transShortBuffer240 = new short[SIZE240];

        for (int jj = 0; jj < count9or240Dec; jj++) {

            inOtherByteBuffer9.clear();
            outDecodeDirectByteBuffer240.clear();

            // Each frame starts 9 shorts after the previous one.
            inOtherByteBuffer9.asShortBuffer().put(encShort9, startIx +  SIZE9 * jj, SIZE9);

            jniDecodedBridge.acelpDecode(inOtherByteBuffer9, SIZE9 , outDecodeDirectByteBuffer240);
            // Decoded PCM is read in little-endian order, matching the order encodeVoice uses for
            // its input.
            outDecodeDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(transShortBuffer240);

            for (int ii = 0; ii < SIZE240; ii++) {
                decodedShort240Buf[ixDecodedShort240Buf] = transShortBuffer240[ii];
                ++ixDecodedShort240Buf;
            }

        }


        long stopTimeDecode = System.currentTimeMillis();
        String.format("%d", stopTimeDecode - beforeG729aDecode);

        return ixDecodedShort240Buf;

    }





    //---------------------------------------------------------
    private void __ENC__DEC__(){}
    //---------------------------------------------------------



    //---------------------------------------------------------
    private void ___CONNECTION__(){}
    //---------------------------------------------------------

    public void upPhone(View v) {
        // Sends a connect request ("CN" set to "1" in an "S" service message) only from the two
        // statuses checked below.
        VGSoundController soundController = VGSoundController.instance();
        int vcStatus = soundController.getVoiceConnectionStatus();

        // A connect request is sent only from status 0 or 3. Repeated presses while status is 1 or
        // 2 send nothing and keep the queued audio.
        if (vcStatus == VGSoundController.VCS_OFF || vcStatus == VGSoundController.VCS_TRY_DISC) {
            // Both queues are emptied before a new connection, so no audio from an earlier session
            // is sent or played.
            soundControllerGlobal.clearAllByteArray();
            Map<String, String> msgData = new HashMap<String, String>();
            msgData.put("CN", "1");
            String srvMsg = VGNavigationDataParser
                    .makeSrvMsg("S",msgData);
            Log.d(VGUtils.TAG_DEBUG, "try connection = " + srvMsg);
            byte[] binByteData = srvMsg.getBytes();
            // The status moves to VCS_TRY_CONN before the write, so a press during the send fails
            // the status check and sends nothing.
            soundController.setVoiceConnectionStatus(VGSoundController.VCS_TRY_CONN);

            writeBinData2BT(binByteData);
        }
    }

    public void downPhone(View v) {
        // The queues are cleared on every call, even when no disconnect request is sent.
        soundControllerGlobal.clearAllByteArray();
        int vcStatus = soundControllerGlobal.getVoiceConnectionStatus();

        // A disconnect is requested only while connected or connecting. The status then becomes
        // VCS_TRY_DISC, from which upPhone(View) may connect again.
        if (vcStatus == VGSoundController.VCS_ON
                || vcStatus == VGSoundController.VCS_TRY_CONN) {
            Map<String, String> msgData = new HashMap<String, String>();
            msgData.put("CN", "0");
            String srvMsg = VGNavigationDataParser
                    .makeSrvMsg("S",msgData);
            byte[] frameEncodedData
                    = srvMsg.getBytes();

            soundControllerGlobal.setVoiceConnectionStatus(VGSoundController.VCS_TRY_DISC);

            writeBinData2BT(frameEncodedData);

        }

    }

    private  void ____write_2_BT__(){}

    //---------------------------------------------------------
    private void writeBinData2BT(byte[] binByteData) {

        // With isEmulation false, every message goes to the Bluetooth controller. The other branch
        // feeds msgBufGlob and VGDBEventSaver instead and pauses 20 ms.
        boolean isEmulation = false;

        try {
                if( !isEmulation) {
                        // Any throwable from the write is logged and not rethrown. The transfer
                        // thread's loop and its send spacing therefore carry on after a failed
                        // write.
                        controller2.writeDataAnySize(binByteData);
                } else {
                    int emulTarget =  3;
                    if (emulTarget == 3) {

                        VGUtils.timeCheckPointOut("TAG3"," msgBufGlob.addRawMsg ");

                        Log.d(VGUtils.TAG_DEBUG, "BEFORE msgBufGlob.size() = " + msgBufGlob.size());
                        msgBufGlob.addRawMsg(binByteData, binByteData.length);
                        Log.d(VGUtils.TAG_DEBUG, "AFTER msgBufGlob.size() = " + msgBufGlob.size());
                        VGDBEventSaver.goOn();

                    }
                    VGUtils ut = new VGUtils();
                    ut.sleepInAnyCase(20);
                }
            } catch (Throwable tr) {
                Log.e(TAG, "ERROR: " + tr.getMessage(), tr);
            }

    }

}
