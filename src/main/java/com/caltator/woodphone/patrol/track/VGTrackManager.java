/*
 * Keeps member tracks and user marks drawn as overlays on a Mapsforge MapView. Each track is a
 * polyline layer held in a VGVisibleTrack, keyed by the record id given to addTrack. addTrack must
 * run for an id before redrawTrackWithNewData. The redraw asks the track which points to drop and
 * add, edits the polyline's point list in place, then replaces the bubble or direction marker at
 * the newest point. Marks are paired with their layers in a list so a later call can remove them,
 * and tapping a track marker opens a StationInfoDialog through the owning activity.
 */
package com.caltator.woodphone.patrol.track;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Matrix;
import android.location.Location;
import android.widget.ImageView;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.activity.Utils;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.dialog.StationInfoDialog;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.mapviewext.VGTitleMarker;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

@SuppressWarnings({"deprecation"})
public class VGTrackManager {
    // Parallel palettes: index i of colors goes with index i of widths, and generateColorIndex
    // checks that both have the same length.
    static private Color[] colors={ Color.RED, Color.BLACK, Color.BLUE };
    static private float[] widths={ 2.5f, 2f, 2.2f };
    // Static, so every manager instance shares one rotation; it holds the next index
    // generateColorIndex hands out.
    static private int color_ix=0;

    // Visible tracks keyed by the record id that addTrack reads from get_id(); every other lookup
    // uses the same key.
    Map<Long,VGVisibleTrack> tracks =new HashMap<>();
    // Marks currently drawn, in the order of the last list drawn; isExistNewMarks compares
    // position by position against this order.
    List<VGMapMark> mapMarks=new ArrayList<>();

    private MapView mapView;
    private ImageView directionImageView;
    private VGMapsforgeActivity track_activity;

    // ==============================   create
    public VGTrackManager(Context context, MapView mapView, Object roadManager, ImageView directionImageView,VGMapsforgeActivity track_activity){
        // Only the map view, the shared ImageView that direction markers are rendered from, and
        // the activity that hosts dialogs and marker titles are kept.
        this.mapView=mapView;
        this.directionImageView=directionImageView;
        this.track_activity=track_activity;
    }

    // ==============================   track
    public static int generateColorIndex() {
        if(colors.length!=widths.length){
            throw new NullPointerException("colors.length != widths.length");
        }
        // Wraps the cursor, so with three colors successive calls return 0, 1, 2, then the cursor
        // reaches 3 and the fourth call returns 0.
        if(color_ix>=colors.length){
            color_ix=0;
        }
        int retVal= color_ix;
        color_ix++;
        return retVal;
    }

    // Time of the newest event currently shown for that key, or null when the key has no track or
    // its track shows nothing.
    public Long getLastEventTimeFromTrack(Long memberId) {
        VGVisibleTrack visibleTrack = tracks.get(memberId);
        if( visibleTrack == null ) {
            return null;
        }

        return visibleTrack.getLastEventTimeFromTrack();
    }

    // Same lookup as above, but returns the newest shown event itself.
    public VGLocEvent getLastEventFromTrack(Long memberId) {
        VGVisibleTrack visibleTrack = tracks.get(memberId);
        if( visibleTrack == null ) {
            return null;
        }

        return visibleTrack.getLastEventPointFromTrack();
    }

    // Keys without a track are ignored without any error.
    public void setLastPointTime(Long memberId, Long time) {
        VGVisibleTrack visibleTrack = tracks.get(memberId);
        if( visibleTrack == null ) {
            return;
        }

        visibleTrack.setLastPointTime(time);
    }

    // Null when the key has no track or no time was ever set, because VGVisibleTrack keeps
    // Long.MIN_VALUE as its unset marker.
    public Long getLastPointTime(Long memberId) {
        VGVisibleTrack visibleTrack = tracks.get(memberId);
        if( visibleTrack == null ) {
            return null;
        }

        return visibleTrack.getLastPointTime();
    }

    public void addTrack(VGTRoute2members r2m) {
        Long r2mId = r2m.get_id();

        int colorIndex;
        // A stored color is used only when it is a valid palette index (0 to 2). Null, negative or
        // too-large values take the next rotating color instead: for example, a stored 7 falls
        // back to generateColorIndex().
        if( r2m.getColor()!=null && r2m.getColor() >= 0 && r2m.getColor()<colors.length ){
            colorIndex = r2m.getColor();
        }else{
            colorIndex = generateColorIndex();
        }

        if( r2m.getLine_width()!=null && r2m.getLine_width().doubleValue() != 0 ){
            r2m.getLine_width().floatValue();
        }

        Color trackColor = colors[colorIndex];

        // The stroke is set to 3 here, whatever the palette width or the record's line width.
        int width = 3;
        Polyline polyline = new Polyline(createPaint(AndroidGraphicFactory.INSTANCE.createColor(trackColor), width, Style.STROKE), AndroidGraphicFactory.INSTANCE);
        VGVisibleTrack newTrack = new VGVisibleTrack(polyline);


        // Stores the record's own color value, not the resolved palette index.
        newTrack.setColor(r2m.getColor());
        // A null width keeps the track's default width.
        if (r2m.getLine_width() != null) newTrack.setWidth(r2m.getLine_width().floatValue());

        // The polyline enters the layers with no points; redrawTrackWithNewData fills its point
        // list later.
        Layers layers = mapView.getLayerManager().getLayers();
        layers.add(polyline);

        tracks.put(r2mId, newTrack);
    }

    // Takes an Android ARGB int, as returned by AndroidGraphicFactory.createColor, and builds a
    // Mapsforge paint from it.
    Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    // True once addTrack has registered this id.
    public boolean checkTrack(Long r2mId) {
        VGVisibleTrack track = tracks.get(r2mId);
        return (track != null);
    }

    // Removes each track's polyline and any bubble or direction marker from the layers, then
    // forgets every track, so a later redraw needs addTrack again. Marks are left in place.
    public void clearMapFromAllTracks() {
        Layers layers = mapView.getLayerManager().getLayers();

        Collection<VGVisibleTrack> collection = tracks.values();
        for( VGVisibleTrack track : collection )
        {
            Polyline polyline = track.getPolyline();
            layers.remove(polyline);

            Layer bubbleMarker = track.getBubbleMarker();
            if( bubbleMarker != null ) {
                layers.remove(bubbleMarker);
            }

            Layer directionMarker = track.getDirectionMarker();
            if( directionMarker != null ) {
                layers.remove(directionMarker);
            }
        }

        tracks.clear();

        // One redraw after all removals instead of one per layer.
        mapView.getLayerManager().redrawLayers();
    }

    private void ____DRAW_HERE___() {
    }

    // ==============================   ⇓⇓⇓⇓⇓ draw_track ⇓⇓⇓⇓⇓⇓
    public void redrawTrackWithNewData(Long r2mId, List<VGLocEvent> trackData) throws Exception {
        VGMapConfig mapConfig = VGPatrolApplication.instance().getMapConfig();
        // r2mId must already be registered by addTrack, because the lookup result is used without
        // a null check.
        VGVisibleTrack	track			= tracks.get(r2mId);
        // Fills the track's add and delete lists and moves its shown window; the lists below are
        // only valid after this call.
        track.makeTrackDataForVisualizationInMap(trackData);

        Polyline	polyline		= track.getPolyline();
        // The polyline's own point list is edited in place, so the changes appear at the redraw at
        // the end.
        List<LatLong> latLongs	= polyline.getLatLongs();

        List<VGLocEvent> forDeleting		= track.getForDeletingTrackData();
        for( VGLocEvent event : forDeleting )
        {
            // List.remove uses LatLong equality, so each call drops the first point with equal
            // coordinates.
            latLongs.remove(event.getLatLong());
        }

        List<VGLocEvent>	forAdding		= track.getForAddingTrackData();
        // Ends as the newest added event, or stays null when the batch added nothing.
        VGLocEvent lastAddingEvent = null;
        for( VGLocEvent event : forAdding )
        {
            latLongs.add( event.getLatLong() );
            lastAddingEvent = event;
        }

        // With info shown, markers are replaced only when new points arrived. With info off, any
        // existing markers are taken off the map.
        if( mapConfig.isShowInfo() )
        {
            if( !forAdding.isEmpty() )
            {
                // Both old markers are removed because the new one may be of the other kind.
                Layer bubbleMarkerForDel = track.getBubbleMarker();
                if( bubbleMarkerForDel != null ) {
                    mapView.getLayerManager().getLayers().remove(bubbleMarkerForDel);
                }

                Layer directionMarkerForDel = track.getDirectionMarker();
                if( directionMarkerForDel != null ) {
                    mapView.getLayerManager().getLayers().remove(directionMarkerForDel);
                }

                if( !latLongs.isEmpty() )
                {
                    // Events that Utils.isDirectionMarker accepts get an arrow or cross drawn at
                    // the event's own location. The others get a colored bubble at the polyline's
                    // last point.
                    if (Utils.isDirectionMarker(lastAddingEvent)) {
                        Location loc = Utils.makeLocation(lastAddingEvent);
                        String[] markerinfo = makeTextForLastPointOnTrackBubble(lastAddingEvent);
                        Layer newDirectionMarker = createDirectionMarker(mapView.getContext(), directionImageView, loc, markerinfo);

                        mapView.getLayerManager().getLayers().add(newDirectionMarker);
                        track.setDirectionMarker(newDirectionMarker);
                    }
                    else {
                        LatLong last = latLongs.get(latLongs.size() - 1);

                        String[] bubbleText = makeTextForLastPointOnTrackBubble(lastAddingEvent);
                        // The icon color follows the event's rs and gs values, as worked out in
                        // calcLastPointMarker.
                        int markerResId = calcLastPointMarker(lastAddingEvent);

                        Layer newBubbleMarker = createTappableBubbleMarker(mapView.getContext(), markerResId, new LatLong(last.getLatitude(), last.getLongitude()), mapView, bubbleText);
                        mapView.getLayerManager().getLayers().add(newBubbleMarker);
                        track.setBubbleMarker(newBubbleMarker);
                    }
                }
            }
        }
        else
        {
            Layer bubbleMarkerForDel = track.getBubbleMarker();
            if( bubbleMarkerForDel != null ) {
                mapView.getLayerManager().getLayers().remove(bubbleMarkerForDel);
            }

            Layer directionMarkerForDel = track.getDirectionMarker();
            if( directionMarkerForDel != null ) {
                mapView.getLayerManager().getLayers().remove(directionMarkerForDel);
            }
        }

        // ⇓⇓⇓⇓⇓⇓ redraw
        mapView.getLayerManager().redrawLayers();
    }

    // Joins address, member uid, bt, gs, rs and sd with semicolons and splits them back, normally
    // into six fields with the member uid at index 1, which markers use as their title. Null
    // values become the text "null". A semicolon inside a value adds fields, and String.split
    // drops trailing empty fields.
    private String[] makeTextForLastPointOnTrackBubble(VGLocEvent lastAddingEvent){
        if( lastAddingEvent == null ) {
            return null;
        }

        VGTLocationEvent event = lastAddingEvent.getTEvent();
        if( event == null ) {
            return null;
        }

        String text = "" + event.getAddr() + ";";
        text += event.getMember_uid() + ";";
        text += event.getBt() + ";";
        text += event.getGs() + ";";
        text += event.getRs() + ";";
        text += event.getSd();

        return text.split("[;]");
    }

    // Red by default; rs 5 gives yellow when gs is 0 and green otherwise. For example, rs=5 and
    // gs=0 yields marker_yellow, while rs=3 stays marker_red.
    private int calcLastPointMarker(VGLocEvent lastAddingEvent){
        int resId = R.drawable.marker_red;

        if( lastAddingEvent == null ) {
            return resId;
        }

        VGTLocationEvent event = lastAddingEvent.getTEvent();
        if( event == null ) {
            return resId;
        }

        Integer rs = event.getRs();
        if( rs == 5 ) {
            if( event.getGs() == 0 ) {
                resId = R.drawable.marker_yellow;
            }
            else {
                resId = R.drawable.marker_green;
            }
        }

        return resId;
    }

    private void ____MARKS_DRAW_HERE___() {
    }
    // ==============================   ⇑⇑⇑⇑⇑ draw_track ⇑⇑⇑⇑⇑⇑


    // ==============================   ⇓⇓⇓⇓⇓ marks ⇓⇓⇓⇓⇓⇓
    public void drawAllMarksOnMap(List<VGTMarks> marksList) {
        // Redraws only when the marks differ from what is drawn, by count or by id in order.
        if( !isExistNewMarks(marksList) ) {
            return;
        }

        // All marks are rebuilt from scratch instead of changing only the ones that differ.
        deleteAllMarksFromMap();

        for(VGTMarks tmark : marksList ) {
            // String.format uses the default locale here, so the decimal separator follows the
            // device settings.
            String lat = String.format("Широта: %.4f", tmark.getLatitude());
            String lon = String.format("Долгота: %.4f", tmark.getLongitude());
            String date = "Время: "+VGUtils.formateMapDate(tmark.getEventtime());
            String bubbleText = tmark.getNote()+"\n"+
                                lat+"\n"+
                                lon+"\n"+
                                date;

            int markerResId = R.drawable.filled_flag_32;

            // Uses the Utils variant, which takes one multi-line text, unlike this class's
            // createTappableBubbleMarker, which takes the split field array.
            Marker newBubbleMarker = Utils.createTappableBubbleMarker(mapView.getContext(), markerResId, new LatLong(tmark.getLatitude(), tmark.getLongitude()), mapView, bubbleText);
            mapView.getLayerManager().getLayers().add(newBubbleMarker);

            // Pairs the record with its layer so deleteAllMarksFromMap can remove it and
            // isExistNewMarks can compare ids.
            VGMapMark newMapMark = new VGMapMark(tmark, newBubbleMarker);
            mapMarks.add(newMapMark);
        }
    }

    // Any change in count or in id at any position counts as new. For example, drawn ids [4,7]
    // against new [4,9] return true at index 1, and the same ids in another order also return
    // true.
    private boolean isExistNewMarks(List<VGTMarks> marksList) {
        if ( marksList.size() != mapMarks.size() ) return true;
        for (int i = 0; i < marksList.size(); i++)
            if ( !marksList.get(i).get_id().equals(mapMarks.get(i).getTMark().get_id()) ) return true;
        return false;
    }

    public void deleteAllMarksFromMap() {
        for(VGMapMark tmark : mapMarks) {
            mapView.getLayerManager().getLayers().remove(tmark.getMarker());
        }

        mapMarks.clear();
    }

    // Turns the shared ImageView into a bitmap showing an arrow rotated by the location's bearing,
    // or a cross when no bearing is known. marktext needs at least two elements because element 1
    // becomes the title.
    public Layer createDirectionMarker(Context c, ImageView iv, Location location, final String[] marktext) {
        if (location.hasBearing()) {
            float bearing = location.getBearing();
            iv.setImageResource(R.drawable.arrow);
            Matrix matrix = new Matrix();
            iv.setScaleType(ImageView.ScaleType.MATRIX);
            // The pivot is the view's current centre, so a view that has not been laid out yet
            // (size 0) rotates about its corner.
            matrix.postRotate(bearing, iv.getWidth()/2f, iv.getHeight()/2f);
            iv.setImageMatrix(matrix);
        } else {
            iv.setImageResource(R.drawable.cross);
        }

        // The snapshot is taken now, and every later call reuses and overwrites the same view.
        Bitmap bitmap = Utils.viewToBitmap(c, iv);
        final LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
        return new VGTitleMarker(track_activity, marktext[1], latLong, bitmap) {
            @Override
            public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                // Only taps inside the marker's bounds open the dialog and return true; other taps
                // return false so other layers can handle them.
                if (contains(viewPosition, tapPoint)) {
                    FragmentManager fm = VGTrackManager.this.track_activity.getFragmentManager();
                    StationInfoDialog info_dlg = new StationInfoDialog(marktext, latLong);
                    info_dlg.setStyle(0, R.style.dialog);
                    info_dlg.show(fm, "station_info");
                    return true;
                }
                return false;
            }
        };
    }

    // Gives back the stored location event of the given event, or null when either one is null.
    private VGTLocationEvent getEventForTrackBubble(VGLocEvent lastAddingEvent) {
        if( lastAddingEvent == null ) {
            return null;
        }

        VGTLocationEvent event = lastAddingEvent.getTEvent();
        if( event == null ) {
            return null;
        }

        return event;
    }

    public Layer createTappableBubbleMarker(Context c, int resourceIdentifier, final LatLong latLong, MapView mapView, final String[] bubbleText) {
        // bubbleText must be non-null with at least two elements; the title is element 1.
        return new VGTitleMarker(track_activity, bubbleText[1], latLong, resourceIdentifier) {
            @Override
            public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                // Same tap handling as the direction marker, but the icon comes from a drawable
                // resource id instead of a rendered view.
                if (contains(viewPosition, tapPoint)) {
                    FragmentManager fm = VGTrackManager.this.track_activity.getFragmentManager();
                    StationInfoDialog info_dlg = new StationInfoDialog(bubbleText, latLong);
                    info_dlg.setStyle(0, R.style.dialog);
                    info_dlg.show(fm, "station_info");
                    return true;
                }
                return false;
            }
        };
    }
}
