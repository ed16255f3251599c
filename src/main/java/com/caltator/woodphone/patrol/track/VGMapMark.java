/*
 * Keeps a stored map mark together with its map Marker overlay. The coordinate and time getters
 * read the stored mark on every call. Neither reference is checked for null when set.
 */
package com.caltator.woodphone.patrol.track;

import com.caltator.woodphone.patrol.db.model.VGTMarks;

import org.mapsforge.map.layer.overlay.Marker;

public class VGMapMark {

	private VGTMarks tmark;

	private Marker marker;

	public VGTMarks getTMark() {
		return tmark;
		}
	
	public Marker getMarker() {
		return marker; 
		}
	
	public VGMapMark( VGTMarks tmark, Marker marker ) {
		this.tmark = tmark;
		this.marker = marker; 
		}

	public Double getLongitude() {
		return this.tmark.getLongitude();
		}	

	public Double getLatitude() {
		return this.tmark.getLatitude();
		}	
	
	public Long getTime() {
		return this.tmark.getEventtime();
		}

	@Override
	public String toString() {
		return "VGLocEvent [tmark=" + tmark + "]";
		}

	}
