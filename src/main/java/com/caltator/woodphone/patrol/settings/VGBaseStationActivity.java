/*
 * Screen for controlling a base station over BLE. Each action first checks the link with
 * isConnectToBle. It then frames a text command with
 * VGNavigationDataParser.generateBleStringFromAppData and writes the bytes through the shared
 * VGBLEController2 instance. Reading settings sends at once, while entering program mode and
 * writing settings first ask for confirmation in a managed dialog whose positive-button listener
 * does the send. Every send ends by showing a non-cancelable progress dialog and queuing close
 * messages to guiProcessingHandler, which dismisses the dialog and toasts completion. The values
 * themselves are edited in VGBaseStationSettingsActivity and serialized by VGBaseStationSettings.
 */
package com.caltator.woodphone.patrol.settings;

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
import com.caltator.woodphone.patrol.util.VGUtils;

public class VGBaseStationActivity extends AppCompatActivity {

    /**
     * Message code that guiProcessingHandler treats as "close the progress dialog". Both the 500
     * ms message built with obj 1 and the timer in showWorkProcessingDialog use it, and the
     * handler ignores obj.
     */
    private static final int ACTCMD_MSG_OFF_PROGRERSS_BAR = 10;
    /**
     * Ids passed to showDialog and matched in onCreateDialog. They must stay distinct, because the
     * framework builds and caches one dialog per id.
     */
    private static int DIALOG_RUN_STATION_PROGRAMM_MODE = 1;
    private static int DIALOG_WRTITE_STAION_SETTINGS = 2;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_station);
    }

    private void __dialog_listeners__(){}

    // обработчик нажатий на кнопки для диалога перехода станции в программный режим
    DialogInterface.OnClickListener dialogRunProgrammMode =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener, so only the positive button acts and "Нет"
                    // just closes the dialog.
                    if (which == Dialog.BUTTON_POSITIVE){
                        runProgrammMode();
                    }
                }
            };

    /**
     * Confirmation listener for the write dialog; only "Да" leads to writeStaionSettingsToStation.
     */
    DialogInterface.OnClickListener dialogWriteStationSettings =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        writeStaionSettingsToStation();
                    }
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {

        // With managed dialogs, showDialog calls this once per id and then reuses the returned
        // dialog, so the texts and listeners set here stay fixed while the activity lives.
        if ( id == DIALOG_RUN_STATION_PROGRAMM_MODE){

            AlertDialog.Builder adb = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.dialog)
            );
            adb.setTitle("Программный режим");
            adb.setMessage("Вы переводите станцию в программный режим.\n");
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setPositiveButton("Да",
                    dialogRunProgrammMode);

            adb.setNegativeButton("Нет",
                    dialogRunProgrammMode);
            return adb.create();

        }else

        if ( id == DIALOG_WRTITE_STAION_SETTINGS){

            AlertDialog.Builder adb = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.dialog)
            );
            adb.setTitle("Запись конфигурации");
            adb.setMessage("Вы записываете новые параметры конфигурации станции.\n");
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setPositiveButton("Да",
                    dialogWriteStationSettings);

            adb.setNegativeButton("Нет",
                    dialogWriteStationSettings);
            return adb.create();

        }

        // Unknown ids fall through to the framework's default handling.
        return super.onCreateDialog(id);
    }

    /**
     * Sends the bare S,SET command with no parameter list, and unlike writing it runs without a
     * confirmation step.
     */
    public void onClickReadStaionSettingsFromStation(View view){
        if ( !isConnectToBle() ) // если нет подключения к станции
            return; // то ничего не делаем

        VGBLEController2 bleController2 =
                VGBLEController2.instanceWithoutCreate();
        String strAppData = "S,SET";
        String strBleData =
                VGNavigationDataParser.generateBleStringFromAppData(strAppData);
        bleController2.writeDataAnySize(strBleData.getBytes());

        // Queued before the progress dialog is shown, but delivered on the main thread only after
        // this method returns. At about 500 ms it finds the dialog showing, dismisses it and
        // toasts; the 1000 ms message from showWorkProcessingDialog then sees it hidden and does
        // nothing.
        Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR,1);
        guiProcessingHandler.sendMessageDelayed(message, 500);

        showWorkProcessingDialog(true, 1000);
    }



    /**
     * Opens the preference screen; nothing reaches the station until writeStaionSettingsToStation
     * runs.
     */
    public void onClickRunStationSettingsActivity(View view){
        Intent intent = new Intent(this, VGBaseStationSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The link is checked before asking, so the confirmation only appears while connected; it is
     * not checked again when "Да" is pressed.
     */
    public void onClickWriteStaionSettingsToStation(View view){
        if ( !isConnectToBle() ){ // если нет подключения к станции
            return; // то ничего не делаем
        }
        showDialog(DIALOG_WRTITE_STAION_SETTINGS);
    }

    private void __menu__(){}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base_station_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Every other menu item goes to the default handling.
        if (id != R.id.menu_base_station_run_programm_mode)
            return super.onOptionsItemSelected(item);

        // Returns true even without a connection, marking the selection as handled after
        // isConnectToBle has shown its toast.
        if ( !isConnectToBle() ){ // если нет подключения к станции
            return true; // то ничего не делаем
        }

        onMenuRunProgrammMode();
        return true;
    }

    private void onMenuRunProgrammMode(){
        showDialog(DIALOG_RUN_STATION_PROGRAMM_MODE);
    }

    /**
     * Reached only from the confirmation listener after "Да", and it uses the same timed progress
     * handling as the other sends.
     */
    private void runProgrammMode(){
        // Отправляет команду на переход станции в программный режим.
        VGBLEController2 bleController2 =
                VGBLEController2.instanceWithoutCreate();
        String strAppData = "S,CAL,BSL";
        String strBleData =
                VGNavigationDataParser.generateBleStringFromAppData(strAppData);
        bleController2.writeDataAnySize(strBleData.getBytes());


        Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR,1);
        guiProcessingHandler.sendMessageDelayed(message, 500);

        showWorkProcessingDialog(true, 1000);
    }

    /**
     * Builds the full configuration from stored preferences and frames it after the S,SET prefix.
     * With all defaults, for example, the app string is
     * S,SET,CH=17,AD=0,NU=20,NM=NAME,PD=2,PV=2,MD=2.
     */
    public void writeStaionSettingsToStation(){
        VGBaseStationSettings settings = new VGBaseStationSettings(this);
        String settingsData = settings.makeStringFromPrefs();

        String strAppData = "S,SET,";
        strAppData+= settingsData;
        String strBleData =
                VGNavigationDataParser.generateBleStringFromAppData(strAppData);

        VGBLEController2 bleController2 =
                VGBLEController2.instanceWithoutCreate();
        bleController2.writeDataAnySize(strBleData.getBytes());

        Message message = guiProcessingHandler.obtainMessage(ACTCMD_MSG_OFF_PROGRERSS_BAR,1);
        guiProcessingHandler.sendMessageDelayed(message, 500);

        showWorkProcessingDialog(true, 1000);
    }

    /**
     * Shows a long toast and returns false when the shared controller reports no connection; every
     * caller simply stops on false.
     */
    private boolean isConnectToBle(){
        VGBLEController2 bleController2 =
                VGBLEController2.instanceWithoutCreate();
        if ( !bleController2.isConnected() ) {
            Toast toast = Toast.makeText(this,
                    "Нет соединения со станцией. \n Действие не доступно.",
                    Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        return true;
    }

    private void __progress_bar__(){}
    /**
     * With true, creates a fresh indeterminate, non-cancelable dialog and schedules its close
     * after _time ms. With false, drops pending close messages and dismisses at once.
     */
    private void showWorkProcessingDialog(boolean _showWorkProcessing, long _time) {
        if (_showWorkProcessing) {

            // Each call replaces the field with a new dialog, so the handler only ever closes the
            // latest one.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Выполнение...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            guiProcessingHandler.sendEmptyMessageDelayed(ACTCMD_MSG_OFF_PROGRERSS_BAR, _time);

        } else {
            guiProcessingHandler.removeMessages(ACTCMD_MSG_OFF_PROGRERSS_BAR);
            progressDialog.dismiss();
        }
    }

    private void __guiHandler__(){}
    /**
     * Created on the main thread, so its messages run on the UI thread, where dialogs and toasts
     * may be touched.
     */
    private Handler guiProcessingHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if ( msg.what == ACTCMD_MSG_OFF_PROGRERSS_BAR){
                // Only a dialog that is still showing gets closed and toasted, so of the several
                // close messages queued for one operation, just the first produces the completion
                // toast.
                if ( progressDialog.isShowing()){
                    progressDialog.dismiss();
                    Toast toast = Toast.makeText(VGBaseStationActivity.this,
                            "Операция завершена",Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }

        private void updataMapCfgFile(){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    VGUtils.sleep(200);

                    new VGAndroidAppUtils(VGBaseStationActivity.this);

                    showWorkProcessingDialog(false, 0);
                }
            });
            thread.start();
        }
    };

}
