/*
 * Keeps one process-wide VGStorage that owns a VGDBHelper and turns stored location events into
 * VGLocEvent lists. buildInstance must run with a Context before getInstance, which throws until
 * then. queryLocEvents and queryLocEventsInDeltaT read a helper cursor row by row, wrap each
 * VGTLocationEvent and close the cursor. query instead pages a list from VGDbSupport and returns
 * it as a VGLocEventCursor.
 */
package com.caltator.woodphone.patrol.db;

import android.content.Context;

import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.track.VGLocEvent;

import java.util.ArrayList;
import java.util.List;

public class VGStorage {

	/**
	 * Set by buildInstance; the public no-argument constructor builds an object whose dbHelper
	 * stays null.
	 */
	private static VGStorage storage;

	private VGDBHelper dbHelper;

	private Context context;

	public VGStorage() {
	}

	private VGStorage(Context context) {
		this.context = context;
		dbHelper = new VGDBHelper(this.context);
	}

	/**
	 * Only the first call creates the instance; later calls return it and ignore their Context.
	 */
	public static synchronized VGStorage buildInstance(Context context) {
		if (VGStorage.storage == null) {
			VGStorage.storage = new VGStorage(context);
		}
		return VGStorage.storage;
	}
	
	/**
	 * Throws NullPointerException until buildInstance has stored an instance.
	 */
	public static synchronized VGStorage getInstance() {
		if (VGStorage.storage == null) {
			throw new NullPointerException("VGStorage.storage instance is NULL");
		} else {
			return VGStorage.storage;
		}
	}

	public VGDBHelper getDbHelper() {
		return dbHelper;
	}

	public void initDB() {
		dbHelper.initDB();
	}

	public List<VGLocEvent> queryLocEvents(Long r2mId, long time, int off, int lim, boolean isAsc) {
		List<VGLocEvent> resultList = new ArrayList<VGLocEvent>();

		VGDBHelper.VGLocationEventCursor cursor = dbHelper.selectLocationEvent(r2mId, time, off, lim, isAsc);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				VGTLocationEvent location = cursor.getLocationEvent();

				VGLocEvent locEvent = new VGLocEvent(location);

				resultList.add(locEvent);
			}
		}

		// Reached after the loop whether or not any row was read.
		cursor.close();

		return resultList;
	}
	
	/**
	 * Same as queryLocEvents but selects events between time and time2 through selectLocEventInDeltaT.
	 */
	public List<VGLocEvent> queryLocEventsInDeltaT(Long r2mId, long time, long time2, int off, int lim, boolean isAsc) {
		List<VGLocEvent> resultList = new ArrayList<VGLocEvent>();

		VGDBHelper.VGLocationEventCursor cursor = dbHelper.selectLocEventInDeltaT(r2mId, time, time2, off, lim, isAsc);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				VGTLocationEvent location = cursor.getLocationEvent();

				VGLocEvent locEvent = new VGLocEvent(location);

				resultList.add(locEvent);
			}
		}

		cursor.close();

		return resultList;
	}

	/**
	 * Pages the list fetched from VGDbSupport: with 10 events, offset 2 and limit 3 give items 2
	 * to 4, and offset 8 with limit 5 gives items 8 and 9. A negative offset gives an empty
	 * cursor, and non-empty results are subList views of the fetched list.
	 */
	public VGLocEventCursor query(Long memberId, int time, int offset, int limit, boolean isAscOrder) {
		List<VGLocEvent> resultList = new ArrayList<VGLocEvent>();

		if (isAscOrder) {

			// Ascending order rejects a time, or time plus offset, at or past VGDbSupport.maxTime
			// with an empty cursor before any fetch.
			if (time >= VGDbSupport.maxTime || time + offset >= VGDbSupport.maxTime) {
				return new VGLocEventCursor(resultList);
			}

			List<VGLocEvent> locEventList = VGDbSupport.getLocEventList(memberId, time, isAscOrder);

			int size = locEventList.size();

			if (offset < 0 || offset >= VGDbSupport.maxTime) {
				return new VGLocEventCursor(new ArrayList<VGLocEvent>());
			}

			if (offset + limit < size) {
				resultList = locEventList.subList(offset, offset + limit);
			} else {
				// An offset of size or more gives an empty list.
				resultList = locEventList.subList(Math.min(offset, size), size);
			}

		} else {

			// Descending order rejects only a negative time before fetching.
			if (time < 0) {
				return new VGLocEventCursor(resultList);
			}

			List<VGLocEvent> locEventList = VGDbSupport.getLocEventList(memberId, time, isAscOrder);

			int size = locEventList.size();

			if (offset < 0 || offset >= VGDbSupport.maxTime) {
				return new VGLocEventCursor(new ArrayList<VGLocEvent>());
			}

			if (offset + limit < size) {
				resultList = locEventList.subList(offset, offset + limit);
			} else {
				resultList = locEventList.subList(Math.min(offset, size), size);
			}
		}

		return new VGLocEventCursor(resultList);
	}
}
