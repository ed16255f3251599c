/*
 * Keeps three static per-member event lists, each with a reversed twin, and serves time-indexed
 * slices of them. choiceListForMember maps a member id and order to one list, and getLocEventList
 * clamps the time and returns a subList view from that index. generateEventList walks a chain of
 * random points from a per-member start and copies the forward list back to front into the
 * reversed twin. All lists are shared static state.
 */
package com.caltator.woodphone.patrol.db;

import android.location.Location;

import com.caltator.woodphone.patrol.track.VGLocEvent;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.ArrayList;
import java.util.List;

/**
* Класс предназначен для экспериментального получения списков событий в прямом и обратном порядке
*/
public class VGDbSupport {
	
	private static boolean isAllListsReady = false;
	
	public static final int eventListSize = 1000;
	
	private static ArrayList<VGLocEvent> eventList = new ArrayList<VGLocEvent>(eventListSize);
	private static ArrayList<VGLocEvent> eventList2 = new ArrayList<VGLocEvent>(eventListSize);
	private static ArrayList<VGLocEvent> eventList3 = new ArrayList<VGLocEvent>(eventListSize);
	
	private static ArrayList<VGLocEvent> eventRevertList = new ArrayList<VGLocEvent>(eventListSize);
	private static ArrayList<VGLocEvent> eventRevertList2 = new ArrayList<VGLocEvent>(eventListSize);
	private static ArrayList<VGLocEvent> eventRevertList3 = new ArrayList<VGLocEvent>(eventListSize);
	/**
	 * Start offsets per member, indexed by memberId-1, so only ids 1 to 3 are valid here: member 1
	 * starts at the map centre, member 3 at 0.2 of half the span away.
	 */
	private static double[] deltas = new double[]{0, 0.1, 0.2};
	

	public final static int maxTime = 1000;
	
	static {
		if (!isAllListsReady) {
			for (long mId=1; mId<= 3; mId++) {}
			isAllListsReady = true;
		}
	}
	

	/**
	 * Получение списка событий участника, начиная с момента time
	 * @param memberId ИД участника
	 * @param time время от
	 * @param isAscOrder true - по возрастанию времени, false - по убыванию
	 * @return
	 */
	public static List<VGLocEvent> getLocEventList(long memberId, int time, boolean isAscOrder) {		
		List<VGLocEvent> list = choiceListForMember(memberId, isAscOrder);
		
		// Clamps time to 0..maxTime-1, so subList never gets a negative or past-end start.
		if (time>=maxTime) time = maxTime-1;
		if (time<0) time = 0;

		List<VGLocEvent> subList = null;
		
		// Each list must hold at least maxTime events, or subList throws
		// IndexOutOfBoundsException.
		if (isAscOrder) {
			subList = list.subList(time, maxTime);
		}
		else {
			// Since revertList[k] equals list[999-k], time=200 starts at index 799, giving the
			// events for 200 down to 0, 201 in all; ascending with time=200 gives indices
			// 200..999, 800 events.
			subList = list.subList(maxTime-time-1, maxTime);
		}	
		
		return subList;
	}


	private static List<VGLocEvent> generateEventList(long memberId) {		
		List<VGLocEvent> list = choiceListForMember(memberId, true);
		List<VGLocEvent> revertList = choiceListForMember(memberId, false);
		
		VGUtils utils = VGUtils.getInstance();
		double prevLat = utils.getLatCenter(); //центр карты
		double prevLong = utils.getLongCenter();
		
		prevLat  += (utils.getDeltaLat()*0.5) * deltas[(int)memberId-1];
		prevLong += (utils.getDeltaLong()*0.5) * deltas[(int)memberId-1];
		
		double vmax = 0.3;
		 
		for(int tTime=0; tTime<maxTime; tTime++) {
			
				
				// Each point is drawn from the previous one, so the track forms a connected chain.
				Location rndPoint = utils.nextRandomPoint(prevLat, prevLong, vmax);
				
				prevLat = rndPoint.getLatitude();
				prevLong = rndPoint.getLongitude();
				
				throw new NullPointerException("Это надо исправить!!!!");
						
		}
		
		// kk rises as rTime falls, so revertList[0] is list[999].
		for(int rTime=maxTime-1, kk=0; rTime>=0; rTime--, kk++) {
			VGLocEvent event = list.get(rTime);
			revertList.add(kk, event);
		}
		
		return list;
	}
	
	public static List<VGLocEvent> choiceListForMember(Long memberId, boolean isAscOrder) {
		if (memberId == 1 && isAscOrder==false) return eventRevertList;
		else if (memberId == 1 && isAscOrder==true) return eventList;
		if (memberId == 2 && isAscOrder==false) return eventRevertList2;
		else if (memberId == 2 && isAscOrder==true) return eventList2;
		if (memberId == 3 && isAscOrder==false) return eventRevertList3;
		else if (memberId == 3 && isAscOrder==true) return eventList3;
		
		// Ids other than 1 to 3 fall back to member 1's ascending list, whatever the order.
		return eventList;
	}
	
	public static void print(List<VGLocEvent> list, int istart, int ifinish) {
		// Prints istart inclusive to ifinish exclusive.
		for (int ii=istart;ii<ifinish;ii++) {
			VGLocEvent event = list.get(ii);
			String out = "time = "+event.getTime()+"; latitudy = "+event.getLatitude()+"; longitudy = "+event.getLongitude();
			System.out.println(out);
		}
			
	}
	

}
