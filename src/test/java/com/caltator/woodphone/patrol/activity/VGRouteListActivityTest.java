/*
 * Robolectric tests for the route list screen. setUp stores two active routes with different start
 * times. Each test then launches the screen, taps rows and options-menu items, and checks the list
 * rows, the application's active and map routes, the stored routes, toasts and any started screen.
 * The tests expect the later-created route, current, to be the application's active route when the
 * screen opens.
 */
package com.caltator.woodphone.patrol.activity;

import android.content.Intent;
import android.widget.ListView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.util.VGUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.caltator.woodphone.patrol.TestSupport.activeRoute;
import static com.caltator.woodphone.patrol.TestSupport.confirm;
import static com.caltator.woodphone.patrol.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGRouteListActivityTest {

	/**
	 * Created first and with the earlier start time, so every test expects it in the second row
	 * and without the active mark.
	 */
	private VGTRoutes older;
	private VGTRoutes current;

	@Before
	public void setUp() {
		// Start times of 1500000000000 and 1600000000000 ms make current the newer route, so with
		// newest-first ordering current is row 0 and older is row 1.
		older = activeRoute("Старый", 1500000000000L);
		current = activeRoute("Текущий", 1600000000000L);
	}

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void listShowsRoutesNewestFirstWithActiveMarkAndStartDate() {
		VGRouteListActivity list = start();

		assertEquals(2, listView(list).getCount());
		// The title is the route name plus a trailing space, and the active mark is appended only
		// to current's row. Older's row therefore ends in just the space.
		assertEquals("Текущий [ АКТИВНЫЙ ] ", rowText(listView(list), 0, R.id.track_list_item_title));
		// The expected text is built with the app's own date formatter, so the test matches the
		// screen's format and time zone instead of a fixed string.
		assertEquals("Дата старта: " + VGUtils.formateDate_yy_MM_dd_HH_mm(1600000000000L),
				rowText(listView(list), 0, R.id.track_list_item_date_start));
		assertEquals("Старый ", rowText(listView(list), 1, R.id.track_list_item_title));
	}

	@Test
	public void showPutsTheCheckedRouteOnTheMapLiveOnlyWhenCurrent() {
		VGRouteListActivity list = start();
		// Row 1 is older, which is not the current route, so the map route built from it must not
		// be shown in real time.
		check(list, 1);
		shadowOf(list).clickMenuItem(R.id.mi_routelist_show);

		VGWorkRoute mapRoute = VGPatrolApplication.instance().getMapRoute();
		assertEquals(older.get_id(), mapRoute.getRoute().get_id());
		assertFalse(mapRoute.isRealTimeShowInMap());
		assertStarted(list, VGMapsforgeActivity.class);
		assertTrue(list.isFinishing());

		// The first screen finished when it opened the map, so a fresh one is launched to check
		// the case of row 0, the current route.
		list = start();
		check(list, 0);
		shadowOf(list).clickMenuItem(R.id.mi_routelist_show);
		assertTrue(VGPatrolApplication.instance().getMapRoute().isRealTimeShowInMap());
	}

	@Test
	public void newRouteBecomesTheOnlyCurrentActiveAndMapRoute() {
		VGRouteListActivity list = start();
		shadowOf(list).clickMenuItem(R.id.mi_routelist_new);

		// Per this test's assertions, routes(1) gives the routes flagged current; exactly one must
		// remain after the new route is added.
		List<VGTRoutes> currents = routes(1);
		assertEquals(1, currents.size());
		assertTrue(currents.get(0).getDescription().startsWith("Маршрут: "));
		Long id = currents.get(0).get_id();
		assertEquals(id, VGPatrolApplication.instance().getActiveRoute().getRoute().get_id());
		assertEquals(id, VGPatrolApplication.instance().getMapRoute().getRoute().get_id());
		// Two routes from setUp plus the new one; the new one is listed first and carries the
		// active mark.
		assertEquals(3, listView(list).getCount());
		assertTrue(rowText(listView(list), 0, R.id.track_list_item_title).endsWith(" [ АКТИВНЫЙ ] "));
	}

	@Test
	public void setActiveAfterConfirmationMakesTheCheckedRouteTheOnlyCurrentOne() {
		VGRouteListActivity list = start();
		check(list, 1);
		shadowOf(list).clickMenuItem(R.id.mi_routelist_set_active);
		// Set active changes nothing until the confirmation dialog is answered, so the checks
		// follow confirm().
		confirm();

		List<VGTRoutes> currents = routes(1);
		assertEquals(1, currents.size());
		assertEquals(older.get_id(), currents.get(0).get_id());
		assertEquals(older.get_id(), VGPatrolApplication.instance().getActiveRoute().getRoute().get_id());
		// Only the start of the toast is compared, so any text after the route id does not matter.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Выбран новый активный маршрут id = " + older.get_id()));
	}

	@Test
	public void deletingTheCurrentRouteLetsItGoAsActiveAndMapRoute() {
		// Making the map route the same as the active route lets the test check that deleting that
		// route clears both.
		VGPatrolApplication.instance().setMapRoute(VGPatrolApplication.instance().getActiveRoute());
		VGRouteListActivity list = start();
		check(list, 0);
		shadowOf(list).clickMenuItem(R.id.mi_routelist_delete);
		confirm();

		// The deleted route leaves the list, the database and both application route slots, while
		// older stays listed.
		assertEquals(1, listView(list).getCount());
		assertEquals("Старый ", rowText(listView(list), 0, R.id.track_list_item_title));
		assertNull(VGStorage.getInstance().getDbHelper().getRouteById(current.get_id()));
		assertNull(VGPatrolApplication.instance().getActiveRoute());
		assertNull(VGPatrolApplication.instance().getMapRoute());
	}

	@Test
	public void actionsWithNoRowCheckedOnlyAskForOne() {
		VGRouteListActivity list = start();
		// These three actions each need a checked row; with none checked, each must only show the
		// same prompt toast.
		int[] items = {R.id.mi_routelist_show, R.id.mi_routelist_set_active, R.id.mi_routelist_delete};
		for (int item : items) {
			// Clearing the toast record makes each pass check the toast from its own click and not
			// one left by the previous item.
			ShadowToast.reset();
			shadowOf(list).clickMenuItem(item);
			assertEquals("Выберете маршрут для обработки", ShadowToast.getTextOfLatestToast());
		}
		// Besides the toasts nothing may happen: no dialog, no started screen, both routes still
		// stored, and the active route unchanged.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(2, routes(null).size());
		assertEquals(current.get_id(), VGPatrolApplication.instance().getActiveRoute().getRoute().get_id());
	}

	private static VGRouteListActivity start() {
		Intent intent = new Intent(VGPatrolApplication.instance(), VGRouteListActivity.class);
		// setup() drives the activity through create, start and resume, so its list and options
		// menu exist when it is returned.
		return Robolectric.buildActivity(VGRouteListActivity.class, intent).setup().get();
	}

	private static ListView listView(VGRouteListActivity list) {
		return (ListView) list.findViewById(R.id.listview_route_list);
	}

	/** A tap on the row: the single-choice list checks it. */
	private static void check(VGRouteListActivity list, int row) {
		ListView lv = listView(list);
		// performItemClick needs a row view, so the adapter builds a fresh one for that position;
		// the id is taken from the list at the same position.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
	}

	private static void assertStarted(VGRouteListActivity list, Class<?> screen) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// checked only once.
		assertEquals(screen.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Passes cur straight to queryRoutes; the tests use null to get every route and 1 to get the
	 * current ones. The cursor is read to the end and closed before the list is returned.
	 */
	private static List<VGTRoutes> routes(Integer cur) {
		List<VGTRoutes> res = new ArrayList<VGTRoutes>();
		VGDBHelper.VGRoutesCursor cursor = VGStorage.getInstance().getDbHelper().queryRoutes(cur);
		while (cursor.moveToNext())
			res.add(cursor.getRoute());
		cursor.close();
		return res;
	}
}
