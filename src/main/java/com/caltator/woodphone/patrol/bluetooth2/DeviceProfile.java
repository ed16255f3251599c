package com.caltator.woodphone.patrol.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The radio's GATT profile: its one service and the characteristic the app writes to and is
 * notified on, and names of GATT codes for the log.
 */
public class DeviceProfile {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static String getStatusDescription(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "FAILURE";
            default:
                return "Unknown status " + status;
        }
    }

    public static String getStateDescription(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown state " + state;
        }
    }
}
