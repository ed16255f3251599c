/*
 * Starts the main screen in Robolectric and checks what the start does: the woodphone folder under
 * external storage gets settings.json, client_map_config.json and user_map, the database opens,
 * the event saver runs and the BLE controller exists. Each of four main buttons must start its
 * screen, and a start intent with the map-file-error code must show the map name in the visible
 * message view.
 */
package com.caltator.woodphone.patrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.console.VGConsoleActivity;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.map.VGMapListActivity;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.settings.VGBaseStationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Clears the app's statics after every test, so the next test's application builds its
		// storage, settings and controller anew.
		AppState.reset();
	}

	@Test
	public void startCreatesFilesAndDatabaseAndEachButtonOpensItsScreen() {
		VGPatrolMainActivity main = Robolectric.setupActivity(VGPatrolMainActivity.class);

		File root = new File(Environment.getExternalStorageDirectory(), "woodphone");
		assertTrue(new File(root, "settings.json").isFile());
		assertTrue(new File(root, "client_map_config.json").isFile());
		assertTrue(new File(root, "user_map").isDirectory());
		assertNotNull(VGStorage.getInstance().getDbHelper().getWritableDatabase());
		assertTrue(VGDBEventSaver.isRun());
		assertNotNull(com.caltator.woodphone.patrol.bluetooth2.VGBLEController2.instanceWithoutCreate());

		assertOpens(main, R.id.main_but_map, VGMapsforgeActivity.class);
		assertOpens(main, R.id.main_but_map_list, VGMapListActivity.class);
		assertOpens(main, R.id.main_but_base_station, VGBaseStationActivity.class);
		assertOpens(main, R.id.main_but_console, VGConsoleActivity.class);
	}

	@Test
	public void mapFileErrorStartNamesTheMap() {
		Intent intent = new Intent(VGPatrolApplication.instance(), VGPatrolMainActivity.class)
				.putExtra("start-code", "map-file-error").putExtra("arg1", "Подмосковье");
		// setup() takes the activity through create, start and resume, so the message built from
		// the intent's extras is in place before it is read.
		VGPatrolMainActivity main = Robolectric.buildActivity(VGPatrolMainActivity.class, intent).setup().get();

		TextView message = main.findViewById(R.id.main_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertTrue(message.getText().toString().contains("Подмосковье"));
	}

	/**
	 * Clicks the button, checks that the next started intent names the expected screen class, then
	 * builds that screen from the same intent so its own creation code runs.
	 */
	private static void assertOpens(VGPatrolMainActivity main, int buttonId, Class<?> screen) {
		main.findViewById(buttonId).performClick();
		// A click that starts nothing leaves this null, and the next line then fails with a
		// NullPointerException rather than an assertion message.
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// As Android does, a screen that finishes in onCreate is not started or resumed.
		ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class), started).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
	}
}
