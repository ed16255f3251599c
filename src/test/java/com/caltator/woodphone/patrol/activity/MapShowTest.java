/*
 * Tests of opening the map screen: a vector map opens at the last saved position and keeps
 * position and zoom across restarts, and a tile store takes its zoom range from its folders. Three
 * failure paths are checked too: the chosen map code is not in the config, the config cannot be
 * read, and the map file is not a mapsforge file. The failure tests call only create(), because
 * the screen is expected to finish or hand over to the main screen during creation.
 */
package com.caltator.woodphone.patrol.activity;

import android.content.Intent;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.TestSupport;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGPatrolMainActivity;
import com.caltator.woodphone.patrol.map.VGMapWF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the chosen map is shown, and the two errors the screen checks. */
@RunWith(RobolectricTestRunner.class)
public class MapShowTest {

	/**
	 * Destroys the screens this test started before the shared state is reset.
	 */
	@After
	public void tearDown() {
		MapScreen.closeAll();
		AppState.reset();
	}

	@Test
	public void vectorMapOpensAtTheLastPositionAndKeepsPositionAndZoom() throws Exception {
		MapScreen.useVectorMap("Vector test map");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().setup();
		VGMapsforgeActivity map = controller.get();

		// The 15-character name "Vector test map" is expected in the title cut short and ended
		// with "..".
		assertEquals("Vector test ..", map.getTitle().toString());
		TileRendererLayer layer = MapScreen.layers(map, TileRendererLayer.class).get(0);
		// The bounding-box centre of the test file shows that the copied map file was really
		// opened.
		assertEquals(55.75, layer.getMapDataStore().boundingBox().getCenterPoint().latitude, 1e-6);
		MapViewPosition position = MapScreen.mapView(map).getModel().mapViewPosition;
		// The first centre comes from last_latitude and last_longitude in the settings.json that
		// MapScreen.useMap writes.
		waitForCenter(position, 55.751, 37.621);

		// The user zooms in while the own station moves on; the screen is left.
		position.setZoomLevel((byte) 13);
		VGPatrolApplication.lastPointWhereI = new LatLong(55.745, 37.605);
		// Leaving the screen is expected to save zoom 13 and the own position set just above.
		controller.pause().stop().destroy();

		// Without a position in memory the next start reads it from settings.json.
		VGPatrolApplication.lastPointWhereI = null;
		// Starting a new screen rereads the saved values.
		position = MapScreen.mapView(MapScreen.start().setup().get()).getModel().mapViewPosition;
		assertEquals(13, position.getZoomLevel());
		// With no position in memory, the centre must be the saved own position 55.745, 37.605 and
		// not the earlier 55.751, 37.621.
		waitForCenter(position, 55.745, 37.605);
	}

	@Test
	public void tileStoreOpensWithTheZoomLimitsOfItsFolders() throws Exception {
		// The tile folders are copied under external storage in stores/moscow.
		MapScreen.useTileMap();
		MapView mapView = MapScreen.mapView(MapScreen.start().setup().get());

		TileStoreLayer layer = MapScreen.layers((VGMapsforgeActivity) mapView.getContext(), TileStoreLayer.class).get(0);
		// A tile at zoom 10 from the copied folders is expected in the layer's cache.
		assertTrue(layer.getTileCache().containsKey(new Job(new Tile(619, 320, (byte) 10, 256), false)));
		assertEquals(10, mapView.getMapZoomControls().getZoomLevelMin());
		// The zoom range 10 to 13 is expected to follow the zoom folders that exist in the store.
		assertEquals(13, mapView.getMapZoomControls().getZoomLevelMax());
	}

	@Test
	public void noChosenMapShowsItsToastAndClosesWithoutACrash() throws Exception {
		// The current map code "gone" matches no map in the config.
		MapScreen.useMap("gone", MapScreen.map("other", "Other", "MAPTYPE_VECTOR", "other.map", "MAP", "", ""));
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().create();

		assertTrue(controller.get().isFinishing());
		assertNotNull(ShadowToast.getLatestToast());
		controller.destroy();
	}

	/**
	 * Replacing the config file with a directory makes reading it fail; after reset the lands are
	 * reloaded from that directory.
	 */
	@Test
	public void mapConfigThatCannotBeReadClosesWithoutACrash() throws Exception {
		File config = new File(TestSupport.appRoot(), "client_map_config.json");
		config.delete();
		config.mkdir();
		AppState.reset();
		VGMapWF.instance().loadAllLands();
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().create();

		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void unreadableMapFileOpensTheMainScreenWithTheMapName() throws Exception {
		MapScreen.useMap("bad", MapScreen.map("bad", "Broken map", "MAPTYPE_VECTOR", "bad.map", "MAP", "", ""));
		// A text file written in place of the map makes opening the map file fail.
		MapScreen.write(new File(TestSupport.appRoot(), "rus/bad.map"), "not a mapsforge map");
		ActivityController<VGMapsforgeActivity> controller = MapScreen.start().create();

		// The main screen is expected to get start-code map-file-error and, as arg1, the map name
		// to report.
		Intent main = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(VGPatrolMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("map-file-error", main.getStringExtra("start-code"));
		assertEquals("Broken map", main.getStringExtra("arg1"));
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	/**
	 * A tolerance of 1e-4 degrees allows for rounding while the centre is saved and restored.
	 */
	private static void waitForCenter(MapViewPosition position, double lat, double lon) {
		TestSupport.waitFor(() -> Math.abs(position.getCenter().latitude - lat) < 1e-4
				&& Math.abs(position.getCenter().longitude - lon) < 1e-4);
	}
}
