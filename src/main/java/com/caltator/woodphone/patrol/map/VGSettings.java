/*
 * Keeps the current land, current map code and last position in one shared instance, and stores
 * them as a JSON object in settings.json under the app root on external storage. loadSettings
 * first creates the file with default values if it is missing, then reads the four keys back.
 * saveSettings writes the same keys. The class also builds paths for the client and server config
 * files and the user map folder, creating the root and user map folders when needed, plus the URL
 * of the server config zip.
 */
package com.caltator.woodphone.patrol.map;

import android.os.Environment;
import android.util.Log;

import com.caltator.woodphone.patrol.util.VGException;

import java.io.File;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VGSettings {
    /**
     * Created on first call to the synchronized instance().
     */
    private static VGSettings settings;

    public static final boolean IS_RUN_ON_VIRTUAL_BOX = false;

    public static final boolean IS_LOAD_MAP_CONFIG_FROM_INET = true;

    private static final String settingsFileName = "settings.json";
    /**
     * These defaults apply until loadSettings replaces them.
     */
    String curLand = VGMapConfigFile.DEFAULT_LAND;
    String curMapCode = VGMapConfigFile.DEFAULT_MAP_CODE;
    /**
     * A latitude and longitude of 0 and 0 together mean "no position yet".
     */
    double last_latitude = 0;
    double last_longitude = 0;

    final String K_curLand = "curLand";
    final String K_curMapCode = "curMapCode";
    final static public String K_lastLatitude = "last_latitude";
    final static public String K_lastLongitude = "last_longitude";

    /**
     * Resolved against the external storage directory, not the working directory.
     */
    final String rootWoodphoneDir = "./woodphone/";
    final String serverConfigZipFile = "server_map_config.zip";
    final String serverConfigJsonFile = "server_map_config.json";
    final String clientConfigJsonFile = "client_map_config.json";
    final String userMapRootDir = "user_map";
    final String rootMapURL = "https://maps-host.example/rus-maps/";

    public VGSettings() {
    }

    private void setDefaultValues() {
        curLand = VGMapConfigFile.DEFAULT_LAND;
        curMapCode = VGMapConfigFile.DEFAULT_MAP_CODE;
        last_latitude = 0;
        last_longitude = 0;
    }

    /**
     * Both values must be exactly zero. For example, (0, 37.6) counts as a stored position.
     */
    public boolean isLastLanLongEmpty() {
        if ((last_latitude == 0) && (last_longitude == 0)) {
            return true;
        }
        return false;
    }

    public static synchronized VGSettings instance() {
        if (settings == null) {
            settings = new VGSettings();
        }

        return settings;
    }

    public File getFullSettingsFile() throws VGException {

        String rootAppDirName = getAppRootDirElseCreateIt();

        File rootAppDir = new File(rootAppDirName);
        return new File(rootAppDir, settingsFileName);
    }

    /**
     * The four values are written under the K_ keys, with coordinates as doubles. The result is
     * whatever saveStringToFile returns. Any Throwable is logged and gives false instead of being
     * thrown.
     */
    public boolean saveSettings() throws VGException {


        try {
            File settingFile = getFullSettingsFile();

            JSONObject jo = new JSONObject();

            jo.put(K_curLand, getCurLand());
            jo.put(K_curMapCode, getCurMapCode());
            jo.put(K_lastLatitude, getLast_latitude());
            jo.put(K_lastLongitude, getLast_longitude());

            String fileName = settingFile.getCanonicalPath();
            return VGFileUtils.saveStringToFile(fileName, jo.toString());

        } catch (Throwable e) {
            Log.e("WF-TAG-ERROR", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs existSettingsFileElseCreateIt first, so a missing file is written with defaults and
     * then read back. If the file content is null, it returns false. A missing curLand or
     * curMapCode key sets that field to null.
     */
    public boolean loadSettings() throws VGException {

        try {
            existSettingsFileElseCreateIt();

            File settingFile = getFullSettingsFile();

            String fileContent = VGFileUtils.readFileAsString(settingFile.getCanonicalPath());
            if (fileContent == null) {
                return false;
            }

            JSONParser parser = new JSONParser();
            JSONObject jo = (JSONObject) parser.parse(fileContent);

            setCurLand((String) jo.get(K_curLand));
            setCurMapCode((String) jo.get(K_curMapCode));
            if (jo.get(K_lastLatitude) != null) {   //если нет таг значит считаем "0"
                // The cast needs the parsed value to be a Double, which is how saveSettings writes
                // it. Any other type reaches the catch block and the method returns false.
                setLast_latitude((double) jo.get(K_lastLatitude));
            } else {
                setLast_latitude(0);
            }
            if (jo.get(K_lastLongitude) != null) {
                setLast_longitude((double) jo.get(K_lastLongitude));
            } else {
                setLast_longitude(0);
            }
            return true;

        } catch (Throwable tr) {
            Log.e("WF-TAG-ERROR", tr.getMessage(), tr);
        }
        return false;
    }

    public String getCurLand() {
        return curLand;
    }

    public void setCurLand(String curLand) {
        this.curLand = curLand;
    }

    public String getCurMapCode() {
        return curMapCode;
    }

    public void setCurMapCode(String curMapCode) {
        this.curMapCode = curMapCode;
    }

    public double getLast_latitude() {
        return last_latitude;
    }

    private void setLast_latitude(double last_latitude) {
        this.last_latitude = last_latitude;
    }

    public double getLast_longitude() {
        return last_longitude;
    }

    private void setLast_longitude(double last_longitude) {
        this.last_longitude = last_longitude;
    }

    /**
     * Only changes memory; saveSettings must be called to keep the position.
     */
    public void setLast_LatLong(double lat, double lon) {
        this.last_latitude = lat;
        this.last_longitude = lon;
    }

    /**
     * The root map URL with the zip file name added.
     */
    public String getServerConfigFileURL() {
        return getRootMapURL() + serverConfigZipFile;
    }

    /**
     * Each call makes sure the app root folder exists before building the path.
     */
    public String getServerConfigFileName() throws VGException {
        return getAppRootDirElseCreateIt() + File.separator + serverConfigJsonFile;
    }

    public String getClientConfigFileName() throws VGException {
        return getAppRootDirElseCreateIt() + File.separator + clientConfigJsonFile;
    }

    public File getClientConfigFile() throws VGException {
        String clientConfigFileName = getAppRootDirElseCreateIt() + File.separator + clientConfigJsonFile;
        return new File(clientConfigFileName);
    }

    /**
     * An existing file is left untouched. Otherwise the fields are reset to defaults and saved.
     * saveSettings reports failure as false, so a failed write does not throw here. Any Throwable
     * is rethrown as VGException with its message.
     */
    public void existSettingsFileElseCreateIt() throws VGException {

        try {
            File settingFile = getFullSettingsFile();

            if (settingFile.exists()) {
                return;
            } else if (settingFile.isDirectory()) {
                throw new VGException("varFile.isDirectory()");
            }

            setDefaultValues();
            saveSettings();
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new VGException(ex.getMessage());
        }
    }

    /**
     * Combines external storage with "./woodphone/", and the canonical path removes the "./". A
     * regular file at that path throws VGException. Missing folders are created, but the result of
     * mkdirs is not checked.
     */
    public synchronized String getAppRootDirElseCreateIt() throws VGException {
        File rootDir = new File(Environment.getExternalStorageDirectory(), instance().getWoodphoneDir());

        if (rootDir.isFile()) {
            throw new VGException("rootWoodphoneDir.isFile()");
        }

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        try {
            return rootDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VGException(e.getMessage());
        }
    }

    /**
     * Applies the same file check and folder creation to "user_map" under the app root.
     */
    public synchronized String getUserMapRootDirElseCreateIt() throws VGException {
        String appRootDir = getAppRootDirElseCreateIt();
        File rootDir = new File(new File(appRootDir), instance().getUserMapRootDir());

        if (rootDir.isFile()) {
            throw new VGException("UserMapRootDir.isFile()");
        }

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        try {
            return rootDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            throw new VGException(e.getMessage());
        }
    }

    private String getWoodphoneDir() {
        return rootWoodphoneDir;
    }

    private String getUserMapRootDir() {
        return userMapRootDir;
    }

    public String getRootMapURL() {
        return rootMapURL;
    }
}
