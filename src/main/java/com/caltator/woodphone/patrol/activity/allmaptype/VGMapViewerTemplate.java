package com.caltator.woodphone.patrol.activity.allmaptype;

import android.util.Log;

import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.util.VGException;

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
		return findViewById(getMapViewId());
	}

	/**
	 * Only a vector map has a map file to take an initial position from. A tile map opened with
	 * no last position is centred on the chosen map's tiles.
	 */
	@Override
	protected MapViewPosition initializePosition(MapViewPosition mvp) {
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.VECTOR)
			return super.initializePosition(mvp);
		if (mapsConfig.mapsType == VGMapsConfigRefact.MAPS_TYPE.TILES && VGPatrolApplication.lastPointWhereI == null) {
			try {
				mvp.setCenter(VGMapWF.instance().getChoicedMap().calculateCentralPosition());
			} catch (VGException e) {
				Log.e("WF-TAG-ERROR", e.getMessage(), e);
			}
		}
		mvp.setZoomLevelMax(getZoomLevelMax());
		mvp.setZoomLevelMin(getZoomLevelMin());
		return mvp;
	}
}
