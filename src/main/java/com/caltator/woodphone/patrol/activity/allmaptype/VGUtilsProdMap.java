package com.caltator.woodphone.patrol.activity.allmaptype;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Drawing helpers of the production map.
 */
public class VGUtilsProdMap {

	/**
	 * Builds a Mapsforge paint with the given colour, stroke width and style.
	 */
	public static Paint createPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}
}
