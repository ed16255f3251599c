/*
 * Tracks the most recently resumed activity so other code can reach it. Once registered as
 * lifecycle callbacks, only onActivityResumed writes the single shared field, and the getter reads
 * it from any thread.
 */
package com.caltator.woodphone.patrol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Remembers the last resumed activity (kept after it pauses), for the application's commands.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Volatile so a thread other than the main one sees the latest write. It is null until the
	 * first resume, and no callback ever clears it.
	 */
	private volatile Activity lastActivityResumed;

	public Activity getLastActivityResumed() {
		return lastActivityResumed;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Each resume overwrites the previous value, so returning to an earlier activity makes it
		// current again.
		lastActivityResumed = activity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
