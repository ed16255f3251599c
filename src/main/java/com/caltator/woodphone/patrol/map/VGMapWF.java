/*
 * Holds the app's map catalogue (a VGAllLand) in one shared instance and moves it between the
 * client config file and callers. loadAllLands reads the file named by VGSettings into allLand,
 * and saveAllLands writes it back and can read it again. Land and map lookups resolve the current
 * codes from VGSettings against that catalogue, so loadAllLands must succeed before any lookup.
 * User maps built from local files or folders are added to or removed from the current land and
 * then saved with a reload. Several failure paths end the whole process through progExit.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.activity.allmaptype.VGMapsConfigRefact;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.io.File;
import java.util.Map;

public class VGMapWF {
    /**
     * Created on first call to the synchronized instance() and shared from then on.
     */
    private static VGMapWF mapWF = null;

    /**
     * Stays null until a read succeeds; getChoicedLand and getLandByCode use it without a null
     * check.
     */
    private VGAllLand allLand;

    private VGMapWF() {
    }

    public static synchronized VGMapWF instance() {

        if (mapWF == null) {
            mapWF = new VGMapWF();
        }

        return mapWF;
    }

    /**
     * The config-file check runs before the read. If either step throws VGException, the trace is
     * printed and allLand keeps its previous value.
     */
    public synchronized void loadAllLands() {
        try {
            VGMapConfigFile.existMapConfig();

            String clientConfigFileName = VGSettings.instance().getClientConfigFileName();
            allLand = VGMapConfigFile.read(clientConfigFileName);
        } catch (VGException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloading after the write makes allLand match what read returns from disk. If the write
     * throws, the reload is skipped.
     */
    public synchronized void saveAllLands(boolean isReload) {
        try {
            String clientConfigFileName = VGSettings.instance().getClientConfigFileName();
            VGMapConfigFile.write(allLand, clientConfigFileName);
            if (isReload) {
                loadAllLands();
            }
        } catch (VGException e) {
            e.printStackTrace();
        }
    }

    public void downloadServerConfig(IVGJobInspector jobInspector) {
        VGMapConfigFile.downloadServerConfig(jobInspector);
    }

    /**
     * Downloads into the app root plus "/" plus the map's country code plus "/", so country code
     * RU gives "<root>/RU/". Any Throwable, including a null map, ends the process.
     */
    public void downloadMapFromServer(VGMap map,
                                      IVGJobInspector jobInspector) {
        System.out.println("downloadMapFromServer() start ...");
        System.out.println("downloadMapFromServer() map = " + map);
        try {
            VGSettings settings = VGSettings.instance();
            String rootMapDir = settings.getAppRootDirElseCreateIt();
            String rootThisMapDir = rootMapDir + "/" + map.getCountryCode() + "/";
            VGFileUtils.existDirElseCreate(rootThisMapDir);

            String mapServerURL = map.getUrl();
            VGDownloadFileThread downloader = new VGDownloadFileThread();
            downloader.startDownload(mapServerURL, rootThisMapDir, jobInspector);

            System.out.println("downloadMapFromServer() finish ...");
        } catch (Throwable tr) {
            progExit("ERROR: " + tr.getMessage(), tr);
        }
    }

    /**
     * The current map code from settings is looked up in the land that getChoicedLand resolves.
     */
    public VGMap getChoicedMap() throws VGException {
        VGLand selLand = getChoicedLand();
        String mapCode = VGSettings.instance().getCurMapCode();
        return selLand.getMapByCode(mapCode);
    }

    /**
     * An empty current land code falls back to DEFAULT_LAND. An unknown code ends the process, so
     * this method only returns a non-null land.
     */
    public VGLand getChoicedLand() throws VGException {
        String landCode = VGSettings.instance().getCurLand();
        if (VGFileUtils.isEmpty(landCode)) {
            landCode = VGMapConfigFile.DEFAULT_LAND;
        }
        VGLand land = allLand.getAllLands().get(landCode);
        if (land == null) {
            progExit("land == null", null);
        }
        return land;
    }

    /**
     * Unlike getChoicedLand, there is no fallback to the default land here.
     */
    public VGLand getLandByCode(String landCode) throws VGException {
        VGLand land = allLand.getAllLands().get(landCode);
        if (land == null) {
            progExit("land == null", null);
        }
        return land;
    }

    /**
     * Prints the trace if one is given, then the message, then exits with status 1, so callers do
     * not continue after it.
     */
    public static void progExit(String out, Throwable tr) {
        if (tr != null) {
            tr.printStackTrace();
        }
        System.out.println(out);
        System.out.println(" programm EXIT");
        System.exit(1);
    }

    private void __USER_MAPS___() {

    }

    /**
     * The entry is keyed by the canonical path, so adding the same file again replaces the earlier
     * entry. A file becomes a vector map named by config.vectorFileName. A folder becomes a tile
     * store whose tiles folder is its own name and whose dirName is its parent. A path that is
     * neither adds nothing but is still saved. Errors are only printed.
     */
    public void addUserMap(File file, VGMapsConfigRefact config) {

        try {
            String landCode = VGSettings.instance().getCurLand();
            if (VGFileUtils.isEmpty(landCode)) {
                landCode = VGMapConfigFile.DEFAULT_LAND;
            }
            VGMap userMap;

            if (file.isFile()) {
                String mapCode = file.getCanonicalPath();
                String countryCode = landCode;
                String fileName = config.vectorFileName;
                String fileSize = String.valueOf(VGUtils.sizeFileOrFolder(file));
                String fileMapUrl = "";
                String mapName = config.userMapName;
                // Every user map gets status 1.
                Long fileStatus = 1L;
                userMap = new VGMap(mapCode, countryCode, fileSize, fileMapUrl, fileName, mapName, fileStatus.intValue());
                userMap.setMapType(VGMap.MAPTYPE_VECTOR);
                userMap.setMapFileExt(config.tilesMapFileExt);

                userMap.setDirName(file.getParent());
                // A vector map has no tiles folder, so the name stays empty.
                userMap.setTilesDirName("");
                userMap.setMapSrc(VGMap.MAPSRC_LOCAL_FILEDIR);

                getChoicedLand().getMaps().put(mapCode, userMap);
            } else if (file.isDirectory()) {
                String mapCode = file.getCanonicalPath();
                String countryCode = landCode;
                String fileName = "";
                String fileSize = String.valueOf(VGUtils.sizeFileOrFolder(file));
                String fileMapUrl = "";
                String mapName = config.userMapName;
                Long fileStatus = 1L;
                userMap = new VGMap(mapCode, countryCode, fileSize, fileMapUrl, fileName, mapName, fileStatus.intValue());
                userMap.setMapType(VGMap.MAPTYPE_TILESTORE);
                userMap.setMapFileExt(config.tilesMapFileExt);

                userMap.setDirName(file.getParent());
                userMap.setTilesDirName(file.getName());
                userMap.setMapSrc(VGMap.MAPSRC_LOCAL_FILEDIR);

                getChoicedLand().getMaps().put(mapCode, userMap);
            }

            // Saves with a reload so the in-memory catalogue matches the file just written.
            saveAllLands(true);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void updateUserMap(VGMap userMap) {

    }

    /**
     * Removes the map by its code from the current land. An unknown code changes nothing, but the
     * catalogue is still saved and reloaded.
     */
    public void deleteUserMap(VGMap userMap) {

        try {
            VGLand land = getChoicedLand();
            Map<String, VGMap> maps = land.getMaps();
            maps.remove(userMap.getMapCode());

            saveAllLands(true);
        } catch (VGException ex) {
            ex.printStackTrace();
        }

    }
}
