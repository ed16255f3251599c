/*
 * Sets up the process-wide state of the app when it starts, then serves as the hub that the rest
 * of the code reaches through the static instance(). onCreate runs a fixed sequence: the map
 * graphics factory, default config and lands, storage, map config, the BLE controller, the active
 * route restored from the database, the GPS receiver, background threads, lifecycle callbacks and
 * a sound pool. Static fields hold the application mode, the last map point and zoom, and a
 * main-thread handler that throttles toasts. Incoming VGMsg commands of type APP are turned into
 * vibration patterns, a sound, or bringing VGSoundActivity to the front.
 */
package com.caltator.woodphone.patrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.dataexchange.VGMsg;
import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.db.VGDBHelper;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.db.model.VGTRoutes;
import com.caltator.woodphone.patrol.map.VGAndroidAppUtils;
import com.caltator.woodphone.patrol.map.VGMap;
import com.caltator.woodphone.patrol.map.VGMapConfig;
import com.caltator.woodphone.patrol.map.VGMapWF;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.service.VGGPSEventReceiver;
import com.caltator.woodphone.patrol.sound.VGSoundActivity;
import com.caltator.woodphone.patrol.util.VGException;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * One object per process; onCreate stores it in the static application field, and instance()
 * returns it to other code.
 */
public class VGPatrolApplication extends Application {
	//=================================================================================================
	public static final int APPLICAION_MODE_NAVIGATION_GPS		= 10;
	public static final int APPLICAION_MODE_NAVIGATION_RADIO	= 20;
	public static final int APPLICAION_MODE_RACIA				= 30;

	//=================================================================================================
	public static final byte MAP_ZOOM_LEVEL_UNDEFINED = 0;
	/**
	 * UNDEFINED (0) is the starting value of lastMapZoomLevel, so a reader can tell that no zoom
	 * has been recorded yet.
	 */
	public static final byte MAP_ZOOM_LEVEL_DEFAULT = 10;

	//=================================================================================================
	public static volatile LatLong lastPointWhereI =	null;
	public static volatile byte lastMapZoomLevel =		MAP_ZOOM_LEVEL_UNDEFINED;

	//=================================================================================================
	//======================================== APPLICATION ============================================
	//=================================================================================================
	private static VGPatrolApplication application;
	/**
	 * Radio navigation is the mode until setApplicationMode is called.
	 */
	private static int applicationMode = APPLICAION_MODE_NAVIGATION_RADIO;

	//=================================================================================================
	//========================================== TOAST ================================================
	//=================================================================================================
	private static final int HANDLER_ID_TOAST = 1;
	
	/**
	 * A Handler built with no arguments uses the Looper of the thread that creates it, here the
	 * thread that initializes this class; HANDLER_ID_TOAST messages carry the toast duration in
	 * arg1 and the text in obj.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_ID_TOAST) {
				int duration =		msg.arg1;
				// String.valueOf turns a null obj into the text "null" instead of throwing.
				String txt =		String.valueOf (msg.obj);

				// Uses instance() for the context, so this needs onCreate to have stored the
				// application first.
				Toast.makeText(
					VGPatrolApplication.instance().getApplicationContext(),
					txt,
					duration).show();
			}
			super.handleMessage(msg);
		}
	};
	//-------------------------------------------------------------------------------------------------
	static long lastCallTimeToastShow = 0;
	static int	lastDuration = 0;
	
	//-------------------------------------------------------------------------------------------------
	public static synchronized void showToast (String txt, int duration) {
		Message msg = handler.obtainMessage (HANDLER_ID_TOAST, duration, 0);
		msg.obj = txt;
		
		{
			// Throttle rule: the first toast after an idle period is shown at once and its time
			// recorded. While calls keep coming within the previous toast's display time, each one is
			// queued 2000 ms after the last scheduled slot. A call made later than that shows at
			// once and restarts the clock at its own time.
			if (lastCallTimeToastShow == 0) {
				handler.sendMessage(msg);
				lastCallTimeToastShow = SystemClock.uptimeMillis();
			}
			else {
				long cur = SystemClock.uptimeMillis();
				// lastDuration holds the display time in milliseconds of the previous call's toast.
				if ((cur - lastCallTimeToastShow) > lastDuration) {
					handler.sendMessage(msg);
					lastCallTimeToastShow = cur;
				} else {
					// sendMessageAtTime takes an absolute time on the uptimeMillis clock, the same
					// clock lastCallTimeToastShow is read from, so the two add up correctly.
					handler.sendMessageAtTime(msg, lastCallTimeToastShow + 2000);
					lastCallTimeToastShow += 2000;
				}
			}
			
			// Toast.LENGTH_LONG shows for 3.5 s, Toast.LENGTH_SHORT for 2 s.
			lastDuration = (duration == Toast.LENGTH_LONG) ? 3500 : 2000;
		}
	}

	//=================================================================================================
	//======================================== SOME ACCESSORS =========================================
	//=================================================================================================
	public static int getApplicationMode() {
		return applicationMode;
	}

	/**
	 * Returns a short label for logs; the default branch means the result is never null.
	 */
	public static String toStringApplicationMode() {
		String res = null;

		switch (applicationMode) {
			case APPLICAION_MODE_NAVIGATION_GPS:
				res = "MODE_NAV_GPS";
				break;

			case APPLICAION_MODE_NAVIGATION_RADIO:
				res = "MODE_NAV_RADIO";
				break;

			case APPLICAION_MODE_RACIA:
				res = "MODE_RACIA";
				break;

			default:
				res = "MODE_UNDEF";
		}

		return res;
	}

	public static void setApplicationMode(int applicationMode) {
		VGPatrolApplication.applicationMode = applicationMode;
	}

	//=================================================================================================
	//========================================== INSTANCE =============================================
	//=================================================================================================
	public static synchronized VGPatrolApplication instance() {
		return application;
	}
	
	/**
	 * Created once in initMapConfig during onCreate and handed out through the synchronized
	 * getter.
	 */
	private VGMapConfig mapConfig;
	/**
	 * The route flagged as current in the database, or null when none is. makeActiveRoute sets it
	 * and closeActiveRoute clears it.
	 */
	private VGWorkRoute activeRoute;
	/**
	 * The route chosen for the map. getMapRoute fills it from activeRoute when it is null.
	 */
	private VGWorkRoute mapRoute;
	
	/**
	 * Plain field with unsynchronized accessors; it stays null until setLoadingFromServerMap is
	 * called.
	 */
	private VGMap loadingFromServerMap =	null;
	private volatile boolean isRunNavigationTestData =	false;

	//=================================================================================================
    @Override
    public void onCreate() {
        super.onCreate();

		// The mapsforge graphic factory is created first, before any map config or land loading
		// below.
		AndroidGraphicFactory.createInstance (this);

        // Assigned before the init calls so that code they run can already reach this object
        // through instance().
        application = this;
        Log.d(VGUtils.TAG_DB, "=====================> application have been created");

        initApplication();
        
        // Storage is built before the active route is read from the database further down.
        initDB();

		initMapConfig();

		{
			// Creates the controller through instance(null) and passes it the context. The
			// controller2 field was filled by instanceWithoutCreate when this object was
			// constructed, which is before this call.
			VGBLEController2.instance (null).init (this);
		}

		{
			// Restores the route flagged as current; when the database has none, activeRoute stays
			// null.
			VGTRoutes dbActRoute = VGWorkRoute.getActiveRouteFromDB();
			
			if (dbActRoute != null) {
				activeRoute =	new VGWorkRoute (dbActRoute);
				activeRoute.setRealTimeShowInMap (true);
			}
		}

		{	
			VGGPSEventReceiver.instance().init (this);
		}

		startBGTasks();
          
        // The vibrator is fetched here, so the vibrate commands work only after onCreate has
        // finished.
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		// Kept in a static field because doCmdRunSoundActivity asks it for the last resumed
		// activity.
		registerActivityLifecycleCallbacks (applicationLifecycleHandler = new ApplicationLifecycleHandler());

		{   //-----------------------------------------------------------------------
			// Sonification attributes for the pool. load returns an id that doCmdPlaySoundRaciaOn
			// later passes to play.
			AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage (AudioAttributes.USAGE_GAME)
				.setContentType (AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

			mSoundPool = new SoundPool.Builder()
				.setAudioAttributes (attributes)
				.build
				();

			raciaOnSoundId = mSoundPool.load (this, R.raw.beep_7, 1);
		} //-----------------------------------------------------------------------
    }
    
    //=================================================================================================
    private void initApplication() {
    	// Any exception here is printed and swallowed, so onCreate goes on even if the default
    	// config or the lands fail to load.
    	try {
			VGAndroidAppUtils androidAppUtils = new VGAndroidAppUtils(this);
			androidAppUtils.prepareDefaultConfig();
			VGMapWF.instance().loadAllLands();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    //=================================================================================================
    private void initDB() {
    	VGStorage.buildInstance (this);
    }

	//=================================================================================================
	private void initMapConfig() {
		mapConfig =	new VGMapConfig();
	}

	//=================================================================================================
    @Override
    public void onTerminate() {
        Log.d(VGUtils.TAG_DB, "=====================> application have been terminated");
        super.onTerminate();
    }

	//=================================================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(VGUtils.TAG_DB, "=====================> configuration changed");
    }
    
    //=================================================================================================
    //========================================== MISC ROUTE MANAGE ====================================
    //=================================================================================================
	public VGTRoutes makeActiveRoute (VGTRoutes route) {
		// Closes every route, flags the given one as current (inserting it when it has no id,
		// updating it otherwise), then reads the current route back and installs a map-visible
		// VGWorkRoute for it as activeRoute.
		VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
		
		dbHelper.closeAllRoutes(null);
		
		// A null id marks a route that has not been stored yet, so it is inserted instead of
		// updated.
		if (route.get_id() == null) {	//new
			route.setIsCurrent (1);
			dbHelper.insertNewRoute (route);
		}
		else {	//old
			route.setIsCurrent (1);
			dbHelper.updateRoute (route);
		}
		
		// The returned record is the one read back from the database, not the argument passed in.
		VGTRoutes dbActRoute = VGWorkRoute.getActiveRouteFromDB();
		VGWorkRoute actRoute =	new VGWorkRoute (dbActRoute);
		
		actRoute.setRealTimeShowInMap (true);
		instance().setActiveRoute (actRoute);
		return dbActRoute;
	}

	//=================================================================================================
	public synchronized void closeActiveRoute() {
		VGDBHelper dbHelper = VGStorage.getInstance().getDbHelper();
		dbHelper.closeAllRoutes (null);
		
		activeRoute =	null;
	}

	//=================================================================================================
	public synchronized VGMapConfig getMapConfig() {
		return mapConfig;
	}

	//=================================================================================================
	public synchronized VGWorkRoute getActiveRoute() {
		return activeRoute;
	}

	public synchronized void setActiveRoute(VGWorkRoute activeRoute) {
		this.activeRoute = activeRoute;
	}
	
	//=================================================================================================
	public synchronized VGWorkRoute getMapRoute() {
		if (mapRoute == null)
			mapRoute =	activeRoute;
		
		return mapRoute;
	}
	
	public synchronized void setMapRoute (VGWorkRoute mapRoute) {
		this.mapRoute = mapRoute;
	}

	//=================================================================================================
	//========================================= BG TASKS ==============================================
	//=================================================================================================
	private void __________BG_TASKS____________() {
	}
	
	//=================================================================================================
	private void startBGTasks() {
		startGCTask();
		startInDBEventSaver();
		startGPSventSaver();
	}
	
	//=================================================================================================
	public void startGCTask() {
		Thread t = new Thread (new Runnable() {
			public void run() {
				while (true) {
					System.gc();
					try {
						Thread.sleep (1000 * 15); 	// 15 sec.
					}
					catch (InterruptedException ex) {}
				}
			}
		});
		t.start();
	}

	//=================================================================================================
	//=================================> DEBUG
	//=================================================================================================
	public void startBackgroundDebugTask() {
		// Debug loop: logs a counter once a second and, each time the counter reaches a multiple
		// of 23, sends a connection message whose CN value alternates between "1" and "0".
		Thread t = new Thread (new Runnable() {
			public void run() {
				boolean isON =		true;
				long bgTaskCount = 	1;
				
				while (true) {
					Log.d(VGUtils.TAG_DEBUG, "VGPatrolApp BG-Task: " + bgTaskCount++);
					VGUtils.sleep(1000);
					
					// every 23 ticks alternately requests connection on and off
					if (bgTaskCount % 23 == 0) {
						// Resetting to 0 makes the first send come after 22 ticks, since the
						// counter starts at 1, and every later send come 23 ticks apart.
						bgTaskCount = 0;

						if (isON) {
							Map<String, String> msgData = new HashMap<String, String>();
							msgData.put("CN", "1");
							// Builds an "S" server message from the map; getBytes() with no
							// argument encodes it with the platform default charset.
							String srvMsg =	VGNavigationDataParser.makeSrvMsg ("S", msgData);
							byte[] binByteData = srvMsg.getBytes();

							Log.d(VGUtils.TAG_DEBUG, "try connection = " + srvMsg);
							writeBinData2BT (binByteData);
						}
						else {
							Map<String, String> msgData = new HashMap<String, String>();
							msgData.put("CN", "0");
							String srvMsg =	VGNavigationDataParser.makeSrvMsg ("S", msgData);
							byte[] frameEncodedData = srvMsg.getBytes();

							Log.d(VGUtils.TAG_DEBUG, "try DIS connection = " + srvMsg);
							writeBinData2BT (frameEncodedData);
						}

						isON = !isON;
					}
				}
			}
		});
		t.start();
	}

	//-------------------------------------------------------------------------------------------------
	public void writeBinData2BT(byte[] binByteData) {
		boolean isEmulation = true;
		
		try {
			if (!isEmulation) {
				controller2.writeDataAnySize(binByteData);
			} else {
				// emulation: data goes straight into the local message buffer instead of BLE
				{
					int debVar = 3;
					
					if (debVar == 3) {
						VGUtils.timeCheckPointOut (VGUtils.TAG3, " msgBufGlob.addRawMsg ");
						Log.d(VGUtils.TAG_DEBUG, "BEFORE msgBufGlob.size() = " + msgBufGlob.size());
						msgBufGlob.addRawMsg (binByteData, binByteData.length);
						Log.d(VGUtils.TAG_DEBUG, "AFTER msgBufGlob.size() = " + msgBufGlob.size());
						// Called after the message is in the buffer, so the saver can see the new
						// entry once it runs.
						VGDBEventSaver.goOn();
					}
				} //-----------------------------------------------------------------------

				new VGUtils().sleepInAnyCase(20);
			}
		}
		catch (Throwable tr) {
			Log.e(VGUtils.TAG_DEBUG, "ERROR: " + tr.getMessage(), tr);
		}
	}

	/**
	 * Returns true only when the ActivityManager is unavailable or this package's process is
	 * listed with an importance other than FOREGROUND. A null context, an empty process list or no
	 * matching process all give false.
	 */
	public boolean isBackground(Context context) {
		if (context == null) {
			Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): FOREGROUND #1");
			return false;
		}

		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): BACKGROUND #2");
			return true;
		}

		List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
		if (appProcessInfos == null || appProcessInfos.size() == 0) {
			Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): FOREGROUND #3");
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
			// The process is matched on the package name, which is the default process name of the
			// app.
			if (appProcessInfo.processName.equals (context.getPackageName())) {
				boolean isBackground = (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
				if (isBackground)
					Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): BACKGROUND #6");
				else
					Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): FOREGROUND #7");
				return isBackground;
			}
		}

		Log.d(VGUtils.TAG_DEBUG, "isMainProcess(): FOREGROUND #4");
		return false;
	}

	//=================================================================================================
	//########################################## OBJECTS ################################################
	//=================================================================================================
	VGMsgBuffer 				msgBufGlob = 	VGMsgBuffer.getInstance();
	/**
	 * Read at construction time, before onCreate creates the controller.
	 */
	private VGBLEController2	controller2 =	VGBLEController2.instanceWithoutCreate();

	//=================================================================================================
	//######################################### VARIABLES ###############################################
	//=================================================================================================
	public volatile boolean isDoneUpdataMapConfig = false;

	//=================================================================================================
	//######################################### APP COMAND FUNCS ########################################
	//=================================================================================================
	Vibrator vibrator;
	
	/**
	 * Vibration lengths in milliseconds, as taken by Vibrator.vibrate(long).
	 */
	private long shortVibratePeriod =				400;
	private long shortVibratePeriod2 =				200;
	private long longVibratePeriod =				900;

	private SoundPool	mSoundPool;
	private int		raciaOnSoundId;
	
	//-------------------------------------------------------------------------------------------------
	public synchronized void processMessage (VGMsg msg) {
		while (true) {
			{
				VGMsg.TYPE type = msg.getType();
				
				if (type == VGMsg.TYPE.APP) {
					int cmd = msg.getCmd();

					switch (cmd) {
						case VGMsg.CMD_3_SHORT_BEEP:
							doCmd3ShortVibrate();
							break;
						
						case VGMsg.CMD_1_LONG_BEEP:
							doCmd1LongVibrate();
							break;
							
						case VGMsg.CMD_RUN_SOUND_ACTIVITY:
							doCmdRunSoundActivity();
							break;
							
						case VGMsg.CMD_SOUND_PLAY_RACIA_ON:
							doCmdPlaySoundRaciaOn();
							break;
					}
				}
			}
			return;
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	public void doCmd1ShortVibrate() {
		vibrator.vibrate (shortVibratePeriod2);
	}

	//-------------------------------------------------------------------------------------------------
	private void doCmd3ShortVibrate() {
		long delta = 200;
		vibrator.vibrate (shortVibratePeriod);
		VGUtils.sleep (shortVibratePeriod + delta);
		vibrator.vibrate (shortVibratePeriod);
		VGUtils.sleep (shortVibratePeriod + delta);
		vibrator.vibrate (shortVibratePeriod);
	}
	
	//-------------------------------------------------------------------------------------------------
	private void doCmd1LongVibrate() {
		vibrator.vibrate (longVibratePeriod);
	}
	
	//-------------------------------------------------------------------------------------------------
	private void doCmdRunSoundActivity() {
		boolean isBackground = isBackground(this);

		Activity lastActivity = applicationLifecycleHandler.getLastActivityResumed();
		if (lastActivity == null)
			return;
		
		String lastClassName = lastActivity.getClass().getSimpleName();

		if (lastClassName.equalsIgnoreCase (VGSoundActivity.class.getSimpleName())) { // sound activity now running
			Log.d (VGUtils.TAG_DEBUG, "doCmdRunSoundActivity(): #1");
			if (isBackground) {
				lastActivity.finish();
				Log.d (VGUtils.TAG_DEBUG, "doCmdRunSoundActivity(): #4");
				Intent intent = new Intent (this, VGSoundActivity.class);
				// NEW_TASK is needed because the start comes from the application context rather
				// than an Activity; REORDER_TO_FRONT brings an existing instance forward instead
				// of stacking a new one.
				intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity (intent);
			}
		}
		else if (lastClassName.equalsIgnoreCase (VGPatrolMainActivity.class.getSimpleName())) { 
			Log.d (VGUtils.TAG_DEBUG, "doCmdRunSoundActivity(): #2");
			Intent intent = new Intent (this, VGSoundActivity.class);
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity (intent);
		}
		else { 
			lastActivity.finish();
			Log.d (VGUtils.TAG_DEBUG, "doCmdRunSoundActivity(): #3");
			Intent intent = new Intent (this, VGSoundActivity.class);
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity (intent);
		}
	}

	//-------------------------------------------------------------------------------------------------
	private void doCmdPlaySoundRaciaOn() {
		{	//
			AudioManager audioManager = (AudioManager)getSystemService (AUDIO_SERVICE);
			float curVolume = audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float leftVolume =	curVolume / maxVolume;
			float rightVolume =	curVolume / maxVolume;
			int	priority =			1;
			int no_loop =			0; // 0 = no loop
			float normal_playback_rate = 1f;
			mSoundPool.play(raciaOnSoundId, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
		} //-----------------------------------------------------------------------
	}
	
	//=================================================================================================
	//######################################### DB EVENT SAVER ##########################################
	//=================================================================================================
	private void startInDBEventSaver() {
		// Starts the saver that writeBinData2BT later wakes through goOn.
		VGDBEventSaver.run ();
	}

	//=================================================================================================
	//####################################### GPS EVENT RECEIVER ########################################
	//=================================================================================================
	private void startGPSventSaver() {
	}

	//=================================================================================================
	public synchronized long currentTime() {
		return Calendar.getInstance().getTimeInMillis();
	}
	
	//=================================================================================================
	public String getAllInfo() {
		String res = "";
		
		// активный маршрут
		{
			String partInfo = "Активный маршрут отсутствует.";
			// Reads the route through instance() and its synchronized getter rather than the field
			// directly.
			VGWorkRoute activeRoute = VGPatrolApplication.instance().getActiveRoute();

			if (activeRoute != null) {
				partInfo = "Активный маршрут: " + activeRoute.getTitle() + ". " +
						   "Число точек: " + activeRoute.getTotalPointNumber() + ".";
			}
			
			partInfo += "\n";
			res += partInfo;
		}
		
		// карта
		{
			String partInfo = "";
			try {
				VGMap choicedMap = VGMapWF.instance().getChoicedMap();
				if (choicedMap != null)
					partInfo = "Выбранная карта: " + choicedMap.getMapName() + ". ";
				else 
					partInfo = "Карта не выбрана.";
			}
			catch (VGException ex) {
				ex.printStackTrace();
			}
			
			partInfo += "\n";
			res += partInfo;
		}
		
		// BLE
		{
			String partInfo = "BLE: нет соединения. \n";
			VGBLEController2 bleController2 = VGBLEController2.instanceWithoutCreate();
			if (bleController2 != null) {
				partInfo = "BLE: " + bleController2.getPartnerHealthInfo() + "\n";
			}
			res += partInfo;
		}


		return res;
	}
	
	/**
	 * Synchronized accessors over a volatile flag; the flag is false until set.
	 */
	public synchronized boolean isRunNavigationTestData() {
		return isRunNavigationTestData;
	}
	
	public synchronized void setRunNavigationTestData(boolean isRunNavigationTestData) {
		this.isRunNavigationTestData = isRunNavigationTestData;
	}

	public VGMap getLoadingFromServerMap() {
		return loadingFromServerMap;
	}

	public void setLoadingFromServerMap(VGMap loadingFromServerMap) {
		this.loadingFromServerMap = loadingFromServerMap;
	}

	/**
	 * Assigned in onCreate and null before it. It is static so the command handlers can reach it.
	 */
	public static ApplicationLifecycleHandler applicationLifecycleHandler;
}
