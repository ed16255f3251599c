/*
 * Holds one map entry of the map catalogue and derives its file locations, display texts, zoom
 * range and centre point from its fields. Status and extension codes are plain ints that index
 * fixed tables. The map type decides where the data lives: a vector map is one file under the app
 * root and country code, and a tile store is a directory dirName/tilesDirName whose entry names
 * are zoom levels.
 */
package com.caltator.woodphone.patrol.map;

import com.caltator.woodphone.patrol.util.VGCentralPoint;
import com.caltator.woodphone.patrol.util.VGException;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;

public class VGMap implements Comparable<VGMap> {

    /**
     * Status codes double as indices into statuses, so they must stay 0..4 in the same order as
     * the labels; any other value makes getStatusAsLabel, and toString through it, throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int DOWNLOADING = 0;
    public static final int COMPLETE = 1;
    public static final int PAUSE = 2;
    public static final int ON_SERVER = 3;
    public static final int ERROR = 4;

    public static final String[] statuses = new String[] {"Загружается","Загружена","Приостановлена","На сервере","Ошибка"};

    // maptype
    public static final String MAPTYPE_VECTOR    = "MAPTYPE_VECTOR";
    public static final String MAPTYPE_TILESTORE = "MAPTYPE_TILESTORE";

    public static final String MAPSRC_SERVER         = "MAPSRC_SERVER";
    public static final String MAPSRC_LOCAL_FILEDIR  = "MAPSRC_LOCAL_FILEDIR";

    public static final String MAPEXT_MAP = "MAP";
    public static final String MAPEXT_JPG = "JPG";
    public static final String MAPEXT_PNG = "PNG";
    public static final String MAPEXT_EMPTY = "ПУСТО";

    /**
     * These are the values getMapExtIndex returns; EMPTY is 0, and any null or unrecognised
     * extension falls back to it.
     */
    public static final int MAPEXT_EMPTY_IX = 0;
    public static final int MAPEXT_JPG_IX   = 1;
    public static final int MAPEXT_PNG_IX   = 2;
    public static final int MAPEXT_MAP_IX   = 3;


    private String mapCode;

    private String dirName;
    private String tilesDirName;

    private String countryCode;
    private String size;
    private String url;
    private String fileName;
    private String mapName;
    private String mapType;  // mapType - Значение в JSON может отсутствует, это значит VGMap.MAPTYPE_VECTOR
    private String mapFileExt;
    private String mapSrc; // mapSrc - Значение в JSON может отсутствует, это значит VGMap.MAPSRC_SERVER


    private int resId;
    private int status; // 0 - Загружается, 1 - Загружена, 2 - Приостановлена

    /**
     * Resets every field except mapCode and status to an empty string or zero, so that string
     * fields are non-null for methods such as getMapInfo that call methods on them.
     */
    public void init() {
        this.countryCode = "";
        this.size = "";
        this.url = "";
        this.fileName = "";
        this.mapName = "";
        this.resId = 0;
        this.mapType = "";
        this.dirName = "";
        this.tilesDirName = "";
        this.mapFileExt = "";
        this.mapSrc = "";
    }

    /**
     * Builds <app root>/<countryCode>/<fileName>, so countryCode "rus" and fileName "a.map" give
     * <root>/rus/a.map; only the path is built and the file's existence is not checked.
     */
    public File getFullMapFile() throws VGException {
        String appRootDir = VGSettings.instance().getAppRootDirElseCreateIt();
        String rootMapDir = appRootDir + "/" + getCountryCode();
        String fullFileName = rootMapDir + "/" + getFileName();
        return new File(fullFileName);
    }

    public void setMapSrc(String mapSrc) {
        this.mapSrc = mapSrc;
    }

    public String getMapSrc() {
        return mapSrc;
    }

    /**
     * The label is chosen by mapSrc first, case-insensitively. A local map adds its file name for
     * the vector type or its tiles directory for a tile store, and gets the bare label for a null
     * or other type; an unknown source gives a single space. mapSrc must be non-null here, and
     * read in VGMapConfigFile always sets it.
     */
    public String getMapInfo() {
        if (mapSrc.equalsIgnoreCase(VGMap.MAPSRC_SERVER)) {
            return "Серверная карта";
        } else if (mapSrc.equalsIgnoreCase(VGMap.MAPSRC_LOCAL_FILEDIR)) {
            if (this.mapType != null) {

                if (this.mapType.equalsIgnoreCase(VGMap.MAPTYPE_VECTOR)) {
                    return "Пользовательская карта: " + fileName;
                } else if (this.mapType.equalsIgnoreCase(VGMap.MAPTYPE_TILESTORE)) {
                    return "Пользовательская карта: " + tilesDirName;
                }

            }
            return "Пользовательская карта";
        } else {
            return " ";
        }
    }

    public String getFullDirNameForVectorOldVariant() throws VGException {
        String appRootDir = VGSettings.instance().getAppRootDirElseCreateIt();
        return appRootDir + "/" + getCountryCode();
    }

    /**
     * Only the listed fields are set; mapType, mapFileExt, mapSrc, dirName and tilesDirName stay
     * null until their setters or init run, and read in VGMapConfigFile calls those setters right
     * after construction.
     */
    public VGMap(String mapCode, String countryCode, String size, String url, String fileName, String mapName, int status) {
        this.mapCode = mapCode;
        this.countryCode = countryCode;
        this.size = size;
        this.url = url;
        this.fileName = fileName;
        this.mapName = mapName;
        this.status = status;
    }

    private void generateContinentName(String mapName) {
    }

    public String getMapCode() {
        return mapCode;
    }
    public void setMapCode(String mapCode) {
        this.mapCode = mapCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * String.compareTo is case-sensitive and compares UTF-16 code units, so, for example, "b"
     * sorts after "C".
     */
    @Override
    public int compareTo(VGMap o) {
        return getMapName().compareTo(o.getMapName());
    }


    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getMapFileExt() {
        return mapFileExt;
    }

    public void setMapFileExt(String mapFileExt) {
        this.mapFileExt = mapFileExt;
    }

    @Override
    public String toString() {
        return "VGMap{" +
                "mapCode='" + mapCode + "'  " +
                "countryCode='" + countryCode + '\'' +
                ", size='" + size + '\'' +
                ", url='" + url + '\'' +
                ", fileName='" + fileName + '\'' +
                ", mapName='" + mapName + '\'' +
                ", resId=" + resId +
                ", status=" + getStatusAsLabel() +
                '}';
    }

    public String getStatusAsLabel() {

        return statuses[getStatus()];

    }

    /**
     * Treats size as a decimal byte count and truncates it to whole mebibytes: "5242880" gives "5
     * Mb", "1572864" gives "1 Mb", and anything under 1048576 gives "0 Mb". Null or blank gives
     * "0" without the unit, and a non-numeric string makes Long.valueOf throw
     * NumberFormatException.
     */
    public String getSizeInMb() {
        if (size == null) return "0";
        if (size.trim().isEmpty()) return "0";
        Long longSize = Long.valueOf(size);
        Long oneMb = 1024L * 1024L;
        Long mb = longSize / oneMb;
        return mb.toString() + " Mb";
    }

    private void log(String s) {
        System.out.println( this.getClass().getSimpleName()+ "-------------------" + s);
    }

    public String getTilesDirName() {
        return tilesDirName;
    }

    public void setTilesDirName(String tilesDirName) {
        this.tilesDirName = tilesDirName;
    }

    /**
     * Matching ignores case, so "jpg" and "JPG" both give MAPEXT_JPG_IX; null, MAPEXT_EMPTY or any
     * other text gives MAPEXT_EMPTY_IX.
     */
    public static int getMapExtIndex(String ext) {
        if (MAPEXT_JPG.equalsIgnoreCase(ext)) {
            return MAPEXT_JPG_IX;
        } else if (MAPEXT_PNG.equalsIgnoreCase(ext)) {
            return MAPEXT_PNG_IX;
        } else if (MAPEXT_MAP.equalsIgnoreCase(ext)) {
            return MAPEXT_MAP_IX;
        } else {
            return MAPEXT_EMPTY_IX;
        }
    }

    /**
     * Returns {min, max} zoom. A vector map, a null tiles name, a path that is a file or cannot be
     * listed, or any entry whose name is not an integer all yield the default {5, 25}; otherwise
     * entries named 8, 12 and 15 give {8, 15}.
     */
    public int [] getMinMaxZoom() {
        // default values
        int[] minMax = new int[]{5, 25};

        // getMapType must be non-null here; read in VGMapConfigFile defaults it to MAPTYPE_VECTOR.
        if (getMapType().equalsIgnoreCase(MAPTYPE_VECTOR)) {
            return minMax;
        }

        String rootDir = getDirName();
        String tilesDirName = getTilesDirName();
        if (tilesDirName == null) {
            return minMax;
        }
        File tilesDir = new File(rootDir, tilesDirName);
        if (tilesDir.isFile()) {
            return minMax;
        }
        // zoom levels are the numeric names of the subdirectories
        File[] files = tilesDir.listFiles();
        if (files == null) {
            return minMax;
        }
        // These are sentinels: an empty directory skips the loop and returns {1000, -1000} as they
        // stand.
        int min = 1000;
        int max = -1000;
        for (File file : files) {
            String name = file.getName();
            int val = 0;
            try {
                val = Integer.parseInt(name);
            } catch (Throwable tr) {
                // A single non-numeric name, file or directory alike, discards the whole scan and
                // restores the defaults.
                return minMax;
            }
            if (val < min) { min = val; }
            if (val > max) { max = val; }
        }
        minMax[0] = min;
        minMax[1] = max;
        return minMax;
    }

    /**
     * A vector map is opened with mapsforge and the centre of its bounding box is used. A tile
     * store passes the dirName/tilesDirName path to VGCentralPoint and reads the result as
     * {latitude, longitude}. Any other type, including null, gives null.
     */
    public LatLong calculateCentralPosition() throws VGException {
        if (VGMap.MAPTYPE_VECTOR.equalsIgnoreCase(getMapType())) {
            final File vectorFile = getFullMapFile();
            return new MapFile(vectorFile).boundingBox().getCenterPoint();
        } else if (VGMap.MAPTYPE_TILESTORE.equalsIgnoreCase(getMapType())){
            // new File(parent, child) with a null dirName resolves tilesDirName on its own.
            final String fullDir = new File(getDirName(), getTilesDirName()).getPath();
            final double [] latLong = VGCentralPoint.calculateCentralPosition(fullDir);
            return new LatLong(latLong[0], latLong[1]);
        } else {
            return null;
        }
    }


}
