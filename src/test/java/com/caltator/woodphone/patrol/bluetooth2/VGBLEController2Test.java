package com.caltator.woodphone.patrol.bluetooth2;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.Menu;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.comdata.VGCDBase;
import com.caltator.woodphone.patrol.comdata.VGCDConfig;
import com.caltator.woodphone.patrol.comdata.VGCDLocEvent;
import com.caltator.woodphone.patrol.dataexchange.VGMsg;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.radio.RadioStandIn;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.settings.VGBaseStationActivity;
import com.caltator.woodphone.patrol.sound.VGSoundActivity;
import com.caltator.woodphone.patrol.sound.VGSoundController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.caltator.woodphone.patrol.TestSupport.activeRoute;
import static com.caltator.woodphone.patrol.TestSupport.connectedRadio;
import static com.caltator.woodphone.patrol.TestSupport.startDefaultMap;
import static com.caltator.woodphone.patrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio link as the app joins it: controller, buffer, event saver, map and application. */
@RunWith(RobolectricTestRunner.class)
public class VGBLEController2Test {

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void partnerIconFollowsTheLinkAndBleCloseDisconnects() throws Exception {
		// The partner icon on the map menu must be red before any data, green after a nav frame,
		// orange once the last data is too old, and red again after the BLE link is closed.
		RadioStandIn radio = connectedRadio();
		VGMapsforgeActivity map = startDefaultMap().get();
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		// icon() compares the resource id the item's drawable was created from, not the drawable
		// itself.
		assertEquals(R.drawable.info_red, icon(menu));

		radio.sendNav("S1", "Baza", 55.75, 37.62, false);
		waitFor(() -> icon(menu) == R.drawable.info_green);
		// The radio's last data is now older than the 30 s the app allows.
		VGBLEController2.instanceWithoutCreate().lastIncomingDataTimeInMSec.addAndGet(-31_000);
		// No new frame arrives here, so the change to orange can only come from the app rechecking
		// the age of its last data; hence the polling.
		waitFor(() -> icon(menu) == R.drawable.info_orange);

		shadowOf(map).clickMenuItem(R.id.map_menu__ble_close);
		assertFalse(radio.isConnected());
		waitFor(() -> icon(menu) == R.drawable.info_red);
	}

	@Test
	public void navFramesBecomeOneMemberWithPointsAndATrackOnlyOnAnActiveRoute() throws Exception {
		RadioStandIn radio = connectedRadio();
		radio.sendNav("8", "Sidorov", 55.745, 37.605, false);
		waitFor(() -> VGMsgBuffer.getInstance().size() == 0);
		Thread.sleep(100);
		VGTRoutes route = activeRoute("Обход", System.currentTimeMillis());
		VGMapsforgeActivity map = startDefaultMap().get();

		// Two frames from the same uid 7 must make one member, one two-point track on the map and
		// two location events on its route link.
		radio.sendNav("7", "Petrov", 55.751, 37.611, false);
		radio.sendNav("7", "Petrov", 55.752, 37.612, true);
		MapView mapView = map.findViewById(R.id.mapView);
		waitFor(() -> trackPoints(mapView).size() == 2);
		List<LatLong> points = trackPoints(mapView);
		double[] lats = {points.get(0).latitude, points.get(1).latitude};
		double[] lons = {points.get(0).longitude, points.get(1).longitude};
		// Latitudes and longitudes are sorted separately, so the check does not depend on the
		// order in which the track holds its points.
		Arrays.sort(lats);
		Arrays.sort(lons);
		assertEquals(55.751, lats[0], 1e-6);
		assertEquals(55.752, lats[1], 1e-6);
		assertEquals(37.611, lons[0], 1e-6);
		assertEquals(37.612, lons[1], 1e-6);

		assertEquals(Arrays.asList("7"), memberUids());
		VGDBHelper.VGR2MCursor links = VGStorage.getInstance().getDbHelper().queryR2M(route.get_id());
		assertEquals(1, links.getCount());
		links.moveToNext();
		// Location events are counted by the id of the route-to-member link, not by the member.
		assertEquals(2L, (long) VGStorage.getInstance().getDbHelper().countLocationEvent(links.getR2M().get_id()));
		links.close();
	}

	@Test
	public void radioCallBringsUpTheRadioScreenAndItsEndVibratesLong() throws Exception {
		RadioStandIn radio = connectedRadio();
		VGBaseStationActivity onTop = Robolectric.buildActivity(VGBaseStationActivity.class).setup().get();
		VGPatrolApplication app = VGPatrolApplication.instance();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The application's private sound pool is read by reflection so its shadow can report
		// which sounds were played.
		Field pool = VGPatrolApplication.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		SoundPool sounds = (SoundPool) pool.get(app);

		// Opening a call must beep, switch on voice, put the app in radio mode, vibrate for 400
		// ms, start the sound screen from the application context and close the screen that was on
		// top.
		radio.sendCall(true);
		waitFor(() -> shadowOf(sounds).wasResourcePlayed(R.raw.beep_7));
		assertEquals(VGSoundController.VCS_ON, VGSoundController.instance().getVoiceConnectionStatus());
		assertEquals(VGPatrolApplication.APPLICAION_MODE_RACIA, VGPatrolApplication.getApplicationMode());
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VGSoundActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(onTop.isFinishing());

		// Ending the call must bring back the navigation-radio mode, vibrate for 900 ms and switch
		// voice off.
		radio.sendCall(false);
		waitFor(() -> VGPatrolApplication.getApplicationMode() == VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO);
		waitFor(() -> shadowOf(vibrator).getMilliseconds() == 900);
		assertEquals(VGSoundController.VCS_OFF, VGSoundController.instance().getVoiceConnectionStatus());
	}

	@Test
	public void theEventSaverStoppedAndRunAgainEndsItsOldWorkerAndStoresWithTheNewOne() throws Exception {
		RadioStandIn radio = connectedRadio();
		activeRoute("Обход", System.currentTimeMillis());
		Field workThread = VGDBEventSaver.class.getDeclaredField("workThread");
		workThread.setAccessible(true);
		// workThread is static, so the field is read with a null instance.
		Thread old = (Thread) workThread.get(null);

		VGDBEventSaver.stop();
		VGDBEventSaver.run();
		// The join waits at most 5 s; isAlive then tells a finished worker from a join that only
		// timed out.
		old.join(5000);
		assertFalse(old.isAlive());
		// A frame after the restart must still become a member, so the new worker is the one
		// storing events.
		radio.sendNav("6", "Ivanov", 55.746, 37.606, false);
		waitFor(() -> memberUids().contains("6"));
	}

	@Test
	public void aNavEventPassedInTheSaverServiceIntentKeepsItsTypeAndFields() {
		VGMsg msg = new VGMsg();
		msg.setType(VGMsg.TYPE.NAV);
		msg.setAscData("9,NAV,labMYVG,NM=Orlov,LT=55.749,LG=37.609");
		VGCDLocEvent event = (VGCDLocEvent) VGNavigationDataParser.parseBTInputData(null, msg);
		Intent intent = new Intent().setClassName(VGCDConfig.saverSrvcPackName, VGCDConfig.saverSrvcServiceName)
				.putExtra(VGCDConfig.saverSrvcParEvent, event);

		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel has to be rewound after writing, or reading would start at its end and find
		// nothing.
		parcel.setDataPosition(0);
		VGCDLocEvent read = (VGCDLocEvent) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra(VGCDConfig.saverSrvcParEvent);
		parcel.recycle();
		assertEquals(VGCDBase.VGDataType.NAV, read.type);
		assertEquals(event.toString(), read.toString());
	}

	@Test
	public void splitAndJoinedFramesArriveAndABadChecksumIsLeftAlone() throws Exception {
		RadioStandIn radio = connectedRadio();
		activeRoute("Обход", System.currentTimeMillis());
		// Five frames cover three cases: one split after 7 bytes, two joined in one notification,
		// and one with its last byte altered.
		byte[] a = RadioStandIn.navFrame("1", "A", 55.741, 37.601, false).getBytes();
		byte[] b = RadioStandIn.navFrame("2", "B", 55.742, 37.602, false).getBytes();
		byte[] bad = RadioStandIn.navFrame("3", "C", 55.743, 37.603, false).getBytes();
		// Turns a '0' into '1' and any other byte into '0', so the last byte always changes.
		bad[bad.length - 1] = (byte) (bad[bad.length - 1] == '0' ? '1' : '0');
		byte[] d = RadioStandIn.navFrame("4", "D", 55.744, 37.604, false).getBytes();
		byte[] e = RadioStandIn.navFrame("5", "E", 55.745, 37.605, false).getBytes();

		radio.notifyApp(Arrays.copyOf(a, 7));
		radio.notifyApp(Arrays.copyOfRange(a, 7, a.length));
		radio.notifyApp(join(b, d));
		radio.notifyApp(bad);
		radio.notifyApp(e);
		waitFor(() -> memberUids().contains("5"));
		// Only the frame with the altered byte is lost; the split and joined frames must each
		// yield their member.
		assertEquals(Arrays.asList("1", "2", "4", "5"), memberUids());
	}

	@Test
	public void aGoodFrameBehindABadOneIsKeptWhileTheNextFrameIsStillComing() throws Exception {
		RadioStandIn radio = connectedRadio();
		activeRoute("Обход", System.currentTimeMillis());
		byte[] bad = RadioStandIn.navFrame("3", "C", 55.743, 37.603, false).getBytes();
		bad[bad.length - 1] = (byte) (bad[bad.length - 1] == '0' ? '1' : '0');
		byte[] good = RadioStandIn.navFrame("4", "D", 55.744, 37.604, false).getBytes();
		byte[] next = RadioStandIn.navFrame("5", "E", 55.745, 37.605, false).getBytes();

		// The good frame starts past the middle of what the buffer holds.
		radio.notifyApp(join(join(bad, good), Arrays.copyOf(next, 5)));
		radio.notifyApp(Arrays.copyOfRange(next, 5, next.length));
		waitFor(() -> memberUids().contains("5"));
		// Both the good frame held after the bad one and the frame completed later must be kept.
		assertEquals(Arrays.asList("4", "5"), memberUids());
	}

	@Test
	public void aFrameOfSeveralWritesArrivesWholeWhenEachWriteTakesTheRadioLonger() {
		RadioStandIn radio = connectedRadio();
		// Each write now takes the radio 60 ms. The assertions follow the call with no waiting, so
		// writeDataAnySize must return only after the whole frame is written.
		radio.writeMs = 60;
		String settings = "S,SET,CH=12,AD=3,NU=8,NM=OTRYAD,PD=1,PV=3,MD=1";

		VGBLEController2.instanceWithoutCreate().writeDataAnySize(
				VGNavigationDataParser.generateBleStringFromAppData(settings).getBytes());
		assertEquals(Arrays.asList(settings), radio.received);
		// The radio must receive the settings string exactly once and whole, and must have taken
		// its NM value.
		assertEquals("OTRYAD", radio.settings.get("NM"));
	}

	private static int icon(Menu menu) {
		return shadowOf(menu.findItem(R.id.map_menu_bt_partner).getIcon()).getCreatedFromResId();
	}

	private static List<LatLong> trackPoints(MapView mapView) {
		// Gathers the points of every Polyline layer on the map, in layer order.
		List<LatLong> points = new ArrayList<>();
		for (Layer layer : mapView.getLayerManager().getLayers())
			if (layer instanceof Polyline)
				points.addAll(((Polyline) layer).getLatLongs());
		return points;
	}

	private static List<String> memberUids() {
		// Reads the uid of every stored member in the order the query returns them.
		List<String> uids = new ArrayList<>();
		VGDBHelper.VGMembersCursor members = VGStorage.getInstance().getDbHelper().queryMembers();
		while (members.moveToNext())
			uids.add(members.getMember().getMember_uid());
		members.close();
		return uids;
	}

	private static byte[] join(byte[] first, byte[] second) {
		// copyOf pads the first array with zeros to the full length, and arraycopy then fills that
		// tail with the second array.
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}
}
