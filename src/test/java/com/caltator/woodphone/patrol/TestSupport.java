package com.caltator.woodphone.patrol;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the tests of several screens: waiting, test files, routes, the radio, lists and dialogs. */
public final class TestSupport {

	/**
	 * Polls up to 10 s for the saver thread, the screens' timers and other threads, idling the main
	 * looper (where they post their work) before each look.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** <ext>/woodphone, where the app keeps its settings, config and maps. */
	public static File appRoot() {
		return new File(Environment.getExternalStorageDirectory(), "woodphone");
	}

	/** A file of src/test/resources. */
	public static File resource(String name) throws Exception {
		return new File(TestSupport.class.getResource("/" + name).toURI());
	}

	/** A new route made active as the new-route dialog makes it. */
	public static VGTRoutes activeRoute(String name, long start) {
		VGTRoutes route = new VGTRoutes();
		route.setDescription(name);
		route.setStartData(start);
		return VGPatrolApplication.instance().makeActiveRoute(route);
	}

	/** The map screen on the default config, whose vector map file (rus/rus_default.map) is the test map. */
	public static ActivityController<VGMapsforgeActivity> startDefaultMap() throws Exception {
		FileUtils.copyFile(resource("woodphone-test.map"), new File(appRoot(), "rus/rus_default.map"));
		return Robolectric.buildActivity(VGMapsforgeActivity.class).setup();
	}

	/** The radio stand-in on, connected as the scan screen connects the chosen device. */
	public static RadioStandIn connectedRadio() {
		RadioStandIn radio = RadioStandIn.install();
		VGBLEController2 controller = VGBLEController2.instanceWithoutCreate();
		controller.setRemoteBluetoothDevice(radio.device());
		controller.connectToGatt();
		assertTrue(controller.isConnected());
		return radio;
	}

	/** The text of a view in a row of the list, as its adapter makes the row. */
	public static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Answers the latest alert dialog with its positive button. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TestSupport() {
	}
}
