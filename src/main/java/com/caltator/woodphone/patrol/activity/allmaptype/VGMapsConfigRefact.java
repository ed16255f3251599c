/*
 * Turns a VGMap description into plain public fields that the map activity reads to pick
 * tile-store or vector rendering and to locate the files on disk. The constructor branches on the
 * map type string, ignoring case. A map of neither type leaves every field null. Each branch sets
 * the fields of the other type to null, so callers can tell which pair applies.
 */
package com.caltator.woodphone.patrol.activity.allmaptype;

import android.util.Log;

import com.caltator.woodphone.patrol.map.VGMap;
import com.caltator.woodphone.patrol.util.VGException;

public class VGMapsConfigRefact {
	
    public enum MAPS_TYPE {
    	TILES,
    	VECTOR
    }
	public MAPS_TYPE mapsType;
	
	public String subDir;
	
	public String vectorFileName;
	
	public String tilesDirName;
	
	public String tilesMapFileExt;
	
    public String userMapName; 
    
    
	public VGMapsConfigRefact() {
	}
	
	public VGMapsConfigRefact(VGMap map) throws VGException {
		
		if (map.getMapType().equalsIgnoreCase(VGMap.MAPTYPE_TILESTORE)) {
			
			this.mapsType = MAPS_TYPE.TILES;
					
			this.subDir = map.getDirName();
			this.tilesDirName = map.getTilesDirName();
			this.tilesMapFileExt = map.getMapFileExt();
			this.vectorFileName = null;
				
		} else if (map.getMapType().equalsIgnoreCase(VGMap.MAPTYPE_VECTOR)) {
			
			this.mapsType = MAPS_TYPE.VECTOR;
			
			// A user's map lies in its own folder (dirName), a server map in the land's folder.
			this.subDir = VGMap.MAPSRC_LOCAL_FILEDIR.equalsIgnoreCase(map.getMapSrc()) ? map.getDirName()
					: map.getFullDirNameForVectorOldVariant();
			
			this.vectorFileName = map.getFileName();
			
			this.tilesDirName = null;
			this.tilesMapFileExt = null;
		} 
		
	}
	
	/**
	 * Returns subDir unchanged, after logging it; callers build their directory paths from it.
	 */
	public String getFullSubDirName() {
		String fullDirName = subDir;
		
		Log.d("NEXT_2", "subFullDirName ="+fullDirName);
		
		return fullDirName;
	}
	 
}
