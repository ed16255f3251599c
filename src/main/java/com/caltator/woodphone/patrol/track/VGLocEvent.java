/*
 * Wraps a stored location event and builds its coordinates into a LatLong once, in the
 * constructor. The longitude, latitude and time getters read the wrapped event on every call. The
 * constructor reads the event immediately, so it must not be null.
 */
package com.caltator.woodphone.patrol.track;

import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;

import org.mapsforge.core.model.LatLong;

public class VGLocEvent {

	private VGTLocationEvent tevent;

	private final LatLong latLong;

	public VGTLocationEvent getTEvent() {
		return tevent;
		}
	   
	public VGLocEvent( VGTLocationEvent tevent ) {
		this.tevent = tevent;
		this.latLong = new LatLong( tevent.getLatitude(), tevent.getLongitude() );
		}

	public LatLong getLatLong() {
		return this.latLong;
		}	

	public Double getLongitude() {
		return this.tevent.getLongitude();
		}	

	public Double getLatitude() {
		return this.tevent.getLatitude();
		}	
	
	public Long getTime() {
		return this.tevent.getEventtime();
		}

	@Override
	public String toString() {
		return "VGLocEvent [tevent=" + tevent + "]";
		}

	}
