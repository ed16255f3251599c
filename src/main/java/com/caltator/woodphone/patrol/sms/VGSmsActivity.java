/*
 * Lets the user read, write or switch the mode of a base station over an existing BLE link, on a
 * screen built from activity_base_station. Each station action first checks the link with
 * isConnectToBle. It then builds a text command, wraps it with
 * VGNavigationDataParser.generateBleStringFromAppData and writes its bytes through the shared
 * VGBLEController2. The write and programme-mode actions first show a confirmation dialog, and
 * only its positive button sends. After every send an indeterminate progress dialog is shown, then
 * closed by delayed messages on guiProcessingHandler, which also shows a completion toast.
 */
package com.caltator.woodphone.patrol.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;
import com.caltator.woodphone.patrol.map.VGAndroidAppUtils;
import com.caltator.woodphone.patrol.settings.VGBaseStationSettings;
import com.caltator.woodphone.patrol.settings.VGBaseStationSettingsActivity;
import com.caltator.woodphone.patrol.util.VGUtils;

public class VGSmsActivity extends AppCompatActivity {
    /**
     * The Message code that guiProcessingHandler reacts to; the Integer attached to some of these
     * messages is never read.
     */
    private static final int ACTCMD_MSG_OFF_PROGRERSS_BAR = 10;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they must differ for the two dialogs
	 * to be told apart.
	 */
	private static int DIALOG_RUN_STATION_PROGRAMM_MODE = 1;
	private static int DIALOG_WRTITE_STAION_SETTINGS = 2;
   	/**
   	 * Replaced on each send and left pointing at the last dialog after it closes, so it is null
   	 * only before the first send.
   	 */
   	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_station);

	}

	@Override
	protected void onDestroy() {
		// Drops the pending close messages and closes a dialog still open, so its window is not leaked.
		if (progressDialog != null) showWorkProcessingDialog(false, 0);
		super.onDestroy();
	}

	private void __dialog_listeners__(){};
	DialogInterface.OnClickListener dialogRunProgrammMode = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Both buttons share this listener; only the positive one sends, and the negative one
			// just lets the dialog close.
			if(which == Dialog.BUTTON_POSITIVE) {
				runProgrammMode();
			}
		}
	};

	DialogInterface.OnClickListener dialogWriteStationSettings = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == Dialog.BUTTON_POSITIVE) {
				writeStaionSettingsToStation();
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this only the first time showDialog is used with an id; it then
		// keeps that dialog and shows the same instance on later calls.
		if(id == DIALOG_RUN_STATION_PROGRAMM_MODE) {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.dialog));
			adb.setTitle("Программный режим");
			adb.setMessage("Вы переводите станцию в программный режим.\n");
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setPositiveButton("Да", dialogRunProgrammMode);
			adb.setNegativeButton("Нет", dialogRunProgrammMode);
			return adb.create();
		}
		if(id == DIALOG_WRTITE_STAION_SETTINGS) {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.dialog));
			adb.setTitle("Запись конфигурации");
			adb.setMessage("Вы записываете новые параметры конфигурации станции.\n");
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setPositiveButton("Да", dialogWriteStationSettings);
			adb.setNegativeButton("Нет", dialogWriteStationSettings);
			return adb.create();
		}
		// Unknown ids fall through to the base class.
		return super.onCreateDialog(id);
	}
	
	public void onClickReadStaionSettingsFromStation(View view) {
		
		if(!isConnectToBle()) return;
		
		VGBLEController2 bleController2 = VGBLEController2.instanceWithoutCreate();
		// The same SET command that writeStaionSettingsToStation sends, but with no trailing comma
		// or payload.
		String appData = "S,SET";
		String request = VGNavigationDataParser.generateBleStringFromAppData(appData);
		// getBytes encodes with the platform default charset.
		bleController2.writeDataAnySize(request.getBytes());
		
		// This message fires after 500 ms and closes the dialog shown just below. The 1000 ms one
		// scheduled by showWorkProcessingDialog then finds it closed and does nothing. Posting
		// before show() is harmless, because the handler runs on this same main thread and cannot
		// run in between.
		Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR, Integer.valueOf(1));
		guiProcessingHandler.sendMessageDelayed(message, 500);

		showWorkProcessingDialog(true, 1000L);				
	}
	
	/**
	 * Opens the settings editor without checking the BLE link.
	 */
	public void onClickRunStationSettingsActivity(View view) {
		Intent intent = new Intent(this, VGBaseStationSettingsActivity.class);
		startActivity(intent);
	}

	public void onClickWriteStaionSettingsToStation(View view) {
		
		if(!isConnectToBle()) return;		
		
		// Nothing is sent here; the write happens only after the user confirms, in
		// dialogWriteStationSettings.
		showDialog(DIALOG_WRTITE_STAION_SETTINGS);
	}

	
	
	//menu
	private void __menu__(){};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base_station_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_base_station_run_programm_mode:
			
			// The item is reported as handled even when not connected, so the base class never
			// receives it.
			if(!isConnectToBle()) return true;			
			
			onMenuRunProgrammMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onMenuRunProgrammMode() {
		showDialog(DIALOG_RUN_STATION_PROGRAMM_MODE);
	}

	private void runProgrammMode() {
		VGBLEController2 bleController2 = VGBLEController2.instanceWithoutCreate();
		// Command that puts the station into programme mode, sent only after confirmation in
		// dialogRunProgrammMode.
		String appData = "S,CAL,BSL";
		String request = VGNavigationDataParser.generateBleStringFromAppData(appData);
		bleController2.writeDataAnySize(request.getBytes());
		
		Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR, Integer.valueOf(1));
		guiProcessingHandler.sendMessageDelayed(message, 500);
		
		showWorkProcessingDialog(true, 1000L);				
	}
	
	public void writeStaionSettingsToStation() {
		//preferences
				
		VGBaseStationSettings settings = new VGBaseStationSettings(this);
		// The payload comes from the saved preferences and is appended after "S,SET,"; for
		// example, a payload P gives the app data "S,SET,P" before wrapping.
		String request = settings.makeStringFromPrefs();
		
		String appData = "S,SET,";
		appData += request;
		String bleData = VGNavigationDataParser.generateBleStringFromAppData(appData);		

		VGBLEController2 bleController2 = VGBLEController2.instanceWithoutCreate();
		bleController2.writeDataAnySize(bleData.getBytes());
		
		Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR, Integer.valueOf(1));
		guiProcessingHandler.sendMessageDelayed(message, 500);

		showWorkProcessingDialog(true, 1000L);			
	}
	
	private boolean isConnectToBle() {
		VGBLEController2 bleController2 = VGBLEController2.instanceWithoutCreate();
		// When not connected, a long toast tells the user, and every caller returns without
		// sending.
		if(bleController2.isConnected()) return true;
		
        Toast.makeText(this, "Нет соединения со станцией. \n Действие не доступно.", Toast.LENGTH_LONG).show();
        return false;		
	}

	
	//progress bar & ble result
	private void __progress_bar__(){};
	/**
	 * With showWork true, it creates a new non-cancelable dialog and schedules a close message
	 * after millis. With false, it drops all pending close messages and dismisses progressDialog,
	 * so a dialog must have been created before.
	 */
	private void showWorkProcessingDialog(boolean showWork, long millis) {
		if(showWork) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Выполнение...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			guiProcessingHandler.sendEmptyMessageDelayed(ACTCMD_MSG_OFF_PROGRERSS_BAR, millis);
		} else {
			guiProcessingHandler.removeMessages(ACTCMD_MSG_OFF_PROGRERSS_BAR);
			progressDialog.dismiss();
		}
	}	
	
	
	//GUI-handler
	private void __guiHandler__(){};
	private Handler guiProcessingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == ACTCMD_MSG_OFF_PROGRERSS_BAR) {
				// Only a showing dialog triggers the toast, so of the several close messages for
				// one send, only the first produces it.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					Toast.makeText(VGSmsActivity.this, "Операция завершена", Toast.LENGTH_SHORT).show();
				}
			}
		}

		private void updataMapCfgFile() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					VGUtils.sleep(200L);
					VGAndroidAppUtils androidAppUtils = new VGAndroidAppUtils(VGSmsActivity.this);
					showWorkProcessingDialog(false, 0L);
				}
			}).start();
		}
	};
}
