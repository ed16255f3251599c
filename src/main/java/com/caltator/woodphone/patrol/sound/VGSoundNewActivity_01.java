/*
 * Runs a two-way voice link over BLE using three worker threads. One thread reads 16-bit mono PCM
 * at 8000 Hz from the microphone and encodes each 240-sample frame through a native bridge into 9
 * shorts, which it hands to the shared sound controller. A second thread takes 18-byte chunks from
 * the controller, wraps each with a begin, piece or end flag, and writes it to the BLE controller
 * no faster than one per 30 ms. A third thread pulls 90-short blocks of received data, decodes
 * them and writes the samples to the audio track. All three start in onCreate and run until their
 * own exit flag or isAllThreadExit is set. Recording and playback share one lock, are switched by
 * isRecordVoice, and run only while the controller reports VCS_ON.
 */
package com.caltator.woodphone.patrol.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.os.Process;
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

/*
   Voice exchange over BT: records sound from the microphone, encodes it with ACELP and sends it;
   decodes received voice and plays it to the speaker.
 */


public class VGSoundNewActivity_01 extends AppCompatActivity {

	public static String TAG = "EX_SOUND";

	/**
	 * Every worker loop checks this flag. It is set by onDestroy, and also by the listen thread
	 * when it receives a block of the wrong length, which stops all three threads.
	 */
	private volatile boolean isAllThreadExit = false;
	/**
	 * Each worker's finally block resets its own flag to false, so a stop request is cleared once
	 * the thread it targeted has ended.
	 */
	private volatile boolean isTransferThreadExit = false;
   private volatile boolean isRecordThreadExit = false;
   private volatile boolean isListenThreadExit = false;

	/**
	 * This field and the four flags below are only read by getInitialStatus, which shows them in
	 * the status line.
	 */
	private volatile ByteOrder byteOrderInFile = ByteOrder.BIG_ENDIAN;

   private volatile boolean isRecordSoundFile = false;
   private volatile boolean isListenSoundFile = false;
   private volatile boolean isEncodeSoundFile = false;
   private volatile boolean isEncodeSoundFromVoicBuffer = false;

   /**
    * Holds the toggle state for onClickUpDownPhone; upPhone also sets it to true.
    */
   private AtomicBoolean isPhoneUp = new AtomicBoolean(false);


   private static String recordFileName = "sound.1.raw";
	/**
	 * The recording thread resets this to 0, and it is shown in the end-of-recording status. The
	 * listen thread only logs it.
	 */
	int recordPointer;
	int myBufferSize = 8192;
	/**
	 * At 8000 Hz, one 240-sample frame is 30 ms of audio, or 480 bytes of 16-bit PCM.
	 */
	int sampleRate = 8000;
	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	int channelConfigOut = AudioFormat.CHANNEL_OUT_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Multiplies the platform minimum buffer size for both the recorder and the track. For
	 * example, a minimum of 640 bytes would give a 6400-byte buffer.
	 */
	int coefInterBuf = 10;

	/**
	 * Passed to AudioRecord as its buffer size and reused as the sample count requested by each
	 * read call.
	 */
	int internalBufferSizeForReading = 0;
	int minInternalBufferSizeForReading = 0;
	int minAudioTrackBufferSize = 0;

	/**
	 * Has three states: null before the first record click (both threads stay idle), true (the
	 * recorder runs and playback is paused), and false (playback runs and the recorder is
	 * stopped). onDestroy puts it back to null.
	 */
	private AtomicBoolean isRecordVoice = null;

	/**
	 * Built with new String, so this lock object is a separate instance rather than the interned
	 * literal that other code could also lock on.
	 */
	final String recordListenSync = new String("recordListenSync");

	/**
	 * Both objects are created in onCreate and then owned by their worker threads, whose finally
	 * blocks release them and set the field to null.
	 */
	AudioTrack audioTrack;
	AudioRecord audioRecord;

	Button recordListenButton;

   /**
    * The shared controller through which outgoing encoded frames, incoming frames and the voice
    * connection status pass between the threads.
    */
   VGSoundController soundController = VGSoundController.instance();

   Thread recordingVoiceLightThread = null;
   Thread listenVoiceLightThread;


   /* FOR NATIVE CODE ENCODE / DECODE */
   static final int SIZEOFSHORT = 2;
   /**
    * Only the recording thread uses the encode bridge (via encodeVoice), and only the listen
    * thread uses the decode bridge (via decodeVoice), so neither instance is shared between
    * threads.
    */
   JNIBridge jniEncodedBridge = new JNIBridge();
   int SIZE240 = 240;
   int SIZE9 = 9;
   JNIBridge jniDecodedBridge = new JNIBridge();
   /**
    * Only writeBinData2BT uses this field, and only on its non-emulation path.
    */
   private VGBLEController2 controller2 = VGBLEController2.instanceWithoutCreate();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failure to create the app root directory is only logged, and startup continues.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sound_new_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);

		TextView tv = findViewById(R.id.sample_text);
		tv.setText(" some text");

		try {
			VGSettings.instance().getAppRootDirElseCreateIt();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}

		String status = getInitialStatus();
		showStatus(status);

      // The worker threads start here and idle until a voice connection is up and a record or
      // listen button has been pressed.
      initAudioAndRunAllThreads();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
      // The threads notice these flags after their current sleep, which can last up to 500 ms.
      // Each thread then releases its own audio object.
      isAllThreadExit = true;
      isListenThreadExit = true;
      isRecordThreadExit = true;
      isTransferThreadExit = true;
		isRecordVoice = null;
	}


   /**
    * The recorder and track must exist before the threads start, because the threads read the
    * audioRecord and audioTrack fields directly. The transfer thread is not kept in any field, so
    * only the flags can stop it.
    */
   private void initAudioAndRunAllThreads() {
      initAudioRecorder();
      initAudioTrack();
      runLightRecordingVoiceTask();
      runLightListenVoiceTask();
      transferFromComsumerToBT();
   }



	public void onClickStartRecordSound(View v) {
		// The first click creates the flag; later clicks reuse the same instance, which the worker
		// threads read.
		if (isRecordVoice == null) {
			isRecordVoice = new AtomicBoolean(true);
		} else {
			isRecordVoice.set(true);
		}

      showStatus("Стартовала запись звука");
		Log.d(TAG, "=====================   Стартовала запись звука ==============");
	}



   public void onClickUpPhone(View v) {
      // The recording thread exits and its finally block releases the recorder. Only onCreate
      // starts the worker threads.
      isRecordThreadExit = true;
   }



	public void onClickStartListenSound(View v) {
		// Does nothing if record has never been pressed, so isRecordVoice stays null and both
		// threads stay idle.
		if (isRecordVoice != null) {
			isRecordVoice.set(false);
      } else {
         return;
      }


		showStatus("Стартовало слушание  звука");
		Log.d(TAG, "---------------------   Стартовало слушание  звука --------------");
	}



   public void onClickDownPhone(View v) {
      // The listen thread exits and its finally block releases the audio track.
      isListenThreadExit = true;
   }


   private void ___CONSUMER__() {
   }

   private void putShort9ToCunsumer(short[] short9, int startIx, int len) {
      soundController.putShort9ToCunsumer(short9, startIx, len);
   }


   public void onClickUpDownPhone(View v) {
      // The controller's byte arrays are cleared before the connect or disconnect request is sent.
      // The view arguments passed below are ignored by upPhone and downPhone.
      soundController.clearAllByteArray();
      // The tapped toggle shows the phone's state.
      recordListenButton = (Button) v;

      if (! isPhoneUp.get()) {
         upPhone(null);
         isPhoneUp.set(true);
         recordListenButton.setText("Труба ПОДНЯТА (Говори, Слушай)");
      } else {
         downPhone(null);
         isPhoneUp.set(false);
         recordListenButton.setText("Труба ОПУЩЕНА (Нечего делать)");
      }
   }




   /**
    * Reads received encoded frames from the provider buffer.
    */
   private int getShort9FromProvider(short[] short9, int len) {
      // The listen thread treats a return of 0 as no data yet and treats any count other than the
      // requested length as fatal.
      return soundController.getShort9FromProvider(short9, len);
   }



   /**
    * Starts an unnamed thread that drains encoded voice from the consumer side of the controller
    * to BLE, one 9-short frame per message, until isAllThreadExit or isTransferThreadExit is set.
    */
   private void transferFromComsumerToBT() {
      Runnable transferTask =  new Runnable() {
         @Override
         public void run() {
            String thrName = "  THREAD TRANSFER TO BT ";
            long debOne = 0;
            try {
               VGSoundController soundController = VGSoundController.instance();
               // 9 shorts times 2 bytes gives 18 bytes, which is one encoded frame per message.
               int bytesTransferSize = SIZE9  *  SIZEOFSHORT;
               byte[] bytes =  new byte[bytesTransferSize];

               VGBLEController2 bleController = VGBLEController2.instanceWithoutCreate();
               byte[] binMsg = null;

               // stream flags: -31 begin, -16 piece, -46 end
               byte status = -31;
               // 30 ms matches the duration of one 240-sample frame at 8000 Hz, so sending keeps
               // pace with encoding.
               long protocolTimePause30 = 30;
               while ((! isAllThreadExit) && (! isTransferThreadExit)) {
                  debOne = debOne + 1;
                  // A return of 0 means nothing was queued, and the loop takes the idle branch.
                  int realLen = soundController.getBytesFromConsumer(bytes, 0, bytesTransferSize);


                  // A chunk taken while the status is not VCS_ON is not sent.
                  if ((realLen != 0)  &&  (soundController.getVoiceConnectionStatus()  ==  VGSoundController.VCS_ON)) {
                     // The flag advances from begin to piece to end and back to begin. For
                     // example, if the remaining size reads 36, then 18, then 0 after three takes,
                     // the messages carry -31 (then switching to -16 because 36 ≥ 9), then -16 (18
                     // > 9), then -46 (0 ≤ 9). The check at the bottom of the loop then resets the
                     // flag to -31.
                     if ((status  ==  -16)  &&  (soundController.sizeByteArrayConsumer() <= SIZE9))
                        status = -46;

                     binMsg = VGNavigationDataParser.makeNewSoundDataForSender(bytes, status);

                     // The time spent in the BLE write is measured so that the pause below tops
                     // each message up to 30 ms. A write that takes 30 ms or longer adds no pause.
                     long time1 = System.currentTimeMillis();
                     bleController.writeAppData20(binMsg, binMsg.length);

                     long time2 = System.currentTimeMillis();
                     Log.d(TAG, "send to BT deltaTime = " + (time2 - time1));
                     if ((time2 - time1) < protocolTimePause30) {
                        VGUtils ut = new VGUtils();
                        ut.sleepInAnyCase(protocolTimePause30 - (time2 - time1));
                     }


                     if ((status  ==  -31)  &&  (soundController.sizeByteArrayConsumer() >= SIZE9))
                        status = -16;

                  } else {
                     // Logs only every third idle pass to limit log volume.
                     if (((debOne) % 3 == 0))
                        Log.d(TAG, thrName + " LONG SLEEP TRANSFER [" + debOne + "]");


                     VGUtils.sleep(300);
                  }

                  // This runs on both branches, so an end flag returns to begin once the consumer
                  // is empty, even while idle.
                  if ((status  ==  -46)  &&  (soundController.sizeByteArrayConsumer() == 0))
                     status = -31;

                  int providerSize = soundController.sizeByteArrayProvider();
                  int consumerSize = soundController.sizeByteArrayConsumer();
                  String str = "providerSize = " + providerSize + "; consumerSize = " + consumerSize;
                  Log.d(TAG, thrName + " [" + debOne + "] " + str);

               } // eof while(...
            } finally {
               // Clears the stop request so the flag is false once the thread has ended.
               isTransferThreadExit = false;
               Log.d(TAG, thrName + "         TRANSFER  THREAD STOP [" + debOne + "]");
            }
         }
      };
      new Thread(transferTask).start();
   }






   private void ___LIGHT_REC_LIS__() {
   }

	/**
	 * Starts the microphone thread. While VCS_ON holds and isRecordVoice is true, it reads PCM
	 * into a large ring-like array steered by the iterator, encodes each read's whole frames and
	 * queues the result on the controller. Otherwise it stops the recorder and sleeps.
	 */
	private void runLightRecordingVoiceTask() {
      Runnable recordRunnable = new Runnable() {
			@Override
			public void run() {
            String thrName = "THREAD RECORD VOICE   ";
            long debOne = 70;
            try {
               // The thread clears its own exit flag on start, so a stop set before this point is
               // overwritten.
               isRecordThreadExit = false;
               Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
               Log.d(TAG, thrName + " Start Sound Record");
               // On a recorder that failed to initialise, startRecording throws
               // IllegalStateException. The outer catch handles it, and the finally block still
               // releases the recorder.
               audioRecord.startRecording();

               int recordingState = audioRecord.getRecordingState();
               if (recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                  Log.d(TAG, thrName + " recordingState = " + recordingState);
                  showStatus("RecordingState --FAILED ");
                  return;
               }

               int totalCount = 0;
               try {
                  recordPointer = 0;
                  String status = "Идет запись голоса ...";
                  showStatus(status);

                  int coefLenRecord = 5;
                  int defaultHuge = minInternalBufferSizeForReading * coefLenRecord;
                  Log.d(TAG, thrName + "max read len = " + defaultHuge);
                  // 514048 shorts is about 64 s of audio at 8000 Hz. The encoded array gets the
                  // same length, though each call fills only 9 shorts per 240 samples, starting at
                  // index 0.
                  short[] audioByteData = new short[514048];
                  short[] encShort9Fixed = new short[514048];


                  int realReadLenOrResult;


                  VGSoundController soundController = VGSoundController.instance();
                  int frameSize = SIZE240;
                  // The iterator takes the frame size, the array length and the per-read size. Its
                  // ixStartForRead says where each read lands, and after next() its
                  // ixStartForProcess and realProcessingLen give the span to encode.
                  DeviderNArrayIterator iterator = new DeviderNArrayIterator(frameSize,  audioByteData.length, internalBufferSizeForReading);
                  iterator.reset();
                  while ((! isAllThreadExit) && (! isRecordThreadExit)) {
                     debOne = debOne + 1;

                     if (( soundController.getVoiceConnectionStatus()  ==  VGSoundController.VCS_ON )
                         &&
                         ((isRecordVoice != null)  &&  (isRecordVoice.get())))
                     {
                        //-------------- begin synch --------------
                        synchronized (recordListenSync) {

                           // Restarts the recorder after the idle branch has stopped it.
                           int state = audioRecord.getRecordingState();
                           if (state == AudioRecord.RECORDSTATE_STOPPED)
                              audioRecord.startRecording();

                           // When the iterator runs out, the exception ends the loop through the
                           // inner catch, and the finally block releases the recorder.
                           if (! iterator.isNext())
                              throw new RuntimeException("iterator.isNext() !!!!!!!!!!!!!");

                           realReadLenOrResult = audioRecord.read(audioByteData, iterator.ixStartForRead, internalBufferSizeForReading);
                           // On a read error (any negative result) the loop retries at once
                           // without advancing the iterator.
                           if (realReadLenOrResult < 0)  {
                              Log.d(TAG, thrName + "audioRecord.read() returned ERROR_INVALID_OPERATION or ERROR_BAD_VALUE, error = " + realReadLenOrResult);
                              showStatus("audioRecord.read(): READ VOICE -- FAILED error = " + realReadLenOrResult);
                                 continue;
                           }

                           // The iterator advances by the number of samples actually read, not the
                           // number requested.
                           iterator.next(realReadLenOrResult);

                           // Only whole 240-sample frames are encoded. For example, a span of 1000
                           // samples yields 4 frames and 36 shorts; the last 40 samples are not
                           // encoded by this call.
                           int ixEncodedShort9Buf = encodeVoice(audioByteData, iterator.ixStartForProcess, iterator.realProcessingLen, encShort9Fixed);
                           putShort9ToCunsumer(encShort9Fixed, 0, ixEncodedShort9Buf);

                           Log.d(TAG, thrName + "RECORD ... [" + debOne + "]  sound read len = " + realReadLenOrResult);
                        }
                     } else {
                        // While idle, the recorder is stopped so the microphone is not captured;
                        // the active branch restarts it.
                        int state = audioRecord.getRecordingState();
                        if (state == AudioRecord.RECORDSTATE_RECORDING)
                           audioRecord.stop();


                        if ((debOne % 2 == 0))
                           Log.d(TAG, thrName + " [" + debOne + "]  LONG SLEEP RECORD");


                        VGUtils.sleep(500);
                     }
                  }

                  Log.d(TAG, thrName + " Останавливается  totalCount = " + totalCount);
               } catch (Throwable t) {
                  Log.d(TAG, thrName + " ERROR =  " + t.getMessage(), t);
               }
            } catch (Throwable t) {
               Log.d(TAG, thrName + " ERROR-2 =  " + t.getMessage(), t);
				} finally {
            	// Clears the thread reference and exit flag, then releases the recorder even after
            	// an error.
            	recordingVoiceLightThread = null;
            	isRecordThreadExit = false;
               destroyAudioRecord();
               showStatus("Запись окончена. Длина голоса = " + recordPointer);
               Log.d(TAG, thrName + "        RECORD  THREAD STOP [" + debOne + "]");
				}
			} // eof run()
		};
		recordingVoiceLightThread = new Thread(recordRunnable);
      recordingVoiceLightThread.start();
	}


   /**
    * Starts the playback thread. While VCS_ON holds and isRecordVoice is false, it pulls 90
    * encoded shorts per pass, decodes them to 2400 samples and writes them to the track. Otherwise
    * it pauses the track, flushes it and sleeps.
    */
   private void runLightListenVoiceTask() {
      Runnable listenVoiceRunnable = new Runnable() {
         @Override
         public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            isListenThreadExit = false;
            String thrName = "       THREAD LISTEN VOICE ";
            int debOne = 0;
            try {
               int realListenAudioLen = recordPointer;

               String status = "Идет воспроизведение голоса ...";
               showStatus(status);
               // The field is null if initAudioTrack was never run or the track has already been
               // released.
               if (audioTrack != null) {
                  Log.d(TAG, thrName + " play sound voiceLen = " + realListenAudioLen);
                  audioTrack.play();
                  float maxVolume = AudioTrack.getMaxVolume();
                  audioTrack.setVolume(maxVolume);

                  // Only the first len entries of this 10240-short array are used on each pass.
                  int count240 = 10240;
                  short[] encShort9 = new short[count240];
                  // 90 shorts is 10 encoded frames, which decode to 2400 samples, or 300 ms of
                  // audio per pass.
                  int encShort240Len = SIZE9 * 10;
                  int len = encShort240Len;
                  short[] decodedShort240Buf0 = new short[512000];
                  int ixDecodedShort240Buf;


                  VGSoundController soundController = VGSoundController.instance();
                  int realGetLen;
                  while (! isAllThreadExit) {
                        if (isListenThreadExit)
                           break;

                        short[] audioByteData = decodedShort240Buf0;

                        debOne = debOne + 1;
                        if (( soundController.getVoiceConnectionStatus()  ==  VGSoundController.VCS_ON )
                           &&
                           ((isRecordVoice != null)  &&  (! isRecordVoice.get())))
                        {
                           synchronized (recordListenSync) {
                              // Called on every pass so playback resumes after the idle branch has
                              // paused the track.
                              audioTrack.play();

                              // A return of 0 sleeps 200 ms and tries again. A partial block sets
                              // isAllThreadExit, which stops all three threads, and then throws
                              // out of the loop.
                              realGetLen = getShort9FromProvider(encShort9, len);
                              if (realGetLen  ==  0) {
                                 Log.d(TAG, thrName + " [" + debOne + "]  SHORT SLEEP LISTEN realGetLen = 0");
                                 Thread.sleep(200);
                                 continue;
                              }
                              if (realGetLen != len) {
                                 isAllThreadExit = true;
                                 Log.d(TAG, thrName + "ERROR: realGetLen != len9");
                                 throw new RuntimeException("realGetLen != len9");
                              }

                              // Decodes 90 shorts in 10 frames, returning 2400 samples.
                              ixDecodedShort240Buf = decodeVoice(encShort9, 0, len, decodedShort240Buf0);

                              // In stream mode this short-array write blocks until the samples are
                              // queued on the track.
                              audioTrack.write(audioByteData, 0, ixDecodedShort240Buf);
                              int voiceLen = ixDecodedShort240Buf;
                              Log.d(TAG, thrName + " [" + debOne + "]  LISTEN ... voiceLen = " + voiceLen);
                           }
                        } else {
                           // Flushing after the pause discards any queued but unplayed audio, so
                           // old speech is not heard when playback resumes.
                           audioTrack.pause();
                           audioTrack.flush();

                           if ((debOne % 3 == 0))
                              Log.d(TAG, thrName + " [" + debOne + "]  LONG SLEEP LISTEN");


                           VGUtils.sleep(300);
                        } // eof if() ... - else ...
                  } // eof while ...

                  Log.d(TAG, thrName + " ЗАВЕРШАЕТСЯ ...");
               } else {
                  Log.d(TAG, thrName + " ERROR audioTrack == null");
               }
            } catch (Throwable t) {
               Log.d(TAG, thrName + " ERROR: " + t.getMessage(), t);
            } finally {
               // Releases the track and clears the thread state even after an error.
               destroyAudioTrack();
               listenVoiceLightThread = null;
               isListenThreadExit = false;
               showStatus("Воспроизведение закончено");

               Log.d(TAG, thrName + "         LISTEN  THREAD STOP [" + debOne + "]");
            }
         }
      };
      listenVoiceLightThread = new Thread(listenVoiceRunnable);
      listenVoiceLightThread.start();
   }


   private void ___RECORD___() {
	}

	/**
	 * Sets the read buffer to ten times the platform minimum and creates the recorder. The toasts
	 * require a UI thread, which onCreate provides.
	 */
	void initAudioRecorder() {
		minInternalBufferSizeForReading = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

		internalBufferSizeForReading = minInternalBufferSizeForReading * coefInterBuf;
      Log.d(TAG, "minInternalBufferSizeForReading = " + minInternalBufferSizeForReading +
              ", " + "internalBufferSizeForReading = " + internalBufferSizeForReading +
              ", " + "myBufferSize = " + myBufferSize);
      audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, channelConfig, audioFormat, internalBufferSizeForReading);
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
	 * Called from the recording thread's finally block.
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


   private void ___LISTEN___() {
	}

	/**
	 * Creates a streaming track whose buffer is ten times the platform minimum, then reports its
	 * state in a toast.
	 */
	void initAudioTrack() {
		int internalBufferSizeTrack = AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, audioFormat);
		byte[] audioTrackData = new byte[internalBufferSizeTrack * coefInterBuf];

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,  channelConfigOut, audioFormat, internalBufferSizeTrack * coefInterBuf,  AudioTrack.MODE_STREAM);
		int state = audioTrack.getState();
		minAudioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfigOut, audioFormat);

		if (state == AudioTrack.STATE_INITIALIZED) {
			Toast.makeText(this, "AudioTrack state OK", Toast.LENGTH_SHORT).show();
		} else if (state == AudioTrack.STATE_UNINITIALIZED) {
			Toast.makeText(this, "AudioTrack state FAILD", Toast.LENGTH_SHORT).show();
		} else if (state == AudioTrack.STATE_NO_STATIC_DATA) {  // 2
			Toast.makeText(this, "AudioTrack state STATE_NO_STATIC_DATA", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "AudioTrack state UNKNOWN", Toast.LENGTH_SHORT).show();
		}
	}




	/**
	 * Called from the listen thread's finally block.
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




   private void __PROD_ENC__DEC_() {
   }

   /**
    * Encodes whole 240-sample frames from voiceBuffer, starting at startIx, into 9 shorts each,
    * and writes them to encodedShort9Buf from index 0. Returns the number of shorts written, which
    * is 9 times floor(voiceBufferLen / 240).
    */
   private int encodeVoice(short[] voiceBuffer, int startIx, int voiceBufferLen, short[] encodedShort9Buf) {
      long startTimeMillis = System.currentTimeMillis();


      this.showStatus("СТАРТ кодирования...C_Acelp");
      Log.d(TAG, "СТАРТ кодирования...C_Acelp");


      // Rounds down to whole frames. For example, 1000 gives (1000 − 40) / 240 = 4.
      int  count9or240Enc = (voiceBufferLen - (voiceBufferLen % SIZE240)) / SIZE240;
      ByteBuffer inVoiceDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZE240 * SIZEOFSHORT);
      ByteBuffer outEncodeDirectByteBuffer9 = ByteBuffer.allocateDirect(SIZE9 * SIZEOFSHORT);

      int ixEncodedShort9Buf = 0;
      int jj, ii;
      short[] transShortBuffer9 = new short[SIZE9];
      for (jj = 0; jj < count9or240Enc; ++jj) {
         // Clearing resets the position so each frame is written from byte 0 and the 9-short
         // output is read from its start.
         inVoiceDirectByteBuffer240.clear();
         outEncodeDirectByteBuffer9.clear();

         // Input samples are laid out little-endian for the native encoder. The output buffer
         // keeps the ByteBuffer default of big-endian when it is read back below.
         ShortBuffer inShorts = inVoiceDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
         // Each frame starts at startIx + 240 * jj. For example, frame 2 with startIx 0 starts at
         // sample 480.
         inShorts.put(voiceBuffer, (SIZE240 * jj + startIx), SIZE240); // читаем ВСЕГДА SIZE240


         jniEncodedBridge.acelpEncode(inVoiceDirectByteBuffer240, SIZE240, outEncodeDirectByteBuffer9);


         ShortBuffer shortDirectBuffer9 = outEncodeDirectByteBuffer9.asShortBuffer();
         shortDirectBuffer9.get(transShortBuffer9);


         for (ii = 0; ii < SIZE9; ++ii) {
            encodedShort9Buf[ixEncodedShort9Buf] = transShortBuffer9[ii];
            ixEncodedShort9Buf = ixEncodedShort9Buf + 1;
         }
      } // eof for jj


      Log.d(TAG, "Кодирование закончено ixEncShort9  = " + ixEncodedShort9Buf  +  "  SIZE9 * count9or240 = " + SIZE9*count9or240Enc);
      return ixEncodedShort9Buf;
   }



   /**
    * Decodes whole 9-short frames from encShort9, starting at startIx, into 240 samples each, and
    * writes them to decodedShort240Buf from index 0. Returns 240 times floor(encShort9Len / 9);
    * for example, 90 gives 2400.
    */
   private int decodeVoice(short[] encShort9, int startIx, int encShort9Len, short[] decodedShort240Buf) {
      long startTimeMillis = System.currentTimeMillis();


      this.showStatus("СТАРТ декодирования...C_Acelp");
      Log.d(TAG, "СТАРТ декодирования...C_Acelp");

      int  count9or240Dec = (encShort9Len - (encShort9Len % SIZE9)) / SIZE9;
      ByteBuffer inOtherByteBuffer9 = ByteBuffer.allocateDirect(SIZE9 * SIZEOFSHORT);
      ByteBuffer outDecodeDirectByteBuffer240 = ByteBuffer.allocateDirect(SIZE240 * SIZEOFSHORT);


      int jj,ii;
      int ixDecodedShort240Buf = 0;
      short[] transShortBuffer240 = new short[SIZE240];

      for (jj = 0; jj < count9or240Dec ; ++jj)
      {
         inOtherByteBuffer9.clear();
         outDecodeDirectByteBuffer240.clear();


         // Encoded input is written in the ByteBuffer default big-endian order, while the decoded
         // output below is read little-endian.
         ShortBuffer inShorts = inOtherByteBuffer9.asShortBuffer();
         // Frame jj is read from startIx + 9 * jj.
         inShorts.put(encShort9, (startIx + SIZE9 * jj), SIZE9);


         jniDecodedBridge.acelpDecode(inOtherByteBuffer9, SIZE9, outDecodeDirectByteBuffer240);


         ShortBuffer shortByteBuffer240 = outDecodeDirectByteBuffer240.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
         shortByteBuffer240.get(transShortBuffer240);


         for (ii = 0; ii < SIZE240; ++ii) {
            decodedShort240Buf[ixDecodedShort240Buf] = transShortBuffer240[ii];
            ixDecodedShort240Buf = ixDecodedShort240Buf + 1;
         }
      }


      long stopTimeMillis = System.currentTimeMillis();
      String delteTime = String.format("%d", (stopTimeMillis - startTimeMillis));
      Log.d(TAG, "СТОП декодинг, after decoding voice  len = " + (SIZE240 * count9or240Dec) + " delte time = " + delteTime);
      return ixDecodedShort240Buf;
   }


   private void __ENC__DEC__() {
	}






	/**
	 * Posts the update to the UI thread so the worker threads can call this method. A missing view
	 * or any other error is logged and not thrown.
	 */
	private void showStatus(final String statusText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TextView status = findViewById(R.id.main_status);
					status.setText(statusText);
				} catch (Throwable ex) {
					Log.d(TAG, "ERROR: " + ex.getMessage(), ex);
				}
			}
		});
	}


	/**
	 * Builds the initial status line from the file-related flags and the byte order.
	 */
	private String getInitialStatus() {
		String str = " Зап.в файл = " + isRecordSoundFile + "; " +
				"Слуш. из файла = " + isListenSoundFile + "; " +
				"Имя файла = " + recordFileName + "; " +
				"Поряд. байт = " + byteOrderInFile + "; " +
				"Сжат. файла = " + isEncodeSoundFile + "; " +
            "Сж. Buff = " + isEncodeSoundFromVoicBuffer + ";";

		return str;
	}




   private void ___CONNECTION__() {
   }

   /**
    * Asks the peer to open a voice connection by sending a service message with CN set to 1 and
    * setting the status to VCS_TRY_CONN. If the status was VCS_OFF or VCS_TRY_DISC, the message is
    * first written through writeDataAnySize. It is then always written again in 20-byte packets.
    * The handlers in this class never set VCS_ON themselves.
    */
   public void upPhone(View view) {
      isPhoneUp.set(true);

      VGSoundController soundController = VGSoundController.instance();
      VGBLEController2 bleController = VGBLEController2.instanceWithoutCreate();
      int frameSize = 20;  // for BT

      byte[] frameEncodedData;


      Map<String, String> msgData = null;
      int vcStatus = soundController.getVoiceConnectionStatus();
      if ((vcStatus == VGSoundController.VCS_OFF)
              || (vcStatus == VGSoundController.VCS_TRY_DISC)) {
         bleController = VGBLEController2.instanceWithoutCreate();
         msgData = new HashMap<>();
         msgData.put("CN",  "1");
         String srvMsg = VGNavigationDataParser.makeSrvMsg("S", msgData);
         soundController.setVoiceConnectionStatus(VGSoundController.VCS_TRY_CONN);
         frameEncodedData = srvMsg.getBytes();
         bleController.writeDataAnySize(frameEncodedData);
      }


      bleController = VGBLEController2.instanceWithoutCreate();
      msgData = new HashMap<>();
      msgData.put("CN",  "1");
      String srvMsg = VGNavigationDataParser.makeSrvMsg("S", msgData);
      soundController.setVoiceConnectionStatus(VGSoundController.VCS_TRY_CONN);
      frameEncodedData = srvMsg.getBytes();

      // send the frame in packets of at most frameSize bytes
      int realFrameSendLen = frameEncodedData.length;
      int indexStartInSendPacket = 0;
      while (indexStartInSendPacket < realFrameSendLen) {
         // For example, a 45-byte message goes out as packets of 20, 20 and 5 bytes.
         int currentCopyLen = (((indexStartInSendPacket + frameSize) < realFrameSendLen) ? frameSize : (realFrameSendLen - indexStartInSendPacket));
         byte[] sendPacketData = new byte[currentCopyLen];

         System.arraycopy(frameEncodedData, indexStartInSendPacket, sendPacketData, 0, currentCopyLen);
         indexStartInSendPacket = indexStartInSendPacket + currentCopyLen;

         bleController.writeAppData20(sendPacketData, sendPacketData.length);
         // A 20 ms pause follows each packet.
         new VGUtils().sleepInAnyCase(20);
      }
   }


   /**
    * Asks the peer to close the voice connection by sending a service message with CN set to 0 in
    * 20-byte packets, 20 ms apart, and setting the status to VCS_TRY_DISC whatever the current
    * status is.
    */
   public void downPhone(View view) {
      VGBLEController2 bleController = VGBLEController2.instanceWithoutCreate();
      int vcStatus = soundController.getVoiceConnectionStatus();

      Map<String, String> msgData = new HashMap<>();
      msgData.put("CN",  "0");
      String srvMsg = VGNavigationDataParser.makeSrvMsg("S", msgData);
      soundController.setVoiceConnectionStatus(VGSoundController.VCS_TRY_DISC);
      byte[] frameEncodedData = srvMsg.getBytes();


      int frameSize = 20;  // for BT
      int realFrameSendLen = frameEncodedData.length;
      int indexStartInSendPacket = 0;
      while (indexStartInSendPacket < realFrameSendLen) {
         int currentCopyLen = (((indexStartInSendPacket + frameSize) < realFrameSendLen) ? frameSize : (realFrameSendLen - indexStartInSendPacket));
         byte[] sendPacketData = new byte[currentCopyLen];

         System.arraycopy(frameEncodedData, indexStartInSendPacket, sendPacketData, 0, currentCopyLen);
         indexStartInSendPacket = indexStartInSendPacket + currentCopyLen;

         bleController.writeAppData20(sendPacketData, sendPacketData.length);
         new VGUtils().sleepInAnyCase(20);
      }
   }


   private void ____write_2_BT__() {
   }

   /**
    * With isEmulation set to true, the bytes are added to the global message buffer and
    * VGDBEventSaver.goOn is called instead of a BLE write, followed by a 20 ms pause. Any error is
    * logged rather than thrown.
    */
   private void writeBinData2BT(byte[] binByteData) {
      long sleepBetweenPacksInFrame = 20;
      boolean isEmulation = true;

      try {
         if (! isEmulation) {
            controller2.writeDataAnySize(binByteData);
         } else {
            int debVar = 3;
            if (debVar == 3) {
               VGUtils.timeCheckPointOut("TAG3", " msgBufGlob.addRawMsg ");
               VGMsgBuffer msgBufGlob = VGMsgBuffer.getInstance();
               msgBufGlob.addRawMsg(binByteData, binByteData.length);
               VGDBEventSaver.goOn();
            }


            VGUtils ut = new VGUtils();
            ut.sleepInAnyCase(sleepBetweenPacksInFrame);
         }
      } catch (Throwable tr) {
         Log.e(TAG, "ERROR: " + tr.getMessage(), tr);
      }
   }
}
