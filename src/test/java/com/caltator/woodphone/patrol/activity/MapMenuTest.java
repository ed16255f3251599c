/*
 * Robolectric tests that drive the map screen through long-press waypoints, its options menu, the
 * map settings screen and the timer that colours the partner icon. setUp gives every test a vector
 * map named "Test", and each screen is started through MapScreen.start so that tearDown can
 * destroy it before AppState.reset clears shared state. A menu item is checked through the helper
 * started, which reads the intent the item launched. A dialog is found by its tag through the
 * helper dialog. Map changes arrive asynchronously, so they are awaited with TestSupport.waitFor
 * rather than asserted at once.
 */
package com.caltator.woodphone.patrol.activity;

import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.TestSupport;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGPatrolMainActivity;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.bluetooth2.VGDeviceScanActivity4;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.map.VGMapListActivity;
import com.caltator.woodphone.patrol.sound.VGSoundActivity;
import com.caltator.woodphone.patrol.util.VGVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-8: waypoints, map settings, the map's menu and its state watch. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own base time for event and
	 * mark times.
	 */
	private final long now = System.currentTimeMillis();
	/**
	 * Passed as both pixel arguments of onLongPress and onTap; only the LatLong argument varies
	 * between calls.
	 */
	private final Point tap = new Point(100, 100);

	@Before
	public void setUp() throws Exception {
		// The map name "Test" is what the partner toast check in
		// aboutPartnerInfoWhereIAmAndClearMap looks for.
		MapScreen.useVectorMap("Test");
	}

	@After
	public void tearDown() {
		// Screens are destroyed first so their timers stop, and then the shared application state
		// is reset for the next test.
		MapScreen.closeAll();
		AppState.reset();
	}

	@Test
	public void longPressStoresAWaypointOfTheActiveRouteShownAsAFlagWithItsNote() {
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		// The long press goes to the first tile renderer layer, the layer that draws the vector
		// map.
		Layer tiles = MapScreen.layers(map, TileRendererLayer.class).get(0);
		LatLong pressed = new LatLong(55.745, 37.61);
		// With no active route yet, a long press is expected to give only a toast and no note
		// dialog.
		tiles.onLongPress(pressed, tap, tap);
		assertNotNull(ShadowToast.getLatestToast());
		assertNull(map.getFragmentManager().findFragmentByTag("fragment_edit_name"));

		// The extra mark gets the route id plus one, so it belongs to another route: it is stored
		// but must not be drawn.
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		VGTMarks otherRoutes = new VGTMarks();
		otherRoutes.setRoutes_id(route.getRoute().get_id() + 1);
		otherRoutes.setEventtime(now);
		VGStorage.getInstance().getDbHelper().insertMark(otherRoutes);
		// With an active route, the same press now opens the note dialog tagged
		// fragment_edit_name.
		tiles.onLongPress(pressed, tap, tap);
		View dialog = dialog(map, "fragment_edit_name");
		((EditText) dialog.findViewById(R.id.dlg_long_press_note)).setText("Spring");
		dialog.findViewById(R.id.dlg_long_press_but_save).performClick();

		// The flag is added asynchronously after saving, so the test waits for a Marker layer.
		TestSupport.waitFor(() -> !MapScreen.layers(map, Marker.class).isEmpty());
		Marker flag = MapScreen.layers(map, Marker.class).get(0);
		// Two marks are stored but only one flag is drawn: only the active route's waypoint
		// becomes a marker.
		assertEquals(1, MapScreen.layers(map, Marker.class).size());
		assertEquals(pressed, flag.getPosition());
		// Tapping the flag is handled and toasts the saved note followed by a newline, here
		// "Spring\n".
		assertTrue(flag.onTap(pressed, tap, tap));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Spring\n"));
		// The waypoint list reads the waypoints of all routes.
		assertEquals(2, VGStorage.getInstance().getDbHelper().selectMarks(null, 0L, 0, 1000, true).getCount());
	}

	@Test
	public void longPressDialogKeepsItsPointWhenTheScreenIsRebuilt() {
		// The active route must exist before the press, or it would give the toast instead of the
		// dialog.
		MapScreen.newActiveRoute("Patrol");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		LatLong pressed = new LatLong(55.745, 37.61);
		MapScreen.layers(controller.get(), TileRendererLayer.class).get(0).onLongPress(pressed, tap, tap);
		dialog(controller.get(), "fragment_edit_name");

		// recreate destroys the screen and builds a new one, so the map must be read from
		// controller.get() afterwards.
		controller.recreate();
		VGMapsforgeActivity map = controller.get();
		// The restored dialog is saved without typing a note; the flag must still land on the
		// point pressed before the rebuild.
		dialog(map, "fragment_edit_name").findViewById(R.id.dlg_long_press_but_save).performClick();
		TestSupport.waitFor(() -> !MapScreen.layers(map, Marker.class).isEmpty());
		assertEquals(pressed, MapScreen.layers(map, Marker.class).get(0).getPosition());
	}

	@Test
	public void mapListStartedFromTheMapReturnsTheChosenMapToIt() throws Exception {
		// Two maps on the same test.map file are configured, with "test" as the current one.
		MapScreen.useMap("test", MapScreen.map("test", "Test", "MAPTYPE_VECTOR", "test.map", "MAP", "", "") + ","
				+ MapScreen.map("second", "Second", "MAPTYPE_VECTOR", "test.map", "MAP", "", ""));
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		Intent intent = started(controller.get(), R.id.map_menu_map_list, VGMapListActivity.class);
		// The map screen stays open while the list is shown, so it can receive the list's result.
		assertFalse(controller.get().isFinishing());

		VGMapListActivity list = Robolectric.buildActivity(VGMapListActivity.class, intent).setup().get();
		// With a calling activity set, the list is expected to finish with a result instead of
		// starting a new map screen.
		shadowOf(list).setCallingActivity(controller.get().getComponentName());
		// The first row is clicked; the title check below expects this choice to be the map named
		// Second.
		shadowOf((ListView) list.findViewById(R.id.map_list_map_list)).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.map_list_open_map);
		assertTrue(list.isFinishing());
		assertNull(shadowOf(list).getNextStartedActivity());

		// The result is matched to its request through the original intent and carries no data, so
		// the chosen map reaches the screen some other way.
		shadowOf(controller.get()).receiveResult(intent, shadowOf(list).getResultCode(), null);
		// Runs the work the screen posted while handling the result before the title is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Second", controller.get().getTitle().toString());
	}

	@Test
	public void mapConfigScreenEditsTheSixPreferencesTakenOnResume() {
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		Intent config = started(controller.get(), R.id.map_menu_map_config, MapConfigActivity.class);
		// The map screen is paused while settings change, so that resume is where the new values
		// must be read.
		controller.pause();
		MapConfigActivity screen = Robolectric.buildActivity(MapConfigActivity.class, config).setup().get();
		((EditTextPreference) screen.findPreference("pref_route_point")).setText("7");
		for (String key : new String[] {"pref_alignment", "pref_my_route", "pref_all_route", "pref_waypoints", "pref_inform_marker"})
			((CheckBoxPreference) screen.findPreference(key)).setChecked(false);
		// Resuming reloads the preferences into the application's map config checked below.
		controller.resume();

		VGMapConfig mapConfig = VGPatrolApplication.instance().getMapConfig();
		assertEquals(Integer.valueOf(7), mapConfig.getMaxVisualEventInMap());
		assertFalse(mapConfig.isCenterMap() || mapConfig.isShowOwnRoute() || mapConfig.isShowOtherRoute()
				|| mapConfig.isShowMarks() || mapConfig.isShowInfo());
	}

	@Test
	public void menuOpensTheScreensOfTheOtherIssues() {
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		started(map, R.id.map_menu_racia, VGSoundActivity.class);
		// The radio screen leaves the map open; only the main-screen item below is expected to
		// finish it.
		assertFalse(map.isFinishing());
		started(map, R.id.map_menu_route_list, VGRouteListActivity.class);
		started(map, R.id.map_menu_map_list, VGMapListActivity.class);
		started(map, R.id.map_menu__ble_search, VGDeviceScanActivity4.class);
		started(map, R.id.map_menu__main_screen, VGPatrolMainActivity.class);
		assertTrue(map.isFinishing());
	}

	@Test
	public void aboutPartnerInfoWhereIAmAndClearMap() {
		PreferenceManager.getDefaultSharedPreferences(VGPatrolApplication.instance()).edit().putBoolean("pref_alignment", false).commit();
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		MapScreen.event(route, "S1", now - 50000, 55.745, 37.605, "9", "1", "5");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		VGMapsforgeActivity map = controller.get();
		// The S1 event is expected to become the last own position before the menu items are used.
		TestSupport.waitFor(() -> new LatLong(55.745, 37.605).equals(VGPatrolApplication.lastPointWhereI));

		assertTrue(shadowOf(map).clickMenuItem(R.id.map_menu_about));
		assertEquals(VGVersion.about(), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(map).clickMenuItem(R.id.map_menu_bt_partner));
		// The partner toast must name both the active route "Patrol" and the map "Test".
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Patrol") && ShadowToast.getTextOfLatestToast().contains("Test"));
		MapViewPosition position = MapScreen.mapView(map).getModel().mapViewPosition;
		// The centre is first the last_longitude 37.621 that MapScreen.useMap writes into
		// settings.json.
		TestSupport.waitFor(() -> Math.abs(position.getCenter().longitude - 37.621) < 1e-7);
		// The map is moved away so that the next menu item has something to undo.
		position.setCenter(new LatLong(55.76, 37.64));
		assertTrue(shadowOf(map).clickMenuItem(R.id.map_menu_where_i));
		TestSupport.waitFor(() -> position.getCenter().longitude < 37.6051);

		// Clearing rebuilds the screen: the drawn track goes with the old one.
		assertEquals(1, MapScreen.layers(map, Polyline.class).size());
		// Clearing the map is expected to destroy the screen and start a new one rather than
		// remove layers in place.
		assertTrue(shadowOf(map).clickMenuItem(R.id.map_menu_clear_map));
		ShadowLooper.idleMainLooper();
		assertTrue(map.isDestroyed() && controller.get() != map);
	}

	@Test
	public void newRouteFromItsDialogBecomesTheActiveAndMapRouteShownLive() {
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		// clickMenuItem returns true only when the screen handled the item.
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.map_menu_new_route));
		View dialog = dialog(controller.get(), "fragment_edit_name");
		((EditText) dialog.findViewById(R.id.edtxt_new_route)).setText("Evening");
		dialog.findViewById(R.id.butSaveNewRoute).performClick();
		// Runs the work posted by the dialog's save before the active route is read.
		ShadowLooper.idleMainLooper();

		VGWorkRoute active = VGPatrolApplication.instance().getActiveRoute();
		assertEquals("Evening", active.getTitle());
		// A new route becomes both the active route and the route shown on the map, with the same
		// database id.
		assertEquals(active.getRoute().get_id(), VGPatrolApplication.instance().getMapRoute().getRoute().get_id());
		MapScreen.event(active, "S1", System.currentTimeMillis() - 1000, 55.745, 37.605, "9", "1", "5");
		// An event added after the screen is up must appear as one polyline with one point,
		// without restarting the screen.
		TestSupport.waitFor(() -> MapScreen.layers(controller.get(), Polyline.class).size() == 1
				&& MapScreen.layers(controller.get(), Polyline.class).get(0).getLatLongs().size() == 1);
	}

	@Test
	public void newRouteDialogRebuiltWithTheScreenStillMakesTheRoute() {
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.map_menu_new_route));
		dialog(controller.get(), "fragment_edit_name");

		// The phone is turned while the dialog is open: the system builds the screen and the dialog anew.
		controller.recreate();
		// After the rebuild the dialog must be looked up on the new screen; the old view is gone.
		View dialog = dialog(controller.get(), "fragment_edit_name");
		((EditText) dialog.findViewById(R.id.edtxt_new_route)).setText("Night");
		dialog.findViewById(R.id.butSaveNewRoute).performClick();
		ShadowLooper.idleMainLooper();
		// Saving from the rebuilt dialog still creates and activates the route.
		assertEquals("Night", VGPatrolApplication.instance().getActiveRoute().getTitle());
	}

	@Test
	public void activeRouteMenuShowsTheCurrentRouteLiveAndCloseAndRemoveCloseIt() {
		// The map shows the stored route "Yesterday" while "Today" is the active route, which
		// shows the replay panel.
		MapScreen.storedRouteOnMap(now - 3600000);
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.mapviewer_show_trace).getVisibility());

		// The active-route item switches the map to the current route, shown live, and hides the
		// replay panel.
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.map_menu_active_route));
		ShadowLooper.idleMainLooper();
		VGWorkRoute mapRoute = VGPatrolApplication.instance().getMapRoute();
		assertEquals("Today", mapRoute.getTitle());
		assertTrue(mapRoute.isRealTimeShowInMap());
		assertTrue(controller.get().findViewById(R.id.mapviewer_show_trace).getVisibility() != View.VISIBLE);

		// The screen is kept to prove below that closing the route rebuilds it.
		VGMapsforgeActivity live = controller.get();
		// Closing the route rebuilds the screen and leaves neither an active route in the database
		// nor a map route.
		assertTrue(shadowOf(live).clickMenuItem(R.id.map_menu_close_route));
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get() != live);
		assertNull(VGWorkRoute.getActiveRouteFromDB());
		assertNull(VGPatrolApplication.instance().getMapRoute());

		// A new active route is made so that removing it has something to act on.
		MapScreen.newActiveRoute("Night");
		// Removing the route clears it from the database and from the application.
		assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.map_menu_remove_route));
		ShadowLooper.idleMainLooper();
		assertNull(VGWorkRoute.getActiveRouteFromDB());
		assertNull(VGPatrolApplication.instance().getActiveRoute());
	}

	@Test
	public void statusTimerColoursThePartnerIconAndOpensTheRadioInVoiceMode() {
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		VGBLEController2 ble = VGBLEController2.instanceWithoutCreate();
		// Robolectric's shadow adapter gives a remote device for any valid address without real
		// hardware.
		BluetoothDevice device = ble.getmBluetoothAdapter().getRemoteDevice("00:11:22:33:44:55");
		ble.setRemoteBluetoothDevice(device);
		// connectToGatt creates the GATT object and the shadow then reports a connection, so the
		// controller sees a connected device.
		ble.connectToGatt();
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).notifyConnection(device.getAddress());

		// Fresh incoming data is expected to turn the partner icon green on the next timer tick.
		ble.lastIncomingDataTimeInMSec.set(System.currentTimeMillis());
		TestSupport.waitFor(() -> icon(map) == R.drawable.info_green);
		// Data 60 seconds old is expected to turn it orange.
		ble.lastIncomingDataTimeInMSec.set(System.currentTimeMillis() - 60000);
		TestSupport.waitFor(() -> icon(map) == R.drawable.info_orange);
		// Closing the link from the menu is expected to turn it red.
		assertTrue(shadowOf(map).clickMenuItem(R.id.map_menu__ble_close));
		TestSupport.waitFor(() -> icon(map) == R.drawable.info_red);

		// In radio mode the timer is expected to close the map and open the sound screen.
		VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_RACIA);
		TestSupport.waitFor(map::isFinishing);
		assertEquals(VGSoundActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Compares icons by the resource id the current drawable was made from, since the colours are
	 * separate drawables.
	 */
	private static int icon(VGMapsforgeActivity map) {
		return shadowOf(map.menuBar.findItem(R.id.map_menu_bt_partner).getIcon()).getCreatedFromResId();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the screen started
	 * after the previous one.
	 */
	private static Intent started(VGMapsforgeActivity map, int item, Class<?> screen) {
		assertTrue(shadowOf(map).clickMenuItem(item));
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Shown dialogs are committed asynchronously, so pending transactions run first; a missing tag
	 * fails with a NullPointerException.
	 */
	private static View dialog(VGMapsforgeActivity map, String tag) {
		map.getFragmentManager().executePendingTransactions();
		return ((DialogFragment) map.getFragmentManager().findFragmentByTag(tag)).getView();
	}
}
