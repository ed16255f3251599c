/*
 * Mutable holder for one route2members row, pairing a route id with a member id and carrying a
 * color and line width.
 */
package com.caltator.woodphone.patrol.db.model;

public class VGTRoute2members {
    
    private Long _id;
    
	private Long routes_id;
	
	private Long members_id;
	
	/**
	 * Stored in the integer color column.
	 */
	private Integer color;
	
	/**
	 * Stored in the real line_width column.
	 */
	private Double line_width;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Long getRoutes_id() {
		return routes_id;
	}

	public void setRoutes_id(Long routes_id) {
		this.routes_id = routes_id;
	}

	public Long getMembers_id() {
		return members_id;
	}

	public void setMembers_id(Long members_id) {
		this.members_id = members_id;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public Double getLine_width() {
		return line_width;
	}

	public void setLine_width(Double line_width) {
		this.line_width = line_width;
	}
    
	/**
	 * Prints only the link id and member id, leaving out route, color and width.
	 */
	public String toStringSmall() {
        return "VGTRoute2members [_id=" + _id + ", members_id="
                + members_id + "]";
	}
}
