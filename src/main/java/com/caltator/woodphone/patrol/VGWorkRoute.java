/*
 * Holds one route together with in-memory maps of members and route-to-member links read from the
 * database, and turns incoming location messages into stored location events for that route. The
 * constructor loads members first and then links, keyed by member uid; reloadM2R needs
 * memebersById filled to turn each link's member id into a uid. insertLocationEvent gets or
 * creates the member and its link through getM2R, which reloads both maps on every call, before
 * writing the event. The reporting methods go over the cached links and query the database once or
 * twice per link.
 */
package com.caltator.woodphone.patrol;

import android.util.Log;

import com.caltator.woodphone.patrol.comdata.VGCDLocEvent;
import com.caltator.woodphone.patrol.console.VGMainConsole;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTLocationEvent;
import com.caltator.woodphone.patrol.db.model.VGTMembers;
import com.caltator.woodphone.patrol.db.model.VGTRoute2members;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.track.VGTrackManager;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VGWorkRoute {

    private VGTRoutes route = null;// ROUTE
    /**
     * Holds only this route's links, keyed by the member uid found through memebersById; reloadM2R
     * refills it.
     */
    private Map<String, VGTRoute2members> r2mMapByMUID = new HashMap<String, VGTRoute2members>(); // key=member.uid
    private Map<String, VGTMembers> memebersByMUID = new HashMap<String, VGTMembers>();
    /**
     * Holds the same members as memebersByMUID, keyed by database id; unlike memebersByMUID it is
     * never cleared on reload, so entries are only added or replaced.
     */
    private Map<Long, VGTMembers> memebersById = new HashMap<Long, VGTMembers>();
    private boolean isAscEventTime = true;
    private boolean isRealTimeShowInMap=false;

    public VGWorkRoute(VGTRoutes route) {
        this.route = route;
        reloadAll();
    }

    /**
     * Returns a route only when exactly one row is flagged current (isCur = 1); zero or several
     * matches give null, and a VGWorkRoute built from null reports isOK false.
     */
    public static VGTRoutes getActiveRouteFromDB() {
        VGTRoutes route = null;
        Integer isCur = 1;
        VGDBHelper.VGRoutesCursor cursor = VGStorage.getInstance().getDbHelper().queryRoutes(isCur);
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            route = cursor.getRoute();
        }
        cursor.close();
        return route;
    }

    public boolean isOK() {
        return route != null;
    }


    public  boolean isRealTimeShowInMap(){
        return isRealTimeShowInMap;
    }

    public  void setRealTimeShowInMap(boolean realTimeShowInMap){
        isRealTimeShowInMap=realTimeShowInMap;
    }

    /**
     * Starts from Long.MAX_VALUE and Long.MIN_VALUE and narrows them link by link, skipping links
     * with no events (null). Example: links spanning 100–200 and 150–300 give {100, 300}; with no
     * events at all the result stays {MAX_VALUE, MIN_VALUE}, with min greater than max.
     */
    public long[] getMinMaxEventTimeInRoute(){

        long min=Long.MAX_VALUE;
        long max=Long.MIN_VALUE;
        Collection<VGTRoute2members> m2rList = r2mMapByMUID.values();
        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();

        for (VGTRoute2members r2m : m2rList) {
            Long[] minMaxTime = dbHelper.minMaxEventTime(r2m.get_id());
            if(minMaxTime==null){
                continue;
            }
            if(minMaxTime[0]<min){
                min=minMaxTime[0];
            }
            if(minMaxTime[1]>max){
                max=minMaxTime[1];
            }
        }
       return new long[]{min,max};
    }

    public VGTRoutes getRoute() {
        return route;
    }

    /**
     * Members load first because reloadM2R looks up each link's member in memebersById.
     */
    public void reloadAll() {
        reloadAllMembers();
        reloadM2R();
    }

    private int reloadM2R() {
        if (!isOK()) {
            Log.d("WF-TAG-ERROR", "route is NULL");
            return -1;
        }
        VGDBHelper.VGR2MCursor cursor = null;
        try {
            Long routeId = route.get_id();
            cursor = VGStorage.getInstance().getDbHelper().queryR2M(routeId);

            // When the query returns no rows the map is not cleared, so the previously cached
            // links remain.
            if (cursor.getCount() > 0) {
                r2mMapByMUID.clear();
                while (cursor.moveToNext()) {
                    VGTRoute2members m2r = cursor.getR2M();
                    // Refills the member maps when they are empty, so the id lookup below has
                    // data.
                    if (memebersByMUID.isEmpty()) {
                        reloadAllMembers();
                    }
                    VGTMembers member = memebersById.get(m2r.getMembers_id());
                    String mem_uid = member.getMember_uid();
                    // If two rows resolve to the same uid, the later row replaces the earlier one.
                    r2mMapByMUID.put(mem_uid, m2r);

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 1;
    }

    private int reloadAllMembers() {
        if (!isOK()) {
            Log.d("WF-TAG-ERROR", "route is NULL");
            return -1;
        }

        VGDBHelper.VGMembersCursor cursor = null;
        try {
            cursor = VGStorage.getInstance().getDbHelper().queryMembers();
            // As in reloadM2R, an empty result leaves both maps as they were.
            if (cursor.getCount() > 0) {
                memebersByMUID.clear();
                while (cursor.moveToNext()) {
                    VGTMembers memb = cursor.getMember();
                    memebersByMUID.put(memb.getMember_uid(), memb);
                    memebersById.put(memb.get_id(), memb);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 1;
    }

    /**
     * Finds this route's link for member_uid. When it is missing, the method first creates the
     * member if needed, named after the station with uid and description set to the uid, and then
     * creates the link. Returns null when there is no route or the uid is null or empty.
     */
    private VGTRoute2members getM2R(String member_uid, String stationName) {
        if (!isOK() || member_uid == null || member_uid.isEmpty()) {
            return null;
        }
        VGTRoute2members r2m;
        long memberId;
        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
        // Reloading first means rows added to the database since the last load are seen before
        // deciding whether to insert.
        reloadAll();
        r2m = r2mMapByMUID.get(member_uid);
        if (r2m == null) {
            VGTMembers member = memebersByMUID.get(member_uid);
            if (member == null) {
                member = new VGTMembers();
                member.setDescription(member_uid);
                member.setMember_uid(member_uid);
                member.setName(stationName);
                memberId = dbHelper.insertNewMember(member);
            } else {
                memberId = member.get_id();
            }

            VGTRoute2members r2mem = new VGTRoute2members();
            r2mem.setMembers_id(memberId);
            r2mem.setRoutes_id(route.get_id());
            r2mem.setColor(VGTrackManager.generateColorIndex());
            r2mem.setLine_width(2.0);

            long m2rId = dbHelper.insertNewR2M(r2mem);
            r2mem.set_id(m2rId);
            // Re-reads from the database instead of caching r2mem directly, so the returned link
            // carries the values as stored.
            reloadAllMembers();
            reloadM2R();
            r2m = r2mMapByMUID.get(member_uid);
        }

        return r2m;
    }

    public String collectRouteInfo() {
        if (route == null) {
            return " no active route ";
        }

        String routeInfo = route.toString();
        String r2mInfo = "";
        for (VGTRoute2members r2m : r2mMapByMUID.values()) {
            r2mInfo += r2m.toStringSmall() + "\n";
        }
        return routeInfo + ";\n" + r2mInfo;
    }

    /**
     * Messages without a member uid are ignored. getM2R runs before the coordinate check, so a
     * message with zero coordinates can still create the member and its link.
     */
    public void insertLocationEvent(VGCDLocEvent data) {

        String member_uid = data.member_uid;
        if (member_uid == null || member_uid.isEmpty()) {
            return;
        }

        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
        VGTRoute2members m2r = getM2R(member_uid, data.stationName);
        Long route2membersId = m2r.get_id();

        VGTLocationEvent le = new VGTLocationEvent();
        le.setEventtime(data.time);
        le.setAltitude(0.0);
        le.setLatitude(data.latitude);
        le.setLongitude(data.longitude);
        // The event's member uid field receives the station name, not data.member_uid: the track's
        // marker title and the station dialog show it; the member is linked by route2membersId.
        le.setMember_uid(data.stationName);
        le.setRoute2membersId(route2membersId);
        le.setAddr(data.addr);
        // Battery, signal quality, rs and sd arrive as text and go through toInteger; the azimuth
        // is already numeric and the int cast truncates it toward zero, e.g. 123.9 becomes 123.
        le.setBt(toInteger(data.battaryCharge));
        le.setGs(toInteger(data.qualitySignal));
        le.setRs(toInteger(data.rs));
        le.setAz((int) data.azimut);
        le.setSd(toInteger(data.sd));
        // events without coordinates are not stored
        if (le.getLatitude() == 0 || le.getLongitude() == 0) {
            return;
        }

        long id = dbHelper.insertLocationEvent(le);
        le.set_id(id);

        Log.d("30_CLI_INSERT_INDB", "INSERT LOCEVENT DONE event id ="+id+"; "+le.toString());
        VGMainConsole.getInstance().addWithoutOut("INSERT LOCEVENT DONE: "+le.toString());
    }

    /**
     * Text that is not a number becomes 0, as the parser does for the azimuth.
     */
    private static Integer toInteger(String value) {
        // Integer.valueOf(null) throws NumberFormatException, so a null value also becomes 0.
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Active only when the route exists and its isCurrent flag equals 1, the same flag
     * getActiveRouteFromDB queries for.
     */
    public boolean isActive() {
        if (!isOK()){
            return  false;
        }
        return  route.getIsCurrent() == 1;
    }

    /**
     * Returns null rather than an empty list when there is no route; otherwise a new list of the
     * cached links in hash-map order.
     */
    public List<VGTRoute2members> getR2MList() {
        List<VGTRoute2members> r2mList = new ArrayList<>();
        if (!isOK()) {
            return null;

        }

        Set<String> keySet = r2mMapByMUID.keySet();
        for (String string : keySet) {

            r2mList.add(r2mMapByMUID.get(string));
        }
        return r2mList;
    }

    /**
     * Builds a text report of the route and, for each cached link, its member, event count and,
     * when the link has events, the first and last event times formatted by VGUtils.
     */
    public String getFullInfo(){
        if(route==null){
           return  "No route";
        }
        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();

        String fullInfo="Route info: \n"+route.toString();
        Set<String> keySet = r2mMapByMUID.keySet();
        for (String mem_uid : keySet) {
                VGTRoute2members r2mrs=r2mMapByMUID.get(mem_uid);
                VGTMembers mem=memebersById.get(r2mrs.getMembers_id());

                String memInfo="\n\nmember ["+mem.get_id()+"]:\n"+mem.toString()+"\n";
                Long count = dbHelper.countLocationEvent(r2mrs.get_id());
                Long[] minMaxEventTime = dbHelper.minMaxEventTime(r2mrs.get_id());

                memInfo+="   count = "+count;
                if (minMaxEventTime != null) {
                    memInfo+="\n   minTime = "+ VGUtils.formateDate(minMaxEventTime[0]) +
                        "\n   maxTime = "+ VGUtils.formateDate(minMaxEventTime[1]);
                }
            fullInfo+=memInfo;
        }

        return fullInfo;
    }



    /**
     * Sums countLocationEvent over the cached links, e.g. links with 10 and 5 events give 15; with
     * no route the total is 0.
     */
    public long getTotalPointNumber() {

        if(route==null){
            return  0;
        }
        VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
        Set<String> keySet = r2mMapByMUID.keySet();
        long totalCount=0;
        for (String mem_uid : keySet) {
                VGTRoute2members r2mrs=r2mMapByMUID.get(mem_uid);
                Long count = dbHelper.countLocationEvent(r2mrs.get_id());
                totalCount+=count;
        }

        return totalCount;
    }

    /**
     * Falls back to the fixed text when there is no route.
     */
    public String getTitle(){
        String title="Маршрут отсутствует";
        if(isOK()){
            title=route.getDescription();
        }
        return title;
    }
}
