/*
 * Holds one land: a code, a display name, a base URL and its maps keyed by map code, with lands
 * ordered by name. generateDefaultLands builds a set with a single built-in land that holds one
 * default map.
 */
package com.caltator.woodphone.patrol.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VGLand implements Comparable<VGLand> {
	private String code;
	private String landName;
	private String url;
	private Map<String, VGMap> maps = new HashMap<String, VGMap>();

	public VGLand(String code, String landName, String url,
				  Map<String, VGMap> maps) {
		super();
		this.code = code;
		this.landName = landName;
		this.url = url;
        // The given map is stored as is, not copied, so later changes made by the caller show
        // through getMaps and getMapByCode.
        this.maps = maps;
	}

    /**
     * Returns a new set on each call, holding one land whose map table has one entry under the
     * map's own code, so getMapByCode with that code finds it.
     */
    public static Set<VGLand> generateDefaultLands() {
        Set<VGLand> result = new HashSet<VGLand>();
        // todo Здесь должны генерироваться данные по умолчанию, то-есть русская земля и русская карта, которая всегда будет
        // доступна. В зависимости от того, что есть на сервере, ее обновлять.
        String landCode = "rus";
        String landName = "Россия";
        String landURL  = "https://203.0.113.10/maps/rus/";

        String mapCode     = "rus_default";
        String size         = "951262";
        String mapUrl      = "https://203.0.113.10/maps/rus/rus_default.zip";
        String fileName    = "rus_default.map";
        String mapName    = "Обзорная карта России";
        int status = 1;

        Map<String, VGMap> maps = new HashMap<String, VGMap>();

        VGMap map = new VGMap(mapCode, landCode, size, mapUrl, fileName, mapName, status);

        maps.put(mapCode, map);
        VGLand land = new VGLand(landCode, landName, landURL, maps);
        result.add(land);

        return result;
    }

    public Map<String, VGMap> getMaps() {
        return maps;
    }

    public void setMaps(Map<String, VGMap> maps) {
        // Replaces the whole table with the caller's map.
        this.maps = maps;
    }

    public VGMap getMapByCode(String mapCode) {
        // Returns null when no map has that code.
        return this.maps.get(mapCode);
    }


	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLandName() {
		return landName;
	}
	public void setLandName(String landName) {
		this.landName = landName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int compareTo(VGLand o) {
		// Compares land names only, by String's case-sensitive ordering; two lands with the same
		// name compare as equal even if their codes differ.
		return landName.compareTo(o.getLandName());
	}

    private void log(String msg) {
        System.out.println(getClass().getSimpleName() + "-------------------" + msg);
    }

}
