/*
 * An activity that shows either a tile-store map or a vector map file, chosen by the inherited
 * mapsConfig. The template hooks createMapViews, createTileCaches and createLayers each branch on
 * mapsConfig.mapsType. The layer methods read the cache back as tileCaches.get(0), so they depend
 * on createTileCaches having added it. A long press on either base layer is passed to
 * onLongPressImplementation, which does nothing here. onLongPress(LatLong) places numbered circles
 * that change colour on tap and are removed on a long press.
 */
package com.caltator.woodphone.patrol.activity.allmaptype;

import android.util.Log;

import com.caltator.woodphone.patrol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

public class VGProductionMapActivity extends VGMapViewerTemplate {

	/**
	 * Shared static paints: GREEN and RED are the two fill states a circle toggles between, and
	 * BLACK draws its number. Because BLACK is static, the text size set in createLayersForVector
	 * applies to every later use.
	 */
	private static final Paint GREEN = VGUtilsProdMap.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), 0, Style.FILL);
	private static final Paint RED = VGUtilsProdMap.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.RED), 0, Style.FILL);
	private static final Paint BLACK = VGUtilsProdMap.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL);
	
	/**
	 * Incremented once per placed circle, and each circle copies the value when it is created. The
	 * first circle gets 1 and the second 2, and numbers of removed circles are not reused.
	 */
	private int circleCount;
	
	private String className = VGProductionMapActivity.class.toString();
	/**
	 * Running count prefixed to every debugLog message so log lines can be ordered; it only grows.
	 */
	public long debCount = 0L;
	

	/**
	 * Called when the activity is about to become visible.
	 */
	@Override
	protected void onStart() {
		debugLog("onStart()");
		super.onStart();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 
	 * STEPS 
	 *
	 */
	private void ___STEPS___() {}
	
	
	@Override
	protected void createMapViews() {
		debugLog("createMapViews()");
		// Base setup runs for both map types, then the type-specific part; if mapsType is neither
		// value, only the base setup happens.
		this.createMapViews_Base();
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.VECTOR) {
			this.createMapViewsForVector();
		} else if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.TILES) {
			this.createMapViewsForTiles();
		}
	}

	private void __RASTR__TILES() {}
	
	protected void createMapViewsForTiles() {
		
		// Pins the display model's tile size to 256 pixels instead of the size it would compute
		// itself.
		this.mapView.getModel().displayModel.setFixedTileSize(256);
	}

	private void __VECTOR__() {}
	
	protected void createMapViewsForVector() {
		
	}
	
	
	
	/**
	 * Creates the map views.
	 */
	protected void createMapViews_Base() {
		debugLog("createMapViews()");
		super.createMapViews();
		// Handles the orientation of the zoom controls
		mapView.getMapZoomControls().setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);
		
		mapView.getMapZoomControls().setZoomInResource(R.drawable.zoom_control_in);
		mapView.getMapZoomControls().setZoomOutResource(R.drawable.zoom_control_out);
		
		// margins
		mapView.getMapZoomControls().setMarginHorizontal(getResources().getDimensionPixelOffset(R.dimen.controls_margin));
		mapView.getMapZoomControls().setMarginVertical(getResources().getDimensionPixelOffset(R.dimen.controls_margin));
	}

	@Override
	protected void createTileCaches() {
		debugLog("createTileCaches()");
		// One cache is added for each known type, and the layer methods read it back at index 0.
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.VECTOR) {
			this.createTileCachesForVector();
		} else if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.TILES) {
			this.createTileCachesForTiles();
		}
	}
	
	protected void createTileCachesForVector() {
		debugLog("createTileCaches()");
        // Passing true asks AndroidUtil for a cache that also keeps rendered tiles on disk under
        // getPersistableId.
        boolean persistent = true;
        this.tileCaches.add(AndroidUtil.createTileCache(this, getPersistableId(), this.mapView.getModel().displayModel.getTileSize(),
        		this.getScreenRatio(), this.mapView.getModel().frameBufferModel.getOverdrawFactor(), persistent));
		
	}

	
	protected void createTileCachesForTiles() {
		
		// The tile directory is tilesDirName inside the config's subDir, and tiles are looked up
		// with the extension tilesMapFileExt. For example, subDir /maps/a and tilesDirName t give
		// /maps/a/t.
		TileStore tileStore = new TileStore(new File(new File(mapsConfig.getFullSubDirName()), mapsConfig.tilesDirName),
				mapsConfig.tilesMapFileExt, AndroidGraphicFactory.INSTANCE);

		// cap is the minimum number of tiles needed to fill the screen for this tile size,
		// overdraw factor and screen ratio.
		int cap = AndroidUtil.getMinimumCacheSize(this, this.mapView.getModel().displayModel.getTileSize(),
				this.mapView.getModel().frameBufferModel.getOverdrawFactor(), this.getScreenRatio());

		
		// The memory cache holds the minimum screen-filling tile count; the tile store behind it
		// keeps the rest on disk.
		InMemoryTileCache memoryTileCache = new InMemoryTileCache(cap);

		this.tileCaches.add(new TwoLevelTileCache(memoryTileCache, tileStore));
	}

	
	/**
	 * Create the layers of the map.
	 */
	@Override
	protected void createLayers() {
		debugLog("createLayers()");
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.VECTOR) {
			this.createLayersForVector();
		} else if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.TILES) {
			this.createLayersForTiles();
		}
		
	}

	/**
	 * Handles a long press on the map layer; does nothing by default.
	 */
	protected void onLongPressImplementation(LatLong position) {
		
	}
	
	protected void createLayersForTiles() {

		// Wraps the two-level cache added by createTileCachesForTiles. The onLongPress override
		// sends each long press on the layer to onLongPressImplementation and returns true to mark
		// it handled.
		TileStoreLayer tileStoreLayer = new TileStoreLayer(this.tileCaches.get(0), this.mapView.getModel().mapViewPosition,
				AndroidGraphicFactory.INSTANCE, false) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
				onLongPressImplementation(tapLatLong);
				return true;
			}
		};

		this.mapView.getLayerManager().getLayers().add(tileStoreLayer);
		
		
		
	}
	
	/**
	 * Creates the layers for a vector map.
	 */
	protected void createLayersForVector() {

		// Create a tile renderer layer
		TileRendererLayer tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), this.getMapFile(), this.mapView.getModel().mapViewPosition, false, true, false,
				AndroidGraphicFactory.INSTANCE){
				@Override
				public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
					 
					VGProductionMapActivity.this.onLongPressImplementation(tapLatLong);
					return true;
				}
		};
		
		tileRendererLayer.setXmlRenderTheme(this.getRenderTheme());
		
		this.mapView.getLayerManager().getLayers().add(tileRendererLayer);

		// Text size follows the display scale factor; for example, a factor of 2 gives 44. It is
		// set only on the vector path, so on the tile path BLACK keeps its previous size.
		BLACK.setTextSize(this.mapView.getModel().displayModel.getScaleFactor() * 22);
	}

	private void _____UTILS_____() {}

	/**
	 * HERE WE ADD LAYERS
	 */
	protected void onLongPress(final LatLong position) {
	    // The circle size also follows the scale factor: 20 pixels at factor 1, 40 at factor 2.
	    float circleSize = this.mapView.getModel().displayModel.getScaleFactor() * 20;
	    ++this.circleCount;

	    FixedPixelCircle tappableCircle = new FixedPixelCircle(position, circleSize, GREEN, null) {

	        // Captured when the circle is built, so its label stays fixed while circleCount keeps
	        // growing.
	        int count = VGProductionMapActivity.this.circleCount;

	        @Override
	        public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
	            super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);

	            // Converts the circle's position to pixels on the whole map at this zoom, then
	            // subtracts topLeftPoint to get canvas coordinates. The text is then shifted by
	            // half its width and height so it sits centred on that point.
	            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

	            int pixelX = (int) (MercatorProjection.longitudeToPixelX(position.longitude, mapSize) - topLeftPoint.x);
	            int pixelY = (int) (MercatorProjection.latitudeToPixelY(position.latitude, mapSize) - topLeftPoint.y);

	            String text = Integer.toString(this.count);
	            canvas.drawText(text, pixelX - BLACK.getTextWidth(text) / 2, pixelY + BLACK.getTextHeight(text) / 2, BLACK);
	        }

	        @Override
	        public boolean onLongPress(LatLong geoPoint, Point viewPosition, Point tapPoint) {
	            // Only a press inside this circle removes it; returning false otherwise leaves the
	            // event to other layers.
	            if (contains(viewPosition, tapPoint)) {
	                // After removal the layers are redrawn so the circle disappears from the
	                // screen at once.
	                VGProductionMapActivity.this.mapView.getLayerManager().getLayers().remove(this);
	                VGProductionMapActivity.this.mapView.getLayerManager().redrawLayers();
	                return true;
	            }
	            return false;
	        }

	        @Override
	        public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
	            // A tap inside the circle swaps its fill and asks only this layer to redraw.
	            if (contains(viewPosition, tapPoint)) {
	                toggleColor();
	                requestRedraw();
	                return true;
	            }
	            return false;
	        }

	        private void toggleColor() {
	            // Compares against the shared static paints, so a circle starts green and goes
	            // green, red, green on each tap.
	            if (getPaintFill().equals(GREEN)) {
	                setPaintFill(RED);
	            } else {
	                setPaintFill(GREEN);
	            }
	        }

	    };

	    this.mapView.getLayerManager().getLayers().add(tappableCircle);
	    // The new circle requests its own redraw so it appears without waiting for the map to
	    // move.
	    tappableCircle.requestRedraw();
	}

	/**
	 * Returns the layout id of the xml layout containing a mapView with the id {@link #getMapViewId()}.
	 * 
	 * @return the id of the layout.
	 */
	@Override
	protected int getLayoutId() {
		debugLog("getLayoutId()");
		return R.layout.mapviewer;
	}

	/**
	 * Returns the mapView id.
	 * 
	 * @return the id of the mapView.
	 */
	@Override
	protected int getMapViewId() {
		debugLog("getMapViewId()");
		return R.id.mapView;
	}

	/**
	 * The initial position is the center of the used map.
	 */
	@Override
	protected MapPosition getInitialPosition() {
		debugLog("getInitialPosition()");
		int tileSize = this.mapView.getModel().displayModel.getTileSize();

		// Picks the zoom at which the map file's bounding box fits in a square four tiles wide.
		// With 256-pixel tiles that square is 1024 by 1024 pixels, and the position is centred on
		// the box.
		byte zoomLevel = LatLongUtils.zoomForBounds(new Dimension(4 * tileSize, 4 * tileSize),
				this.getMapFile().boundingBox(), tileSize);

		return new MapPosition(this.getMapFile().boundingBox().getCenterPoint(), zoomLevel);
	}

	/**
	 * The name of the vector map file from the maps config.
	 * 
	 * @return the name of the map file.
	 */
	@Override
	protected String getMapFileName() {
		debugLog("getMapFileName()");
		// Null on tile maps, since the config clears vectorFileName for them.
		return mapsConfig.vectorFileName;
	}

	/**
	 * The already existing directory containing the map file
	 * 
	 * @return directory containing the map file.
	 */
	@Override
	protected File getMapFileDirectory() {
		debugLog("getMapFileDirectory()");
		// Same directory the tile store reads from; for vector maps, the config chooses it from
		// the map source.
		return new File(mapsConfig.getFullSubDirName());
	}

	/**
	 * The rendertheme for the map.
	 * 
	 * @return the default internal rendertheme.
	 */
	@Override
	protected XmlRenderTheme getRenderTheme() {
		debugLog("getRenderTheme()");
		return InternalRenderTheme.OSMARENDER;
	}

	private void _______OTHERS____() {}

	protected void doDraw() {
		debugLog("doDraw()");
		// A red 4-pixel stroke, used to draw a fixed three-point line added above the existing
		// layers.
		Paint paintStroke = VGUtilsProdMap.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.RED), 4, Style.STROKE);
		// A Polyline does not close the shape, so the three points draw two segments.
		Polyline polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		List<LatLong> latLongs = new ArrayList<LatLong>();
		latLongs.add(new LatLong(54.883442, 37.211419));
		latLongs.add(new LatLong(54.880315, 37.237152));
		latLongs.add(new LatLong(54.862795, 37.190432));
		polyline.getLatLongs().addAll(latLongs);
		this.mapView.getLayerManager().getLayers().add(polyline);
		
	}

	
	/*
	 * 
	 * MY UTILS
	 * 
	 */	
	
	private void debugLog(String log) {
		// Counted before logging, so the first message carries 1.
		debCount++;
		Log.d("NEXT_2", className+"["+debCount+"]"+log);
	}
	

}
