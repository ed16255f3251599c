/*
 * Drives the base-station screen's three radio operations, read, write and entering program mode,
 * with a connected RadioStandIn as the radio, and checks what lands in the default
 * SharedPreferences and what the radio receives. A second test shows that without a connection
 * each operation ends in a toast and sends nothing. button() picks a view by its position in the
 * layout, and assertDoneAfterProgress checks the progress dialog followed by the completion toast
 * that each operation shares.
 */
package com.caltator.woodphone.patrol.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.caltator.woodphone.patrol.TestSupport.confirm;
import static com.caltator.woodphone.patrol.TestSupport.connectedRadio;
import static com.caltator.woodphone.patrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGBaseStationActivityTest {

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void readWriteAndProgramModeGoThroughTheRadio() {
		RadioStandIn radio = connectedRadio();
		VGBaseStationActivity station = Robolectric.buildActivity(VGBaseStationActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

		// Read (button 0) fills the default SharedPreferences from the radio; the name is polled
		// before the other keys are checked.
		button(station, 0).performClick();
		assertDoneAfterProgress();
		waitFor(() -> "BAZA3".equals(prefs.getString(VGBaseStationSettings.keypref_station_settings_imia_ustr, null)));
		assertEquals("5", prefs.getString(VGBaseStationSettings.keypref_station_settings_nomer_chast_kanala, null));
		assertEquals("BAZA3", prefs.getString(VGBaseStationSettings.keypref_station_settings_imia_ustr, null));
		assertEquals("1", prefs.getString(VGBaseStationSettings.keypref_station_settings_rejim_raboti, null));

		// commit() writes synchronously, so the write that follows reads the new channel and name.
		prefs.edit().putString(VGBaseStationSettings.keypref_station_settings_nomer_chast_kanala, "12")
				.putString(VGBaseStationSettings.keypref_station_settings_imia_ustr, "OTRYAD").commit();
		button(station, 1).performClick();
		confirm();
		assertDoneAfterProgress();
		// Index 1 is the write because index 0 holds the read's S,SET query, as the full list
		// checked below shows.
		assertEquals("S,SET,CH=12,AD=3,NU=8,NM=OTRYAD,PD=1,PV=3,MD=1", radio.received.get(1));
		assertEquals("12", radio.settings.get("CH"));
		assertEquals("OTRYAD", radio.settings.get("NM"));

		// Program mode is reached through the options menu and also asks for confirmation; the
		// full received list fixes the order: read query, write, then S,CAL,BSL.
		shadowOf(station).clickMenuItem(R.id.menu_base_station_run_programm_mode);
		confirm();
		assertDoneAfterProgress();
		assertEquals(Arrays.asList("S,SET", "S,SET,CH=12,AD=3,NU=8,NM=OTRYAD,PD=1,PV=3,MD=1", "S,CAL,BSL"), radio.received);
	}

	@Test
	public void withoutAConnectionNothingIsSent() {
		// install() without connectedRadio() leaves the radio unconnected, so each of the three
		// actions only shows a toast (three in all), no progress dialog opens and the radio
		// receives nothing.
		RadioStandIn radio = RadioStandIn.install();
		VGBaseStationActivity station = Robolectric.buildActivity(VGBaseStationActivity.class).setup().get();
		button(station, 0).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет соединения со станцией."));
		button(station, 1).performClick();
		shadowOf(station).clickMenuItem(R.id.menu_base_station_run_programm_mode);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(Collections.emptyList(), radio.received);
	}

	/** The screen's buttons: 0 read, 1 write, 2 open the settings editor. */
	static android.view.View button(VGBaseStationActivity station, int index) {
		// Goes from content to its first child, then to the child at index, so reordering the
		// buttons in the layout changes which action each index triggers.
		return ((ViewGroup) ((ViewGroup) station.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	/**
	 * Expects the latest dialog to be showing at call time, then advances the main looper by 1 s;
	 * the dialog must be gone and the last toast must be the completion text, so the operation has
	 * to finish within that second of looper time.
	 */
	private static void assertDoneAfterProgress() {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Операция завершена", ShadowToast.getTextOfLatestToast());
	}
}
