/*
 * Tests of what the map draws from stored location events: live tracks and markers, the station
 * info dialog, and the replay of a stored route. Events are written to the database with
 * MapScreen.event, and the screen's Polyline and VGTitleMarker layers are awaited with
 * TestSupport.waitFor because they appear asynchronously. The helper points flattens every drawn
 * track into one list, fastest drags the replay speed slider, and text reads a TextView under a
 * view or the screen's window.
 */
package com.caltator.woodphone.patrol.activity;

import android.app.DialogFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.TestSupport;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.mapviewext.VGTitleMarker;
import com.caltator.woodphone.patrol.track.VGLocEvent;
import com.caltator.woodphone.patrol.util.VGUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4: live tracks, station info, and the replay of a stored route. */
@RunWith(RobolectricTestRunner.class)
public class MapTracksTest {

	/** VGTrackManager's palette: a member's stored colour is an index into it. */
	private static final Color[] PALETTE = {Color.RED, Color.BLACK, Color.BLUE};

	/**
	 * JUnit builds a new instance for each test, so event times in each test are relative to that
	 * test's start.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		MapScreen.useVectorMap("Test");
	}

	@After
	public void tearDown() {
		MapScreen.closeAll();
		AppState.reset();
	}

	/**
	 * S1 has two events and members 2, 3 and 4 one each, so four members give four tracks and four
	 * markers.
	 */
	@Test
	public void liveTracksOnePolylinePerMemberInItsColourWithMarkersAndTheMapFollowsTheOwnStation() {
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		MapScreen.event(route, "S1", now - 50000, 55.750, 37.605, "9", "1", "5");
		MapScreen.event(route, "S1", now - 40000, 55.752, 37.606, "9", "1", "5");
		MapScreen.event(route, "2", now - 30000, 55.755, 37.630, "7", "0", "5");
		MapScreen.event(route, "3", now - 30000, 55.756, 37.631, "7", "1", "5");
		MapScreen.event(route, "4", now - 30000, 55.757, 37.632, "7", "1", "3");
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		// Markers appear after the screen loads, so the test waits for all four.
		TestSupport.waitFor(() -> MapScreen.layers(map, VGTitleMarker.class).size() == 4);

		List<Polyline> lines = MapScreen.layers(map, Polyline.class);
		assertEquals(4, lines.size());
		// Each member's stored points, in query order, must match exactly one polyline, painted in
		// the palette entry at the member's colour index.
		for (VGTRoute2members member : route.getR2MList()) {
			List<LatLong> points = new ArrayList<>();
			for (VGLocEvent e : VGStorage.getInstance().queryLocEventsInDeltaT(member.get_id(), 0, now, 0, 0, true))
				points.add(e.getLatLong());
			Polyline line = lines.stream().filter(l -> l.getLatLongs().equals(points)).findFirst().get();
			assertEquals(AndroidGraphicFactory.INSTANCE.createColor(PALETTE[member.getColor()]), line.getPaintStroke().getColor());
		}
		// Member S1's latest point is drawn with the arrow drawable, unlike the coloured markers
		// of the others.
		assertTrue(MapScreen.drawn(map, MapScreen.markerAt(map, 55.752, 37.606)).contains("drawable/arrow"));
		// Member 2 has signal field "0" and is expected yellow; member 3 with "1" and "5" green;
		// member 4 with "1" and "3" red.
		assertTrue(MapScreen.drawn(map, MapScreen.markerAt(map, 55.755, 37.630)).contains("drawable/marker_yellow"));
		assertTrue(MapScreen.drawn(map, MapScreen.markerAt(map, 55.756, 37.631)).contains("drawable/marker_green"));
		assertTrue(MapScreen.drawn(map, MapScreen.markerAt(map, 55.757, 37.632)).contains("drawable/marker_red"));
		// S1's latest event, 55.752, 37.606, is expected to become the last own position, which
		// the map then follows.
		assertEquals(new LatLong(55.752, 37.606), VGPatrolApplication.lastPointWhereI);
		TestSupport.waitFor(() -> Math.abs(MapScreen.mapView(map).getModel().mapViewPosition.getCenter().longitude - 37.606) < 1e-4);
	}

	@Test
	public void switchesHideOwnOrOtherTracksAndMarkersAndStopFollowing() throws Exception {
		// Own track, markers and following are all turned off before the screen starts.
		PreferenceManager.getDefaultSharedPreferences(VGPatrolApplication.instance()).edit().putBoolean("pref_my_route", false)
				.putBoolean("pref_inform_marker", false).putBoolean("pref_alignment", false).commit();
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		MapScreen.event(route, "S1", now - 50000, 55.750, 37.605, "9", "1", "5");
		MapScreen.event(route, "2", now - 40000, 55.755, 37.630, "7", "1", "5");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		VGMapsforgeActivity map = controller.get();
		// With the own track off, only member 2's single point is drawn.
		TestSupport.waitFor(() -> points(map).equals(Arrays.asList(new LatLong(55.755, 37.630))));
		assertTrue(MapScreen.layers(map, VGTitleMarker.class).isEmpty());

		// The user turns his own track on and the others' off; new positions come in.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("pref_my_route", true)
				.putBoolean("pref_all_route", false).commit();
		// Pausing and resuming makes the screen reread the changed preferences.
		controller.pause().resume();
		long later = System.currentTimeMillis();
		MapScreen.event(route, "S1", later, 55.751, 37.606, "9", "1", "5");
		MapScreen.event(route, "2", later, 55.756, 37.631, "7", "1", "5");
		// Now S1's two points, 55.750 and 55.751, are drawn, and member 2's track is hidden.
		TestSupport.waitFor(() -> points(map).size() == 2);
		assertTrue(points(map).contains(new LatLong(55.751, 37.606)));
		assertTrue(MapScreen.layers(map, VGTitleMarker.class).isEmpty());
		// The map stays at the last position of settings.json and does not follow the own station.
		Thread.sleep(500);
		// The centre stays near settings.json's longitude 37.621 and not at S1's 37.606, within
		// 0.002 degrees.
		assertEquals(37.621, MapScreen.mapView(map).getModel().mapViewPosition.getCenter().longitude, 0.002);
	}

	@Test
	public void tappingAMembersMarkerShowsItsStationInfo() {
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		MapScreen.event(route, "S1", now - 50000, 55.750, 37.605, "9", "1", "5");
		// Member 2 is stored with battery "7", signal "1" and "4", and a position 55.760, 37.640.
		MapScreen.event(route, "2", now - 40000, 55.760, 37.640, "7", "1", "4");
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		TestSupport.waitFor(() -> MapScreen.markerAt(map, 55.760, 37.640) != null);

		Point tap = new Point(100, 100);
		// A handled tap returns true and is expected to show the dialog tagged station_info.
		assertTrue(MapScreen.markerAt(map, 55.760, 37.640).onTap(new LatLong(55.760, 37.640), tap, tap));
		// The dialog is committed asynchronously, so pending transactions run before it is looked
		// up.
		map.getFragmentManager().executePendingTransactions();
		View info = ((DialogFragment) map.getFragmentManager().findFragmentByTag("station_info")).getView();
		assertEquals("2", text(info, R.id.lbl_st_number));
		// The stored battery "7" is expected to be shown as "70%".
		assertEquals("70%", text(info, R.id.lbl_battery));
		assertEquals("1", text(info, R.id.lbl_glonass));
		assertEquals("4", text(info, R.id.lbl_signal_level));
		// The distance shown is S1's position to the member, as a Vincenty distance in kilometres,
		// formatted with two decimals.
		double km = LatLongUtils.vincentyDistance(new LatLong(55.750, 37.605), new LatLong(55.760, 37.640)) / 1000;
		assertEquals(String.format("%.2f км.", km), text(info, R.id.lbl_distance));
		assertEquals(String.format("%.5f", 55.76), text(info, R.id.lbl_latitude));
		assertEquals(String.format("%.5f", 37.64), text(info, R.id.lbl_longitudy));
	}

	@Test
	public void stationInfoShownWhileTheScreenIsRebuiltKeepsItsStation() {
		VGWorkRoute route = MapScreen.newActiveRoute("Patrol");
		// Only member 2 is stored, so its marker is the only one to tap.
		MapScreen.event(route, "2", now - 40000, 55.760, 37.640, "7", "1", "4");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		TestSupport.waitFor(() -> MapScreen.markerAt(controller.get(), 55.760, 37.640) != null);
		Point tap = new Point(100, 100);
		MapScreen.markerAt(controller.get(), 55.760, 37.640).onTap(new LatLong(55.760, 37.640), tap, tap);
		controller.get().getFragmentManager().executePendingTransactions();

		// The phone is turned: the system builds the screen and its dialog anew.
		controller.recreate();
		// After the rebuild, the system-restored dialog must still show member 2's number, battery
		// and position.
		View info = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("station_info")).getView();
		assertEquals("2", text(info, R.id.lbl_st_number));
		assertEquals("70%", text(info, R.id.lbl_battery));
		assertEquals(String.format("%.5f", 55.76), text(info, R.id.lbl_latitude));
		assertEquals(String.format("%.5f", 37.64), text(info, R.id.lbl_longitudy));
	}

	@Test
	public void replayDrawsTwentySecondWindowsToTheEndAndSwitchesToLive() {
		long t0 = now - 3600000;
		// The stored route has S1 events at t0, t0 plus 10 seconds and t0 plus 30 seconds, so the
		// replay spans 30 seconds.
		VGWorkRoute old = MapScreen.storedRouteOnMap(t0);
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		VGMapsforgeActivity map = controller.get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapviewer_show_trace).getVisibility());
		// The panel's begin and end times are the first and last event times.
		assertEquals(VGUtils.formateDate_HH_mm_dd_MM(t0), text(map, R.id.mapviewer_beg_time));
		assertEquals(VGUtils.formateDate_HH_mm_dd_MM(t0 + 30000), text(map, R.id.mapviewer_end_time));

		map.findViewById(R.id.mapviewer_startstop_but).performClick();
		// The first 20-second window holds the events at t0 and t0 plus 10 seconds, so two points
		// are drawn and the current time reads t0 plus 20 seconds.
		TestSupport.waitFor(() -> points(map).size() == 2);
		assertEquals(VGUtils.formateDate_HH_mm_dd_MM(t0 + 20000), text(map, R.id.mapviewer_cur_time));
		// 6666 is the expected slider progress after that first window of the 30-second route.
		assertEquals(6666, ((SeekBar) map.findViewById(R.id.mapviewer_time_bar)).getProgress());
		fastest(map);
		// A toast marks the end of the replay; by then all three points are drawn.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(3, points(map).size());

		// Every Button beside the start/stop button is clicked; one of them is expected to switch
		// the map to live view.
		ViewGroup buttons = (ViewGroup) map.findViewById(R.id.mapviewer_startstop_but).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (buttons.getChildAt(i) instanceof Button)
				buttons.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
		// After switching, the stored route is shown live, the screen is rebuilt and the replay
		// panel is hidden.
		assertTrue(old.isRealTimeShowInMap());
		assertTrue(controller.get() != map);
		assertTrue(controller.get().findViewById(R.id.mapviewer_show_trace).getVisibility() != View.VISIBLE);
	}

	@Test
	public void replayOfARouteWithAnEmptyMemberStartsAtTheFirstEvent() {
		long t0 = now - 3600000;
		VGWorkRoute old = MapScreen.storedRouteOnMap(t0);
		// Member "5" gets a single event at latitude and longitude 0, at the same time t0.
		MapScreen.event(old, "5", t0, 0, 0, "0", "0", "0");
		VGMapsforgeActivity map = MapScreen.start().setup().get();
		assertEquals(2, old.getR2MList().size());
		// The replay still begins at t0, the time of S1's first event.
		assertEquals(VGUtils.formateDate_HH_mm_dd_MM(t0), text(map, R.id.mapviewer_beg_time));

		map.findViewById(R.id.mapviewer_startstop_but).performClick();
		fastest(map);
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		// Two tracks exist, but all three points are S1's, so member 5's track is drawn with no
		// points.
		assertEquals(2, MapScreen.layers(map, Polyline.class).size());
		assertEquals(3, points(map).size());
	}

	/** The user drags the speed slider to its end. */
	private static void fastest(VGMapsforgeActivity map) {
		SeekBar speed = map.findViewById(R.id.mapviewer_speed_bar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(speed).getOnSeekBarChangeListener();
		// The start and stop tracking calls surround the progress change as they would during a
		// real drag.
		listener.onStartTrackingTouch(speed);
		speed.setProgress(speed.getMax());
		listener.onStopTrackingTouch(speed);
	}

	/** The points of all drawn tracks. */
	private static List<LatLong> points(VGMapsforgeActivity map) {
		List<LatLong> points = new ArrayList<>();
		for (Polyline line : MapScreen.layers(map, Polyline.class))
			points.addAll(line.getLatLongs());
		return points;
	}

	private static String text(VGMapsforgeActivity map, int id) {
		// Searching from the decor view finds the panel's labels anywhere in the window.
		return text(map.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
