/*
 * Starts the job-inspector screen under Robolectric, checks the land it shows, then drives the map
 * download through its labelled buttons, reading the status line after each press. It waits for
 * the download's final status before pressing pause and then cancel. AppState.reset() runs after
 * the test.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.caltator.woodphone.patrol.TestSupport.waitFor;
import static com.caltator.woodphone.patrol.map.TestMaps.press;
import static com.caltator.woodphone.patrol.map.TestMaps.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VGJobInspectorActivityTest {

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void showsTheLandAndReportsTheJobAndItsPauseAndCancel() {
		VGJobInspectorActivity screen = Robolectric.buildActivity(VGJobInspectorActivity.class).setup().get();
		assertEquals("Россия", text(screen, R.id.map_list_land_info));

		press(screen, "Загрузить");
		// The final suffix appears only some time after the press, so the status is polled rather
		// than asserted at once.
		waitFor(() -> text(screen, R.id.map_list_status).endsWith("завершена."));
		press(screen, "Пауза");
		// The match is exact, including the two spaces after the colon, so any change to the
		// status format fails here.
		assertEquals("Загрузка карты:  приостановлена.", text(screen, R.id.map_list_status));
		press(screen, "Отмена");
		assertEquals("Загрузка карты:  отменена.", text(screen, R.id.map_list_status));
	}
}
