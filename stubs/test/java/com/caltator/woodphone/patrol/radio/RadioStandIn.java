/*
 * Stand-in for the patrol radio (the BLE base station), which cannot be had here. It plays the
 * device through Robolectric's Bluetooth shadows: a device that LE scans find, with GATT service
 * ffe0 and characteristic ffe1 (write + notify). It reassembles the app's 20-byte writes into frames
 * ("$AMAZ,ddd,<payload>*hh" text, or '#' + status + 18 voice bytes), checks them with the app's
 * rules (length = bytes between '$' and '*', checksum = their XOR as two hex digits) and answers as
 * the radio does: S,SRV,CN=x gives the same CN back, S,SET gives S,ANS with the settings it holds,
 * S,SET,k=v,... changes them, a voice frame comes back (the far side repeats it). On request it
 * sends NAV frames for members at given positions and SRV calls. Answers go to the app's own
 * BluetoothGattCallback as notifications of at most 20 bytes.
 */
package com.caltator.woodphone.patrol.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.dataexchange.VGNavigationDataParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioStandIn {
    public static final String NAME = "WP-BASE";
    public static final String ADDRESS = "00:15:83:00:4C:2A";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;
    private static final int VOICE_FRAME = 20;
    private static final long ADVERTISING_MS = 100;

    /** The radio's own settings, in the order it reports them; S,SET,k=v,... changes them. */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Payloads of the text frames received (e.g. "S,SET"), in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Voice frames received ('#', status, 18 bytes). */
    public final List<byte[]> voiceReceived = new CopyOnWriteArrayList<>();
    /**
     * Milliseconds the radio takes to take one write (0: at once). Until then the phone's GATT
     * refuses further writes and reports this one's end to the app from another thread, as a
     * phone's BLE stack does.
     */
    public volatile long writeMs = 0;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * Turns the radio on near the phone (and gives Robolectric's phone the BLE feature it lacks):
     * while not connected it advertises every 100 ms (main-looper time), and each running LE scan
     * whose filters let it through reports it (the shadow scanner itself hands stored results only
     * to scans with a matching filter).
     */
    public static RadioStandIn install() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        RadioStandIn radio = new RadioStandIn(adapter, adapter.getRemoteDevice(ADDRESS));
        radio.air.post(radio.advertise);
        return radio;
    }

    private final Handler air = new Handler(Looper.getMainLooper());
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null && !isConnected()) {
                ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans()))
                    if (scan.scanCallback() != null && passes(scan.scanFilters(), result))
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            air.postDelayed(this, ADVERTISING_MS);
        }
    };

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty())
            return true;
        for (ScanFilter filter : filters)
            if (filter.matches(result))
                return true;
        return false;
    }

    private RadioStandIn(BluetoothAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
        String[][] factory = {{"CH", "5"}, {"AD", "3"}, {"NU", "8"}, {"NM", "BAZA3"}, {"PD", "1"}, {"PV", "3"}, {"MD", "1"}};
        for (String[] kv : factory)
            settings.put(kv[0], kv[1]);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice device() {
        return device;
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The phone called connectGatt: offer the profile, listen to its writes and connect. */
    private synchronized void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        gatt = newGatt;
        incoming.reset();
        newGatt.connect();
    }

    /** Passes the shadow's callbacks on to the app and takes the written bytes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            long ms = writeMs;
            if (ms == 0) {
                written(characteristic.getValue());
                app.onCharacteristicWrite(gatt, characteristic, status);
                return;
            }
            byte[] value = characteristic.getValue().clone();
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            new Thread(() -> {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                written(value);
                app.onCharacteristicWrite(gatt, characteristic, status);
            }).start();
        }
    }

    private synchronized void written(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buf = incoming.toByteArray();
        int start = 0;
        while (start < buf.length) {
            int size = frameSize(buf, start);
            if (size == 0)
                break;          // the rest of the frame has not come yet
            if (size < 0) {
                start++;        // not a frame start, or a bad frame: skip a byte
                continue;
            }
            frame(Arrays.copyOfRange(buf, start, start + size));
            start += size;
        }
        incoming.reset();
        incoming.write(buf, start, buf.length - start);
    }

    /** Length of the frame at start, 0 if incomplete, -1 if there is no good frame there. */
    private static int frameSize(byte[] buf, int start) {
        int left = buf.length - start;
        if (buf[start] == '#')
            return left < VOICE_FRAME ? 0 : VOICE_FRAME;
        if (buf[start] != '$')
            return -1;
        if (left < 10)
            return 0;
        String head = new String(buf, start, 10);
        if (!head.matches("\\$AMAZ,\\d{3},"))
            return -1;
        int len = Integer.parseInt(head.substring(6, 9));
        if (left < len + 4)
            return 0;
        byte[] body = Arrays.copyOfRange(buf, start + 1, start + 1 + len);
        String cs = new String(buf, start + len + 2, 2);
        boolean ok = buf[start + len + 1] == '*' && cs.matches("[0-9a-fA-F]{2}")
                && Integer.parseInt(cs, 16) == (VGMsgBuffer.calcControlSum(body, len) & 0xFF);
        return ok ? len + 4 : -1;
    }

    private void frame(byte[] frame) {
        if (frame[0] == '#') {
            voiceReceived.add(frame);
            notifyApp(frame);
            return;
        }
        String text = new String(frame);
        String payload = text.substring(10, text.lastIndexOf('*'));
        received.add(payload);
        String[] fields = payload.split(",", 3);
        if (fields.length < 2)
            return;
        String addr = fields[0].trim();
        String type = fields[1].trim();
        if (type.equalsIgnoreCase("SRV")) {
            String cn = VGNavigationDataParser.parseAscData(payload).get("CN");
            if (cn != null)
                send(srvFrame(addr, cn));
        } else if (type.equalsIgnoreCase("SET") && fields.length == 2) {
            StringBuilder ans = new StringBuilder(addr + ",ANS");
            synchronized (settings) {
                for (Map.Entry<String, String> kv : settings.entrySet())
                    ans.append(',').append(kv.getKey()).append('=').append(kv.getValue());
            }
            send(VGNavigationDataParser.generateBleStringFromAppData(ans.toString()));
        } else if (type.equalsIgnoreCase("SET")) {
            for (Map.Entry<String, String> kv : VGNavigationDataParser.parseAscData(fields[2]).entrySet())
                if (!kv.getValue().isEmpty())
                    settings.put(kv.getKey(), kv.getValue());
        }
    }

    private static String srvFrame(String addr, String cn) {
        Map<String, String> data = new HashMap<>();
        data.put("CN", cn);
        return VGNavigationDataParser.makeSrvMsg(addr, data);
    }

    /**
     * A NAV frame for a member: decimal degrees with labMYVG, or NMEA ddmm.mmmm / dddmm.mmmm.
     */
    public static String navFrame(String addr, String name, double lat, double lon, boolean nmea) {
        String payload = addr + ",NAV" + (nmea ? "" : ",labMYVG") + ",NM=" + name
                + ",LT=" + (nmea ? nmea(lat, 2, lat < 0 ? "S" : "N") : String.valueOf(lat))
                + ",LG=" + (nmea ? nmea(lon, 3, lon < 0 ? "W" : "E") : String.valueOf(lon));
        return VGNavigationDataParser.generateBleStringFromAppData(payload);
    }

    private static String nmea(double deg, int degDigits, String hemisphere) {
        double abs = Math.abs(deg);
        int whole = (int) abs;
        return String.format(Locale.US, "%0" + degDigits + "d%07.4f%s", whole, (abs - whole) * 60, hemisphere);
    }

    /** The radio reports a member's position. */
    public void sendNav(String addr, String name, double lat, double lon, boolean nmea) {
        send(navFrame(addr, name, lat, lon, nmea));
    }

    /** The radio opens (true) or closes (false) the voice channel: S,SRV,CN=1|0. */
    public void sendCall(boolean on) {
        send(srvFrame("S", on ? "1" : "0"));
    }

    /** Sends a frame as notifications of at most 20 bytes. */
    public synchronized void send(String frame) {
        byte[] bytes = frame.getBytes();
        for (int i = 0; i < bytes.length; i += CHUNK)
            notifyApp(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
    }

    /** One notification on ffe1 with these bytes, through the app's GATT callback. */
    public synchronized void notifyApp(byte[] value) {
        if (!isConnected())
            return;
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }
}
