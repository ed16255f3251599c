/*
 * Pairs a marker icon and its offset with the paint used for its title, scaling the paint's text
 * size to the screen. A static helper draws a title onto a white caption bitmap, sized to the text
 * plus padding, using that kind of paint.
 */
package com.caltator.woodphone.patrol.mapviewext;

import android.content.Context;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * A marker's icon with its offset and the paint of its title.
 */
public class VGTitleBitmap {
	/**
	 * Pixels of white margin on every side of the caption.
	 */
	private static final int CAPTION_PADDING = 4;

	private Bitmap bitmap;
	private Point iconOffset;
	private Paint paint;

	public VGTitleBitmap(Context context, Bitmap icon, Point iconOffset, float textSize, int maxSize, Paint paint) {
		this.bitmap = icon;
		this.iconOffset = iconOffset;
		this.paint = paint;
		// The paint passed in is changed, not copied, and its size is scaled by screen density:
		// textSize 12 at density 2.0 gives 24 px.
		this.paint.setTextSize(textSize * context.getResources().getDisplayMetrics().density);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Point getIconOffset() {
		return iconOffset;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * The title drawn with the paint on a white caption.
	 */
	public static Bitmap getBitmapFromTitle(String title, Paint paint) {
		// Width and height each add the padding twice, so text measuring 50×14 gives a 58×22
		// caption.
		int width = paint.getTextWidth(title) + 2 * CAPTION_PADDING;
		int height = paint.getTextHeight(title) + 2 * CAPTION_PADDING;
		Bitmap caption = AndroidGraphicFactory.INSTANCE.createBitmap(width, height, true);
		Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
		canvas.setBitmap(caption);
		canvas.fillColor(Color.WHITE);
		// The x value is the middle of the bitmap (29 for width 58), so the text is centred only
		// with a centre-aligned paint. The y value is the baseline, 4 px above the bottom edge.
		canvas.drawText(title, width / 2, height - CAPTION_PADDING, paint);
		return caption;
	}
}
