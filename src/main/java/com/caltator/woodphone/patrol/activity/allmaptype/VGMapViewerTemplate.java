package com.caltator.woodphone.patrol.activity.allmaptype;

import org.mapsforge.map.android.util.MapViewerTemplate;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.model.MapViewPosition;

/**
 * The map screens' template: the map's settings and zoom limits, set by the screen before
 * onCreate builds the views.
 */
public abstract class VGMapViewerTemplate extends MapViewerTemplate {

	protected VGMapsConfigRefact mapsConfig;

	protected int[] minMaxZoomForMap;

	/**
	 * The screen sets its content view before onCreate, so the map view is only looked up.
	 */
	@Override
	protected MapView getMapView() {
		return (MapView) findViewById(getMapViewId());
	}

	/**
	 * Only a vector map has a map file to take an initial position from.
	 */
	@Override
	protected MapViewPosition initializePosition(MapViewPosition mvp) {
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.VECTOR)
			return super.initializePosition(mvp);
		mvp.setZoomLevelMax(getZoomLevelMax());
		mvp.setZoomLevelMin(getZoomLevelMin());
		return mvp;
	}
}
