/*
 * Makes test Location objects with the provider "TEST_PROVIDER" inside the box from (lat1, long1)
 * to (lat2, long2). nextPoint picks a random point in the box with an altitude from 0 to 99.
 * nextPointOnLine walks from startLocation in steps of dLong/numbOfPoint along a jittered slope.
 * Get the object through instance(), because only instance() sets startLocation.
 */
package com.caltator.woodphone.patrol.util;

import android.location.Location;

import java.util.Random;

public class VGLocationMaker {
	private static final String testProvider = "TEST_PROVIDER";
	
	private static VGLocationMaker instance;          // ссылка на одиночку

	double lat1 = 54.867;
	double long1 = 37.204;
	double lat2 = 54.8788;
	double long2 = 37.2258;
	Random random = new Random();
	Integer numbOfPoint = 50;

	Location startLocation;
	Location prevLocation = null;
	int sign = 1;
	


	public Location nextPoint() {

		double dLat = lat2 - lat1;
		double dLong = long2 - long1;
		
		double dLat1 = dLat*random.nextDouble();
		double dLong1 = dLong*random.nextDouble();
		
		Location loc = newLocation(lat1+dLat1, long1+dLong1, random.nextInt(100));
		
		return loc;
	}
	
	public Location nextPointOnLine() {
		
		if (prevLocation == null) {
			prevLocation = startLocation;
		}
		
		double dLat = lat2 - lat1;
		double dLong = long2 - long1;
		
		double k = dLat/dLong;
		
		// ранд. 1
		sign = sign * -1;
		// The sign flips on each call, so the slope swings around k by up to 1.4k and can turn
		// negative. Here k is about 0.541 and dx is 0.000436.
		double k1 = k + 1.4*k*random.nextDouble()*sign;
		
		double dx = dLong/numbOfPoint.intValue();
		
		double x = prevLocation.getLongitude();
		double y = prevLocation.getLatitude();
		double alt = random.nextInt(100);
		
		//ранд. 2
		if ((x + dx) > long2 || (k1*dx + y) > lat2) {
			x = long1 + random.nextDouble()*dLong;
			y = lat1 + Math.abs(k1)*dx;
			alt = 0;
		} else {
			x = x + dx;
			y = y + k1*dx;
		}
		
		prevLocation = newLocation(y, x, alt);
		return prevLocation;
	}
	
	public static VGLocationMaker instance() {
		if (instance == null) {
			instance = new VGLocationMaker();

			double dLat = instance.lat2 - instance.lat1;
			double dLong = instance.long2 - instance.long1;
			
			double k = dLat/dLong;
			double dx = dLong/instance.numbOfPoint.intValue();
			
			// The start longitude falls in the first tenth of the range, and the latitude is one
			// step of slope above lat1.
			double x = instance.long1 + (dLong/10)*instance.random.nextDouble();
			double y = instance.lat1 + k*dx;

			instance.startLocation = instance.newLocation(y, x, 0);
		}
		return instance;
	}
	
	private Location newLocation(double lat, double lon, double alt) {
		Location l = new Location(testProvider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		return l;
	}
	
	
	
	public static String locToString(Location loc) {
		double lat_ = loc.getLatitude();
		double long_ = loc.getLongitude();

		String res = "lat = " + lat_ + "; long = " + long_;
				
		return res;
	}
}
