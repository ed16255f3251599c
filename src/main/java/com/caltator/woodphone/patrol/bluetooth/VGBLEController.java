package com.caltator.woodphone.patrol.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.console.VGMainConsole;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.Calendar;

/**
 * Process-wide holder for one BLE partner link: scanning, binding the GATT service, reconnecting
 * after a drop, and reporting how fresh the partner's data is. init(Application) must run before
 * any other call, since isOK() throws otherwise.
 */
public class VGBLEController {
	
	
	//****************[VGPartnerStatus]********************
	public enum VGPartnerStatus{
		OK, NO_DATA_AT_ALL, NO_DATA_VERY_LONG
	}
	
	
	//***********************************************************************************************
	// - =     Singleton    =
	// -- =================  ===================================================
	private VGBLEController(){
	}
	private static VGBLEController instance;
	/**
	 * Lazy and unsynchronized, so the first call should come from one thread (the main thread via
	 * init) before others use it.
	 */
	public static VGBLEController instance(){
		if (instance == null){
			instance = new VGBLEController();
		}
		return instance;
	}
	
	
	Application application;  
	
	//***********************************************************************************************
	// - =     Public methods    =
	// - ===============================================
	public void writeData(byte []data, int len){
		// Throws NullPointerException until the service has bound in handshakeBLEDevice, and again
		// after onServiceDisconnected clears it.
		mBluetoothLeService.writeAppData(data, len);
	}
	
	
	
	//*****************************************************************************************************
	// - =     Application Level Part   =
	// - ===============================================
	public static final String NOC=  "NOC";  // no counter and no any data
	/**
	 * Only feeds getDebTxt() so reconnect log lines can be told apart; it is never reset.
	 */
	private static volatile long countDeb = 0;
	
	
	
	//***********************************************************************************************
	// - =     Variables    =
	// - ===============================================
	private Long admissiblePauseBetweenDataInMSec = 30 * 1000L; // Milliseconds
	private int maxCountForBackgroundReconnect = 20;
	private int countForBackgroundReconnect = 0;
	private Handler mHandler;	
	private BluetoothDevice partnerBluetoothDevice = null;
	private VGBluetoothLEService mBluetoothLeService = null;	
	private ServiceConnection mServiceConnection;
	private boolean isBLEDeviceConnected = false;
	/**
	 * Stored by closeConnectionWithPartner but not read anywhere in this class.
	 */
	private volatile boolean isRestoreConnection = false;  //Если нужно вернуть связь вследствии ошибочного обрыва
	private boolean isHandshakeBLEDeviceDone;
	private Activity activityForScanning; //Activity в котором происходит сканировани.
	
	
	// - =     Scanning methods    =
	// - ===============================================
	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_ENABLE_BT = 1;
	// Stops scanning after 10 seconds.
	private static final long SCAN_PERIOD = 10000;
	private VGDeviceScanActivity.LeDeviceListAdapter mLeDeviceListAdapter;
	BroadcastReceiver mBLEServiceEventReceiver;
	public boolean isScanning() {
		return mScanning;
	}
	private volatile boolean mScanning;
	
		
 	
	/**
	 * Guard for the scan and support methods; init sets all three fields, but mBluetoothAdapter
	 * stays null when the device has no Bluetooth, so these calls then throw.
	 */
	private void isOK(){
		if (mHandler == null|| application == null || mBluetoothAdapter == null){
			throw new NullPointerException("VGBLEController#isOK() failed");
		}
	}
	
	
	// - =  ================        Basic        ===========
	/**
	 * Должен быть вызван обязательно в application
	 */
	public void init(Application app){
		this.application = app;
		// Created on the calling thread, so init must run on a thread with a Looper or the Handler
		// constructor throws; scan timeouts then run on that thread.
		mHandler = new Handler();
		
		getBluetoothAdapter();
	}
	
	
	public void shutdown(){
	}
	
	
	private void _________________________________________(){}
	
	
	//***********************************************************************************************
	// - =     Connection details Device <-> Partner BLE device    =
	// - ===============================================
	/**
	 * Попытка соединения с устройством.
	 * Срабатывание обработчика ошибок при дисконекте.
	 * В случае ошибки происходит попытка переподключения.
	 */
	public synchronized void handshakeBLEDevice(BluetoothDevice bt){
		
		// Stays false while binding and receiver registration are in progress and becomes true at
		// the end, even if the connect has not yet succeeded.
		isHandshakeBLEDeviceDone = false;
		
		partnerBluetoothDevice = bt;
		Intent gattServiceIntent = new Intent(application, VGBluetoothLEService.class);
		
		
		// Сервис работы с блютузом
		
		
		// Code to manage Service lifecycle.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((VGBluetoothLEService.LocalBinder) service).getService();
				// On failure only a toast is shown and connect is still attempted with the
				// uninitialized service.
				if (!mBluetoothLeService.initialize()) {
					Log.e("WF-TAG-INFO", "Unable to initialize Bluetooth");
					Toast.makeText(application, "Unable to initialize Bluetooth" , Toast.LENGTH_SHORT).show();

				}		
				// The device is read when the service binds, not when handshake was called, so a
				// later handshake or close in between changes what is connected; after
				// closeConnectionWithPartner it is null and this throws.
				String addr = partnerBluetoothDevice.getAddress();
				boolean res = mBluetoothLeService.connect(addr);   //	результат true|false
				Log.d("WF-TAG-DB", "Connect: " + res);
			}
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService.close();				
				isBLEDeviceConnected = false;
				mBluetoothLeService = null;
			}
		};		
		// Binding is asynchronous: onServiceConnected runs later, so mBluetoothLeService is still
		// null below on the first handshake.
		application.bindService(gattServiceIntent, mServiceConnection, application.BIND_AUTO_CREATE);
		
		
		/*handshake Определения того, что нужно делать и выводить на экран при Событиях 
		 * от сервиса и сервис взаимодействия с BLE */
		
		mBLEServiceEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					isBLEDeviceConnected = true;
					//После соединения сбрасываем инициатор
					countForBackgroundReconnect = 0;		
				} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					isBLEDeviceConnected = false;
					// The receiver removes itself on disconnect; each reconnect goes back through
					// handshakeBLEDevice, which registers a fresh receiver and binds again.
					application.unregisterReceiver(mBLEServiceEventReceiver);
					// Вызов НОВОГО КОНЕКТА!!!   в случае дисконекта
					tryReconnectToOldPartnerInBackground();

				} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					// Карта тех сервисов, которые имеются на устройстве  - не надо вывод их на экран
				} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					// ничего не делаем
				}
			}
		};
		
		application.registerReceiver(mBLEServiceEventReceiver, makeGattUpdateIntentFilter());
		// Only true when a service is already bound from an earlier handshake; then the connect is
		// issued right away instead of waiting for onServiceConnected.
		if (mBluetoothLeService != null) {
			String addr = partnerBluetoothDevice.getAddress();
			boolean result = mBluetoothLeService.connect(addr);
			
			Log.d("WF-TAG-INFO", "Connect request result=" + result);
			Toast.makeText(application, "Connect request result=" + result , Toast.LENGTH_SHORT).show();
		}
		
		isHandshakeBLEDeviceDone = true;
	}
	
	
	public boolean isSupportBLE() {
		isOK();
		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(application, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	private boolean getBluetoothAdapter() {
		final BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(application, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Both operands are the same check. Starting an activity from an Application context
		// normally needs FLAG_ACTIVITY_NEW_TASK, which this intent does not set.
		if(!mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.isEnabled()){
			 Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			 application.startActivity(enableBtIntent);			 
		}
		return true;
	}
	
	
	
	
	//***********************************************************************************************
	// - =     App methods  .. scanning    =
	// - ===============================================
	private void ___SCANNING___(){}

	
	/**
	 * Запуск сканирования на SCAN_PERIOD миллисекунд.
	 * @param enable не используется
	 * @param activityForScanning Activity - где будет общение с Активити сканирования при обнаружении устройств
	 * @param mLeDeviceListAdapter адаптер списка найденных устройств
	 */
	public void startScanLeDevice(final boolean enable, Activity activityForScanning, VGDeviceScanActivity.LeDeviceListAdapter mLeDeviceListAdapter) {
		// The enable flag is ignored; every call starts a scan and schedules its own stop.
		isOK();
		this.mLeDeviceListAdapter = mLeDeviceListAdapter;
		this.activityForScanning = activityForScanning;
		
		// Stops scanning after a pre-defined scan period.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}, SCAN_PERIOD);

		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback); 		
		this.activityForScanning.invalidateOptionsMenu();
	}
	
	
	  // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	VGMainConsole.getInstance().addWithoutOut("Find BT Device");  ///FOR DEBUG
        	VGMainConsole.getInstance().addWithoutOut(device.getName() + " -- " + device.getAddress());  /// DEBUG
                // Scan results arrive on a binder thread; the adapter is only touched on the UI
                // thread of the activity given to startScanLeDevice.
                activityForScanning.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLeDeviceListAdapter.addDevice(device);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
        }
    };  
    
    //================
    public void stopScanLeDevice(){
    	mScanning = false;
		 isOK();
         mBluetoothAdapter.stopLeScan(mLeScanCallback);
         // Throws if stopScanLeDevice runs before any startScanLeDevice, since activityForScanning
         // is then null.
         activityForScanning.invalidateOptionsMenu();
    	
    }
	
	
	
	//**********************************************************************************
	// - =      Служебно - handler - broadcast compleit обновления на события
	// - ======================================================================
	/*Определение и регистрация широковещательного приемника BLE сервиса */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// The action strings must match exactly what VGBluetoothLEService broadcasts. CONNECTING
		// and DISCONNECTING are subscribed to but ignored by onReceive.
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTING");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	
	//*********************************************************************************************
	// - =       connection state    =
	// - ===============================================
	/**
	 * закрытие соединения с устройством 
	 * @param isRestoreConnection - если нужно пытаться поеподключаться
	 */
	public synchronized void closeConnectionWithPartner(boolean isRestoreConnection) {
		this.isRestoreConnection = isRestoreConnection;
		if (mBluetoothLeService == null) {
			return;
		}		
		// Close Current connection with device
		mBluetoothLeService.disconnect();
		// Clearing the partner makes the reconnect that follows the DISCONNECTED broadcast stop at
		// the null check, so a deliberate close is not undone.
		partnerBluetoothDevice = null;
		countForBackgroundReconnect = 0;
	}
	
	/**
	 * Проверка для текущей ситуации, что соединение исправно или нет.
	 */
	public boolean isPartnerConnectionOK(){		
		return isBLEDeviceConnected;
	}	
	
	
	
	/**
	 * Вызывается при ошибке соединения - для другого объекта. Попытка НЕСКОЛЬКО  раз, 
	 * если не удалось с работой с BLE устройством.
	 */
	public synchronized void tryReconnectToOldPartnerInBackground() {		
		// Skips when the link was closed on purpose (partner null) or is already up.
		if (partnerBluetoothDevice == null || isBLEDeviceConnected){	
			Log.d("WF-TAG-DB", "\n------->\t\t tryReconnect():false " + getDebTxt());
			return;
		}
		Log.d("WF-TAG-DB", "\n+++++++++>\t\ttryReconnect():OK " + getDebTxt());
		
		countForBackgroundReconnect ++;   // Возможно так много раз, но пока без ограничения на ОФЕР
		this.handshakeBLEDevice(partnerBluetoothDevice);
	}	
	
	
	private static String getDebTxt(){
		countDeb ++;
		return String.valueOf(countDeb);
	}
	
	
	
	//***********************************************************************************************
	// - =     Partner Status it cool kit method    =
	// - ===============================================
	public VGPartnerStatus getPartnerHealth(){
		//----------------------
		long cur = Calendar.getInstance().getTimeInMillis();
		// Both "service not bound" and "nothing received yet" map to NO_DATA_AT_ALL.
		if (mBluetoothLeService == null){
			return VGPartnerStatus.NO_DATA_AT_ALL;
		}
		Long last = mBluetoothLeService.getLastIncomingDataTimeInMSec();
		if (last == null){
			return VGPartnerStatus.NO_DATA_AT_ALL;
		}
		
		// Strictly greater: with the 30000 ms limit, a gap of exactly 30000 ms is still OK and
		// 30001 ms is NO_DATA_VERY_LONG.
		if (cur - last > admissiblePauseBetweenDataInMSec){
			return VGPartnerStatus.NO_DATA_VERY_LONG;
		}
		return VGPartnerStatus.OK;
	}
	
 	
	public String getPartnerHealthInfo(){
		long curTime = Calendar.getInstance().getTimeInMillis();
		String curString = "[ " + VGUtils.formateTimeDate(curTime) + " ] ";
		Long last = null;
		if(mBluetoothLeService != null ){
			last = mBluetoothLeService.getLastIncomingDataTimeInMSec();
		}
		String str = curString + "Данных не было ВООБЩЕ ...";
		if(last != null){
			str = curString + "Последняя передача данных была: " + VGUtils.formateTimeDate(last); 
		}
		return str;
	}
	
	
	/**
	 * Действительное название партнера
	 */
	public String getPartnerTitle(){
		// When disconnected the NOC marker is returned even if a partner device is known; when
		// connected, the title can be null if the device reports no name.
		String title = NOC;  // no counter and no any data
		if(!isPartnerConnectionOK()){
			return title;
		}
		if (partnerBluetoothDevice != null){
			title = partnerBluetoothDevice.getName();	
		}
		return title; 
	}
	
	
	/**
	 * Полная строка о подключении и состоянии
	 */
	public String getPartnerStatus(){
		String partnerTitle = getPartnerTitle();
		// Same singleton as this, so this equals getPartnerHealth().
		VGPartnerStatus stat = instance().getPartnerHealth();		
		String statInfo = ": OK";
		
		switch (stat){
			case NO_DATA_AT_ALL: statInfo = ": NO-DATA"; break;
			case NO_DATA_VERY_LONG: statInfo = ": NO_DATA_VERY_LONG"; break;
			case OK: break;			
		}
		
		boolean ok = isPartnerConnectionOK();
		String result = partnerTitle  + "  Connection: " + ok +  " Status " + statInfo;			
		return result;
	}
	
	
}
