/*
 * Hosts the on-screen log console and a debug menu. onCreate binds the layout's text and scroll
 * views to the shared VGMainConsole singleton. It then starts a timer whose task posts flushOut to
 * the UI thread every 1.5 seconds, so text added from any thread with addWithoutOut appears
 * without that thread touching views. Menu items clear the console, report Bluetooth LE support,
 * toggle the test GPS generator, print version or active-route info, or empty the location event
 * table. onDestroy cancels the timer.
 */
package com.caltator.woodphone.patrol.console;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.VGWorkRoute;
import com.caltator.woodphone.patrol.bluetooth2.VGDeviceScanActivity4;
import com.caltator.woodphone.patrol.db.VGStorage;
import com.caltator.woodphone.patrol.service.BTTools;
import com.caltator.woodphone.patrol.service.VGTestLocationGenerator;
import com.caltator.woodphone.patrol.util.VGVersion;

import java.util.Timer;
import java.util.TimerTask;

public class VGConsoleActivity extends AppCompatActivity {
    private Timer mTimer;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override public void onResume() {
        // out appends an empty timestamped line and, while output is on, redraws the views at once
        // when the activity returns to the front.
        VGMainConsole.getInstance().out("");
        super.onResume();
    }
    @Override public void onStop() {
        super.onStop();
    }
    @Override public void onDestroy() {
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.console_layout);
        initConsole();
    }

    private void initConsole() {

        TextView mTextStatus = findViewById(R.id.TEXT_STATUS_ID);
        ScrollView mScrollView = findViewById(R.id.SCROLLER_ID);
        // Must run before any flush, because flushOut writes to these views. A later onCreate
        // rebinds the same console object to the new views.
        VGMainConsole.buildInstance(mTextStatus, mScrollView);
        mTimer = new Timer();
        TimerTask consoleFlushTimerTask = new ConsoleFlushTask();
        // The first flush comes after 1 second, then every 1.5 seconds; the Timer runs the task on
        // its own background thread.
        mTimer.schedule(consoleFlushTimerTask, 1000, 1500);
    }

    class ConsoleFlushTask extends TimerTask {

        int progress = 0;
        @Override
        public void run() {
            // The task runs off the UI thread, so the flush, which sets text and scrolls, is
            // posted to the UI thread; any throwable there is caught and printed rather than
            // thrown on the UI thread.
            runOnUiThread(
                    new Runnable(){public void run() {
                        try {
                            VGMainConsole.getInstance().flushOut();
                        }  catch (Throwable e)
                        { e.printStackTrace(); }
                    }});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.console_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.console_menu_clear:
                menuClearConsole();
                break;
            case R.id.console_menu_is_support_bt_le:
                menuIsSupportBTLE();
                break;
            case R.id.console_menu_run_test_data:
                menuRunTestData(item);
                break;
            case R.id.console_menu_about_programm:
                about();
                break;
            case R.id.console_menu_delete_all_table:
                menuDeleteDataFromAllTable();
                break;
            case R.id.console_menu_delete_all_event:
                menuDeleteAllLocationEvent(item);
                break;
            case R.id.console_menu_active_route_info:
                menuInfoAboutActiveRoute();
                break;
        }
        // Every handled item still falls through to the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void menuDeleteDataFromAllTable() {
        // Only shows a toast saying the function is unavailable; no table is touched.
        Toast.makeText(this, "Функция недоступна....", Toast.LENGTH_LONG).show();
    }

    private void menuDeleteAllLocationEvent(MenuItem item) {
        // Empties the location event table at once, with no confirmation and no console message.
        VGStorage.getInstance().getDbHelper().clearLocationEventTable();
    }

    private void menuBTControl() {
        Intent intent = new Intent(this, VGDeviceScanActivity4.class);
        startActivity(intent);
    }

    private void menuInfoAboutActiveRoute()
    {
        String info="";
        VGWorkRoute route = VGPatrolApplication.instance().getActiveRoute();
        // A route that exists but fails isOK is reported the same way as no route at all.
        if (route == null || !route.isOK())
        {
            info = "No active route ";
        } else
        {
            info = route.collectRouteInfo();
        }
        // Lines only go into the buffer here; the timer task shows them within about 1.5 seconds.
        VGMainConsole.getInstance().addWithoutOut("---------------------------------");
        VGMainConsole.getInstance().addWithoutOut(info);
        VGMainConsole.getInstance().addWithoutOut("----------------------------------");

    }

    private void menuIsSupportBTLE() {

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth Low Energy NOT SUPPORTED", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Bluetooth Low Energy IS SUPPORTED OK", Toast.LENGTH_LONG).show();

    }

    private void menuStartBTLoop() {
        BTTools btTools = new BTTools(this);
        btTools.runClientBTLoop();

    }

    private void menuStopBTLoop() {
        BTTools.stopClientBTLoop();
    }

    private void menuRunTestData(MenuItem item) {
        // After each toggle the title is switched to the opposite action, so it names what the
        // next tap will do. The titles are Russian for start and stop of test GPS data generation.
        if (VGTestLocationGenerator.isRun()) {
            VGTestLocationGenerator.stop();
            item.setTitle("Запуск генерации тестовых GPS данных");
        } else {
            VGTestLocationGenerator.run();
            item.setTitle("Останов генерации тестовых GPS данных");
        }
    }

    private void menuClearConsole() {
        VGMainConsole.getInstance().clear();
    }


    private void about() {
        // The version text only goes into the buffer and appears on the next timer flush.
        VGMainConsole.getInstance().addWithoutOut(VGVersion.about());
    }

}
