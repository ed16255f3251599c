package com.caltator.woodphone.patrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.caltator.woodphone.patrol.db.model.VGDBModel;
import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.db.model.VGTMarks;
import com.caltator.woodphone.patrol.db.model.VGTMembers;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;

/**
 * Opens the "pathfinder.db" database and holds every SQL read and write for marks, location
 * events, routes, members and route-to-member links; callers own and must close any wrapped cursor
 * returned.
 */
public class VGDBHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String DB_NAME = "pathfinder.db";

	public VGDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet, so schema changes in the
		// create scripts do not reach devices that already have the file.
		createDatabaseScheme(db);
	}

	public void createDatabaseScheme(final SQLiteDatabase db) {
		try {
			String[] sqls = VGDBModel.sqlCreateDB;
			for (String sql : sqls) {
				db.execSQL(sql);
			}
		} catch (Throwable tr) {
			Log.e("WF-TAG-ERROR", tr.getMessage(), tr);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void deleteAllTables() {
		try {
			String[] sqls = VGDBModel.sqlDeleteAllTable;
			for (String sql : sqls) {
				// Each statement is run on its own with no transaction, so a failure partway
				// leaves the earlier drops applied and the later ones not.
				getWritableDatabase().execSQL(sql);
			}
		} catch (Throwable tr) {
			Log.e("WF-TAG-ERROR", tr.getMessage(), tr);
		}
	}

	public void clearLocationEventTable() {
		String sqlDel = "delete from location_event";
		getWritableDatabase().execSQL(sqlDel);
	}

	/**
	 * Инициализация данных для работы программы
	 */
	public void initDB() {
		try {
			String[] sqls = VGDBModel.sqlInsertInitData;
			for (String sql : sqls) {
				getWritableDatabase().execSQL(sql);
			}
		} catch (Throwable tr) {
			Log.e("WF-TAG-ERROR", tr.getMessage(), tr);
		}
	}

	private void ________MARKS_________(){}
	
	/**
	 * 	Подсчет маркеров в маршруте
	 * @param routeId id маршрута
	 * @return количество маркеров
	 */
	public Long countMarksEvent(Long routeId) {
		
		// Returns null, not zero, for a null or non-positive id, so callers must tell "no route"
		// apart from "no marks".
		if (routeId == null||routeId <= 0) return null;
		
		String routeIdAsStr = String.valueOf(routeId);
		String[] pars = new String[]{routeIdAsStr};
		String sql = "select count(*) from marks where routes_id=?";
		
		SQLiteDatabase rdb = getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql , pars);
		Long res = null;
		if (cursor != null) {
			// count(*) always yields exactly one row, so reading column 0 after moveToFirst gets 0
			// when the route has no marks.
			cursor.moveToFirst();
			res = cursor.getLong(0);
			cursor.close();
		}
		
		Log.d("WF-TAG-DB", "count(*) from marks = "+res+"; routeId = "+routeIdAsStr);
		
		return res;
	}
	
	
	/**
	 * Добавление маркера в БД
	 * @param mark - маркер
	 * @return id добавленной записи
	 */
	public long insertMark(VGTMarks mark) {
		
		ContentValues cv = new ContentValues();
		cv.put("altitude", mark.getAltitude());
		cv.put("latitude", mark.getLatitude());
		cv.put("longitude", mark.getLongitude());
		cv.put("eventtime", mark.getEventtime());
		cv.put("member_uid", mark.getMember_uid());
		cv.put("routes_id", mark.getRoutes_id());
		cv.put("note", mark.getNote());
		cv.put("type", mark.getType());
		
		long insertId = getWritableDatabase().insert("marks",null,cv);
	
		return insertId;
	}
	
	/**
	 * Чтение маркеров.
	 * @param routesId
	 * @param time1 время от  <br/>
	 * @param offset смещение в записях
	 * @param limit лимит записей
	 * @param isAscOrder true - по возрастанию воемени, false - по убыванию))
	 * @return Курсор, обернутый в VGMarksCursor
	 */
	public VGMarksCursor selectMarks(Long routesId, Long time1, Integer offset, Integer limit, final boolean isAscOrder ) {
		
		SQLiteDatabase rdb = getReadableDatabase();
		String   whereCond = null;
		String[] whereVal = null;
		String   sLim = null	;
		String routeIdAsStr  = String.valueOf(routesId);
		
		String order = " asc ";
		String sql = "routes_id =? and eventtime";
		String rel = " >= ";
		if (isAscOrder == false) {
			order = " desc ";
			rel = " <= ";
		}
		
		if (time1 != null) {
			whereCond = sql + rel + "? ";
			whereVal = new String[]{routeIdAsStr, String.valueOf(time1)};
		}
		else {
			whereCond = "routes_id =? ";
			whereVal = new String[]{routeIdAsStr};	
		}
		// Without a route (null) there is no condition: the marks of all routes are read.
		if (routesId == null) {
			whereCond = null;
			whereVal = null;
		}
		
		if (limit != null && limit > 0) {
			sLim = String.valueOf(limit);
			// An offset is used only when a limit is set; SQLite reads "offset,limit", so offset
			// 20 and limit 50 become "20,50" (rows 21 to 70).
			if (offset != null && offset > 0) {
				String sOff = String.valueOf(offset);
				sLim = sOff+","+sLim;
			}
		}
		
		Cursor wrapped = rdb.query("marks", null, whereCond, whereVal, 
				null, null, "eventtime"+order, sLim);
		return new VGMarksCursor(wrapped);
	}
	
	/**
	 * Удаление маркеров по их ИД
	 * @param id ИД маркера
	 * @return
	 */
	public int deleteMarks(Long id) {
		
		// -1 marks a null id, while 0 means the id matched no row.
		if (id == null) return -1;
		
		String sId = "_id";

		String where 	= sId + " = ?";
		String[] whereVal = new String[]{ String.valueOf(id) };
		
		int deleteCounter = getWritableDatabase().delete("marks",where,whereVal);
	
		
		return deleteCounter;
	}
	
	
	/**
	 * Обертка
	 */
	public static class VGMarksCursor extends CursorWrapper {

		public VGMarksCursor(Cursor c) {
			super(c);
		}
		
		public VGTMarks getMarks() {
			
			// Returns null when the cursor is not on a row; call it only after a move that
			// returned true.
			if (isBeforeFirst() || isAfterLast()) return null;
			
			VGTMarks mark = new VGTMarks();
			
			mark.set_id( getLong(getColumnIndex("_id")) );
			mark.setEventtime( getLong(getColumnIndex("eventtime")) );
		
			mark.setLongitude( getDouble(getColumnIndex("longitude")) );
			mark.setLatitude( getDouble(getColumnIndex("latitude")) );
			mark.setAltitude( getDouble(getColumnIndex("altitude")) );
		
			mark.setRoutes_id(getLong(getColumnIndex("routes_id")));
			mark.setMember_uid(getString(getColumnIndex("member_uid")));
		
			mark.setNote( getString(getColumnIndex("note")) );
			mark.setType( getString(getColumnIndex("type")) );
		

			return mark;
		}
	}
	
	
	private void ________LOCATION_EVENT_________(){}
			
	/**
	 * Вставляет новую запись координат пользователя
	 * @param le запись координат
	 * @return id записи
	 */
	public long insertLocationEvent(VGTLocationEvent le) {
		
		ContentValues cv = new ContentValues();
		cv.put("altitude", le.getAltitude());
		cv.put("latitude", le.getLatitude());
		cv.put("longitude", le.getLongitude());
		cv.put("eventtime", le.getEventtime());
		cv.put("member_uid", le.getMember_uid());
		cv.put("route2members_id", le.getRoute2membersId());
		cv.put("addr", le.getAddr());
		cv.put("bt", le.getBt());
		cv.put("gs", le.getGs());
		cv.put("rs", le.getRs());
		cv.put("az", le.getAz());
		cv.put("sd", le.getSd());
	
		
		long insertId = getWritableDatabase().insert("location_event",null,cv);
	
		return insertId;
	}

	/**
	 * Чтение событий по их  ИД и времени
	 * 
	 * <ul>
	 *  <li>если <b>time1!=null</b> то event.time <= time1 | event.time >= time1</li>
	 * </ul> 
	 * @param route2memberId ID записи маршрут-участник 
	 * @param time1 время от  <br/>
	 * @param offset смещение в записях
	 * @param limit лимит записей
	 * @param isAscOrder true - по возрастанию воемени, false - по убыванию))
	 * @return Курсор, обернутый в VGLocationEventCursor
	 */
	public VGLocationEventCursor selectLocationEvent(Long route2memberId, Long time1, Integer offset, Integer limit, final boolean isAscOrder ) {
		
		SQLiteDatabase rdb = getReadableDatabase();
		String   whereCond = null;
		String[] whereVal = null;
		String   sLim = null	;
		
		// Checked after the readable database is already opened; a null or non-positive id gives
		// null, not an empty cursor.
		if (route2memberId == null||route2memberId <= 0) return null;
		String r2mId = String.valueOf(route2memberId);
		
		String order = " asc ";
		String sql = "route2members_id =? and eventtime";
		String rel = " >= ";
		if (isAscOrder == false) {
			order = " desc ";
			rel = " <= ";
		}
		
		// With time1 null, only the route-to-member record is selected, with no time bound.
		if (time1 != null) {
			// The bound is inclusive and follows the order: ascending gives eventtime >= time1,
			// descending gives eventtime <= time1.
			whereCond = sql + rel + "? ";
			whereVal = new String[]{r2mId, String.valueOf(time1)};
				
		}
		else {
			whereCond = "route2members_id =? ";
			whereVal = new String[]{r2mId};
		}
		if (limit != null && limit > 0) {
			sLim = String.valueOf(limit);
			if (offset != null && offset > 0) {
				String sOff = String.valueOf(offset);
				sLim = sOff+","+sLim;
			}
		}
		
		Cursor wrapped = rdb.query("location_event", null, whereCond, whereVal, 
				null, null, "eventtime"+order, sLim);
		return new VGLocationEventCursor(wrapped);
	}


	/**
	 * Чтение событий Дельта t, т.е.
	 * 
	 * <ul>
	 *  <li>если <b>isAscOrder == false</b> то <b>time2 <  event.time < time1</b></li>
	 *  <li>если <b>isAscOrder == true</b> то <b>time1 <  event.time < time2</b></li>
	 * </ul> 
	 * @param route2memberId ID записи маршрут-участник
	 * @param time1 время от  
	 * @param time2 время до
	 * @param offset смещение в записях
	 * @param limit лимит записей
	 * @param isAscOrder true - по возрастанию воемени, false - по убыванию))
	 * @return
	 */
	public VGLocationEventCursor selectLocEventInDeltaT(Long route2memberId, Long time1, Long time2, Integer offset, Integer limit, final boolean isAscOrder ) {
		
		SQLiteDatabase rdb = getReadableDatabase();
		String   whereCond = null;
		String[] whereVal = null;
		String   sLim = null	;
		
		if (route2memberId == null||route2memberId <= 0) return null;

		if (time1 == null || time2 == null) return null;
		String r2mId = String.valueOf(route2memberId);
		
		String order = " asc ";
	
		// Both branches share one condition and only swap the bounds, so the pair is always
		// (lower, upper). For descending, time1 = 500 and time2 = 100 give 100 < eventtime < 500.
		// Both ends are excluded.
		if (isAscOrder == false) {
			order = " desc ";
			whereCond = "route2members_id =? and eventtime>? and eventtime < ?";
			whereVal = new String[]{r2mId, String.valueOf(time2), String.valueOf(time1)};
		}
		else {
			whereCond = "route2members_id =? and eventtime>? and eventtime < ?";
			whereVal = new String[]{r2mId, String.valueOf(time1), String.valueOf(time2)};
		}
	
		if (limit != null && limit > 0) {
			sLim = String.valueOf(limit);
			if (offset != null && offset > 0) {
				String sOff = String.valueOf(offset);
				sLim = sOff+","+sLim;
			}
		}
		
		Cursor wrapped = rdb.query("location_event", null, whereCond, whereVal, 
				null, null, "eventtime"+order, sLim);
		return new VGLocationEventCursor(wrapped);
	}
	
	/**
	 * Минимальное и максимальное время событий для записи маршрут-участник
	 * @param route2memberId ID записи маршрут-участник
	 * @return массив из двух значений - на 0 это min(eventtime), на 1 это max(eventtime)
	 * */
	public Long[] minMaxEventTime(Long route2memberId) {
		
		if (route2memberId == null||route2memberId <= 0) return null;
		
		String r2mId = String.valueOf(route2memberId);
		String[] pars = new String[]{r2mId};
		SQLiteDatabase rdb = getReadableDatabase();
		
		// On an empty set max() returns SQL NULL: the member has no events, and null is returned.
		Cursor cursor = rdb.rawQuery("select max(eventtime) from location_event where route2members_id=?" , pars);
		Long maxTime = null;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.isNull(0)) { cursor.close(); return null; }
			maxTime = cursor.getLong(0);
			cursor.close();

		}
		
		Log.d("WF-TAG-DB", "max(eventtime) = "+maxTime);
		
		cursor = rdb.rawQuery("select min(eventtime) from location_event where route2members_id=?" , pars);
		Long minTime = null;
		if (cursor != null) {
			cursor.moveToFirst();
			minTime = cursor.getLong(0);
			cursor.close();

		}
		Log.d("WF-TAG-DB", "min(eventtime) = "+minTime);
		Long[] res = new Long[]{minTime, maxTime};
		
		return res;
		
	}	
	
	
	/**
	 * Подсчет координатных событий для записи маршрут-участник
	 * @param route2memberId ID записи маршрут-участник
	 * @return количество событий
	 * */
	public Long countLocationEvent(Long route2memberId) {
		
		if (route2memberId == null||route2memberId <= 0) return null;
		
		String r2mId = String.valueOf(route2memberId);
		String[] pars = new String[]{r2mId};
		String sql = "select count(*) from location_event where route2members_id=?";
		
		SQLiteDatabase rdb = getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sql , pars);
		Long res = null;
		if (cursor != null) {
			cursor.moveToFirst();
			res = cursor.getLong(0);
			cursor.close();
		}
		
		// The log says max(eventtime), but the value logged is the event count.
		Log.d("WF-TAG-DB", "max(eventtime) = "+res+"; r2mId = "+r2mId);
		
		return res;
	}
	

	
	 private void ________ROUTE______(){}
	
	/**
	 * 		Добавление маршрута
	 * @param route данные об маршруте
	 * @return ID добавленной записи
	 */
	public long insertNewRoute(VGTRoutes route) {
		
		ContentValues cv = new ContentValues();
		cv.put("description", route.getDescription());
		// longValue() throws if the start date is null, so every new route needs one.
		cv.put("start_data", route.getStartData().longValue());
		cv.put("is_current", route.getIsCurrent());
		cv.put("start_altitude", route.getStartAltitude());
		cv.put("start_latitude", route.getStartLatitude());
		cv.put("start_longitude", route.getStartLongitude());
		cv.put("show_time", route.getShowTime());
		
		long insertId = getWritableDatabase().insert("routes",null,cv);
	
		return insertId;
	}
	
	/**
	 *  Закрывает все маршруты. Всем маршрутам проставляет is_current = 0
	 * @param route не используется
	 * @return
	 */
	public int closeAllRoutes(VGTRoutes route) {
				
		ContentValues cv = new ContentValues();
		Integer   isCur = 0;
		cv.put("is_current", isCur);
		
		int updCounter = getWritableDatabase().update("routes", cv, null, null);

		return updCounter;
	}
	
	/**
	 * Изменение маршрута - меняет все, кроме ИД
	 * @param route
	 * @return
	 */
	public int updateRoute(VGTRoutes route) {

		// 0 means the route was null and -1 means it has no id, so neither value means a row was
		// updated.
		if (route == null) return 0;
		
		ContentValues cv = new ContentValues();
		
		Long id = route.get_id();
		
		if (id == null) return -1;
		
		String sId = "_id";

		String   where 	 = sId + " = ?";
		String[] whereVal = new String[]{ String.valueOf(route.get_id()) };
		
		cv.put("description", route.getDescription());
		cv.put("is_current", route.getIsCurrent());
		cv.put("start_data", route.getStartData());
		cv.put("start_altitude", route.getStartAltitude());
		cv.put("start_latitude", route.getStartLatitude());
		cv.put("start_longitude", route.getStartLongitude());
		cv.put("show_time", route.getShowTime());
		
		int updCounter = getWritableDatabase().update("routes", cv, where, whereVal);

		return updCounter;
	}
	
	/**
	 *	Удаление маршрута по ID
	 */
	public int deleteRoute(Long id) {
		
		if (id == null) return -1;
		
		String sId = "_id";

		String where 	= sId + " = ?";
		String[] whereVal = new String[]{ String.valueOf(id) };
		
		int deleteCounter = getWritableDatabase().delete("routes",where,whereVal);
		
		return deleteCounter;
	}
	
	
	/**
	 * Получение маршрутов, если параметр <b>cur == 1</b> то выдает только текущие маршруты
	 * иначе все маршруты
	 * @param cur - признак выборки текущих маршрутов
	 * @return
	 */
	public VGRoutesCursor queryRoutes(Integer cur) {
		
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String order = " desc ";
		String where = null;
		String   whereVal[] = null;
		
		// Only the value 1 filters to current routes; null or any other value returns all of them.
		// Newest ids come first.
		if (cur != null && cur == 1) {
			where = "is_current=1";
		}
		
		Cursor wrapped = rdb.query("routes", null, where, whereVal, 
				null, null, "_id"+order, null);
		return new VGRoutesCursor(wrapped);
	}


	/**
	 * Получить информацию по маршруту по ид. маршрута, если маршрут не найден,  то null..
	 * @param id - id маршрута
	 * @return маршрут
	 */
	public VGTRoutes getRouteById(Long id) {
		
		SQLiteDatabase rdb = getReadableDatabase();
		
		String where = "_id=?";
		// A null id turns into the text "null" as the argument, which matches no _id, so the
		// result is null.
		String   whereVal[] = new String[]{String.valueOf(id)};
		String[] selectColumn = null;
		String sLIM = null;
		
		Cursor wrapped = rdb.query("routes", selectColumn, where, whereVal, 
				null, null, null, sLIM);
		
		VGTRoutes route = null;
		VGRoutesCursor cursor = null;
		try {
			cursor= new VGRoutesCursor(wrapped);
			// A route is returned only on exactly one match; any other count gives null.
			if (cursor.getCount() == 1) {
				cursor.moveToNext();
				route = cursor.getRoute();
			}
		} finally {
			if (cursor != null) { cursor.close(); }
		}
		
		return route; 
	}
	
	/**
	 * Обертка для выбора маршрутов
	 */
	public static class VGRoutesCursor extends CursorWrapper {

		public VGRoutesCursor(Cursor c) {
			super(c);
		}
		
		public VGTRoutes getRoute() {
			
			if (isBeforeFirst() || isAfterLast()) return null;
			
			VGTRoutes route = new VGTRoutes();
			
			route.set_id( getLong(getColumnIndex("_id")) );
			route.setDescription( getString(getColumnIndex("description")) );
			route.setIsCurrent( getInt(getColumnIndex("is_current")) );
			route.setStartAltitude( getDouble(getColumnIndex("start_altitude")) );
			route.setStartData( getLong(getColumnIndex("start_data")) );
			route.setStartLatitude( getDouble(getColumnIndex("start_latitude")) );
			route.setStartLongitude( getDouble(getColumnIndex("start_longitude")) );
			route.setShowTime( getLong(getColumnIndex("show_time")) );
					
			return route;
		}
	}

	/**
	 * Обертка для выборки координатных событий 
	 */
	public static class VGLocationEventCursor extends CursorWrapper {

		public VGLocationEventCursor(Cursor c) {
			super(c);
		}
		
		public VGTLocationEvent getLocationEvent() {
			
			if (isBeforeFirst() || isAfterLast()) return null;
			
			VGTLocationEvent locEvent = new VGTLocationEvent();
			
			locEvent.set_id( getLong(getColumnIndex("_id")) );
			locEvent.setEventtime( getLong(getColumnIndex("eventtime")) );
		
			locEvent.setLongitude( getDouble(getColumnIndex("longitude")) );
			locEvent.setLatitude( getDouble(getColumnIndex("latitude")) );
			locEvent.setAltitude( getDouble(getColumnIndex("altitude")) );
			locEvent.setRoute2membersId( getLong(getColumnIndex("route2members_id")) );
			locEvent.setMember_uid( getString(getColumnIndex("member_uid")) );
			locEvent.setAddr( getString(getColumnIndex("addr")) );
			locEvent.setBt( getInt(getColumnIndex("bt")) );
			locEvent.setGs( getInt(getColumnIndex("gs")) );
			locEvent.setRs( getInt(getColumnIndex("rs")) );
			locEvent.setAz( getInt(getColumnIndex("az")) );
			locEvent.setSd( getInt(getColumnIndex("sd")) );
		
			return locEvent;
		}
	}
	
	/**
	 * Подсчет всех координатных событий маршрута
	 * @param routeId
	 * @return
	 */
	public long countAllEvent(Long routeId) {
		VGR2MCursor cursor = null;
		try {
			long countAll = 0;
			// A null routeId drops the filter, so events of every route are summed.
			cursor = queryR2M(routeId);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					VGTRoute2members m2r = cursor.getR2M();
					Long countLocationEvent = countLocationEvent(m2r.get_id());
					if (countLocationEvent != null) {
						countAll += countLocationEvent;
					}
					
				}
			}
			return countAll;
		}
		finally {
			if (cursor != null ) {
				cursor.close();
			}
		}
		
	}
	
	private void ________MEMBERS______(){}
	
	/**
	 * Добавление участника в БД
	 * @param memb - новый участник
	 * @return id добавленной записи
	 */
	public long insertNewMember(VGTMembers memb) {
		
		ContentValues cv = new ContentValues();
		cv.put("name", memb.getName());
		cv.put("description", memb.getDescription());
		cv.put("member_uid", memb.getMember_uid());

		
		long insertId = getWritableDatabase().insert("members",null,cv);
	
		return insertId;
	}
	
	/**
	 * Редактирование участника в БД
	 * @param member участник
	 * @return количество измененных строк
	 */
	public int updateMemeber(VGTMembers member) {
		
		ContentValues cv = new ContentValues();
		// The id is not checked; a null id binds as "null" and updates no rows.
		member.get_id();
		String sId = "_id";
		
		String   where 	 = sId + " = ?";
		String[] whereVal = new String[]{ String.valueOf(member.get_id()) };
		
		cv.put("description", member.getDescription());
		cv.put("member_uid", member.getMember_uid());
		cv.put("name", member.getName());
	
		int updCounter = getWritableDatabase().update("members", cv, where, whereVal);

		return updCounter;
	}
	
	/**
	 * Выбор участников
	 * @return список участников в обертке из VGMembersCursor 
	 */
	public VGMembersCursor queryMembers() {
		
		SQLiteDatabase rdb = getReadableDatabase();
		
		String order = " asc ";
		String where = null;
		String   whereVal[] = null;
	
		Cursor wrapped = rdb.query("members", null, where, whereVal, 
				null, null, "_id"+order, null);
		return new VGMembersCursor(wrapped);
	}

	/**
	 * Обертка для выборки участника
	 */
	public static class VGMembersCursor extends CursorWrapper {

		public VGMembersCursor(Cursor c) {
			super(c);
		}
		
		public VGTMembers getMember() {
			
			if (isBeforeFirst() || isAfterLast()) return null;
			
			VGTMembers member = new VGTMembers();
			
			member.set_id( this.getLong(getColumnIndex("_id")) );
			member.setDescription( getString(getColumnIndex("description")) );
			member.setMember_uid( getString(getColumnIndex("member_uid")) );
			member.setName(getString(getColumnIndex("name")));
		
			return member;
		}
	}
	
	private void ________ROUTES2MEMBERS______(){}
	
	public long insertNewR2M(VGTRoute2members r2m) {
		
		ContentValues cv = new ContentValues();
		cv.put("routes_id", r2m.getRoutes_id());
		cv.put("members_id", r2m.getMembers_id());
		cv.put("color", r2m.getColor());
		cv.put("line_width", r2m.getLine_width());
		
		long insertId = getWritableDatabase().insert("route2members",null,cv);
	
		return insertId;
	}
	

	/**
	 * Обертка для выборки заыписей Рут2Мемебр
	 */
	public static class VGR2MCursor extends CursorWrapper {

		public VGR2MCursor(Cursor c) {
			super(c);
		}
		
		public VGTRoute2members getR2M() {
			if (isBeforeFirst() || isAfterLast()) return null;
			VGTRoute2members r2m = new VGTRoute2members();
			r2m.set_id( getLong(getColumnIndex("_id")) );
			r2m.setColor( getInt(getColumnIndex("color")));
			r2m.setLine_width( getDouble(getColumnIndex("line_width")));
			r2m.setMembers_id( getLong(getColumnIndex("members_id")));
			r2m.setRoutes_id( getLong(getColumnIndex("routes_id")));
			return r2m;
		}
	}		

	/**
	 * Выборка участвующих и цветов в маршруте 
	 * @param routeId
	 * @return
	 */
	public VGR2MCursor queryR2M(Long routeId) {
		SQLiteDatabase rdb = getReadableDatabase();
		String order = " asc ";
		String where = null;
		String   whereVal[] = null;
		
		// A null routeId returns every route-to-member row.
		if (routeId != null) {
			where = "routes_id=?";
			whereVal = new String[]{String.valueOf(routeId)};
		}
		
		Cursor wrapped = rdb.query("route2members", null, where, whereVal, 
				null, null, "_id"+order, null);
		
		return new VGR2MCursor(wrapped);
	}
	
}
