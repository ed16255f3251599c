/*
 * Static helpers for log tag names, elapsed-time logging, date formatting, file sizing, deletion
 * and map-format guessing, plus instance methods that make synthetic Location fixes inside a fixed
 * latitude/longitude box. The timing methods share the static atomics timeStart, timeLast and
 * timeDebCounter: timeStartStat resets both marks, then each timeCheckPointOut logs time since the
 * start and since the previous checkpoint. Random points use the Random of the lazily created
 * shared instance and a counter in place of a clock, and newLocation builds them.
 * tryGuessMapExtension relies on getNFilesFromFolder to sample files from a directory tree.
 */
package com.caltator.woodphone.patrol.util;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VGUtils {

    public static final String TAG_INFO="WF-TAG-INFO";
    public static final String TAG_ERROR="WF-TAG-ERROR";
    public static final String TAG_EEE="WF-TAG-EEE";
    public static final String TAG_DB = "WF-TAG-DB";
    public static final String TAG_DEVELOP = "TAG_DEVELOP";
    public static String TAG_CHECKTIME = "TAG_CHECKTIME";
    public static String TAG_VOICE_INPUT = "TAG_VOICE_INPUT";

    public static final String TAG_CLI_BT_NOTIFY_DATA = "05_CLI_BT_NOTIFY_DATA";
    public static final String TAG_CLI_EVENT_LOOP = "10_CLI_EVENT_LOOP";
    public static final String TAG_CLI_INCOMING_NAV_DATA = "20_CLI_INCOM_NAV_DATA";
    public static final String TAG_INSERT_EVENT_IN_DB = "30_CLI_INSERT_INDB";
    public static final String TAG_MAP_DRAW_REALTIME="40_CLI_MAP_DRAW_RT";

    public static final String TAG_MAP_DRAW_RT_LOOP = "42_CLI_MAP_RT_LOOP";
    public static final String TAG_MAP_DRAW_OLD= "45_CLI_MAP_DRAW_OLD";


    public static final String TAG_TEST_NAVIG_DATA = "70_TEST_NAVIG_DATA";

    public static final String TAG_GPS_EVENT_OCCURE = "90_GPS_EVENT_OCCURE";

    public static final String TAG_SERVER_STRANGE_ERROR = "SERVER_STRANGE_ERROR";
    public static final String TAG_CLIENT_STRANGE_ERROR = "CLIENT_STRANGE_ERROR";

    public static final String TAG3 = "TAG3";
    public static final String TAG4 = "TAG4";

    private static final String testProvider = "TEST_PROVIDER";
    private static VGUtils instance;
    public static String LGHD = "AMAZ";
    public static String TAG="EX_SOUND";
    public static String TAG_DEBUG = "TAG_DEBUG";

    public enum LogSrc {CON, LOGCAT, BOTH,TOAST};


    /**
     * Shared by both nextRandomPoint overloads and nextRandomAzimut; callers going through
     * getInstance all draw from this one generator.
     */
    Random random = new Random();

    /**
     * Bounds of the box for generated points; they are public and non-final, and the center and
     * delta getters read them on every call.
     */
    public static double lat1 = 54.8670;
    public static double lat2 = 54.8788;
    public static double long1 = 37.2040;
    public static double long2 = 37.2258;

    /**
     * Resets both time marks to now, so later checkpoints measure from this call, and appends the
     * run counter to the label, e.g. "init -- 3" on the third call.
     */
    public static void timeStartStat(String tagLog, String add)
    {
        timeStart.set(System.currentTimeMillis());
        timeLast.set(timeStart.get());

        add += " -- "+timeDebCounter.incrementAndGet();

        // The checkpoint logged here shows msec and delta close to 0.
        timeCheckPointOut(tagLog, add);
    }

    public static void timeCheckPointOut(String tagLog, String add)
    {
        // Measures from timeStart, which is 0 until timeStartStat runs, so checkpoints before that
        // report milliseconds since the epoch.
        long timePoint = timeCheckPointTime();

        long curTime = System.currentTimeMillis();
        long deltaTime = curTime-timeLast.get();
        timeLast.set(curTime);

        // Integer division truncates, e.g. 2750 ms logs as [2].
        long secPoint = timePoint/1000;

        Log.e(tagLog,"msec = "+timePoint+"["+secPoint+"]"+"  delta = "+deltaTime+"; "+add);
    }
    private static long timeCheckPointTime()
    {
        return System.currentTimeMillis()-timeStart.get();
    }

    /**
     * An interruption ends the wait early and is otherwise ignored; Thread.sleep clears the
     * interrupted status when it throws.
     */
    public static void sleep(long msec)
    {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }


    /**
     * Counter that getTime advances to stamp generated locations 1, 2, 3 and so on.
     */
    private static long timer = 0;
    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static VGUtils getInstance() {
        if (instance==null) instance = new VGUtils();
        return instance;
    }


    /**
     * Uniform point inside the box: with both random draws at 0.5, latitude is 54.8670 + 0.0118 ×
     * 0.5 = 54.8729. Altitude is a whole number from 0 to 99.
     */
    public Location nextRandomPoint()
    {
        double deltaLat  = lat2  - lat1;
        double deltaLong = long2 - long1;

        deltaLat  = deltaLat * random.nextDouble();
        deltaLong = deltaLong * random.nextDouble();


        return newLocation(getTime(), lat1+deltaLat,long1+deltaLong, random.nextInt(100));
    }


    public String nextRandomAzimut(){

        // nextDouble is below 1, so the result is a whole degree from 0 to 359.
        return Integer.toString ((int)(360.0*random.nextDouble()));
    }

    static AtomicLong timeStart = new AtomicLong(0);
    static AtomicLong timeLast = new AtomicLong(0);

    /**
     * Incremented once per timeStartStat call to number the timing runs.
     */
    static AtomicLong timeDebCounter = new AtomicLong(0);


    /**
     * Random step from the previous point: each axis moves by stepK times the box span times a
     * random factor, with a random sign. For stepK 0.3 and factor 0.3, latitude moves 0.0118 × 0.3
     * × 0.3 ≈ 0.00106.
     */
    public Location nextRandomPoint(double latPrev, double longPrev,double stepK)
    {

        // Any stepK outside [-1, 1] is replaced by 0.3; a negative value in range only flips a
        // sign that is random anyway.
        if (stepK < -1 || stepK > 1){
            stepK=0.3;
        }
        double signLat = -1;
        double signLong = -1;

        double dLat  = -1;
        double dLong = -1;
        {
            // Each sign becomes +1 when its draw is at least 0.5, otherwise stays -1, giving
            // roughly even odds.
            double d1 = random.nextDouble();
            if (d1>=0.5){
                signLat = 1;
            }

            double d2 = random.nextDouble();
            if (d2>=0.5){
                signLong = 1;
            }
        }

        dLat= lat2-lat1;
        dLong=long2-long1;

        dLat  = stepK*dLat;

        dLong = stepK*dLong;

        {
            // Latitude scales by a factor from 0.15 up to 0.45 and longitude from 0.2 up to 0.5,
            // so steps along longitude run somewhat larger.
            dLat = dLat * (0.15 + 0.3*random.nextDouble());
            dLat = dLat * signLat; //умножаем на знак

            dLong = dLong * (0.2 +  0.3*random.nextDouble());
            dLong = dLong * signLong; //умножаем на знак
        }


        Log.d(TAG,"===================signLat= "+signLat+"; signLong= "+signLong);

        double latRes=latPrev+dLat;
        double longRes=longPrev+dLong;

        // A step that leaves the box jumps to the box center (54.8729, 37.2149) rather than
        // clamping at the edge.
        if (latRes<lat1 || latRes>lat2 || longRes<long1 || longRes>long2)
        {
            latRes=getLatCenter();
            longRes=getLongCenter();
        }

        return newLocation(getTime(), latRes,longRes, random.nextInt(100));
    }

    public double getLatCenter(){
        return (lat1+lat2)/2;
    }

    public double getLongCenter(){
        return (long1+long2)/2;
    }

    /**
     * Uses the fixed test provider name; time is the counter value from getTime, not wall-clock
     * time.
     */
    private Location newLocation(long time,
                                double latitude,
                                double longitude,
                                double altitude) {
        Location locationN = new Location(testProvider);

        locationN.setTime(time);
        locationN.setLatitude(latitude);
        locationN.setLongitude(longitude);
        locationN.setAltitude(altitude);

        return locationN;
    }


    public double getDeltaLat(){
        return lat2  - lat1;
    }
    public double getDeltaLong(){
        return long2  - long1;
    }

    private static long getTime() {

        return ++timer;
    }

    /**
     * Month comes before day here, unlike most of the other formatters below.
     */
    public static String formateDate(Date date)
    {

        // A new SimpleDateFormat per call avoids sharing an instance, which that class does not
        // support across threads; output uses the default time zone.
        return new SimpleDateFormat("MM.dd.yy HH:mm:ss").format(date);
    }


    /**
     * Null yields a single space instead of a date.
     */
    public static String formateDate(Long dateL)
    {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat("MM.dd.yy HH:mm:ss").format(date);
    }


    public static String formateDate_MM_dd_yy_HH_mm(Long dateL)
    {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat("dd.MM.yy HH:mm").format(date);
    }

    /**
     * Null yields the " ND " marker, so map labels keep visible text.
     */
    public static String formateMapDate(Long dateL)
    {
        if (dateL == null) {
            return   " ND ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat("HH:mm dd.MM.yy").format(date);
    }

    public static String formateDate_HH_mm_dd_MM(Long dateL)
    {
        if (dateL == null) {
            return   " ND ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat("HH:mm dd.MM").format(date);
    }



    /**
     * The leading space in this and the following patterns becomes part of the output.
     */
    public static String formateShortDate(Long dateL)
    {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" MM.dd-HH:mm:ss").format(date);
    }

    public static String formateDate_yyyy_MM_dd_HH_mm(Long dateL)
    {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" yyyy.MM.dd-HH:mm").format(date);
    }

    public static String formateDate_yy_MM_dd_HH_mm(Long dateL)
    {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" yy.MM.dd HH:mm").format(date);
    }

    public static String formateDate_dd_MM_yy_HH_mm_ss(Long dateL) {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" dd.MM.yy HH:mm:ss").format(date);
    }

    public static String formateDate_dd_MM_yy_HH_mm(Long dateL) {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" dd.MM.yy HH:mm").format(date);
    }
    /**
     * Time of day only, without the date.
     */
    public static String formateTimeDate(Long dateL) {
        if (dateL == null) {
            return   " ";
        }

        Date date = new Date(dateL);

        return new SimpleDateFormat(" HH:mm:ss").format(date);
    }


    /** Sleeps for the given time, resuming the wait with the remaining time when interrupted. */
    public void sleepInAnyCase(long toSleep) {
        // Nothing ever notifies this local lock, so the wait ends by timeout (then break) or by
        // interruption, after which the loop waits for what remains: 1000 ms interrupted after 400
        // ms waits 600 more.
        Object lock = new Object();
        long delWaitTime = toSleep;
        while(delWaitTime > 0) {
            long startWaitTime = System.currentTimeMillis();
            try {
                synchronized(lock) {
                    lock.wait(delWaitTime);
                    break;
                }
            }
            catch(InterruptedException e) {
                long endWaitTime = System.currentTimeMillis();
                long passedWaitTime = endWaitTime - startWaitTime;
                delWaitTime = delWaitTime - passedWaitTime;
            }
        }
    }

    void testBuffer() {
        byte[] bytesBuffer=null;
        short[] shortBuffer = ByteBuffer.allocate(bytesBuffer.length).put(bytesBuffer,0,bytesBuffer.length).asShortBuffer().array();
    }



    /**
     * Label text followed by the current time in " dd.MM.yy HH:mm" form, with its leading space.
     */
    public static String generateRouteName() {
        final long curTT = Calendar.getInstance().getTimeInMillis();

        final String curTTStr = formateDate_dd_MM_yy_HH_mm(curTT);

        return "Маршрут: " + curTTStr;
    }

    /**
     * A missing path gives 0, as does an existing path that is neither a file nor a directory.
     */
    public static long sizeFileOrFolder(File fileOrDir) {


        if (!fileOrDir.exists()) {
            return 0l;
        }

        long sizeRes = 0l;

        if (fileOrDir.isFile()) {
            sizeRes = fileOrDir.length();
        } else if (fileOrDir.isDirectory()) {
            sizeRes = sizeOnlyFolder(fileOrDir);
        }

        return sizeRes;
    }

    /**
     * Recursive sum of file lengths. listFiles returns null for an unreadable directory, which
     * then counts as empty.
     */
    public static long sizeOnlyFolder(File folder) {

        long result = 0l;

        File[] children = folder.listFiles();
        if (children == null) {
            return result;
        }
        for (File child : children) {
            if (child.isFile()) {
                result += child.length();
            } else {
                // Anything that is not a regular file is recursed into; for a non-directory,
                // listFiles returns null and it adds 0.
                result += sizeOnlyFolder(child);
            }
        }

        return result;
    }

    /**
     * E.g. 1572864 bytes is 1.5 MB and formats as "1.50"; String.format uses the default locale,
     * so the decimal separator may be a comma.
     */
    public static String formatByteToMBSize(long sizeByte) {
        long oneMb = 1024*1024;

        float sizeMb =  sizeByte/(float) oneMb;

        return String.format("%.2f", sizeMb);
    }


    /**
     * Removes a file or a whole directory tree via commons-io; a nonexistent path does nothing,
     * and a failed directory delete only prints its stack trace.
     */
    public static void deleteFileOrDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        }
        else if (fileOrDirectory.isDirectory()) {
            try {
                FileUtils.deleteDirectory(fileOrDirectory);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /** For a directory, the extension is taken from the first two files found, if they agree. */
    public static String tryGuessMapExtension(File anyMapFile) {


        final String JPG = "JPG";
        final String PNG = "PNG";
        final String MAP = "MAP";
        final String PUSTO = "ПУСТО";

        // Stays null unless one of the branches below finds an extension.
        String ext = null;

        if (anyMapFile.isFile()) {

            // E.g. "tile.png" gives "png", which is normalized below to "PNG".
            ext = FilenameUtils.getExtension(anyMapFile.getName());

        } else if (anyMapFile.isDirectory()) {

            final List<File> resList = new ArrayList<>();

            final int num = 2;

            getNFilesFromFolder(anyMapFile, resList, num);

            // Fewer than two files in the tree leaves ext null, so the result is the empty marker.
            if (resList.size() == num) {
                ext = FilenameUtils.getExtension(resList.get(0).getName());

                final String ext2 = FilenameUtils.getExtension(resList.get(1).getName());

                if (!ext.equalsIgnoreCase(ext2)) {
                    ext = null;
                }
            }

        }

        if (ext == null) {
            return PUSTO;
        }

        // Matching ignores case and returns the uppercase constant; any other extension, such as
        // "gif" or none, gives the empty marker.
        if (ext.equalsIgnoreCase(JPG)) {
            return JPG;
        } else if (ext.equalsIgnoreCase(PNG)) {
            return PNG;
        } else if (ext.equalsIgnoreCase(MAP)) {
            return MAP;

        } else return PUSTO;

    }

    /** Recursively collects files from a directory tree into a list.
     * @param someFileOrDirectory Directory to search for files.
     * @param resList List the found files are added to.
     * @param num Maximum number of files the list should hold.
     */
    public static  void getNFilesFromFolder(File someFileOrDirectory, List<File> resList, int num) {


        // Stops recursion once the list is full, so deeper folders are not listed.
        if (resList.size() >= num) {

            return;
        }

        // listFiles returns null when the path is not a readable directory, which then adds no files.
        File[] children = someFileOrDirectory.listFiles();
        if (children == null) {
            return;
        }
        // File.listFiles does not guarantee an order, so which files are sampled depends on the
        // file system.
        for (File child : children) {

            if (resList.size() >= num) {
                return;
            }

            if (child.isFile() && resList.size()<num) {
                resList.add(child);
            } else if (child.isDirectory()) {
                // Depth-first: a subfolder is fully searched before later siblings are looked at.
                getNFilesFromFolder(child, resList, num);
            }

        }
    }


}
