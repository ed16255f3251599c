/*
 * A mapsforge layer that paints an icon at a geographic point together with a title. Both
 * constructors resolve the icon, either from a drawable resource or from a given bitmap. They wrap
 * it with a bold, centred, red stroke paint in a VGTitleBitmap. draw projects the point to world
 * pixels at the current zoom and shifts it by the view's top-left corner and the icon offset. It
 * skips markers that fall off the canvas, then draws either a title bubble above the icon or the
 * title text over it. contains hit-tests taps against a box around a given view position.
 */
package com.caltator.woodphone.patrol.mapviewext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class VGTitleMarker extends Layer {

    private LatLong latLong;
    protected boolean ignoreOnTap;
    /**
     * Selects the title style in draw. Zero places a bubble bitmap above the icon, and any other
     * value writes the text across the icon's centre.
     */
    protected int markerType = 0;

    private Context context;
    private VGTitleBitmap markerIconBmps;
    private String title = "xv xv xv 222";

    public VGTitleMarker(
            Context context,
            String title,
            LatLong latLong,
            int resourceIdentifier
    ) {
        super();
        this.context = context;
        this.title = title;
        this.latLong = latLong;
        // Passing a null icon forces getMarkerBitmap down its resource lookup path.
        this.markerIconBmps = getMarkerBitmap(resourceIdentifier, null);
    }

    public VGTitleMarker(
            Context context,
            String title,
            LatLong latLong,
            Bitmap icon
    ) {
        super();
        this.context = context;
        this.title = title;
        this.latLong = latLong;
        this.markerIconBmps = getMarkerBitmap(0, icon);
    }

    /**
     * Loads the drawable only when no icon is given. The red, bold, centre-aligned paint built
     * here is used for both the bubble and the plain-text title.
     */
    private VGTitleBitmap getMarkerBitmap(int resourceIdentifier, Bitmap icon) {

        if (icon == null) {
            Drawable drawable = context.getResources().getDrawable(resourceIdentifier);
            icon = AndroidGraphicFactory.convertToBitmap(drawable);
        }
        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setTextAlign(Align.CENTER);
        paintStroke.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        paintStroke.setColor(Color.RED);

        // The zero offset means draw centres the icon exactly on the projected point.
        return new VGTitleBitmap(context.getApplicationContext(), icon, new Point(0, 0), 10.0F, 1, paintStroke);
    }

    /**
     * Rebuilt from the title on every draw when markerType is 0, so it always holds the latest
     * frame's bubble.
     */
    private Bitmap bubble;

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {

        // World size in pixels at this zoom is the tile size shifted left by the zoom level. For
        // example, 256-pixel tiles at zoom 3 give 2048.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double pixelX = MercatorProjection.longitudeToPixelX(this.getLatLong().longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(this.getLatLong().latitude, mapSize);

        double halfBitmapWidth;
        double halfBitmapHeight;
        // A missing icon bitmap raises NullPointerException here. The exception is logged and the
        // marker is not drawn this frame.
        try {
            halfBitmapWidth = this.markerIconBmps.getBitmap().getWidth() / 2f;
            halfBitmapHeight = this.markerIconBmps.getBitmap().getHeight() / 2f;
        } catch (NullPointerException e) {
            Log.e("TAG_DEVELOP", e.getMessage(), e);
            return;
        }

        // Centres the icon on the point in screen space. Example: pixelX 1000, topLeft.x 900, icon
        // 40 wide and offset 0 give left = 1000 - 900 - 20 = 80, so the icon's centre lands at x
        // 100.
        int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + this.markerIconBmps.getIconOffset().x);
        int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + this.markerIconBmps.getIconOffset().y);
        int right = left + this.markerIconBmps.getBitmap().getWidth();
        int bottom = top + this.markerIconBmps.getBitmap().getHeight();

        Rectangle mBitmapRectangle = new Rectangle(left, top, right, bottom);

        // Culls markers whose icon rectangle does not overlap the canvas, which avoids building
        // the bubble for off-screen points.
        Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        if (!canvasRectangle.intersects(mBitmapRectangle)) {
            return;
        }

        canvas.drawBitmap(this.markerIconBmps.getBitmap(), left, top);

        if (markerType == 0) {
            // The bubble is centred horizontally on the icon's centre, and its bottom edge touches
            // the icon's top.
            this.bubble = VGTitleBitmap.getBitmapFromTitle(title, this.markerIconBmps.getPaint());
            canvas.drawBitmap(this.bubble,//
                    (int) (left + halfBitmapWidth - this.bubble.getWidth() / 2),//
                    top - this.bubble.getHeight());
        } else {
            int x = (int) (left + halfBitmapWidth);
            // x is the icon centre, and the paint's CENTER alignment centres the text on it. The
            // baseline drops by half the text height so the text sits vertically centred on the
            // icon.
            int y = (int) (top + halfBitmapHeight + this.markerIconBmps.getPaint().getTextHeight(title) / 2);
            canvas.drawText(title, x, y, this.markerIconBmps.getPaint());
        }
    }

    public LatLong getLatLong() {
        return this.latLong;
    }

    @Override
    public LatLong getPosition() {
        return this.getLatLong();
    }

    /**
     * Shares the instance lock with draw, so a hit test never runs in the middle of a draw of the
     * same marker.
     */
    public synchronized boolean contains(Point viewPosition, Point tapPoint) {
        return getBitmapRectangle(viewPosition).contains(tapPoint);
    }

    /**
     * Spans a full icon width and height on each side of center. A 40×40 icon at (100,100) with
     * zero offset gives the box 60..140 on both axes.
     */
    private Rectangle getBitmapRectangle(Point center) {
        return new Rectangle(
                center.x - (float) this.markerIconBmps.getBitmap().getWidth() + this.markerIconBmps.getIconOffset().x,
                center.y - (float) this.markerIconBmps.getBitmap().getHeight() + this.markerIconBmps.getIconOffset().y,
                center.x + (float) this.markerIconBmps.getBitmap().getWidth() + this.markerIconBmps.getIconOffset().x,
                center.y + (float) this.markerIconBmps.getBitmap().getHeight() + this.markerIconBmps.getIconOffset().y
        );
    }
}
