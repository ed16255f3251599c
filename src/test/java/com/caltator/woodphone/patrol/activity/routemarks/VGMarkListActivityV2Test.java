/*
 * Robolectric tests for the waypoint list screen, always reached the way a user reaches it: from
 * the route list's menu. setUp stores two marks with their own time, note and coordinates.
 * openFromRouteList clicks the menu item, checks which screen was started and builds that screen
 * from the same intent. The tests then check the title count, how rows are formatted and ordered,
 * and deletion through a row's popup menu.
 */
package com.caltator.woodphone.patrol.activity.routemarks;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.activity.VGRouteListActivity;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.util.VGUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static com.caltator.woodphone.patrol.TestSupport.confirm;
import static com.caltator.woodphone.patrol.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGMarkListActivityV2Test {

	/**
	 * T2 is 3,600,000 ms after T1, one hour later, so the T1 mark comes first in time.
	 */
	private static final long T1 = 1600000000000L;
	private static final long T2 = 1600003600000L;

	@Before
	public void setUp() {
		// The coordinates have more decimals than a row shows: under %.4f, 55.751234 becomes
		// 55.7512 and 37.618765 becomes 37.6188.
		mark(T1, "Родник", 55.751234, 37.618765);
		mark(T2, "Завал", 55.76, 37.63);
	}

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void routeListMenuOpensAllWaypointsWithTimeNoteAndCoordinates() {
		VGMarkListActivityV2 marks = openFromRouteList();

		// The title carries the number of stored waypoints in parentheses.
		assertEquals("Список путевых точек (2)", marks.getTitle().toString());
		assertEquals(2, listView(marks).getCount());
		assertEquals("Время: " + VGUtils.formateDate_MM_dd_yy_HH_mm(T1), rowText(listView(marks), 0, R.id.markli_list_item_time));
		assertEquals("Запись: Родник", rowText(listView(marks), 0, R.id.markli_list_item_note));
		// The expected text formats the already-rounded values, so it equals the screen's
		// four-decimal output of the raw coordinates.
		assertEquals("Широт; Долг: " + String.format(" (  %.4f; %.4f  )", 55.7512, 37.6188),
				rowText(listView(marks), 0, R.id.markli_list_item_latlong));
	}

	@Test
	public void firstTapOnTheRowImageChecksTheRowAndOpensThePopupWhoseDeleteRemovesTheWaypoint() {
		VGMarkListActivityV2 marks = openFromRouteList();
		ListView lv = listView(marks);
		// A fresh row for position 1, the T2 mark; a tap on its image is expected both to check
		// that row and to open the popup.
		View row = lv.getAdapter().getView(1, null, lv);
		View image = row.findViewById(R.id.markli_list_item_sample_3p_image);

		image.performClick();
		assertEquals(1, lv.getCheckedItemPosition());
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the delete item, as a tap on that item
		// would do, and confirm() then answers the dialog.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.markli_3p_mi_delete));
		confirm();

		// Only the T1 mark survives, in the database, the list and the title count.
		assertEquals(1, countMarks());
		assertEquals(1, lv.getCount());
		assertEquals("Запись: Родник", rowText(listView(marks), 0, R.id.markli_list_item_note));
		assertEquals("Список путевых точек (1)", marks.getTitle().toString());
		assertEquals("Путевая точка удалена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsFollowTheTimeOfTheirWaypointsAcrossYears() {
		// This mark is later than T2 but falls in the following year, earlier in that year than
		// T1's month. Rows are still expected in event-time order, and not in the order of their
		// month-first time text.
		mark(1614600000000L, "Вышка", 55.77, 37.64);
		VGMarkListActivityV2 marks = openFromRouteList();

		assertEquals("Запись: Родник", rowText(listView(marks), 0, R.id.markli_list_item_note));
		assertEquals("Запись: Завал", rowText(listView(marks), 1, R.id.markli_list_item_note));
		assertEquals("Запись: Вышка", rowText(listView(marks), 2, R.id.markli_list_item_note));
	}

	@Test
	public void deleteAllAnswersThatItDoesNotWorkYet() {
		VGMarkListActivityV2 marks = openFromRouteList();
		shadowOf(marks).clickMenuItem(R.id.markli_mi_delete_all);

		assertEquals("Функция пока не работает.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, countMarks());
	}

	/**
	 * Writes the mark straight through the database helper, with altitude 0 and type "0"; the
	 * screen only reads it.
	 */
	private static void mark(long time, String note, double lat, double lon) {
		VGTMarks mark = new VGTMarks();
		mark.setEventtime(time);
		mark.setNote(note);
		mark.setLatitude(lat);
		mark.setLongitude(lon);
		mark.setAltitude(0.0);
		mark.setType("0");
		VGStorage.getInstance().getDbHelper().insertMark(mark);
	}

	/**
	 * The intent the route list started is passed on unchanged, so anything it carries reaches the
	 * waypoint screen. The assertion fails early if the menu item opened another screen.
	 */
	private static VGMarkListActivityV2 openFromRouteList() {
		Intent intent = new Intent(VGPatrolApplication.instance(), VGRouteListActivity.class);
		VGRouteListActivity routes = Robolectric.buildActivity(VGRouteListActivity.class, intent).setup().get();
		shadowOf(routes).clickMenuItem(R.id.mi_routelist_marks_list);
		Intent started = shadowOf(routes).getNextStartedActivity();
		assertEquals(VGMarkListActivityV2.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(VGMarkListActivityV2.class, started).setup().get();
	}

	private static ListView listView(VGMarkListActivityV2 marks) {
		return (ListView) marks.findViewById(R.id.markli_mark_list);
	}

	private static int countMarks() {
		// The tests read this count as the number of stored marks; the cursor is closed once the
		// count is taken.
		VGDBHelper.VGMarksCursor cursor = VGStorage.getInstance().getDbHelper().selectMarks(null, 0L, 0, 1000, true);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
