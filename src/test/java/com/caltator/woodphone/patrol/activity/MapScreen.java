package com.caltator.woodphone.patrol.activity;

import android.content.Intent;
import android.os.Environment;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.TestSupport;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.comdata.VGCDLocEvent;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.map.VGSettings;
import com.caltator.woodphone.patrol.mapviewext.VGTitleMarker;

import org.apache.commons.io.FileUtils;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.caltator.woodphone.patrol.TestSupport.appRoot;
import static com.caltator.woodphone.patrol.TestSupport.resource;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data and steps shared by the map screen's tests: the map files and settings the app reads,
 * routes and their events as the event saver stores them, and the screen started as the main
 * screen starts it.
 */
final class MapScreen {

	private static final List<ActivityController<VGMapsforgeActivity>> started = new ArrayList<>();

	/** Writes settings.json and a config with land rus holding one map, and reloads both as the app's start does. */
	static void useMap(String mapCode, String mapJson) throws Exception {
		write(new File(appRoot(), "settings.json"), "{\"curLand\":\"rus\",\"curMapCode\":\"" + mapCode
				+ "\",\"last_latitude\":55.751,\"last_longitude\":37.621}");
		write(new File(appRoot(), "client_map_config.json"), "{\"ver\":\"1\",\"allland\":[{\"land\":\"rus\",\"landname\":\"R\","
				+ "\"landurl\":\"http://127.0.0.1/\",\"allmaps\":[" + mapJson + "]}]}");
		VGSettings.instance().loadSettings();
		VGMapWF.instance().loadAllLands();
	}

	static String map(String code, String name, String type, String file, String ext, String subdir, String tilesdir) {
		return "{\"mapcode\":\"" + code + "\",\"landcode\":\"rus\",\"mapname\":\"" + name + "\",\"filename\":\"" + file
				+ "\",\"size\":\"1\",\"status\":1,\"mapurl\":\"http://127.0.0.1/m.zip\",\"maptype\":\"" + type
				+ "\",\"mapext\":\"" + ext + "\",\"mapsrc\":\"MAPSRC_SERVER\",\"subdir\":\"" + subdir + "\",\"tilesdir\":\"" + tilesdir + "\"}";
	}

	/** The test vector map as <ext>/woodphone/rus/test.map. */
	static void useVectorMap(String name) throws Exception {
		FileUtils.copyFile(resource("woodphone-test.map"), new File(appRoot(), "rus/test.map"));
		useMap("test", map("test", name, "MAPTYPE_VECTOR", "test.map", "MAP", "", ""));
	}

	static void useTileMap() throws Exception {
		File store = new File(Environment.getExternalStorageDirectory(), "stores");
		FileUtils.copyDirectory(resource("tiles"), new File(store, "moscow"));
		useMap("tiles", map("tiles", "Tiles", "MAPTYPE_TILESTORE", "", ".png", store.getPath(), "moscow"));
	}

	static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	/** A new route made active as the new-route dialog makes it; it is also the map route by default. */
	static VGWorkRoute newActiveRoute(String name) {
		TestSupport.activeRoute(name, System.currentTimeMillis());
		return VGPatrolApplication.instance().getActiveRoute();
	}

	/** A stored route that is not the current one, chosen for the map as the route list chooses it. */
	static VGWorkRoute storedRouteOnMap(long t0) {
		VGWorkRoute route = newActiveRoute("Yesterday");
		event(route, "S1", t0, 55.750, 37.605, "9", "1", "5");
		event(route, "S1", t0 + 10000, 55.751, 37.606, "9", "1", "5");
		event(route, "S1", t0 + 30000, 55.752, 37.607, "9", "1", "5");
		newActiveRoute("Today");
		VGWorkRoute old = new VGWorkRoute(VGStorage.getInstance().getDbHelper().getRouteById(route.getRoute().get_id()));
		VGPatrolApplication.instance().setMapRoute(old);
		return old;
	}

	/** One position of a member, stored as the event saver stores it. */
	static void event(VGWorkRoute route, String addr, long time, double lat, double lon, String bt, String gs, String rs) {
		VGCDLocEvent e = new VGCDLocEvent();
		e.member_uid = addr;
		e.stationName = addr + "-N";
		e.addr = addr;
		e.time = time;
		e.latitude = lat;
		e.longitude = lon;
		e.battaryCharge = bt;
		e.qualitySignal = gs;
		e.rs = rs;
		e.azimut = 90;
		route.insertLocationEvent(e);
	}

	static ActivityController<VGMapsforgeActivity> start() {
		ActivityController<VGMapsforgeActivity> c = Robolectric.buildActivity(VGMapsforgeActivity.class,
				new Intent(VGPatrolApplication.instance(), VGMapsforgeActivity.class));
		started.add(c);
		return c;
	}

	static <T> List<T> layers(VGMapsforgeActivity map, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Layer layer : mapView(map).getLayerManager().getLayers())
			if (type.isInstance(layer))
				found.add(type.cast(layer));
		return found;
	}

	static MapView mapView(VGMapsforgeActivity map) {
		return (MapView) map.findViewById(R.id.mapView);
	}

	/** The marker layer at the point, or null. */
	static Layer markerAt(VGMapsforgeActivity map, double lat, double lon) {
		for (Layer layer : layers(map, VGTitleMarker.class))
			if (layer.getPosition().equals(new LatLong(lat, lon)))
				return layer;
		return null;
	}

	/** What a layer draws around its position, as Robolectric describes the bitmap drawn on (names the drawables). */
	static String drawn(VGMapsforgeActivity map, Layer layer) {
		Bitmap bitmap = AndroidGraphicFactory.INSTANCE.createBitmap(200, 200);
		Canvas canvas = AndroidGraphicFactory.createGraphicContext(new android.graphics.Canvas());
		canvas.setBitmap(bitmap);
		long size = MercatorProjection.getMapSize((byte) 10, mapView(map).getModel().displayModel.getTileSize());
		LatLong p = layer.getPosition();
		layer.draw(null, (byte) 10, canvas, new Point(MercatorProjection.longitudeToPixelX(p.longitude, size) - 100,
				MercatorProjection.latitudeToPixelY(p.latitude, size) - 100));
		return shadowOf(AndroidGraphicFactory.getBitmap(bitmap)).getDescription();
	}

	/** Stops the timers of every screen a test started, as leaving the screen does. */
	static void closeAll() {
		for (ActivityController<VGMapsforgeActivity> c : started) {
			VGMapsforgeActivity a = c.get();
			if (!a.isDestroyed()) {
				c.destroy();
			}
		}
		started.clear();
	}

	private MapScreen() {
	}
}
