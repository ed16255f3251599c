package com.caltator.woodphone.patrol.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Map configs, files and waits shared by the map tests. */
final class TestMaps {

	static File appRoot() {
		return new File(Environment.getExternalStorageDirectory(), "woodphone");
	}

	static File resource(String name) throws Exception {
		return new File(TestMaps.class.getResource("/" + name).toURI());
	}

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

	/** Polls up to 10 s, running what other threads posted to the main thread. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The screen started the map screen, which builds its map without going the map-file-error way. */
	static void assertOpensOnMapScreen(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(VGMapsforgeActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<VGMapsforgeActivity> mapScreen = Robolectric.buildActivity(VGMapsforgeActivity.class, started).create();
		assertFalse(mapScreen.get().isFinishing());
		assertNull(shadowOf(mapScreen.get()).getNextStartedActivity());
		mapScreen.destroy();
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

	private TestMaps() {
	}
}
