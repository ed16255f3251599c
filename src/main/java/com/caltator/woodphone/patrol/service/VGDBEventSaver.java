/*
 * Runs one background worker that takes raw messages from VGMsgBuffer, turns each into a VGCDBase
 * through VGNavigationDataParser, and dispatches it by type. Navigation points go into the active
 * VGWorkRoute, voice bytes go to the shared VGSoundController, service messages switch the voice
 * link and application mode, and answer messages are written into base-station settings. The idle
 * pause between reads comes from calcPauseTime for the current application mode, and it is skipped
 * after a pass that handled data. All state is static; run starts a worker only while no thread
 * reference is held, and goOn or stop interrupt it.
 */
package com.caltator.woodphone.patrol.service;

import android.util.Log;

import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.comdata.VGCDBase;
import com.caltator.woodphone.patrol.comdata.VGCDLocEvent;
import com.caltator.woodphone.patrol.console.VGMainConsole;
import com.caltator.woodphone.patrol.dataexchange.VGMsg;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.settings.VGBaseStationSettings;
import com.caltator.woodphone.patrol.sound.VGSoundController;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.HashMap;

public class VGDBEventSaver {


    private static final String TAG = "TAG2";
    static String TAG_VOICE_INPUT = "TAG_VOICE_INPUT";
    /**
     * A navigation message is also echoed to logcat and the console only when counter is a
     * multiple of this value, so with 5 that happens on passes 5, 10, 15 and so on.
     */
    static long periodOut = 5;

    private static volatile Thread workThread = null;
    /**
     * Incremented on every loop pass, whether or not a message arrives, and used by
     * processNavigationData both for numbering and for throttling its output.
     */
    static volatile long counter = 0;

    volatile static boolean isSoundTransReade = false;
    private static long debCount = 0;

    /**
     * Shared by the voice and service handlers: processVoiceData feeds it bytes, and
     * processSrvData changes its connection status and clears its arrays.
     */
    private static VGSoundController soundController = VGSoundController.instance();

    //for statistics only
    static long processVoiceDataCounter = 0;
    /**
     * Reset to zero when a service message opens the voice link, so it counts only the voice bytes
     * received since then.
     */
    static long totalBytesRecieve = 0;

    /**
     * The worker's idle sleep swallows InterruptedException, so interrupting it cuts the current
     * pause short and the next buffer read happens at once.
     */
    public static void goOn(){
        if (workThread != null){
            workThread.interrupt();
        }
    }

    /**
     * Вычисляем паузу цикла в зависимости от текущего режима работы
     * По умолчанию пауза 200 мс
     */
    private static long calcPauseTime(int applicationMode) {
        // Mode 30 shortens the pause to 100 ms, and modes 10 and 20 lengthen it to 1000 ms.
        long res = 200;
        switch (applicationMode) {
            case VGPatrolApplication.APPLICAION_MODE_RACIA:
                res = 100;
                break;
            case VGPatrolApplication.APPLICAION_MODE_NAVIGATION_GPS:
            case VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO:
                res = 1000;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * The method is synchronized so two callers cannot both see a null workThread and start two
     * workers; a call made while a reference is held does nothing.
     */
    public static synchronized void run () {
        if (workThread != null){
            return ;
        }
        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true so the first pass reads without sleeping. After that it records
                // whether the previous pass handled data, and only a false value makes the next
                // pass sleep.
                boolean isYesData = true;
                String thrName = "Thhrr - Event Proc ";
                String out = "";
                try {
                    new VGUtils();
                    long loopCounter = 0;

                    while (workThread == Thread.currentThread()) {
                        counter += 1;
                        loopCounter+=1;
                        try {
                            // The pause is recomputed on every pass, so a mode change made by
                            // processSrvData affects the very next idle wait.
                            long pauseTimeInMSec = calcPauseTime(VGPatrolApplication.getApplicationMode());
                            Log.d("10_CLI_EVENT_LOOP", thrName + " [" + loopCounter + "] " + pauseTimeInMSec +"; AM = " + VGPatrolApplication.toStringApplicationMode() );
                            if (isYesData == false) {
                                try {Thread.sleep(pauseTimeInMSec);} catch (InterruptedException ex) { }
                            }
                            VGMsg newMsg = null;
                            // A VGException from the buffer is printed and treated like an empty
                            // buffer, so the next pass sleeps before retrying.
                            try{
                                VGMsgBuffer buffer = VGMsgBuffer.getInstance() ;
                                newMsg = buffer.getMsg();
                            } catch (VGException ex){
                                ex.printStackTrace();
                                isYesData = false;
                                continue;
                            }


                            String formatedMsg = null;
                            if (newMsg != null && newMsg.isEmpty() == false) {
                                Log.d(VGUtils.TAG_DEBUG, thrName+"RAW MSG: " + newMsg.toString());
                                VGCDBase cd = VGNavigationDataParser.parseBTInputData(formatedMsg, newMsg);
                                // A message the parser cannot turn into data marks the pass as
                                // idle, so the loop pauses before reading again.
                                if (cd == null) {
                                    isYesData = false;
                                    continue;
                                }else{
                                    Log.d(VGUtils.TAG_DEBUG, thrName+"PARSING MSG: " + cd.toString());
                                }

                                // Each handler's return value decides whether the next pass
                                // sleeps. ANS always returns false, and unknown types also set
                                // false, so both lead to a pause.
                                switch (cd.type) {
                                    case NAV:
                                        isYesData = processNavigationData(cd);
                                        break;
                                    case SRV:
                                        isYesData = processSrvData(cd, newMsg);
                                        break;
                                    case VOICE:
                                        isYesData = processVoiceData(cd, newMsg);
                                        Log.d(TAG, thrName+" voise YES len = " + newMsg.getByteData().length);
                                        break;
                                    case ANS:
                                        isYesData = processAnsData(newMsg);
                                        break;
                                    default:
                                        isYesData = false;
                                }
                            }else{
                                Log.d("10_CLI_EVENT_LOOP", thrName+"NO MESSAGE" );
                                isYesData = false;
                                continue;
                            }
                       }catch(Throwable t){
                            t.printStackTrace();
                            VGMainConsole.getInstance().addWithoutOut(t.getMessage());
                            Log.e(TAG, t.getMessage(), t);
                        }
                    }
                } catch (Throwable t) {
                    String err = t.getMessage();
                    t.printStackTrace();
                    VGMainConsole.getInstance().addWithoutOut("DB Saver is stopped: "+ err);
                    VGMainConsole.getInstance().addWithoutOut(out);
                }
            }
        }
        , "DB Event Saver");
        workThread.start();
    }


    private static boolean processNavigationData(VGCDBase cd) {


        // The cast assumes every NAV result is a VGCDLocEvent; any other class throws
        // ClassCastException, which the loop's inner handler catches.
        VGCDLocEvent locEvent = (VGCDLocEvent)cd;

        Log.d("20_CLI_INCOM_NAV_DATA", locEvent.toString());

        VGWorkRoute wr = VGPatrolApplication.instance().getActiveRoute();
        String out;
        // Without an active route the point is not stored, and only the text of the log line
        // changes.
        if (wr != null) {
            wr.insertLocationEvent(locEvent);
            out = "DEB Event Saver[" + counter + "]  " + cd.toString();
        }else {
            out = "DEB Event Saver[" + counter  + "]  " + "No active route";
        }
        if (counter % periodOut == 0){
            Log.d("WF-TAG-INFO", out);
            VGMainConsole.getInstance().addWithoutOut(out);
        }
        return true;
    }


    /**
     * Copies the message's key-value pairs into shared preferences through VGBaseStationSettings.
     * It returns false, so the loop pauses before the next read.
     */
    private static boolean processAnsData(VGMsg msgInfo) {
        VGPatrolApplication app = VGPatrolApplication.instance();
        HashMap<String, String> kvMap = msgInfo.getAscDataKeyVal();
        VGBaseStationSettings settings = new VGBaseStationSettings(app);
        settings.fillShardPrefsFromHash(kvMap);
        return false;
    }

    /**
     * Passes the whole payload to the sound controller for playback, then updates the byte
     * statistics. It returns true, so the next message is read without a pause.
     */
    private static boolean processVoiceData(VGCDBase cd, VGMsg msgInfo) {
        // ADD NEW AUDIO DATA TO PLAY
        soundController.putBytesToProvider(msgInfo.getByteData(), 0, msgInfo.getByteData().length);

        //for Staticstics only
        totalBytesRecieve += msgInfo.getByteData().length;
        processVoiceDataCounter++;
        String resOut = "["+processVoiceDataCounter+"]";

        resOut += " input data len = "+ msgInfo.getByteData().length;
        resOut += "; total byte Recive = " + totalBytesRecieve;
        VGUtils.timeCheckPointOut(VGUtils.TAG_VOICE_INPUT, resOut);
        return true;
    }

    /**
     * Reacts only to the "CN" key, trimmed, so " 1 " counts as "1". A null or blank value does
     * nothing, and any other non-blank value only clears the controller's byte arrays.
     */
    private static boolean processSrvData(VGCDBase cd, VGMsg msgInfo) {
        String val = msgInfo.getAscDataKeyVal().get("CN");
        if (val != null && !val.trim().isEmpty()) {
            val = val.trim();
            // For "1": sets status 2, restarts the byte statistics, switches to mode 30 (a 100 ms
            // pause in calcPauseTime), then posts the sound-activity messages.
            if (val.equalsIgnoreCase("1")){
                soundController.setVoiceConnectionStatus(VGSoundController.VCS_ON);
                Log.d(VGUtils.TAG_DEBUG,"VGDBEventSaver#processSrvData() sountController status = " + soundController.getVoiceConnectionStatusText() );
                VGUtils.timeStartStat(VGUtils.TAG_VOICE_INPUT, "Statistics start");
                totalBytesRecieve = 0;
                VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_RACIA);
                runSoundActivity();
            }else if (val.equalsIgnoreCase("0")){
                soundController.setVoiceConnectionStatus(VGSoundController.VCS_OFF);
                Log.d(VGUtils.TAG_DEBUG,"VGDBEventSaver#processSrvData() sountController status = " + soundController.getVoiceConnectionStatusText() );
                VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO);
                beepRaciaClosed();

            }
            // Runs for every non-blank value after any mode switch, so the arrays are cleared
            // after each status change as well as for unrecognised values.
            soundController.clearAllByteArray();
        }
        return true;
    }

    /**
     * Posts three APP messages to the application, with codes 10, 12 and 13 in that order; their
     * handling is inside processMessage.
     */
    private static void runSoundActivity (){
        VGMsg shortBeepsMsg = new VGMsg(VGMsg.TYPE.APP, VGMsg.CMD_3_SHORT_BEEP);
        VGPatrolApplication.instance().processMessage(shortBeepsMsg);

        VGMsg soundActivityMsg = new VGMsg(VGMsg.TYPE.APP, VGMsg.CMD_RUN_SOUND_ACTIVITY);
        VGPatrolApplication.instance().processMessage(soundActivityMsg);

        VGMsg raciaOnMsg = new VGMsg(VGMsg.TYPE.APP, VGMsg.CMD_SOUND_PLAY_RACIA_ON);
        VGPatrolApplication.instance().processMessage(raciaOnMsg);
    }

    /**
     * Posts a single APP message with code 11 to the application.
     */
    private static void beepRaciaClosed() {
        VGMsg longBeepMsg = new VGMsg(VGMsg.TYPE.APP, VGMsg.CMD_1_LONG_BEEP);
        VGPatrolApplication.instance().processMessage(longBeepMsg);

    }

    /**
     * Interrupts the worker only when it is live and its interrupt flag is not already set, but
     * clears the reference in every case, so a later run creates a new thread. The old worker
     * leaves its loop at the next pass, as the reference no longer names it.
     */
    public static synchronized void stop () {
        if (isRun()){
            workThread.interrupt();
        }
        workThread = null;
    }

    /**
     * True only while a thread exists, is alive, and has its interrupt flag clear. The worker's
     * sleep clears that flag when it catches the interrupt, so after goOn this can report true
     * again.
     */
    public static synchronized boolean isRun () {
        boolean res = false;
        if (workThread != null && workThread.isAlive() && !workThread.isInterrupted()){
            res = true;
        }
        return res;
    }




}
