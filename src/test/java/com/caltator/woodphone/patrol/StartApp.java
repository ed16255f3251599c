package com.caltator.woodphone.patrol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does (the manifest's application class, then the
 * launcher activity) with the radio stand-in on, and prints what the main screen shows. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The radio (base station) is on nearby, so the started app can find and connect it.
		RadioStandIn.install();
		VGPatrolMainActivity main = Robolectric.setupActivity(VGPatrolMainActivity.class);
		System.out.println("== " + main.getTitle() + " ==");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view instanceof android.widget.Button ? "[" : "") + ((TextView) view).getText()
					+ (view instanceof android.widget.Button ? "]" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
