/*
 * Robolectric tests of the console screen. Each test opens the screen the way the main screen's
 * console button does, then drives its options menu. Lines reach the screen's log text only when
 * the console's flush timer runs, so log checks poll through waitFor instead of reading once.
 * Several tests first build an active route and stored positions in the app's database. tearDown
 * resets AppState after every test.
 */
package com.caltator.woodphone.patrol.console;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGPatrolMainActivity;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.service.VGTestLocationGenerator;
import com.caltator.woodphone.patrol.track.VGLocEvent;
import com.caltator.woodphone.patrol.util.VGVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import static com.caltator.woodphone.patrol.TestSupport.activeRoute;
import static com.caltator.woodphone.patrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGConsoleActivityTest {

	@After
	public void tearDown() {
		// Runs after each test, pass or fail, so the next test starts from AppState's reset.
		AppState.reset();
	}

	@Test
	public void linesAddedByTheAppAppearOnTheTimerAndClearEmptiesTheLog() throws Exception {
		VGConsoleActivity console = openFromMain();
		// Forty-one lines overflow the log's height, which gives the scroller room to scroll; they
		// appear only after the timer flush that waitForLog waits for.
		for (int i = 0; i < 40; i++)
			VGMainConsole.getInstance().addWithoutOut("Точка сохранена " + i);
		VGMainConsole.getInstance().addWithoutOut("Все маршруты закрыты");
		waitForLog(console, "Все маршруты закрыты");
		// Idles the main looper so work still queued on it after the flush, such as scrolling,
		// runs before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		ScrollView scroll = (ScrollView) console.findViewById(R.id.SCROLLER_ID);
		assertTrue(scroll.getScrollY() > 0);
		// The scroll sits at the bottom: the content's bottom edge equals scrollY plus the visible
		// height, so the last line is in view.
		assertEquals(scroll.getChildAt(0).getBottom(), scroll.getScrollY() + scroll.getHeight());

		menu(console, R.id.console_menu_clear);
		assertFalse(log(console).contains("Все маршруты закрыты"));
		// After clearing, the earlier lines are gone and the log ends with the clear notice.
		assertTrue(log(console).endsWith(" console is cleared"));
	}

	@Test
	public void aLineAddedInTheMillisecondOfAFlushAppearsOnTheNextTimerFlush() {
		VGConsoleActivity console = openFromMain();
		long flushed, added;
		int i = 0;
		// Repeats until the time read before out() and the time read after the add fall in the
		// same millisecond, so the added line shares the flush's millisecond; for example, 1000
		// then 1001 loops again, and 1000 then 1000 stops.
		do {
			flushed = Calendar.getInstance().getTimeInMillis();
			VGMainConsole.getInstance().out("Станция на связи");
			VGMainConsole.getInstance().addWithoutOut("Точка сохранена " + ++i);
			added = Calendar.getInstance().getTimeInMillis();
		} while (added != flushed);
		// The line must still appear on a later flush instead of being skipped as already flushed.
		waitForLog(console, "Точка сохранена " + i);
	}

	@Test
	public void closingTheConsoleEndsItsFlushTimer() {
		ActivityController<VGConsoleActivity> controller = consoleFromMain();
		// Threads alive before setup are recorded so the new ones can be told apart;
		// java.util.Timer names its thread "Timer-" plus a number.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		controller.setup();
		List<Thread> timers = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				timers.add(t);
		// Exactly one new timer thread appears when the console is set up.
		assertEquals(1, timers.size());

		controller.pause().stop().destroy();
		// Destroying the screen must end that thread; the check polls because the thread may
		// finish after destroy returns.
		waitFor(() -> !timers.get(0).isAlive());
	}

	@Test
	public void runTestDataStoresPointsInTheActiveRouteUntilTheSameItemStopsIt() throws Exception {
		activeRoute("Обход квартала 12", System.currentTimeMillis());
		VGConsoleActivity console = openFromMain();
		RoboMenuItem item = new RoboMenuItem(R.id.console_menu_run_test_data);
		// The run-test-data item toggles: the first selection starts generation and relabels the
		// item as its stop action.
		console.onOptionsItemSelected(item);
		assertEquals("Останов генерации тестовых GPS данных", item.getTitle());

		final VGWorkRoute route = VGPatrolApplication.instance().getActiveRoute();
		// Waits until the active route holds at least two route-member links.
		waitFor(() -> route.getR2MList().size() >= 2);
		for (VGTRoute2members r2m : route.getR2MList()) {
			// Each member must have stored points, and the first point read must lie within
			// latitude 54.86 to 54.89 and longitude 37.20 to 37.23.
			List<VGLocEvent> points = VGStorage.getInstance().queryLocEvents(r2m.get_id(), 0, 0, 100, true);
			assertFalse(points.isEmpty());
			assertTrue(points.get(0).getLatitude() > 54.86 && points.get(0).getLatitude() < 54.89);
			assertTrue(points.get(0).getLongitude() > 37.20 && points.get(0).getLongitude() < 37.23);
		}

		// Selecting the same item again stops the generator and restores the start label.
		console.onOptionsItemSelected(item);
		assertFalse(VGTestLocationGenerator.isRun());
		assertEquals("Запуск генерации тестовых GPS данных", item.getTitle());
	}

	@Test
	public void activeRouteInfoNamesTheRouteItsMembersAndEventCountOrSaysThereIsNone() throws Exception {
		VGConsoleActivity console = openFromMain();
		menu(console, R.id.console_menu_active_route_info);
		// With no route active, the info reports that there is none.
		waitForLog(console, "No active route");

		VGTRoutes route = activeRoute("Обход квартала 12", System.currentTimeMillis());
		// One stored position is what makes the info show eventCount=1.
		storeOnePosition();
		menu(console, R.id.console_menu_active_route_info);
		waitForLog(console, "description=" + route.getDescription());
		assertTrue(log(console).contains("eventCount=1"));
		assertTrue(log(console).contains("VGTRoute2members [_id="));
	}

	@Test
	public void deleteAllEventsRemovesThePositionsButKeepsRoutesAndMembers() throws Exception {
		VGTRoutes route = activeRoute("Обход квартала 12", System.currentTimeMillis());
		storeOnePosition();
		VGConsoleActivity console = openFromMain();
		// Deletes all events while one stored position exists.
		menu(console, R.id.console_menu_delete_all_event);

		VGDBHelper db = VGStorage.getInstance().getDbHelper();
		// countAllEvent(null) must drop to zero while the route row and its single member row
		// remain.
		assertEquals(0, db.countAllEvent(null));
		assertTrue(db.getRouteById(route.get_id()) != null);
		VGDBHelper.VGR2MCursor members = db.queryR2M(route.get_id());
		assertEquals(1, members.getCount());
		// The test opened this cursor, so it closes it.
		members.close();
	}

	@Test
	public void bleSupportAboutAndDeleteAllTablesAnswer() throws Exception {
		VGConsoleActivity console = openFromMain();
		// The shadow package manager's Bluetooth LE flag is set each way, and each answer is read
		// from the latest toast.
		shadowOf(console.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		menu(console, R.id.console_menu_is_support_bt_le);
		assertEquals("Bluetooth Low Energy IS SUPPORTED OK", ShadowToast.getTextOfLatestToast());
		shadowOf(console.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		menu(console, R.id.console_menu_is_support_bt_le);
		assertEquals("Bluetooth Low Energy NOT SUPPORTED", ShadowToast.getTextOfLatestToast());

		menu(console, R.id.console_menu_delete_all_table);
		// The delete-all-tables item answers with this toast.
		assertEquals("Функция недоступна....", ShadowToast.getTextOfLatestToast());

		menu(console, R.id.console_menu_about_programm);
		// The about text goes to the log, so it is awaited like any other log line.
		waitForLog(console, VGVersion.about());
	}

	private static VGConsoleActivity openFromMain() {
		// setup() runs the lifecycle through resume before the activity is returned.
		return consoleFromMain().setup().get();
	}

	/** The console as the main screen's button starts it, not yet created. */
	private static ActivityController<VGConsoleActivity> consoleFromMain() {
		VGPatrolMainActivity main = Robolectric.setupActivity(VGPatrolMainActivity.class);
		// Clicking the real button captures the intent the main screen builds, so the console
		// starts with whatever that intent carries.
		main.findViewById(R.id.main_but_console).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VGConsoleActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(VGConsoleActivity.class, started);
	}

	private static void menu(VGConsoleActivity console, int id) {
		// Clicks the item through the activity's shadow options menu.
		shadowOf(console).clickMenuItem(id);
	}

	/** One NAV frame into the app's buffer, as the test generator makes it; the event saver stores it. */
	private static void storeOnePosition() throws Exception {
		VGTestLocationGenerator.runOnce();
		VGDBEventSaver.goOn();
		// The count is polled because the saver may store the event after goOn returns.
		waitFor(() -> VGStorage.getInstance().getDbHelper().countAllEvent(null) == 1);
	}

	private static String log(VGConsoleActivity console) {
		return ((TextView) console.findViewById(R.id.TEXT_STATUS_ID)).getText().toString();
	}

	private static void waitForLog(final VGConsoleActivity console, final String text) {
		// Polls because lines reach the text view only on a timer flush.
		waitFor(() -> log(console).contains(text));
	}
}
