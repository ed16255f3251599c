/*
 * Holds the map view's display and event-replay settings as one mutable object with preset
 * defaults, with no I/O and no validation, so each setter stores exactly what it receives. The
 * accessors from isRealTimeRoute onward are synchronized on the instance, so reads and writes of
 * those fields are serialized and visible across threads. The first group (centering, marks,
 * routes, info, event count) uses plain accessors and has no such guarantee.
 */
package com.caltator.woodphone.patrol.map;

/**
 * Класс для хранения настроечных параметров
 */
public class VGMapConfig {

    private boolean isCenterMap = true;
    /**
     * Among the display flags, only marks start hidden; centering, own route, other route and info
     * start enabled.
     */
    private boolean isShowMarks = false;
    private boolean isShowOwnRoute = true;
    private boolean isShowOtherRoute = true;
    private boolean isShowInfo = true;
    /**
     * Unlike the other settings this is boxed, so it can be set to null, and any caller that
     * unboxes it would then throw NullPointerException.
     */
    private Integer maxVisualEventInMap = 10;

    private boolean isAutoScrolling = true ;
    private boolean isAscDirection = true ;
    /**
     * Both of these flags start false and change only through their synchronized setters.
     */
    private boolean isShowAllTrackFromB2E = false;
    private boolean isResetShowTime = false;

    // задержка между показом соседних событий
    private long autoDelay = 1500;
    // период автопоказа
    private long autoPeriod = 100;

    private long selectEventDeltaT = 1000 * 30; //  30 sec
    /**
     * Limit and offset default to 20 and 0; nothing here bounds them, so zero or negative values
     * are stored unchanged.
     */
    private int selectEventLimit = 20;
    private int selectEventOffset = 0;

    private boolean isRealTimeRoute = true; // по умолчанию режим ONLINE


    public Integer getMaxVisualEventInMap() {
        return maxVisualEventInMap;
    }

    public void setMaxVisualEventInMap(Integer maxVisualEventInMap) {
        this.maxVisualEventInMap = maxVisualEventInMap;
    }

    public boolean isCenterMap() {
        return isCenterMap;
    }

    public void setCenterMap(boolean centerMap) {
        isCenterMap = centerMap;
    }

    public boolean isShowInfo() {
        return isShowInfo;
    }

    public void setShowInfo(boolean showInfo) {
        isShowInfo = showInfo;
    }
    public boolean isShowMarks() {
        return isShowMarks;
    }

    public void setShowMarks(boolean showMarks) {
        isShowMarks = showMarks;
    }

    public boolean isShowOtherRoute() {
        return isShowOtherRoute;
    }

    public void setShowOtherRoute(boolean showOtherRoute) {
        isShowOtherRoute = showOtherRoute;
    }

    public boolean isShowOwnRoute() {
        return isShowOwnRoute;
    }

    public void setShowOwnRoute(boolean showOwnRoute) {
        isShowOwnRoute = showOwnRoute;
    }

    public synchronized boolean isRealTimeRoute() {
        return isRealTimeRoute;
    }

    public synchronized void setRealTimeRoute(boolean realTimeRoute) {
        isRealTimeRoute = realTimeRoute;
    }

    public synchronized boolean isResetShowTime() {
        return isResetShowTime;
    }

    public synchronized void setResetShowTime(boolean resetShowTime) {
        isResetShowTime = resetShowTime;
    }

    /**
     * This method and setConfigForCloseRoute make the same two assignments, turning on
     * auto-scrolling in ascending direction. Delay, period and selection settings are left as they
     * were.
     */
    public synchronized void setConfigForActiveRoute() {
          this.isAutoScrolling = true;
          this.isAscDirection = true;
    }

    public synchronized void setConfigForCloseRoute() {
          this.isAutoScrolling = true;
          this.isAscDirection = true;
    }

    public synchronized boolean isAutoScrolling() {
        return isAutoScrolling;
    }

    public synchronized void setAutoScrolling(boolean autoScrolling) {
        isAutoScrolling = autoScrolling;
    }

    public synchronized boolean isAscDirection() {
        return isAscDirection;
    }

    public synchronized void setAscDirection(boolean ascDirection) {
        isAscDirection = ascDirection;
    }

    public synchronized boolean isShowAllTrackFromB2E() {
        return isShowAllTrackFromB2E;
    }

    public synchronized void setShowAllTrackFromB2E(boolean showAllTrackFromB2E) {
        isShowAllTrackFromB2E = showAllTrackFromB2E;
    }

    public synchronized long getAutoDelay() {
        return autoDelay;
    }

    public synchronized void setAutoDelay(long autoDelay) {
        this.autoDelay = autoDelay;
    }

    public synchronized long getAutoPeriod() {
        return autoPeriod;
    }

    public synchronized void setAutoPeriod(long autoPeriod) {
        this.autoPeriod = autoPeriod;
    }

    public synchronized long getSelectEventDeltaT() {
        return selectEventDeltaT;
    }

    public synchronized void setSelectEventDeltaT(long selectEventDeltaT) {
        this.selectEventDeltaT = selectEventDeltaT;
    }

    public synchronized int getSelectEventLimit() {
        return selectEventLimit;
    }

    public synchronized void setSelectEventLimit(int selectEventLimit) {
        this.selectEventLimit = selectEventLimit;
    }

    public synchronized int getSelectEventOffset() {
        return selectEventOffset;
    }

    public synchronized void setSelectEventOffset(int selectEventOffset) {
        this.selectEventOffset = selectEventOffset;
    }
}
