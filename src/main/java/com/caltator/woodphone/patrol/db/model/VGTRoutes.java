/*
 * Mutable holder for one routes row. toString builds a multi-line summary that formats startData
 * and showTime as dates and asks the VGStorage singleton's helper for this route's event count, so
 * it needs buildInstance to have run and queries the database on each call. toFullString stays
 * local and prints showTime unformatted.
 */
package com.caltator.woodphone.patrol.db.model;

import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.Calendar;

public class VGTRoutes {

	private Long _id;
	
    private String description;
    
    /**
     * Read as a millisecond time by both string methods.
     */
    private Long startData;

    private Integer isCurrent;
    
    private Double startLatitude;
    
    private Double startLongitude;
    
    private Double startAltitude;
    
    private Long showTime;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getStartData() {
		return startData;
	}

	public void setStartData(Long startData) {
		this.startData = startData;
	}

	public Integer getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(Integer isCurrent) {
		this.isCurrent = isCurrent;
	}

	public Double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(Double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public Double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(Double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public Double getStartAltitude() {
		return startAltitude;
	}

	public void setStartAltitude(Double startAltitude) {
		this.startAltitude = startAltitude;
	}
	
	public Long getShowTime() {
		return showTime;
	}
	
	public void setShowTime(Long showTime) {
		this.showTime = showTime;
	}

	@Override
	public String toString() {
		
		Calendar calStartDate = Calendar.getInstance();
		// startData must be set here: a null value fails unboxing with NullPointerException.
		calStartDate.setTimeInMillis(startData);
		String date = VGUtils.formateDate(calStartDate.getTime());
		
		Calendar calShowTime = Calendar.getInstance();
		// A null showTime prints as -1 instead of a date.
		String showTimeStr = "-1";
		if (showTime != null ) {
			calShowTime.setTimeInMillis(showTime);
			showTimeStr = VGUtils.formateDate(calShowTime.getTime());
		}
		
		// Counts events by this route's _id on every toString call; getInstance throws if
		// VGStorage was never built.
		long countAllEvent = VGStorage.getInstance().getDbHelper().countAllEvent(_id);
		
		return "_id=" + _id + "\ndescription=" + description + "\nstartData="
		+ date + "\nisCurrent=" + isCurrent + "\nshowTime="
		+ showTimeStr + "\neventCount=" + countAllEvent;
	}

	public String toFullString() {
		
		Calendar calStartDate = Calendar.getInstance();
		// Same precondition as toString: startData must not be null.
		calStartDate.setTimeInMillis(startData);
		String date = VGUtils.formateDate(calStartDate.getTime());
		
		return "VGTRoutes [_id=" + _id + ", description=" + description
				+ ", startData=" + date + ", isCurrent=" + isCurrent
				+ ", startLatitude=" + startLatitude + ", startLongitude="
				+ startLongitude + ", startAltitude=" + startAltitude
				+ ", showTime=" + showTime + "]";
	}
}
