/*
 * Mutable holder for one marks row, with boxed fields that may be null and a getter and setter for
 * each. isCurrent has no matching column in the marks table. toString formats eventtime through
 * VGUtils.formateShortDate and prints the rest as stored.
 */
package com.caltator.woodphone.patrol.db.model;

import com.caltator.woodphone.patrol.util.VGUtils;

public class VGTMarks {
    
	private Long _id;
	
	private Double altitude;
	
	private Long eventtime;
	
	private Integer isCurrent;
	
	private Double latitude;
	
	private Double longitude;
	
    /**
     * Text uid matching the marks.member_uid column, not a members _id.
     */
    private String member_uid;
    
    /**
     * Maps to note, a varchar(10000) column.
     */
    private String note;
    
	/**
	 * Holds a routes _id, matching the marks.routes_id reference.
	 */
	private Long routes_id;
	
    /**
     * Maps to type, a varchar(20) column.
     */
    private String type;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Long getEventtime() {
		return eventtime;
	}

	public void setEventtime(Long eventtime) {
		this.eventtime = eventtime;
	}

	public Integer getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(Integer isCurrent) {
		this.isCurrent = isCurrent;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getMember_uid() {
		return member_uid;
	}

	public void setMember_uid(String member_uid) {
		this.member_uid = member_uid;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getRoutes_id() {
		return routes_id;
	}

	public void setRoutes_id(Long routes_id) {
		this.routes_id = routes_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    @Override
    public String toString() {
    	// Only eventtime is formatted; note and type print raw.
    	String eventSTime = VGUtils.formateShortDate(eventtime);
    	return "VGTMarks [_id=" + _id + ", eventtime=" + eventSTime
				+ ", isCurrent=" + isCurrent + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", altitude=" + altitude
				+ ", routes_id=" + routes_id + ", member_uid='" + member_uid
				+ "', note=" + note + ", type=" + type + "]";
    }
}
