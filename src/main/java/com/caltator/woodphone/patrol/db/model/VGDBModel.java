/*
 * Holds the SQLite schema as constants: the database file name, each table's name and column
 * strings, and statement arrays that rebuild the tables, empty them and seed starting rows. The
 * column constants repeat the names used in the create statements, so renaming a column means
 * changing both places. Each array element holds one SQL statement.
 */
package com.caltator.woodphone.patrol.db.model;

public class VGDBModel {
    
    public static final String DB_NAME = "pathfinder.db";
    
    /**
     * startData and showTime map to integer columns; VGTRoutes reads them as millisecond times.
     */
    public static class RoutesTable {
    	
        public static final String name = "routes";
        
        public static final String col__id = "_id";
        public static final String col_description = "description";
        public static final String col_start_data = "start_data";
        public static final String col_is_current = "is_current";
        public static final String col_start_latitude = "start_latitude";
        public static final String col_start_longitude = "start_longitude";
        public static final String col_start_altitude = "start_altitude";
        public static final String col_show_time = "show_time";
    }
    
    /**
     * member_uid is declared NOT NULL UNIQUE as varchar(10) in the create script, so two members
     * cannot share a uid.
     */
    public static class MembersTable {
    	
        public static final String name = "members";
        
        public static final String col__id = "_id";
        public static final String col_name = "name";
        public static final String col_description = "description";
        public static final String col_member_uid = "member_uid";
    }
    
	/**
	 * Link table: each row pairs a routes _id with a members _id, both NOT NULL references, and
	 * carries a color and a line width for that pairing.
	 */
	public static class Route2membersTable {

		public static final String name = "route2members";

		public static final String col__id = "_id";
		public static final String col_routes_id = "routes_id";
		public static final String col_members_id = "members_id";
		public static final String col_color = "color";
		public static final String col_line_width = "line_width";
	}
    
	/**
	 * Marks reference a route by routes_id but a member only by the member_uid text, not by
	 * members._id.
	 */
	public static class MarksTable {

		public static final String name = "marks";

		public static final String col__id = "_id";
		public static final String col_eventtime = "eventtime";
		public static final String col_latitude = "latitude";
		public static final String col_longitude = "longitude";
		public static final String col_altitude = "altitude";
		public static final String col_routes_id = "routes_id";
		public static final String col_member_uid = "member_uid";
		public static final String col_note = "note";
		public static final String col_type = "type";
	}
    
	/**
	 * Each event points to a route2members row by id and also stores member_uid as text; addr is
	 * varchar(50) and bt, gs, rs, az and sd are integer columns.
	 */
	public static class LocationEventTable {

		public static final String name = "location_event";

		public static final String col__id = "_id";
		public static final String col_eventtime = "eventtime";
		public static final String col_latitude = "latitude";
		public static final String col_longitude = "longitude";
		public static final String col_altitude = "altitude";
		public static final String col_route2members_id = "route2members_id";
		public static final String col_member_uid = "member_uid";
		public static final String col_addr = "addr";
		public static final String col_bt = "bt";
		public static final String col_gs = "gs";
		public static final String col_rs = "rs";
		public static final String col_az = "az";
		public static final String col_sd = "sd";
	}

    /**
     * Empties location_event only; routes, members, links and marks stay.
     */
    public static final String sqlClearLocationEventTable = "delete from location_event";
    
	/**
	 * Each table is dropped right before it is recreated, so running the whole array wipes all
	 * existing data. routes and members are created before route2members, which references both,
	 * and location_event comes after route2members, which it references.
	 */
	public static final String[] sqlCreateDB = {
			" drop table if exists routes;" + "",
			" create table routes ("
					+ "   _id integer primary key autoincrement, "
					+ " description varchar(10000), "
					+ "\t start_data integer, "
					+ " is_current integer, "
					+ " start_latitude real, " + " start_longitude real, "
					+ " start_altitude real, " + " show_time integer);" + "",
			" drop table if exists members;" + "",
			" create table members ("
					+ " _id integer primary key autoincrement, "
					+ " name varchar(50), "
					+ " description varchar(1000), "
					+ " member_uid varchar(10) NOT NULL UNIQUE); " + "",
					
			" drop table if exists route2members;"
					+ "",
			" create table route2members ( _id integer primary key autoincrement, "
					+ " routes_id integer NOT NULL REFERENCES routes(_id), "
					+ " members_id integer NOT NULL REFERENCES members(_id), "
					+ " color integer, "
					+ " line_width real );  " + "",
			" drop table if exists marks;" + "",
			" create table marks ( "
					+ " _id integer primary key autoincrement, "
					+ "\t eventtime integer, "
					+ " \t latitude real, "
					+ " \t longitude real, "
					+ " \t altitude real, "
					+ "\t routes_id integer REFERENCES routes(_id), "
					+ "\t member_uid varchar(10), "
					+ " note varchar(10000), "
					+ " type varchar(20)); " + "",
			" drop table if exists location_event;" + "",
			" create table location_event ( _id integer primary key autoincrement, "
					+ " eventtime integer, "
					+ " latitude real, "
					+ " longitude real, "
					+ " altitude real, "
					+ " route2members_id integer REFERENCES route2members(_id), "
					+ " member_uid varchar(10), "
					+ " addr varchar(50), "
					+ "bt integer, "
					+ " gs integer, "
					+ " rs integer, "
					+ " az integer, "
					+ " sd integer); " 
					+ "", };

	/**
	 * Deletes rows that reference others before the rows they reference: location_event first,
	 * then route2members and marks, then members and routes.
	 */
	public static final String[] sqlDeleteAllTable = {
			"delete from location_event; ", "delete from route2members; ",
			"delete from marks; ", "delete from members; ",
			"delete from routes;" };

	/**
	 * Seeds rows with _id 0 across the tables; the route2members row links route 0 and member 0.
	 */
	public static final String[] sqlInsertInitData = {
			" insert into routes " + "( "
					+ "_id, description, start_data, is_current, "
					+ "start_latitude, start_longitude, start_altitude, show_time" + ") " + " values( "
					+ "0, 'Нулевой маршрут', 1, 0, 1, 1, 1, 0" + ");  ",
			" insert into members (_id, name, description, member_uid) " + "values ("
					+ "0, 'Нулевой', 'Нулевой', '0' "
					+ ");  ",
			" insert into route2members " + "( _id, routes_id,\tmembers_id, color, line_width) " + "values("
					+ " 0, 0, 0, 1, 1 " + ");  ",
			" insert into  location_event "
					+ "( _id,\teventtime , " + "\tlatitude ,  " + "\tlongitude ,  "
					+ "\taltitude , " + "\troute2members_id , " + "\tmember_uid "
					+ ") values(" + " 0, 1, 1, 1, 1, 0, '0'" + "); ", };
}
