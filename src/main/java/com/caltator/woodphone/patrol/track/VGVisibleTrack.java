/*
 * Holds one track's state on the map: its polyline, its last-point markers and a sliding window of
 * the events shown, capped by the configured maximum. Each call to
 * makeTrackDataForVisualizationInMap takes a new batch, moves the window, and leaves two lists
 * describing the change. One list holds the old events to drop from the front; the other holds the
 * new events to append. The manager reads both right after the call and applies them to the
 * polyline. The newest entry in the window also answers last-event queries.
 */
package com.caltator.woodphone.patrol.track;

import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.util.VGConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;

// ==================    VGVisibleTrack
public class VGVisibleTrack {
    int				color           =0;
    float			width           =2;
    /**
     * Events currently shown, oldest first; the polyline's points mirror this window.
     */
    List<VGLocEvent>inMapTrackData  =new ArrayList<>();
    /**
     * Replaced on every batch, so these two lists describe only the latest one and must be read
     * before the next call.
     */
    List<VGLocEvent>forAddingTrackData=new ArrayList<>();
    List<VGLocEvent>forDeletingTrackData=new ArrayList<>();

    Layer   bubbleMarker;
    Layer   directionMarker;

    Polyline polyline;

    /**
     * Long.MIN_VALUE means "never set", which getLastPointTime turns into null.
     */
    long lastPointTime	= Long.MIN_VALUE;

    public VGVisibleTrack(Polyline polyline){
        this.polyline=polyline;
    }

    public Layer getBubbleMarker() {
        return bubbleMarker;
    }

    public void setBubbleMarker(Layer bubbleMarker) {
        this.bubbleMarker = bubbleMarker;
    }

    public Layer getDirectionMarker() {
        return directionMarker;
    }

    public void setDirectionMarker(Layer directionMarker) {
        this.directionMarker = directionMarker;
    }

    public Polyline getPolyline(){
        return polyline;
    }

    public List<VGLocEvent> getForDeletingTrackData() {
        return forDeletingTrackData;
    }

    public List<VGLocEvent> getForAddingTrackData() {
        return forAddingTrackData;
    }

    // на вход - набор событий, на выходе массивы удаляемых и добавляемых точек
    public void makeTrackDataForVisualizationInMap(List<VGLocEvent> newTrackData ){
        VGMapConfig mapConfig = VGPatrolApplication.instance().getMapConfig();

        // New lists each call, so lists handed out earlier keep the previous batch's contents.
        forAddingTrackData=null;
        forDeletingTrackData=null;

        forAddingTrackData  =new ArrayList<>();
        forDeletingTrackData=new ArrayList<>();

        VGConfiguration.instance();

        int curSize = inMapTrackData.size();
        int addSize = newTrackData.size();
        int max = mapConfig.getMaxVisualEventInMap();

        // Example with max 100: 30 shown plus 50 new fit, so all 50 are appended and nothing is
        // deleted.
        if( curSize+addSize <= max ){ // проще всего
            inMapTrackData.addAll(newTrackData);
            forAddingTrackData.addAll(newTrackData);
            forDeletingTrackData.clear();
            return;

        }
        // проверяем что все данные надо вырезать - то есть от нового набора надо взять количество - ровно то что может влезть на карту
        if( addSize > max ){
            // новых данных хватает, чтобы заполнить карту полностью - то, что уже было на карте, надо все заменить
            forDeletingTrackData	=inMapTrackData;
            // Example with max 100 and 150 new events: every shown event is deleted, and only new
            // events 50 to 149 are kept and added.
            inMapTrackData	    =new ArrayList<>();

            int start = addSize - max;
            int inew=0;
            for(int i=start; i<addSize; i++){
                inMapTrackData.add(inew++, newTrackData.get(i));
            }
            forAddingTrackData  =inMapTrackData;

        }else{
            // дошли сюда - значит нового не так уж много и надо вырезать со старого

            // проверяем границы
            if( curSize+addSize <= max ){
                throw new NullPointerException("I don't know what happen :(((");
            }

            // Example with max 100, 80 shown and 50 new: keep is 50, so the oldest 30 shown events
            // are deleted, the newest 50 stay, and all 50 new ones follow them.
            List<VGLocEvent> oldTrackData=inMapTrackData;

            inMapTrackData		=new ArrayList<>();
            forDeletingTrackData=new ArrayList<>();

            int keep=max-addSize; // сколько старых точек оставить - от конца
            int i;
            for(i=0; i< curSize-keep; i++){
                forDeletingTrackData.add( oldTrackData.get(i) );
            }
            for(; i< curSize; i++){
                inMapTrackData.add( oldTrackData.get(i) );
            }

            for(i=0; i<addSize; i++){
                inMapTrackData.add(newTrackData.get(i));
            }

            forAddingTrackData  .addAll(newTrackData);
        }
    }

    public void setColor(int color){
        this.color=color;
    }
    public void setWidth(float width){
        this.width=width;
    }

    /**
     * Null when nothing is shown; otherwise the time of the newest event in the window.
     */
    public Long getLastEventTimeFromTrack() {
        int size = inMapTrackData.size();
        if( size == 0 ) {
            return null;
        }

        VGLocEvent lastEvent = inMapTrackData.get(size - 1);
        long time = lastEvent.getTime();
        return time;
    }

    public VGLocEvent getLastEventPointFromTrack() {
        int size = inMapTrackData.size();
        if( size == 0 ) {
            return null;
        }

        VGLocEvent lastEvent = inMapTrackData.get(size - 1);
        return lastEvent;
    }

    public Long getLastPointTime() {
        if( lastPointTime == Long.MIN_VALUE )
        {
            return null;
        }

        return lastPointTime;
    }

    public void setLastPointTime(long lastPointTime) {
        this.lastPointTime = lastPointTime;
    }
}
