/*
 * Drives VGSoundActivity, the radio screen, against RadioStandIn. The tests open it from the map
 * menu, from the radio application mode and from an incoming call, open and close the voice
 * channel with long presses on the phone buttons, send encoded microphone frames while the talk
 * button is held, play decoded frames from the radio, and check that threads and audio are
 * released on leaving. The screen's worker threads change state away from the test thread, so most
 * checks poll through waitFor, settledStatus, frameArrives or a Trace thread. Each screen that is
 * built is recorded in screens so tearDown can destroy it.
 */
package com.caltator.woodphone.patrol.sound;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.caltator.JNIBridge;
import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGPatrolMainActivity;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import static com.caltator.woodphone.patrol.TestSupport.connectedRadio;
import static com.caltator.woodphone.patrol.TestSupport.startDefaultMap;
import static com.caltator.woodphone.patrol.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen with the radio stand-in as the peer, the app's controller, buffers and saver thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class VGSoundActivityTest {
	/**
	 * Every controller built through screen(); tearDown destroys the ones not yet destroyed.
	 */
	private final List<ActivityController<VGSoundActivity>> screens = new ArrayList<>();
	private final VGSoundController sound = VGSoundController.instance();

	@After
	public void tearDown() throws Exception {
		for (ActivityController<VGSoundActivity> screen : screens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		waitFor(() -> soundThreads().isEmpty());
		ShadowAudioRecord.clearSource();
		AppState.reset();
	}

	@Test
	public void opensFromTheMapMenuTheMapTimerAndARadioCall() throws Exception {
		ActivityController<VGMapsforgeActivity> map = startDefaultMap();
		// The map menu item starts the radio screen while the map itself stays open.
		shadowOf(map.get()).clickMenuItem(R.id.map_menu_racia);
		assertOpens(shadowOf(map.get()).getNextStartedActivity());
		assertFalse(map.get().isFinishing());

		// Switching the application mode directly makes the map finish and start the radio screen.
		VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_RACIA);
		waitFor(map.get()::isFinishing);
		assertOpens(shadowOf(map.get()).getNextStartedActivity());
		map.pause().stop().destroy();

		RadioStandIn radio = connectedRadio();
		Robolectric.buildActivity(VGPatrolMainActivity.class).setup();
		// The call arrives from another thread, so the started activity is polled on the
		// application before it is taken.
		radio.sendCall(true);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertOpens(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void upPhoneSendsCn1AndTheRadiosAnswerOpensTheChannel() throws Exception {
		RadioStandIn radio = connectedRadio();
		VGSoundActivity screen = open();
		String closed = settledStatus(screen);
		// From here the Trace samples every 0.1 ms, so status.end() lists each distinct status in
		// order; [0, 1, 2] means the status passed through 1 on its way.
		Trace status = new Trace(sound::getVoiceConnectionStatus);
		Trace vibration = new Trace(() -> shadowOf(vibrator()).getMilliseconds());

		longPress(screen.findViewById(R.id.up_phone));
		waitFor(() -> sound.getVoiceConnectionStatus() == VGSoundController.VCS_ON);
		assertEquals(Arrays.asList(0, 1, 2), status.end());
		// 300 among the vibrator's recorded durations shows that the long press vibrated for 300
		// ms.
		assertTrue(vibration.end().contains(300L));
		// Only the CN=1 request reaches the radio; nothing else is sent for the press.
		assertEquals(Arrays.asList("S,SRV,CN=1"), radio.received);
		assertNotEquals(closed, settledStatus(screen));
	}

	@Test
	public void heldTalkButtonSendsTheMicrophoneEncodedThenReleaseListensAgain() throws Exception {
		RadioStandIn radio = connectedRadio();
		VGSoundActivity screen = open();
		openChannel(screen);
		String listening = settledStatus(screen);
		// From here Microphone fills each AudioRecord read, so the frames sent can be compared
		// with encoded(k).
		ShadowAudioRecord.setSource(new Microphone());
		View talk = screen.findViewById(R.id.sound_main_layout_press_and_say);

		// The talk button is held rather than long-pressed: down, then idling past the long-press
		// timeout, with the up event sent only after the frames are checked.
		touch(talk, MotionEvent.ACTION_DOWN);
		idleLongPress();
		assertEquals(R.drawable.talkbutton_pressed, shadowOf(talk.getBackground()).getCreatedFromResId());
		assertNotEquals(listening, settledStatus(screen));
		// One 2 s read of the microphone gives 66 frames at once. They leave paced: 21 ms apart on the
		// code's millisecond clock, so more than 20 ms of real time.
		long first = frameArrives(radio, 2);
		long last = frameArrives(radio, 62);
		// Nanoseconds divided by 1,000,000 give milliseconds; frames 2 to 62 span 60 gaps of over
		// 20 ms each, so at least 1200 ms must pass.
		assertTrue((last - first) / 1_000_000 >= 20 * 60);
		for (int k = 0; k < 62; k++) {
			byte[] frame = radio.voiceReceived.get(k);
			assertEquals('#', frame[0]);
			// Byte 0 is '#', byte 1 is 0xE1 on the first frame and 0xF0 on every later one, and
			// bytes 2 to 19 are the 18 codec bytes.
			assertEquals(k == 0 ? (byte) 0xE1 : (byte) 0xF0, frame[1]);
			assertArrayEquals(encoded(k), Arrays.copyOfRange(frame, 2, 20));
		}

		touch(talk, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.talkbutton_unpressed, shadowOf(talk.getBackground()).getCreatedFromResId());
		// Release brings the status back to the one shown with the channel open, and recording
		// stops.
		waitFor(() -> listening.equals(status(screen)));
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, screen.audioRecord.getRecordingState());
	}

	@Test
	public void theRadiosVoiceFramesAreDecodedAndPlayed() throws Exception {
		RadioStandIn radio = connectedRadio();
		VGSoundActivity screen = open();
		openChannel(screen);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener runs on the player's side, so played is written and read under its own
		// lock.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			synchronized (played) {
				played.write(bytes, 0, bytes.length);
			}
		});

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Four frames, the first marked 0xE1, with payload byte i of frame k set to k*31 + i*7
		// (frame 1, byte 2: 31 + 14 = 45); each is sent to the app and also decoded here into the
		// 480 bytes (240 samples) the player is expected to get.
		for (int k = 0; k < 4; k++) {
			byte[] frame = new byte[20];
			frame[0] = '#';
			frame[1] = k == 0 ? (byte) 0xE1 : (byte) 0xF0;
			for (int i = 2; i < 20; i++)
				frame[i] = (byte) (k * 31 + i * 7);
			radio.notifyApp(frame);
			ByteBuffer samples = ByteBuffer.allocate(480);
			new JNIBridge().acelpDecode(ByteBuffer.wrap(frame, 2, 18).slice(), 9, samples);
			expected.write(samples.array(), 0, 480);
		}
		waitFor(() -> {
			synchronized (played) {
				return played.size() >= expected.size();
			}
		});
		assertArrayEquals(expected.toByteArray(), played.toByteArray());
		// With all 4 × 480 = 1920 bytes played, sizeByteArrayProvider() must be back to 0.
		assertEquals(0, sound.sizeByteArrayProvider());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, screen.audioTrack.getPlayState());
	}

	@Test
	public void downPhoneSendsCn0AndTheRadiosAnswerClosesTheChannel() throws Exception {
		RadioStandIn radio = connectedRadio();
		VGSoundActivity screen = open();
		String closed = settledStatus(screen);
		openChannel(screen);
		// Status and application mode are traced as pairs, so their order is checked together:
		// first (2, 30), at some point (3, 20), and (0, 20) at the end.
		Trace statusAndMode = new Trace(() -> Arrays.asList(sound.getVoiceConnectionStatus(), VGPatrolApplication.getApplicationMode()));
		Trace vibration = new Trace(() -> shadowOf(vibrator()).getMilliseconds());

		longPress(screen.findViewById(R.id.down_phone));
		waitFor(() -> sound.getVoiceConnectionStatus() == VGSoundController.VCS_OFF);
		List<Object> seen = statusAndMode.end();
		assertEquals(Arrays.asList(2, 30), seen.get(0));
		assertTrue("status 3 in mode 20 until the radio answers", seen.contains(Arrays.asList(3, 20)));
		assertEquals(Arrays.asList(0, 20), seen.get(seen.size() - 1));
		assertTrue(vibration.end().contains(300L));
		// CN=1 comes from openChannel and CN=0 from this press; no other command is sent.
		assertEquals(Arrays.asList("S,SRV,CN=1", "S,SRV,CN=0"), radio.received);
		// The status text returns to what it was before the channel was first opened.
		waitFor(() -> closed.equals(status(screen)));
	}

	@Test
	public void leavingEndsTheThreadsReleasesAudioAndLeavesTheRadioMode() throws Exception {
		RadioStandIn radio = connectedRadio();
		// screen() registers the controller, which this test destroys itself; tearDown then skips
		// it because isDestroyed() is true.
		ActivityController<VGSoundActivity> controller = screen(new Intent(RuntimeEnvironment.getApplication(), VGSoundActivity.class));
		VGSoundActivity screen = controller.get();
		radio.sendCall(true);
		waitFor(() -> VGPatrolApplication.getApplicationMode() == VGPatrolApplication.APPLICAION_MODE_RACIA);
		// Both are kept before destroy because the screen sets its fields to null; the kept
		// objects then show STATE_UNINITIALIZED, that is, released.
		AudioRecord recorder = screen.audioRecord;
		AudioTrack player = screen.audioTrack;

		controller.pause().stop().destroy();
		assertEquals(VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO, VGPatrolApplication.getApplicationMode());
		waitFor(() -> soundThreads().isEmpty());
		assertNull(screen.audioRecord);
		assertNull(screen.audioTrack);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, player.getState());
	}

	@Test
	@Config(shadows = MicrophoneTaken.class)
	public void aRecorderThatFailedToStartIsStillReleasedOnLeaving() throws Exception {
		// MicrophoneTaken makes the recorder's native setup fail, so the recorder exists but stays
		// uninitialised; both worker threads still start, and leaving must still end them and
		// clear both fields.
		ActivityController<VGSoundActivity> controller = screen(new Intent(RuntimeEnvironment.getApplication(), VGSoundActivity.class));
		VGSoundActivity screen = controller.get();
		AudioRecord recorder = screen.audioRecord;
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		waitFor(() -> soundThreads().size() == 2);

		controller.pause().stop().destroy();
		waitFor(() -> soundThreads().isEmpty());
		assertNull(screen.audioTrack);
		assertNull(screen.audioRecord);
	}

	/** The started screen is the radio screen: recorder and player ready, both threads running, a status shown. */
	private void assertOpens(Intent started) throws Exception {
		assertEquals(VGSoundActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<VGSoundActivity> controller = screen(started);
		VGSoundActivity screen = controller.get();
		assertEquals(AudioRecord.STATE_INITIALIZED, screen.audioRecord.getState());
		assertEquals(AudioTrack.STATE_INITIALIZED, screen.audioTrack.getState());
		waitFor(() -> soundThreads().size() == 2);
		assertFalse(settledStatus(screen).isEmpty());
		// The screen is destroyed and its threads waited out, so the next route opened in the same
		// test starts with no threads left from this one.
		controller.pause().stop().destroy();
		waitFor(() -> soundThreads().isEmpty());
	}

	private ActivityController<VGSoundActivity> screen(Intent intent) {
		// setup() runs the lifecycle through resume before returning.
		ActivityController<VGSoundActivity> controller = Robolectric.buildActivity(VGSoundActivity.class, intent).setup();
		screens.add(controller);
		return controller;
	}

	private VGSoundActivity open() {
		return screen(new Intent(RuntimeEnvironment.getApplication(), VGSoundActivity.class)).get();
	}

	private void openChannel(VGSoundActivity screen) throws Exception {
		// Afterwards the channel is open, the app is in radio mode and the radio has received
		// S,SRV,CN=1.
		longPress(screen.findViewById(R.id.up_phone));
		waitFor(() -> sound.getVoiceConnectionStatus() == VGSoundController.VCS_ON
				&& VGPatrolApplication.getApplicationMode() == VGPatrolApplication.APPLICAION_MODE_RACIA);
	}

	private static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	private static void touch(View view, int action) {
		// The event is dispatched straight to the view, so the view's own touch handling decides
		// press, long press and release.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	private static void idleLongPress() {
		// Advances the main looper's clock 500 ms past the long-press timeout so the pending long
		// press runs; a timeout of t ms idles t + 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
	}

	private static void longPress(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		idleLongPress();
		touch(view, MotionEvent.ACTION_UP);
	}

	private static String status(VGSoundActivity screen) {
		return ((TextView) screen.findViewById(R.id.sound_main_layout_status)).getText().toString();
	}

	/** The status line once the screen's threads have shown the same text twice in a row. */
	private static String settledStatus(VGSoundActivity screen) throws InterruptedException {
		// At most 30 polls 150 ms apart (4.5 s), idling the main looper each time so posted status
		// updates are applied; it stops when two reads in a row match, and otherwise returns the
		// last text.
		String before = null;
		for (int i = 0; i < 30; i++) {
			Thread.sleep(150);
			ShadowLooper.idleMainLooper();
			if (status(screen).equals(before))
				break;
			before = status(screen);
		}
		return status(screen);
	}

	/** The moment (System.nanoTime) the radio holds this many voice frames, watched closely; up to 10 s. */
	private static long frameArrives(RadioStandIn radio, int count) {
		// Deadline 10 s ahead in nanoseconds; the count is checked every 0.1 ms, so the returned
		// time trails the arrival only slightly.
		long end = System.nanoTime() + 10_000_000_000L;
		while (radio.voiceReceived.size() < count && System.nanoTime() < end)
			LockSupport.parkNanos(100_000);
		// Fails if the deadline came first.
		assertTrue(radio.voiceReceived.size() >= count);
		return System.nanoTime();
	}

	/** The 18 bytes the codec makes of the microphone's frame number k. */
	private static byte[] encoded(int k) {
		ByteBuffer samples = ByteBuffer.allocate(480).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 240; i++)
			samples.putShort(Microphone.sample(240 * k + i));
		ByteBuffer code = ByteBuffer.allocate(18);
		new JNIBridge().acelpEncode(samples, 240, code);
		return code.array();
	}

	/** The radio screen's worker threads now running. */
	private static List<Thread> soundThreads() {
		List<Thread> found = new ArrayList<>();
		// A thread counts if any frame of its stack is in a nested or anonymous class of
		// VGSoundActivity; break keeps a thread from being added twice.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith(VGSoundActivity.class.getName() + "$")) {
					found.add(thread.getKey());
					break;
				}
		return found;
	}

	/** A microphone at 8 kHz: a blocking read returns once its samples have been spoken. */
	private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private int next;

		static short sample(int n) {
			// Sample n is (n*37 mod 8000) - 4000, in the range -4000 to 3999; for example n = 240
			// gives 8880 mod 8000 = 880, minus 4000 = -3120.
			return (short) (n * 37 % 8000 - 4000);
		}

		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			// next carries across reads, so frame k of the stream holds samples 240k to 240k+239,
			// matching encoded(k).
			for (int i = 0; i < sizeInShorts; i++)
				audioData[offsetInShorts + i] = sample(next++);
			try {
				// 8 samples per ms at 8 kHz: a 16000-sample read sleeps 2000 ms.
				Thread.sleep(sizeInShorts / 8);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the reading thread can still see it.
				Thread.currentThread().interrupt();
			}
			return sizeInShorts;
		}
	}

	/** A microphone that the phone cannot open (e.g. another app holds it): the recorder fails to initialise. */
	@Implements(AudioRecord.class)
	public static class MicrophoneTaken {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// A positive size, for example 2 * 1 * 8000 / 4 = 4000 for 8 kHz mono.
			return 2 * channelCount * sampleRate / 4;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attribution,
				long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			// A nonzero result from native setup leaves the AudioRecord in STATE_UNINITIALIZED,
			// which the test asserts.
			return -20;
		}
	}

	/** Each new value a source gives, sampled every 0.1 ms on its own thread until stopped. */
	private static final class Trace extends Thread {
		private final List<Object> values = new CopyOnWriteArrayList<>();
		private final Supplier<Object> source;
		private volatile boolean stopped;

		Trace(Supplier<Object> source) {
			this.source = source;
			start();
		}

		@Override
		public void run() {
			while (!stopped) {
				Object value = source.get();
				// Only changes are recorded, so a value held across many samples appears once, and
				// a value that leaves and comes back appears again.
				if (values.isEmpty() || !values.get(values.size() - 1).equals(value))
					values.add(value);
				LockSupport.parkNanos(100_000);
			}
		}

		List<Object> end() throws InterruptedException {
			// stopped is volatile so the loop sees it, and join() means every sample is in values
			// before they are returned.
			stopped = true;
			join();
			return values;
		}
	}
}
