/*
 * Turns radio location events and views into map objects. Events become Android locations, and the
 * first character of the sender's address picks direction markers. Any view can be drawn into a
 * Mapsforge bitmap, and drawable markers show a toast with their text when tapped.
 */
package com.caltator.woodphone.patrol.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.track.VGLocEvent;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Marker helpers of the map screen.
 */
public class Utils {

	/**
	 * True for the own station: its address begins with S.
	 */
	public static boolean isDirectionMarker(VGLocEvent locEvent) {
		// An empty address makes charAt(0) throw. Only the first character is checked, in either
		// case, so "S12" and "s12" both count.
		char first = locEvent.getTEvent().getAddr().charAt(0);
		return first == 'S' || first == 's';
	}

	/**
	 * The event's position, with its azimuth as the bearing.
	 */
	public static Location makeLocation(VGLocEvent locEvent) {
		VGTLocationEvent event = locEvent.getTEvent();
		// The provider name is only a label for the Location.
		Location location = new Location("radio");
		location.setLatitude(event.getLatitude());
		location.setLongitude(event.getLongitude());
		// With no azimuth the bearing is never set, so the location reports no bearing.
		if (event.getAz() != null)
			location.setBearing(event.getAz());
		return location;
	}

	public static Bitmap viewToBitmap(Context c, View view) {
		// UNSPECIFIED on both axes lets the view take the size it asks for. The view needs measure
		// and layout before draw, or it would draw at zero size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// createBitmap rejects a zero width or height, so each side is at least 1: a view
		// measuring 0×20 gives a 1×20 bitmap.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		Drawable drawable = new android.graphics.drawable.BitmapDrawable(c.getResources(), bitmap);
		return AndroidGraphicFactory.convertToBitmap(drawable);
	}

	/**
	 * A marker with the drawable that shows the text when tapped.
	 */
	public static Marker createTappableBubbleMarker(final Context c, int drawableId, LatLong latLong,
			MapView mapView, final String text) {
		Drawable drawable = c.getResources().getDrawable(drawableId);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		// The vertical offset lifts the icon by half its height, so its bottom edge sits on the
		// position: a 48-pixel icon is shifted by -24.
		return new Marker(latLong, bitmap, 0, -bitmap.getHeight() / 2) {
			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				// contains tests the tap against the marker's bitmap area. Returning true consumes
				// the tap, and false leaves it for other layers.
				if (contains(viewPosition, tapPoint)) {
					Toast.makeText(c, text, Toast.LENGTH_LONG).show();
					return true;
				}
				return false;
			}
		};
	}
}
