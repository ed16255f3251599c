/*
 * Tracks one background job for the GUI. Status, result and an interrupt flag are atomics, so the
 * job thread and the UI thread can read and write them without locks. start is allowed only from
 * INIT or DESTROY. It clears the flag and the result and starts a timer that calls
 * showProgressInGUI on the UI thread. The job thread reports through setProgressInJobThread and
 * finished. destroy stops the timer, interrupts the thread and returns to DESTROY so the inspector
 * can be started again.
 */
package com.caltator.woodphone.patrol.map;

import android.app.Activity;

import com.caltator.woodphone.patrol.util.VGException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AVGJobInspector implements IVGJobInspector {

	public static final int STATUS_INIT = 0;
	public static final int STATUS_RUN = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_DESTROY = 3;

	public static final int JOBRESULT_NONE = 0;
	public static final int JOBRESULT_COMPLETE = 1;
	public static final int JOBRESULT_PAUSE = 2;

	private Activity activity;
	private Thread jobThread;

	/**
	 * The first GUI tick comes 50 ms after start, then every 400 ms: at 50, 450, 850 ms and so on.
	 */
	long delay = 50;
	long period = 400;
	private AtomicBoolean isInterrupt = new AtomicBoolean(false);
	private AtomicInteger status = new AtomicInteger(STATUS_INIT);
	private AtomicInteger jobResult = new AtomicInteger(JOBRESULT_NONE);

	private Timer t = null;
	private TimerTask timerTask = null;

	public AVGJobInspector(Activity activity) {
		this.activity = activity;
	}

	public abstract void setProgressInJobThread(final Integer progress);

	public void setJobThread(Thread thread) {
		this.jobThread = thread;
	}

	public Thread getJobThread() {
		return jobThread;
	}

	public int getStatus() {
		return this.status.get();
	}

	public void setStatus(int status) {
		this.status.set(status);
	}

	public int getJobResult() {
		return this.jobResult.get();
	}

	public void setJobResult(int result) {
		this.jobResult.set(result);
	}

	/**
	 * The flag is set before the interrupt because a caught InterruptedException clears the
	 * thread's own status, while isInterrupted here stays true until the next start.
	 */
	public void interruptJobThread() {
		isInterrupt.set(true);
		Thread thread = this.jobThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean isInterrupted() {
		return isInterrupt.get();
	}

	public void start() throws VGException {
		if (this.getStatus() != STATUS_INIT && this.getStatus() != STATUS_DESTROY) {
			throw new VGException("this.isRun.get()");
		}
		isInterrupt.set(false);
		this.setJobResult(JOBRESULT_NONE);
		this.startTimer();
		this.setStatus(STATUS_RUN);
	}

	/**
	 * finished does not stop the timer, so ticks keep coming until destroy; a subclass can check
	 * for STATUS_DONE in showProgressInGUI and call destroy there.
	 */
	public void finished(int jobResult) {
		this.jobThread = null;
		this.setStatus(STATUS_DONE);
		this.setJobResult(jobResult);
	}
	
	public void destroy() {
		this.stopTimer();
		if (this.jobThread != null) {
			isInterrupt.set(true);
			this.jobThread.interrupt();
		}
		this.jobThread = null;
		this.setStatus(STATUS_DESTROY);
		this.setJobResult(JOBRESULT_NONE);
	}

	public abstract void showProgressInGUI();

	private void startTimer() {
		// With no activity there is nothing to post to, so no timer is started and
		// showProgressInGUI is never called from here.
		if (activity == null)
			return;
		// Keeps a second start from creating another Timer while one is still scheduled.
		if (t != null)
			return;
		t = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showProgressInGUI();
					}
				});
			}
		};
		t.schedule(timerTask, delay, period);
	}

	private void stopTimer() {
		Timer timer = t;
		if (timer != null) {
			timer.cancel();
		}
		t = null;
		timerTask = null;
	}

}
