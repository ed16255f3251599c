/*
 * Robolectric tests for the BLE device scan screen. The main looper is idled by set amounts of
 * time so that scanning, connecting and timed work can run. The tests cover listing the radio
 * installed by RadioStandIn, connecting to and disconnecting from it, how the menu items follow
 * the scan state, clearing the list, moving to the map, a phone without BLE, a destroyed screen,
 * and Bluetooth switched off. isVisible reads menu item visibility by building a new options menu
 * each time it is called.
 */
package com.caltator.woodphone.patrol.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGDeviceScanActivity4Test {

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void scanListsTheRadioThenConnectDisconnectAndMap() {
		RadioStandIn radio = RadioStandIn.install();
		VGDeviceScanActivity4 scan = Robolectric.buildActivity(VGDeviceScanActivity4.class).setup().get();
		ListView list = scan.findViewById(R.id.ble_list_list);
		// Idling 100 ms lets the scan that starts with the screen report the radio. populateItems
		// lays out the list rows so getChildAt can return them.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals(RadioStandIn.NAME, ((TextView) row.findViewById(R.id.ble_list_item_title)).getText().toString());
		assertEquals(RadioStandIn.ADDRESS, ((TextView) row.findViewById(R.id.ble_list_item_mac)).getText().toString());

		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_stop);
		// Once the scan is stopped, the menu offers a new scan.
		assertTrue(isVisible(scan, R.id.menu_ble_list_scan));

		// The checked row is the device that connect uses.
		list.setItemChecked(0, true);
		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_connect);
		// 1500 ms of looper time lets the connection complete before both sides are checked.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		VGBLEController2 controller = VGBLEController2.instanceWithoutCreate();
		assertTrue(controller.isConnected());
		assertTrue(radio.isConnected());
		shadowOf(list).populateItems();
		// A shown image on the row marks the connected device.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ble_list_item_image).getVisibility());

		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_disconnect);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertFalse(controller.isConnected());
		assertFalse(radio.isConnected());
		// No scan runs after the disconnect, so the menu offers a new one.
		assertTrue(isVisible(scan, R.id.menu_ble_list_scan));
		assertFalse(isVisible(scan, R.id.menu_ble_list_stop));

		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_clear);
		// Clearing empties the list at once, and the test expects the radio to be listed again
		// after 100 ms.
		assertEquals(0, list.getCount());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, list.getCount());

		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_map);
		// The map entry must start the map screen and finish the scan screen.
		assertEquals(VGMapsforgeActivity.class.getName(),
				shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void aPhoneWithoutBleGetsTheToastAndTheScreenCloses() {
		// With the LE feature reported missing, create() alone is enough: the screen must already
		// be finishing and must show the not-supported toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		VGDeviceScanActivity4 scan = Robolectric.buildActivity(VGDeviceScanActivity4.class).create().get();
		assertTrue(scan.isFinishing());
		assertEquals(scan.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedScreenStopsRedrawingItsList() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ActivityController<VGDeviceScanActivity4> screen = Robolectric.buildActivity(VGDeviceScanActivity4.class).setup();
		// The screen is destroyed 3 s into its scan. Idling 11 s more passes the scan's end, and
		// the main looper must then have no task left.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		screen.pause().stop().destroy();
		// The scan's ten seconds end; after that nothing of the screen is left to run.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void scanningWhileBluetoothIsOffStartsNoScanAndLeavingDoesNotCrash() {
		// The radio is installed but never connected.
		RadioStandIn.install();
		ActivityController<VGDeviceScanActivity4> screen = Robolectric.buildActivity(VGDeviceScanActivity4.class).setup();
		VGDeviceScanActivity4 scan = screen.get();
		// The scan begun when the screen opened is stopped first, so the later scan click is the
		// only start request.
		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_stop);
		// The user switches Bluetooth off (no LE-only scanning either), then asks for a scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		// With Bluetooth off, the scan request must leave the menu offering scan and not stop,
		// meaning no scan is running. Destroying the screen afterwards must not throw.
		shadowOf(scan).clickMenuItem(R.id.menu_ble_list_scan);
		assertTrue(isVisible(scan, R.id.menu_ble_list_scan));
		assertFalse(isVisible(scan, R.id.menu_ble_list_stop));
		screen.pause().stop().destroy();
	}

	private static boolean isVisible(VGDeviceScanActivity4 scan, int id) {
		// The visibility is read from onCreateOptionsMenu run on a fresh menu, so it reflects the
		// screen's state at this moment.
		Menu menu = new RoboMenu(scan);
		scan.onCreateOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}
}
