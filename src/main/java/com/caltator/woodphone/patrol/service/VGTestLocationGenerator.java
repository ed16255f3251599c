/*
 * Produces synthetic navigation messages from VGLocationMaker points, formats them with
 * VGNavigationDataParser, and appends their bytes to VGMsgBuffer for the event loop. run starts a
 * loop on its own thread that queues one point per second, and runOnce queues a single point. The
 * two getNavigationData variants return the bytes instead of queuing them; the variant that takes
 * a Location serves VGGPSEventReceiver. All paths share the static counter, which numbers the
 * output and throttles logging through doLog.
 */
package com.caltator.woodphone.patrol.service;

import android.location.Location;
import android.util.Log;

import com.caltator.woodphone.patrol.console.VGMainConsole;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.util.VGLocationMaker;
import com.caltator.woodphone.patrol.util.VGUtils;

public class VGTestLocationGenerator {



    /**
     * Sleep taken after each point the thread loop has queued.
     */
    final static long pauseTimeInMSec = 1000; //1 сек
    /**
     * A point is logged when counter, after its increment, is divisible by this value. From the
     * start value 1, the second increment gives 3 and is logged.
     */
    static long periodOut = 3;
    static long counter = 1;

    /**
     * Holds the thread from run until stop; a non-null value makes run return without starting a
     * second loop.
     */
    static Thread thread = null;

    static VGLocationMaker locationMaker = VGLocationMaker.instance();


    /**
     * Run loop of generator of Location data and put these data to VGMsgBuffer
     */
    public static synchronized void run () {
        // Return early when a thread reference is already held.
        if (thread != null){
            return ;
        }
        thread = new Thread(new Runnable() {

            VGLocationMaker locationMaker = VGLocationMaker.instance();

            @Override
            public void run() {
                String err = "OK";
                String out = "";
                try {
                    while (true) {
                        // Checking the interrupt flag at the top ends the loop even when stop
                        // interrupts outside the sleep; an interrupt during the sleep arrives as
                        // InterruptedException and also breaks.
                        if (Thread.interrupted()){
                            break;
                        }
                        counter++;
                        try {
                            Location loc = locationMaker.nextPointOnLine();

                            String navStr = VGNavigationDataParser.generateNavigationStringFromGPS(loc);

                            out = "DEB GPS GENERATOR ["+ counter+ "]  " + navStr;
                            if (counter % periodOut == 0){
                                doLog(VGUtils.LogSrc.BOTH, out, null);
                            }
                            byte [] inputData = navStr.getBytes();
                            int byteLen = inputData.length;
                            VGMsgBuffer buffer = VGMsgBuffer.getInstance() ;
                            buffer.addRawMsg(inputData, byteLen);
                            Thread.sleep(pauseTimeInMSec);
                        }catch (InterruptedException e){
                            break;
                        }catch(Throwable t){
                            err=t.getMessage();
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    err=t.getMessage();
                    t.printStackTrace();
                }
                // Runs once the loop ends and reports the last error message, "OK" if there was
                // none, followed by the last output line.
                VGMainConsole.getInstance().addWithoutOut("Генерация тестовых прервана: "+ err);
                VGMainConsole.getInstance().addWithoutOut(out);
            }
        }
        , "Test Location Generator");
        thread.start();
    }

    /**
     * Run loop of generator ONCE and put these data to VGMsgBuffer
     */
    public static synchronized void runOnce() {
            // Advances the point sequence and queues one message. Errors are printed and
            // swallowed, and nothing is queued.
            counter++;
            try {
                Location loc = locationMaker.nextPointOnLine();
                String navStr = VGNavigationDataParser.generateNavigationStringFromGPS(loc);

                String out = "DEB GPS GENERATOR (ONCE) ["+ counter+ "]  " + navStr;
                if (counter % periodOut == 0){
                    doLog(VGUtils.LogSrc.BOTH, out, null);
                }
                byte [] inputData = navStr.getBytes();
                int byteLen = inputData.length;

                VGMsgBuffer buffer = VGMsgBuffer.getInstance() ;
                buffer.addRawMsg(inputData, byteLen);
            }catch(Throwable t){
                t.printStackTrace();
            }
    }

    /**
     * generate new next data - byte[]
     * @return bytes of the navigation string, or null on error
     */
    public static synchronized byte[] getNavigationData() {
            // Same steps as runOnce, but the bytes are returned instead of queued; it returns null
            // on failure.
            counter++;
            try {
                Location loc = locationMaker.nextPointOnLine();
                String navStr = VGNavigationDataParser.generateNavigationStringFromGPS(loc);

                String out = "DEB GPS GENERATOR (ONCE) ["+ counter+ "]  " + navStr;
                if (counter % periodOut == 0){
                    doLog(VGUtils.LogSrc.BOTH, out, null);
                }
                return navStr.getBytes();
            }catch(Throwable t){
                t.printStackTrace();
            }
            return null;
    }

    /**
     * generate new next data - byte[] from the given location
     * @return bytes of the navigation string, or null on error
     */
    public static synchronized byte[] getNavigationData(Location loc) {
        // Encodes the given location without advancing locationMaker, but still increments the
        // shared counter and may log. It returns null on failure.
        counter++;
        try {
            String navStr = VGNavigationDataParser.generateNavigationStringFromGPS(loc);

            String out = "DEB GPS GENERATOR (ONCE) ["+ counter+ "]  " + navStr;
            if (counter % periodOut == 0){
                doLog(VGUtils.LogSrc.BOTH, out, null);
            }
            // String.getBytes() uses the platform default charset.
            return navStr.getBytes();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Always clears the reference and reports the stop to the console, even when no thread was
     * running.
     */
    public static synchronized void stop () {
        if (isRun()){
            thread.interrupt();
        }
        thread = null;
        VGMainConsole.getInstance().addWithoutOut("Генерация тестовых данных остановлена STOP().");
    }

    /**
     * True only while a thread exists, is alive, and has its interrupt flag clear.
     */
    public static synchronized boolean isRun () {
        boolean res = false;
        if (thread != null && thread.isAlive() && !thread.isInterrupted()){
            res = true;
        }
        return res;
    }


    private void ___________LOG______(){

    }

    /**
     * Master switch for doLog; when it is false, nothing is written to either output.
     */
    static boolean isDoLog = true;

    private static boolean isDoLog(){

        return isDoLog;
    }

    /**
     * Routes the text by LogSrc: CON goes to the main console, LOGCAT goes to logcat (with the
     * throwable when one is given), and BOTH goes to both. Any other value is ignored.
     */
    private static void doLog(VGUtils.LogSrc out, String txt, Throwable t){
        if (!isDoLog){
            return;
        }
        switch (out){
            case CON:
                VGMainConsole.getInstance().addWithoutOut(txt);
                break;
            case LOGCAT:
                if (t != null){
                    Log.d("WF-TAG-DB", txt, t);
                }else{
                    Log.d("WF-TAG-DB", txt);
                }
                break;
            case BOTH:
                VGMainConsole.getInstance().addWithoutOut(txt);
                if (t != null){
                    Log.d("WF-TAG-DB", txt, t);
                }else{
                    Log.d("WF-TAG-DB", txt);
                }
                break;
            default:
                break;
        }
    }
}
