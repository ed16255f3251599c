/*
 * Mutable holder for one location_event row, with boxed fields so any column value can be null,
 * plus a getter and setter per field. isCurrent has no matching column in the location_event
 * table. toString formats eventtime through VGUtils.formateShortDate and prints the other fields
 * as stored.
 */
package com.caltator.woodphone.patrol.db.model;

import com.caltator.woodphone.patrol.util.VGUtils;

public class VGTLocationEvent {
    
    /**
     * Row id from the _id autoincrement column.
     */
    private Long _id;
    
    private Long eventtime;

    private Integer isCurrent;
    
    private Double latitude;
    
    private Double longitude;

    private Double altitude;
	
	/**
	 * Holds the _id of a route2members row, matching the route2members_id column.
	 */
	private Long route2membersId;
	
	/**
	 * Text uid kept in the member_uid column; the table has no foreign key tying it to members.
	 */
	private String member_uid;
	
	/**
	 * addr maps to a varchar(50) column; bt, gs, rs, az and sd map to same-named integer columns.
	 */
	private String addr;
	private Integer bt;
	private Integer gs;
	private Integer rs;
	private Integer az;
	private Integer sd;
	
	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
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

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Long getRoute2membersId() {
		return route2membersId;
	}

	public void setRoute2membersId(Long route2membersId) {
		this.route2membersId = route2membersId;
	}

	public String getMember_uid() {
		return member_uid;
	}

	public void setMember_uid(String member_uid) {
		this.member_uid = member_uid;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public Integer getAz() {
		return az;
	}

	public void setAz(Integer az) {
		this.az = az;
	}

	public Integer getBt() {
		return bt;
	}

	public void setBt(Integer bt) {
		this.bt = bt;
	}

	public Integer getGs() {
		return gs;
	}

	public void setGs(Integer gs) {
		this.gs = gs;
	}

	public Integer getRs() {
		return rs;
	}

	public void setRs(Integer rs) {
		this.rs = rs;
	}

	public Integer getSd() {
		return sd;
	}

	public void setSd(Integer sd) {
		this.sd = sd;
	}

	@Override
	public String toString() {
		// eventtime goes to VGUtils.formateShortDate, while every other field is concatenated as
		// stored.
		String eventSTime = VGUtils.formateShortDate(eventtime);
		return "VGTLocationEvent [_id=" + _id + ", eventtime=" + eventSTime
				+ ", isCurrent=" + isCurrent + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", altitude=" + altitude
				+ ", route2membersId=" + route2membersId + ", member_uid='"
				+ member_uid + "', addr=" + addr + ", bt=" + bt + ", gs=" + gs
				+ ", rs=" + rs + ", az=" + az + ", sd=" + sd + "]";
	}
}
