/*
 * Holds all known lands in a map keyed by string, together with a version string. It starts with
 * an empty HashMap, and the setter replaces the map reference.
 */
package com.caltator.woodphone.patrol.map;

import java.util.HashMap;
import java.util.Map;

public class VGAllLand
{
	private Map<String, VGLand> allLands;
	private String version;

	public VGAllLand(){
		allLands = new HashMap<String, VGLand>();
	}

	public Map<String, VGLand> getAllLands() {
		return allLands;
	}

	public void setAllLands(Map<String, VGLand> allLands) {
		this.allLands = allLands;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
