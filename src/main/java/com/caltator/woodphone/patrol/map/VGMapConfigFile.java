/*
 * Converts the map catalogue, a VGAllLand of lands each holding maps keyed by map code, to and
 * from a JSON file with json-simple. The root holds "ver" and an "allland" array, and each land
 * holds its code, name, URL and an "allmaps" array. read fills defaults for a missing map type,
 * extension and source. mergeIfNeed compares client and server files by version and writes the
 * server catalogue, carrying the client's statuses, over the client file. downloadServerConfig
 * fetches the server copy and waits for the download thread.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.util.Log;
import com.caltator.woodphone.patrol.util.VGException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VGMapConfigFile {

    public static final String K_VER       = "ver";
    public static final String K_ALLLAND   = "allland";
    public static final String K_ALLMAPS   = "allmaps";
    public static final String K_LAND      = "land";
    public static final String K_LANDNAME  = "landname";
    public static final String K_LANDURL  = "landurl";
    public static final String K_MAPCODE    = "mapcode";
    public static final String K_MAPNAME    = "mapname";
    public static final String K_FILENAME  = "filename";
    public static final String K_LANDCODE  = "landcode";

    public static final String K_SIZE      = "size";
    public static final String K_STATUS    = "status";
    public static final String K_MAPURL     = "mapurl";
    public static final String K_MAPTYPE   = "maptype";
    public static final String K_MAPEXT   = "mapext";
    public static final String K_MAPSRC   = "mapsrc";
    public static final String K_SUBDIR    = "subdir";
    public static final String K_TILESDIR    = "tilesdir";


    public static final String LAND_RUS = "rus";
    public static final String LAND_GEM = "gem";

    public static final String DEFAULT_LAND = LAND_RUS;
    public static final String DEFAULT_MAP_CODE = LAND_RUS + "_default";
    public static final String default_version = "0";

    private static String TAG = "> ";
    public static String cur_version = default_version;

    /**
     * Сохраняет массив настроек карт в json
     */
    public static void write(VGAllLand allLand, String configFileName) throws VGException {
        // A map's "landcode" is written from its parent land's code rather than from the map's own
        // countryCode, so read gives each map its land's code as country code. Status is written
        // as a JSON integer, which read expects back as a Long.
        JSONObject jsRoot = new JSONObject();


        jsRoot.put(K_VER, allLand.getVersion());
        Collection<VGLand> lands = allLand.getAllLands().values();

        JSONArray jsLands = new JSONArray();

        for (VGLand land : lands) {

            JSONObject jsLand = new JSONObject();

            jsLand.put(K_LAND, land.getCode());
            jsLand.put(K_LANDNAME, land.getLandName());
            jsLand.put(K_LANDURL, land.getUrl());

            Map<String, VGMap> maps = land.getMaps();
            JSONArray jsMaps = new JSONArray();

            for (String mapcode : maps.keySet()) {
                JSONObject jsMap = new JSONObject();

                VGMap map = maps.get(mapcode);

                jsMap.put(K_MAPCODE, map.getMapCode());
                jsMap.put(K_LANDCODE, land.getCode());


                jsMap.put(K_MAPNAME, map.getMapName());
                jsMap.put(K_MAPURL, map.getUrl());
                jsMap.put(K_FILENAME, map.getFileName());
                jsMap.put(K_SIZE, map.getSize());
                jsMap.put(K_STATUS, map.getStatus());

                jsMap.put(K_MAPTYPE, map.getMapType());
                jsMap.put(K_MAPEXT, map.getMapFileExt());
                jsMap.put(K_MAPSRC, map.getMapSrc());
                jsMap.put(K_SUBDIR, map.getDirName());
                jsMap.put(K_TILESDIR, map.getTilesDirName());


                jsMaps.add(jsMap);
            }

            jsLand.put(K_ALLMAPS, jsMaps);
            jsLands.add(jsLand);
        }

        jsRoot.put(K_ALLLAND, jsLands);

        // FileWriter replaces any existing content. An I/O failure is logged with its stack and
        // rethrown as a VGException carrying only the message.
        try (FileWriter writer = new FileWriter(configFileName)) {
            writer.write(jsRoot.toJSONString());
            writer.flush();
            writer.close();

        } catch (IOException ex) {
            Log.e(TAG,ex.getMessage(), ex);
            throw new VGException(ex.getMessage());
        }
    }

    /**
     * I/O and JSON syntax errors are logged and swallowed, so the caller gets whatever has been
     * filled so far; for a missing file that is a VGAllLand with only its constructor's state. A
     * value of the wrong JSON type, such as a numeric size or a string status, throws
     * ClassCastException out of the method.
     */
    public static VGAllLand read(String configFileName) throws VGException {
        VGAllLand allLand = new VGAllLand();

        JSONParser parser = new JSONParser();

        // One map collects all lands, so a repeated land code replaces the earlier land.
        Map<String, VGLand> lands = new HashMap<>();

        // try-with-resources closes the FileReader.
        try (FileReader reader = new FileReader(configFileName)) {
            JSONObject jsRoot = (JSONObject) parser.parse(reader);

            // Чтение версии карт
            String version = (String) jsRoot.get(K_VER);
            allLand.setVersion(version);

            // Reading Land
            JSONArray jsLands = (JSONArray) jsRoot.get(K_ALLLAND);
            // "allland" must be present, since iterating a null array throws NullPointerException.
            for (Object o : jsLands ) {
                JSONObject jsLand = (JSONObject) o;

                String landCode = (String) jsLand.get(K_LAND);
                String landName = (String) jsLand.get(K_LANDNAME);
                String landUrl = (String) jsLand.get(K_LANDURL);

                // Compute and assemble Maps
                JSONArray jsLandMaps = (JSONArray) jsLand.get(K_ALLMAPS);
                // The raw iterator is used as Iterator<JSONObject>, so each element must be a JSON
                // object or the assignment from next() throws ClassCastException.
                Iterator<JSONObject> jsLandMapsIterator = jsLandMaps.iterator();

                Map<String, VGMap> maps = new HashMap<String, VGMap>();

                while (jsLandMapsIterator.hasNext()) {
                    JSONObject jsMap = jsLandMapsIterator.next();

                    String mapCode = (String) jsMap.get(K_MAPCODE);
                    String countryCode = (String) jsMap.get(K_LANDCODE);

                    String fileName = (String) jsMap.get(K_FILENAME);
                    String fileSize = (String) jsMap.get(K_SIZE);
                    String fileMapUrl = (String) jsMap.get(K_MAPURL);
                    String mapName = (String) jsMap.get(K_MAPNAME);
                    // json-simple parses integers as Long. Status is required, because a missing
                    // one makes intValue() throw NullPointerException, and it should be 0..4 for
                    // VGMap's label lookup.
                    Long fileStatus = (Long) jsMap.get(K_STATUS);


                    String mapType = (String) jsMap.get(K_MAPTYPE);
                    String mapExt = (String) jsMap.get(K_MAPEXT);
                    String mapSrc = (String) jsMap.get(K_MAPSRC);
                    // A missing or empty type, extension or source defaults to vector, "MAP" and
                    // server, matching the notes on VGMap's fields; subdir and tilesdir have no
                    // default and may stay null.
                    if (mapType==null || mapType.isEmpty()) {
                        mapType = VGMap.MAPTYPE_VECTOR;
                    }
                    if (mapExt==null || mapExt.isEmpty()) {
                        mapExt = VGMap.MAPEXT_MAP;
                    }
                    if (mapSrc==null || mapSrc.isEmpty()) {
                        mapSrc = VGMap.MAPSRC_SERVER;
                    }

                    String subDir = (String) jsMap.get(K_SUBDIR);
                    String tilesDir = (String) jsMap.get(K_TILESDIR);
                    // Create Map
                    VGMap map = new VGMap(mapCode, countryCode, fileSize, fileMapUrl, fileName, mapName, fileStatus.intValue());
                    map.setMapType(mapType);
                    map.setMapFileExt(mapExt);
                    map.setMapSrc(mapSrc);
                    map.setDirName(subDir);
                    map.setTilesDirName(tilesDir);

                    // A repeated map code within one land keeps only the last entry.
                    maps.put(mapCode, map);
                }

                VGLand land = new VGLand(landCode, landName, landUrl, maps);
                lands.put(landCode, land);

                // This runs once per land with the same map; when "allland" is empty it never
                // runs, and the VGAllLand keeps its constructor's lands.
                allLand.setAllLands(lands);
            }

        } catch (IOException |ParseException ex) {
            Log.e(TAG,ex.getMessage(), ex);
        }
        return allLand;
    }

    /**
     * Starts downloading the server config URL into the app root, then joins the thread the
     * inspector reports, so the method returns only after that thread ends. When the inspector has
     * no thread, it prints a marker and returns without waiting. Any Throwable, including an
     * interrupted join, is passed to VGMapWF.progExit with its message.
     */
    public static void downloadServerConfig(IVGJobInspector jobInspector) {
        System.out.println("downloadServerConfigAndMergeIfNeed() start ...");

        try {
            VGSettings settings = VGSettings.instance();

            String rootMapDir = settings.getAppRootDirElseCreateIt();
            String serverConfigFileURL = settings.getServerConfigFileURL();

            VGDownloadFileThread downloaderThread = new VGDownloadFileThread();

            downloaderThread.startDownload(serverConfigFileURL, rootMapDir, jobInspector);

            Thread jobThread = jobInspector.getJobThread();

            if (jobThread != null) {
                jobThread.join();
            } else {
                System.out.println("XXX");
            }

            System.out.println("downloadServerConfigAndMergeIfNeed() finish - OK");
        } catch (Throwable tr) {
            VGMapWF.progExit("ERROR: " + tr.getMessage(), tr);
        }

    }


    /**
     * Returns whether the client config file exists. A directory at that path, or any failure
     * resolving the path, is printed and rethrown as VGException; the directory check's own
     * exception passes through the same handler and is rewrapped with its message.
     */
    public static boolean existMapConfig() throws VGException {
        try {
            File mapConfigFile = VGSettings.instance().getClientConfigFile();
            if (mapConfigFile.isDirectory()) {
                throw new VGException("mapConfigFile.isDirectory()");
            }
            return mapConfigFile.exists();
        } catch ( Throwable ex) {
            ex.printStackTrace();
            throw new VGException(ex.getMessage());
        }

    }


    /**
     * Both files are read first. Only when the server version is newer are the client statuses
     * copied into the server catalogue, that catalogue written over the client file, and the
     * in-memory lands reloaded, in that order. Equal versions write nothing. A missing file
     * reaches this point as a VGAllLand with its constructor's version, because read swallows I/O
     * errors.
     */
    public static void mergeIfNeed() throws VGException {
        VGSettings settings = VGSettings.instance();
        String clientConfigFileName = settings.getClientConfigFileName();
        String serverConfigFileName = settings.getServerConfigFileName();

        VGAllLand clientAllLand = VGMapConfigFile.read(clientConfigFileName);
        VGAllLand serverAllLand = VGMapConfigFile.read(serverConfigFileName);


        if (VGMapConfigFile.isNeedMerge(serverAllLand, clientAllLand)) {
            VGMapConfigFile.merge(serverAllLand, clientAllLand);
            VGMapConfigFile.write(serverAllLand, clientConfigFileName);

            // Refresh maps configuration in memory
            VGMapWF.instance().loadAllLands();
        }


    }

    /**
     * Возвращает true, если версия MapConfig from больше версии MapConfig to
     */
    public static boolean isNeedMerge(VGAllLand from, VGAllLand to) {

        // Both versions must parse as decimal integers, or Integer.valueOf throws
        // NumberFormatException. For example, from "3" and to "2" give true, while "2" and "2"
        // give false.
        int fromVer = Integer.valueOf(from.getVersion());
        int toVer = Integer.valueOf(to.getVersion());

        return fromVer > toVer;
    }

    /**
     * Переносит статусы карт из to в from
     */
    public static void merge(VGAllLand from, VGAllLand to) {
        // Only statuses move, and names, URLs, sizes and paths stay as in from. A map only in from
        // keeps its own status, and a map only in to is not added. Any Throwable is printed and
        // swallowed, so statuses copied before a failure remain. Example: a client map with status
        // 1 (COMPLETE) and its server copy with 3 (ON_SERVER) leave the server copy at 1.
        Map<String, VGLand> fromLands = null;
        try {
            fromLands = from.getAllLands();
            Map<String, VGLand> toLands = to.getAllLands();

            Set<String> toLandCodes = toLands.keySet();
            for (String keyToLandCode : toLandCodes) {
                VGLand toLand = toLands.get(keyToLandCode);


                Iterator <String> toMapCodeIter = toLand.getMaps().keySet().iterator();
                while(toMapCodeIter.hasNext()) {
                    String toMapCode = toMapCodeIter.next();
                    VGMap toMap = toLand.getMaps().get(toMapCode);


                    // The land is looked up by the land's own code, not by the key it is stored
                    // under; read stores each land under its code, so the two agree for files it
                    // produced.
                    String toLandCode = toLand.getCode();
                    VGLand fromLand = fromLands.get(toLandCode);
                    // A land or map that exists only in to has no status to take over and is
                    // skipped, so the remaining statuses are still copied.
                    VGMap fromMap = fromLand == null ? null : fromLand.getMaps().get(toMapCode);
                    if (fromMap != null) fromMap.setStatus(toMap.getStatus());

                }

            }
        } catch (Throwable tr) {
           tr.printStackTrace();
        }
    }


}
