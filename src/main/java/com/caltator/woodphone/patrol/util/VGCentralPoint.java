package com.caltator.woodphone.patrol.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class VGCentralPoint {

	public static void main(String[] args) {
		System.out.println("Start");
		String rootDir = "F:\\_maps_tmp\\novosibirsk\\nov_1_yahyb";
		calculateCentralPosition(rootDir);
		System.out.println("End");
	}

	/**
	 * @param zoom
	 * @param xtile
	 * @param ytile
	 * @return {lat_deg, lon_deg}
	 */
	private static double[] calcLatLongForMOBAC(long zoom, long xtile, long ytile) {
		double[] resLatLong = {0, 0};
		
		double n = Math.pow( 2.0, zoom );
		// Standard slippy-map tile formula; zoom 1, xtile 1 gives longitude 0.
		double lon_deg = xtile / n * 360.0 - 180.0;
		// 2 * ytile / n is done in double since n is double; ytile 0 gives about 85.05 degrees.
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * ytile / n)));
		double lat_deg = lat_rad / Math.PI * 180.0;

		resLatLong[0] = lat_deg;
		resLatLong[1] = lon_deg;
		
		return resLatLong;
	}

	/**
	 * Orders zoom, x and y names by their numbers: a shorter name holds a smaller number, so "9"
	 * comes before "10" whatever order listFiles gives.
	 */
	private static final Comparator<File> BY_NUMBER = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			int res = a.getName().length() - b.getName().length();
			return res != 0 ? res : a.getName().compareTo(b.getName());
		}
	};

	public static double[] calculateCentralPosition(String rootDir){
		double[] resLatLong={0,0};
		File rootFolder = new File(rootDir);
		// Returns {0, 0} whenever the directory layout is missing, empty or a plain file.
		if (rootFolder.isFile())
			return resLatLong;
		
		File[] zooms = rootFolder.listFiles();
		if (zooms == null || zooms.length == 0)
			return resLatLong;
		Arrays.sort(zooms, BY_NUMBER);
		
		// put zoom center
		int iz = zooms.length/2;
		// Expects folders named zoom/x/y.ext; a non-numeric name throws NumberFormatException.
		// Sorted by number, so the middle entry is the middle value.
		long zoom = Long.valueOf(zooms[iz].getName());
		
		File[] xs = zooms[iz].listFiles();
		if (xs == null || xs.length == 0)
			return resLatLong;
		Arrays.sort(xs, BY_NUMBER);
		
		// give center of x
		int ix = xs.length/2;
		long xTile = Long.valueOf(xs[ix].getName());
		
		File[] ys = xs[ix].listFiles();
		if (ys == null || ys.length == 0)
			return resLatLong;
		Arrays.sort(ys, BY_NUMBER);
		
		// give center of Y
		int iy = ys.length/2;
		// A tile name without a dot gives -1 and substring throws.
		int pos = ys[iy].getName().lastIndexOf(".");
		long yTile = Long.valueOf(ys[iy].getName().substring(0, pos));
		
		resLatLong = calcLatLongForMOBAC(zoom, xTile, yTile);
		
		return resLatLong;
	}

}
