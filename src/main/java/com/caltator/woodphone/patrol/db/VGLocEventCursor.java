/*
 * Wraps a list of location events with one forward-only iterator, giving the total count and a
 * has-next/next walk.
 */
package com.caltator.woodphone.patrol.db;

import com.caltator.woodphone.patrol.track.VGLocEvent;

import java.util.Iterator;
import java.util.List;

public class VGLocEventCursor {

	List<VGLocEvent> list;

	Iterator<VGLocEvent> iterator;
	
	public VGLocEventCursor(List<VGLocEvent> list) {
		this.list = list;
		// The iterator is made once here, so a cursor can be walked only once, while count always
		// reports the full list size.
		this.iterator = this.list.iterator();
	}
	
	public int count() {
		return list.size();
	}
	
	public boolean isNext() {
		return iterator.hasNext();
	}
	
	public VGLocEvent next() {
		return iterator.next();
	}
}
