/*
 * Opens the settings editor from the base-station screen's button 2, edits the channel through an
 * edit-text preference dialog and the mode through a list preference dialog, and checks that each
 * title shows the new value. A following write from the base screen must send exactly those edited
 * values to RadioStandIn, so the test covers the path from editor to radio.
 */
package com.caltator.woodphone.patrol.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.gui.VGEditTextPreference;
import com.caltator.woodphone.patrol.gui.VGListPreference;
import com.caltator.woodphone.patrol.radio.RadioStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.caltator.woodphone.patrol.TestSupport.confirm;
import static com.caltator.woodphone.patrol.TestSupport.connectedRadio;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VGBaseStationSettingsActivityTest {

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void editedSettingsShowTheirValuesAndAreWhatWriteSends() {
		RadioStandIn radio = connectedRadio();
		VGBaseStationActivity station = Robolectric.buildActivity(VGBaseStationActivity.class).setup().get();
		VGBaseStationActivityTest.button(station, 2).performClick();
		// Under Robolectric the click only records the intent; the editor is then built from that
		// same intent.
		Intent started = shadowOf(station).getNextStartedActivity();
		assertEquals(VGBaseStationSettingsActivity.class.getName(), started.getComponent().getClassName());
		VGBaseStationSettingsActivity editor = Robolectric.buildActivity(VGBaseStationSettingsActivity.class, started).setup().get();
		ListView list = editor.getListView();
		// populateItems lays out the rows so performItemClick can reach them by position: row 0 is
		// the channel and row 6 the mode.
		shadowOf(list).populateItems();

		VGEditTextPreference channel = (VGEditTextPreference) editor.findPreference(VGBaseStationSettings.keypref_station_settings_nomer_chast_kanala);
		assertEquals("Частотный канал: 17", channel.getTitle());
		assertEquals("Номер частотного канала (CH)", channel.getSummary());
		shadowOf(list).performItemClick(0);
		channel.getEditText().setText("9");
		((AlertDialog) channel.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the preference's change handling run before the title is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Частотный канал: 9", channel.getTitle());

		VGListPreference mode = (VGListPreference) editor.findPreference(VGBaseStationSettings.keypref_station_settings_rejim_raboti);
		assertEquals("Режим работы: 2", mode.getTitle());
		shadowOf(list).performItemClick(6);
		ListView choices = ((AlertDialog) mode.getDialog()).getListView();
		shadowOf(choices).populateItems();
		// Choice index 2 gives mode value 3, as the title and MD=3 below show.
		shadowOf(choices).performItemClick(2);
		// The list posts its own dismissal to the dialog's decor view, which Robolectric leaves detached.
		mode.getDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Режим работы: 3", mode.getTitle());

		VGBaseStationActivityTest.button(station, 1).performClick();
		confirm();
		// Index 0 is the write because no read came before it; CH=9 and MD=3 are the edited
		// values, and the other fields keep the values they had.
		assertEquals("S,SET,CH=9,AD=0,NU=20,NM=NAME,PD=2,PV=2,MD=3", radio.received.get(0));
		assertEquals("9", radio.settings.get("CH"));
		assertEquals("3", radio.settings.get("MD"));
	}
}
