/*
 * Lists nearby Bluetooth LE devices found by a low-latency scan, and lets the user connect to or
 * disconnect from one through the shared VGBLEController2 instance. Scan results arrive in
 * mScanCallback, which adds each unseen device to the static bleDeviceList through
 * VGBleDeviceListAdapter. A self-reposting runnable redraws the list every second, so each row's
 * connected marker follows the controller's state. Scanning starts in onResume, stops in onPause,
 * and otherwise runs for at most SCAN_PERIOD, with mScanning deciding which menu items show.
 * Connect and disconnect stop the scan and close any GATT connection, then check the controller's
 * state 1.5 s later on processingInGUIHandler while a processing dialog is shown.
 */
package com.caltator.woodphone.patrol.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.activity.VGMapsforgeActivity;
import com.caltator.woodphone.patrol.dialog.VGProcessingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VGDeviceScanActivity4 extends AppCompatActivity {

    private static final String TAG = "ClientActivity";

    VGBleDeviceListAdapter adapter;

    /**
     * Static, so found devices outlive a recreated activity and are shared by every instance. The
     * adapter is built on this same list, so adapter.clear() empties it too.
     */
    private static List<BluetoothDevice> bleDeviceList = Collections.synchronizedList(new ArrayList<BluetoothDevice>());

    VGBLEController2 bleController2;

    private BluetoothDevice choisedDevice;

    /**
     * True while a scan started here is treated as running. onCreateOptionsMenu reads it to choose
     * between the scan and stop items.
     */
    private boolean mScanning;

    private Handler processingInGUIHandler;

    /**
     * Built during field initialization with the activity as its argument, which happens before
     * onCreate runs.
     */
    private VGProcessingDialog processingDialog = new VGProcessingDialog(this);

    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    Runnable viewStateRunnable = null;

    /** The pending end of the latest scan; a new scan replaces it. */
    Runnable scanTimeoutRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because the support check and every later scan and GATT call go through
        // this controller.
        bleController2 = VGBLEController2.instance(this);

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!bleController2.isBLESupport()) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        bleController2.checkBTSwitchOnElseRun();

        setContentView(R.layout.ble_list_layout);

        setTitle(" ");

        // Created on the main thread, so the scan timeout and the delayed connect and disconnect
        // checks posted to it run on the UI thread.
        processingInGUIHandler = new Handler();

        initList();

        // возбудить обновление списка
        final Handler viewStateHandler = new Handler();
        // Each run reposts the same runnable through viewStateRunnable, giving a redraw every 1000
        // ms until the activity is destroyed. invalidateViews calls getView again, which reruns
        // markIfConnectedDevice for every visible row.
        viewStateHandler.postDelayed(viewStateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                ListView bleDeviceListView = findViewById(R.id.ble_list_list);
                bleDeviceListView.invalidateViews();
                viewStateHandler.postDelayed(viewStateRunnable, 1000);
            }
        }, 1000);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        // scanLeDevice calls invalidateOptionsMenu, so the menu is rebuilt and this branch follows
        // mScanning. While scanning, the stop item and the progress action view appear; otherwise
        // only the scan item is visible.
        if (!mScanning) {
            menu.findItem(R.id.menu_ble_list_stop).setVisible(false);
            menu.findItem(R.id.menu_ble_list_scan).setVisible(true);
            menu.findItem(R.id.menu_ble_list_progress).setVisible(false);
        } else {
            menu.findItem(R.id.menu_ble_list_stop).setVisible(true);
            menu.findItem(R.id.menu_ble_list_scan).setVisible(false);
            menu.findItem(R.id.menu_ble_list_progress).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ble_list_scan:
                scanLeDevice(true);
                break;
            case R.id.menu_ble_list_stop:
                scanLeDevice(false);
                break;
            // The scan is stopped before connecting, and connectToDevice stops it again itself.
            case R.id.menu_ble_list_connect:
                scanLeDevice(false);
                connectToDevice();
                break;
            case R.id.menu_ble_list_disconnect:
                disconnectFromDevice();
                break;
            case R.id.menu_ble_list_map:
                Intent cliActivity = new Intent(this, VGMapsforgeActivity.class);
                startActivity(cliActivity);
                finish();
                break;
            // Clearing the adapter empties the static bleDeviceList, so the fresh scan adds back
            // every device it sees.
            case R.id.menu_ble_list_clear:
                adapter.clear();
                scanLeDevice(true);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        bleController2.checkBTSwitchOnElseRun();

        // Every return to the foreground starts a new scan limited to SCAN_PERIOD, and onPause
        // stops it.
        scanLeDevice(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled here. A cancelled result shows one message, any other
        // result another, and other codes go to the superclass.
        if (requestCode == VGBLEController2.REQUEST_ENABLE_BT) {

            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "BT (блютус) не запущен", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "BT (блютус) запущен, попробуйте еще раз.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        scanLeDevice(false);
    }

    protected void connectToDevice() {

        // выбираем устройство
        ListView bleDeviceListView = findViewById(R.id.ble_list_list);

        // A checked position exists only because initList set CHOICE_MODE_SINGLE. With no checked
        // row, the user just gets a prompt.
        int choisedPosition = bleDeviceListView.getCheckedItemPosition();
        if (choisedPosition == ListView.INVALID_POSITION) {
            Toast.makeText(getApplicationContext(), "Выберете устройство...", Toast.LENGTH_SHORT).show();
            return;
        }

        BluetoothDevice choisedItem = adapter.getItem(choisedPosition);
        if (choisedItem == null) {
            return;
        }

        choisedDevice = choisedItem;

        // отключаемся от предыдущего
        stopScan();
        bleController2.disconnectFromGatt();

        // The dialog is asked to stay for 4000 ms, but the runnable below hides it after 1500 ms,
        // when the controller's state is checked.
        processingDialog.showWorkProcessingDialog(true, 4000l);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                processingDialog.showWorkProcessingDialog(false, 0l);

                // If the disconnect above has not taken effect within 1.5 s, no new connection is
                // attempted and the user is told the old one is still open.
                if (!bleController2.isConnected()) {

                    bleController2.setRemoteBluetoothDevice(choisedDevice);
                    bleController2.connectToGatt();

                    // Redraws the rows so the connected marker can move to the chosen device.
                    adapter.notifyDataSetChanged();

                    Toast.makeText(VGDeviceScanActivity4.this,
                                    "Есть контакт: " + choisedDevice.getName(), Toast.LENGTH_SHORT)
                                    .show();
                } else {
                    Toast.makeText(VGDeviceScanActivity4.this, "BLE Соединение не закрыто", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        processingInGUIHandler.postDelayed(runnable, 1500l);

        if (mScanning) {
            stopScan();
            mScanning = false;
        }
    }

    protected void disconnectFromDevice() {

        stopScan();

        // закрываем соединение
        bleController2.disconnectFromGatt();

        // Same timing as connecting: the dialog is requested for 2000 ms and hidden by the check
        // posted 1500 ms later.
        processingDialog.showWorkProcessingDialog(true, 2000l);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                processingDialog.showWorkProcessingDialog(false, 0l);

                // getRemoteBluetoothDevice is read for its name only when the controller still
                // reports a connection.
                if (bleController2.isConnected()) {
                    Toast.makeText(VGDeviceScanActivity4.this,
                                    "BLE Соединение открыто, попробуйте, закрыть еще раз. Устройство:  "
                                    + bleController2.getRemoteBluetoothDevice().getName(),
                                Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VGDeviceScanActivity4.this, "BLE Соединение закрыто", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        processingInGUIHandler.postDelayed(runnable, 1500l);

       if (mScanning) {
           stopScan();
           mScanning = false;
           invalidateOptionsMenu();
        }
    }

    private void scanLeDevice(boolean enable) {

        if (enable) {

            // Stops scanning after a pre-defined scan period.
            processingInGUIHandler.removeCallbacks(scanTimeoutRunnable);
            processingInGUIHandler.postDelayed(scanTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    stopScan();
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);

            mScanning = true;
            startScan();

        } else {
            mScanning = false;
            stopScan();
        }

        invalidateOptionsMenu();
    }

    private void ___SCANNING___() {}

    private void startScan() {

        // An empty filter list puts no limit on which advertisers are reported. LOW_LATENCY scans
        // at the highest duty cycle, which suits the short SCAN_PERIOD window.
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();


        // Запускаем сканирование устройств
        // While Bluetooth is off there is no LE scanner, and no scan runs.
        BluetoothLeScanner scanner = bleController2.getmBluetoothAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            mScanning = false;
            return;
        }
        scanner.startScan(filters, settings, mScanCallback);
    }

    private void stopScan() {

        // мы выключаем только сканирование (ловить событие на callback)
        BluetoothLeScanner scanner = bleController2.getmBluetoothAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(mScanCallback);
    }

    private void __mScanCallback__() {}

    /**
     * Single and batched results both go through processResult. A failure is only logged, so
     * mScanning and the menu stay unchanged until the timeout or an explicit stop.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            Log.d(TAG, "onScanResult result = " + result.toString());
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "LE Scan Failed: " + errorCode);
        }

        private void processResult(final ScanResult result) {

            final BluetoothDevice device = result.getDevice();

            Log.i(TAG, "New LE Device: " + device.getName() + " @ " + result.getRssi());

            // addDevice skips devices already listed, so repeated advertisements from one device
            // keep a single row. RSSI is logged but not stored.
            adapter.addDevice(device);
        }
    };

    // Методы обновления списка
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    private void initList() {
        ListView bleListView = findViewById(R.id.ble_list_list);

        // Single choice mode is what makes getCheckedItemPosition in connectToDevice return the
        // tapped row.
        bleListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new VGBleDeviceListAdapter(bleDeviceList);
        bleListView.setAdapter(adapter);

        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The divider colour comes from a resource, and the height is in pixels.
        ColorDrawable divcolor = new ColorDrawable(this.getResources().getColor(R.color.routelist_divider));
        bleListView.setDivider(divcolor);
        bleListView.setDividerHeight(2);
    }

    private class VGBleDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

        private LayoutInflater mInflator;

        public VGBleDeviceListAdapter(List<BluetoothDevice> deviceList) {
            super(VGDeviceScanActivity4.this, 0, deviceList);
            mInflator = VGDeviceScanActivity4.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice newDevice) {
            // BluetoothDevice equality compares hardware addresses, so a second result for the
            // same device is caught even when it is a different object.
            if (!bleDeviceList.contains(newDevice)) {
                add(newDevice);
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // General ListView optimization code.
            ViewHolder viewHolder;
            View v = convertView;
            // Row views are recycled. Only a freshly inflated view gets a new ViewHolder, and a
            // reused view supplies the holder stored in its tag.
            if (v == null) {
                v = mInflator.inflate(R.layout.ble_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = v.findViewById(R.id.ble_list_item_title);
                viewHolder.deviceAddress = v.findViewById(R.id.ble_list_item_mac);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            BluetoothDevice device = getItem(position);

            String deviceName = device.getName();

            // Runs on every redraw, including the once-a-second invalidateViews, so the marker
            // updates without the data changing.
            markIfConnectedDevice(device, v);

            // Devices with a null or empty name get a fixed placeholder label instead.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText("Без имени");
            }

            viewHolder.deviceAddress.setText(device.getAddress());

            return v;
        }
    }

    private void markIfConnectedDevice(final BluetoothDevice checkedDevice, View listItemView) {

        if (listItemView == null) {
            return;
        }

        // With no remote device, the image is left untouched, so a recycled row keeps whatever
        // visibility it had before.
        BluetoothDevice remoteDevice = bleController2.getRemoteBluetoothDevice();
        if (remoteDevice == null) {
            return;
        }

        ImageView image = listItemView.findViewById(R.id.ble_list_item_image);
        if (image == null) {
            return;
        }

        // Addresses are compared case-insensitively, and the marker shows only if the controller
        // also reports a connection. For example, a row whose address matches the remote device
        // while isConnected is false gets an invisible image.
        if (checkedDevice.getAddress() != null
            && checkedDevice.getAddress().equalsIgnoreCase(remoteDevice.getAddress()) && bleController2.isConnected()) {

            image.setVisibility(ImageView.VISIBLE);

        } else {

            image.setVisibility(ImageView.INVISIBLE);
        }

    }

}
