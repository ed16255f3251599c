package com.caltator.woodphone.patrol.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Map configs and steps shared by the map tests. */
final class TestMaps {

	static VGMap map(String code, String name, String fileName, String size, int status, String url) {
		VGMap map = new VGMap(code, "rus", size, url, fileName, name, status);
		map.setMapType(VGMap.MAPTYPE_VECTOR);
		map.setMapFileExt(VGMap.MAPEXT_MAP);
		map.setMapSrc(VGMap.MAPSRC_SERVER);
		return map;
	}

	/** Writes the land "rus" with these maps as the config, and curMapCode into settings.json. */
	static void useMaps(String curMapCode, VGMap... maps) throws Exception {
		Map<String, VGMap> byCode = new HashMap<>();
		for (VGMap map : maps)
			byCode.put(map.getMapCode(), map);
		VGAllLand all = new VGAllLand();
		all.setVersion("1");
		all.getAllLands().put("rus", new VGLand("rus", "Россия", "", byCode));
		VGMapConfigFile.write(all, VGSettings.instance().getClientConfigFileName());
		VGMapWF.instance().loadAllLands();
		VGSettings.instance().setCurMapCode(curMapCode);
		VGSettings.instance().saveSettings();
	}

	static VGMap saved(String mapCode) throws Exception {
		return VGMapConfigFile.read(VGSettings.instance().getClientConfigFileName()).getAllLands().get("rus")
				.getMapByCode(mapCode);
	}

	/**
	 * The screen started the map screen, which builds its map without going the map-file-error way.
	 * Returns the centre that the map screen opens at.
	 */
	static LatLong assertOpensOnMapScreen(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(VGMapsforgeActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<VGMapsforgeActivity> mapScreen = Robolectric.buildActivity(VGMapsforgeActivity.class, started).create();
		assertFalse(mapScreen.get().isFinishing());
		assertNull(shadowOf(mapScreen.get()).getNextStartedActivity());
		LatLong centre = ((MapView) mapScreen.get().findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter();
		mapScreen.destroy();
		return centre;
	}

	/** Clicks the screen's button with this label (the buttons wired by android:onClick have no id). */
	static void press(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button) {
				view.performClick();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** The text of the screen's TextView with this id. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private TestMaps() {
	}
}
