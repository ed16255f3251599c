/*
 * Runs one Bluetooth LE GATT client connection to a single remote device and keeps it in a
 * process-wide singleton. instance(activity) creates or returns it, and init(app) must run next to
 * obtain the adapter. After setRemoteBluetoothDevice, connectToGatt opens the link. The GATT
 * callback then discovers services, enables notifications on the data characteristic and passes
 * each notification to processReadedData. That method stamps the arrival time and hands the bytes
 * to VGMsgBuffer and VGDBEventSaver. Outgoing frames go through writeDataAnySize, which cuts them
 * into 20-byte chunks for writeAppData20; each chunk waits on a semaphore that
 * onCharacteristicWrite releases.
 */
package com.caltator.woodphone.patrol.bluetooth2;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.service.VGDBEventSaver;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Класс для управления конкретным каналом bt
 *   синглтон
 */
public class VGBLEController2
{
    /**
     * Tag for the connection-callback logs and for the exception log in writeAppData20.
     */
    public static final String TAG =  "ClientActivity";
    public static final String NOC                         = "NOC";
    public static final int REQUEST_ENABLE_BT = 1;

    Application application;

    private Activity callbackActivity;
    private Activity activityForScanning;

    /** Следующие свойства определяют - с каким устройством надо соединяться. */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice remoteBluetoothDevice;
    private BluetoothGatt mServerGatt;

    private int tryRunBleCount = 0;
    private final int maxRunBleCount = 3;

    /**
     * Shared by every caller of instance(activity) and instanceWithoutCreate(); set once and never
     * cleared here.
     */
    private static VGBLEController2 instance;

    public BluetoothDevice getRemoteBluetoothDevice()
    {
        return remoteBluetoothDevice;
    }

    public void setRemoteBluetoothDevice(BluetoothDevice remoteBluetoothDevice)
    {
        this.remoteBluetoothDevice = remoteBluetoothDevice;

    }

    public BluetoothManager getmBluetoothManager()
    {
        return mBluetoothManager;
    }

    public BluetoothAdapter getmBluetoothAdapter()
    {
        return mBluetoothAdapter;
    }



    public void setCallbackActivity(Activity callbackActivity)
    {
        this.callbackActivity = callbackActivity;
    }

    /**
     *   singleton
     */
    public synchronized static VGBLEController2 instance( Activity activity)
    {
        // The controller is created only on the first call, but every call replaces the callback
        // activity, so the most recent caller's activity is the one kept.
        if( instance == null )
            instance = new VGBLEController2();

        instance.setCallbackActivity( activity );

        return instance;
    }

    /**
     * Returns null until instance(activity) has been called at least once; checkBTSwitchOnElseRun
     * relies on it being non-null.
     */
    public synchronized static VGBLEController2 instanceWithoutCreate()
    {
        return instance;
    }



    /**
     * Must run before isBLESupport, enableBT, disableBT and connectToGatt, which read the
     * application or the adapter stored here.
     */
    public void init( Application app )
    {

        this.application = app;
        mBluetoothManager = (BluetoothManager) app.getSystemService( Context.BLUETOOTH_SERVICE );
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Sets the local adapter's friendly name, the name remote devices see for this phone.
        mBluetoothAdapter.setName("ble client");
    }

    public void shutdown()
    {

    }

    private void isOK()
    {
    }

    public boolean isBLESupport()
    {
        // A missing init call is reported as an exception rather than as false, so callers learn
        // about the wrong call order at once.
        if( application == null ) throw new RuntimeException( "VGBLEController2#isBLESupport();  application == null (not called VGBLEController2#init( application ))" );

        // Any one of the three checks failing gives false; the system service and adapter are
        // looked up afresh rather than taken from the fields set in init. Whether Bluetooth is
        // switched on is not checked.
        if( !application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) )
        {
            return false;
        }

        BluetoothManager btManager = (BluetoothManager) application.getSystemService( android.content.Context.BLUETOOTH_SERVICE );
        if( btManager == null )
        {
            return false;
        }

        BluetoothAdapter btAdapter = btManager.getAdapter();
        if( btAdapter == null )
        {
            return false;
        }

        return true;
    }

    /**
     *   Пытается включить BlueTooth.
     *
     * @return  всегда true.
     */
    public boolean checkBTSwitchOnElseRun( )
    {
        // The result of the adapter's enable() is dropped, so true says nothing about whether
        // Bluetooth actually turned on. Needs the singleton to exist and init to have run.
        instanceWithoutCreate().enableBT(); return true;
    }


                              /************************************************ __here_read____  ****************/
    private void __here_read____()
    {
    }

    public static volatile long counter = 0;

    /**
     * Static, so the numbering in the read logs runs across the whole process; each non-empty
     * packet advances it twice, once in each log string built below.
     */
    private static long counter2 = 0;

    /**
     *   обработчик ответа от SERVER получен пакет от ble <Read>
     *      Все нужно делегировать БД.
     *
     * @param action
     * @param characteristic
     */
    private void processReadedData(String action, BluetoothGattCharacteristic characteristic)
    {
        /*
            Нужно вытащить из пакета данные - записать в БД
         */

        final Intent intent = new Intent(action);
        // The bytes of the notification just received; null or empty data is only logged and goes
        // no further.
        byte[] data = characteristic.getValue();

        {
            try
            {
                // Decoding as UTF-8 here serves only the log line; the stored message keeps the
                // raw bytes.
                String out = "["+counter2++ +"]   ";

                if (data != null)
                    out += new String(data, "UTF-8");

                Log.i("05_CLI_BT_NOTIFY_DATA", "  BT READ: " + out );

            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        // Only a non-empty packet updates the arrival time, so empty notifications do not make
        // getPartnerHealth report OK.
        if (data != null && data.length > 0)
        {
            // Read by getPartnerHealth and getPartnerHealthInfo from other threads, hence the
            // atomic holder.
            lastIncomingDataTimeInMSec.set( Calendar.getInstance().getTimeInMillis() );

            String str = new String(data, 0, data.length);

            String out = "FROM BT: ["+counter2++ +"]   "+str ;

            VGMsgBuffer msgBuf = VGMsgBuffer.getInstance();
            // The whole array is buffered with its full length, and VGDBEventSaver.goOn() is
            // called afterwards for every packet.
            msgBuf.addRawMsg( data, data.length);
            VGDBEventSaver.goOn();
        }
    }

                                    /************************************************ __connect_disconntect___  ****************/
    private void __connect_disconntect___()
    {
    }

    /**
     * Holds the last newState reported by onConnectionStateChange; kept atomic because isConnected
     * reads it from threads other than the GATT callback thread.
     */
    private AtomicInteger connectionState = new AtomicInteger( BluetoothGatt.STATE_DISCONNECTED );

    public boolean isConnected()
    {
        return ( connectionState.get() == BluetoothGatt.STATE_CONNECTED);
    }

    private void __mGattCallback__()
    {
    }

    /**
     *   Соединение с GATT-сервером удалённого устройства.
     */
    public void connectToGatt()
    {
        // With no remote device set, the call does nothing and reports nothing. Each call builds a
        // new callback and replaces mServerGatt.
        if( remoteBluetoothDevice != null )
        {
            BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    // Stored before branching, so isConnected reflects the new state even while
                    // discovery or closing is still under way.
                    connectionState.set(newState);
                    Log.d(TAG, "onConnectionStateChange(.) Status =" + DeviceProfile.getStatusDescription(status) + " [" + status + "];  New status = " + DeviceProfile.getStateDescription(newState) + " [" + newState + "]; ");

                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        // Starts the chain that ends in onServicesDiscovered enabling
                        // notifications; no data arrives before that.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_CONNECTING)
                    {
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING)
                    {
                        // Both disconnecting and disconnected close the handle and clear
                        // mServerGatt, so writeAppData20 returns false until connectToGatt runs
                        // again.
                        close();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        close();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    super.onServicesDiscovered(gatt, status);
                    Log.d(TAG, "onServicesDiscovered:");
                    // Every service is logged, but notifications are switched on only for the data
                    // characteristic of the matching service UUID.
                    for (BluetoothGattService service : gatt.getServices())
                    {
                        Log.d(TAG, "Service: " + service.getUuid());
                        if (DeviceProfile.SERVICE_UUID.equals(service.getUuid()))
                        {
                            gatt.setCharacteristicNotification(service.getCharacteristic(DeviceProfile.CHARACTERISTIC_DATA_UUID), true);
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    // Ends the wait in writeAppData20: the chunk has gone, and the next may follow.
                    writeStatus.set(status);
                    writeDone.release();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
                {
                    Log.i(TAG, "Notification of time characteristic changed on server.");
                    if (DeviceProfile.CHARACTERISTIC_DATA_UUID.equals(characteristic.getUuid()))
                    {
                        // Only notifications from the data characteristic reach the data path;
                        // all others are ignored.
                        processReadedData(null, characteristic);
                    }
                }
            };
            // autoConnect is false, so this is a direct connection attempt; the application
            // context from init must already be set.
            mServerGatt = remoteBluetoothDevice.connectGatt( application, false, mGattCallback );
        }
    }

    public void disconnectFromGatt()
    {
        // Only requests the disconnect; closing and clearing mServerGatt is left to the
        // STATE_DISCONNECTED callback.
        if( mServerGatt != null ) mServerGatt.disconnect();
    }

    /**
     * Returns at once when the handle is already gone, so the disconnecting and disconnected
     * callbacks can both call it.
     */
    private void close()
    {
        if (mServerGatt == null)
        {
            return;
        }
        mServerGatt.close();
        mServerGatt = null;
    }

    /**
     *   Есть ли у нас хорошее соединение с bt ??
     *
     *      OK                 = данные поступают.
     *
     *      NO_DATA_AT_ALL     = данных не было вообще.
     *
     *      NO_DATA_VERY_LONG  = данных не было дольше допустимой паузы.
     */
    public enum VGPartnerStatus2 { OK, NO_DATA_AT_ALL, NO_DATA_VERY_LONG }

    /**
     * 0 means no data has arrived yet; getPartnerHealth and getPartnerHealthInfo treat it that
     * way.
     */
    public AtomicLong lastIncomingDataTimeInMSec = new AtomicLong( 0 );

    /**
     * 30 000 ms; a gap longer than this counts as NO_DATA_VERY_LONG.
     */
    private final Long admissiblePauseBetweenDataInMSec = 30 * 1000L;    // 30 сек


    /**
     * Example: last = 10 000 and now = 45 000 give delta 35 000 > 30 000, so NO_DATA_VERY_LONG; a
     * delta of exactly 30 000 still gives OK. The connection state is not consulted.
     */
    public VGPartnerStatus2 getPartnerHealth()
    {
        long cur =  Calendar.getInstance().getTimeInMillis() ;
        long last = lastIncomingDataTimeInMSec.get();

        if( last == 0 )
        {
            return VGPartnerStatus2.NO_DATA_AT_ALL;
        }

        long delta = cur - last;

        if( delta > admissiblePauseBetweenDataInMSec )
        {
            return VGPartnerStatus2.NO_DATA_VERY_LONG;
        }

        return VGPartnerStatus2.OK;
    }

    /**
     *   Текстовое описание состояния партнера.
     */
    public String getPartnerHealthInfo()
    {
        // The result is a single line built from four parts: connection state, device name and
        // address, the current time, and the time of the last data.
        String isConnStr = " Есть соединение. ";

        if( !isConnected() )
        {
            isConnStr = " Нет соединения. ";
        }

        String partnerName = " Партнер отсутствует. ";

        if( remoteBluetoothDevice != null )
        {
            partnerName = remoteBluetoothDevice.getName() + " ["+remoteBluetoothDevice.getAddress() + "] ";
        }

        long curTime = Calendar.getInstance().getTimeInMillis();

        String curTimeStr = "[ "+ VGUtils.formateTimeDate( curTime )  + " ] " ;

        long last = lastIncomingDataTimeInMSec.get();

        String dataTransfer = curTimeStr + "Данных не было ВООБЩЕ ...";

        if( last != 0 )
        {
            dataTransfer = curTimeStr + "Последняя передача данных была: " + VGUtils.formateTimeDate( last );
        }

        return isConnStr + partnerName + dataTransfer;
    }



                            /************************************************ __write_to_ble__  ****************/
    private void __write_to_ble__()
    {
    }

    /** Released by onCharacteristicWrite once the pending write has finished, with its status. */
    private final Semaphore writeDone = new Semaphore(0);
    /**
     * Overwritten by every onCharacteristicWrite; writeAppData20 reads it only after a permit has
     * arrived.
     */
    private final AtomicInteger writeStatus = new AtomicInteger( BluetoothGatt.GATT_SUCCESS );
    /**
     * Each chunk gets up to one second for its confirmation before the write counts as failed.
     */
    private final long writeTimeoutInMSec = 1000L;

    /**
     *  Пишем в bt - данные MAX 20 байтов
     *
     * @param data
     * @param len
     * @return false if the write was refused, failed or not confirmed in time
     */
    public synchronized boolean writeAppData20(byte[] data, int len)
    {
        try
        {
            // The check is on data.length, not len, so a larger array with len of 20 or less is
            // still rejected. The exception is caught below and logged, and false is returned.
            if( data.length > 20 )
            {
                throw new RuntimeException( "data.length > 20" );
            }

            // Only the first len bytes are sent; a len larger than the array throws, which ends up
            // as false.
            byte[] sendData = new byte[len];
            System.arraycopy(data, 0, sendData, 0, len);
            // With no open connection mServerGatt is null, and before service discovery the
            // service lookup can be null; both throw and return false.
            BluetoothGattService mCustomService = mServerGatt.getService(DeviceProfile.SERVICE_UUID);
            BluetoothGattCharacteristic characteristicTX = mCustomService.getCharacteristic(DeviceProfile.CHARACTERISTIC_DATA_UUID);
            // A failed setValue is only logged; the write is still attempted.
            boolean ok = characteristicTX.setValue(sendData);
            if (!ok)
            {
                Log.d("D", "ERROR VGBluetoothLEService#writeAppData20(): characteristicTX.setValue()");
            }
            long time1 = System.currentTimeMillis();
            // writeCharacteristic returns false while another GATT operation is still pending on
            // this connection, so the write is waited for below until onCharacteristicWrite
            // reports it; the elapsed time is logged to see how long the call blocks.
            writeDone.drainPermits();
            boolean ok2 = mServerGatt.writeCharacteristic(characteristicTX);
            if (ok2) {
                // Success needs both the permit within the timeout and a GATT_SUCCESS status.
                // drainPermits just before removes a permit left by an earlier write confirmed
                // after its timeout, so this write waits for its own callback.
                ok2 = writeDone.tryAcquire(writeTimeoutInMSec, TimeUnit.MILLISECONDS) && writeStatus.get() == BluetoothGatt.GATT_SUCCESS;
            }
            long time2 = System.currentTimeMillis();
            // Logs the milliseconds spent between starting the write and its confirmation or
            // timeout.
            Log.d(VGUtils.TAG_VOICE_INPUT,"     writeCharacteristic = "+ (time2 - time1));
            if (!ok2) {
                Log.d("D", "ERROR VGBluetoothLEService#writeAppData20(): characteristicTX.writeCharacteristic()");
            }
            return ok2;
        } catch (Throwable tr) {

            // Catches Throwable, so a missing connection, a wrong length or a missing
            // characteristic reaches the caller only as false.
            Log.e( TAG, tr.getMessage(), tr );
            return false;
        }
    }

    /**
     * @return false as soon as one chunk could not be written; the rest of the frame is not sent
     */
    public synchronized boolean writeDataAnySize( byte[] frameEncodedData )
    {
        // Example: 45 bytes go out as chunks of 20, 20 and 5. An empty array skips the loop and
        // returns true without writing.
        int totalSendLen = frameEncodedData.length;
        int indexStartInSendPacket = 0;

        while( indexStartInSendPacket < totalSendLen )
        {
            /*
                   В цикле разбиваем посылку <frameEncodedData>  на кусочки по 20 байт
             */
            int currentCopyLen = 20;

            // With 40 bytes, the second pass starts at 20, and 20 + 20 >= 40 keeps the length at
            // 20, so no empty third chunk follows.
            if( indexStartInSendPacket + currentCopyLen >= totalSendLen )
            {
                currentCopyLen = totalSendLen - indexStartInSendPacket;
            }

            byte[] sendPacketData = new byte[ currentCopyLen ];
            System.arraycopy(frameEncodedData, indexStartInSendPacket, sendPacketData, 0, currentCopyLen );
            indexStartInSendPacket += currentCopyLen;      // индекс ** сдвинут на копируемое кол-во байтов **

            // Both write methods lock the same object and the lock is reentrant, so chunks of one
            // frame are not interleaved with writes from other threads.
            if( !writeAppData20( sendPacketData, sendPacketData.length ) )
            {
                return false;
            }
            // writeAppData20 has waited for this chunk's write to finish; a 20 ms pause follows
            // before the next writeCharacteristic call.
            new VGUtils().sleepInAnyCase( 20L );
        }
        return true;
    }

    /**
     * Same constants as VGPartnerStatus2; getPartnerHealth returns VGPartnerStatus2, not this
     * type.
     */
    public enum VGPartnerStatus
    {
        OK,
        NO_DATA_AT_ALL,
        NO_DATA_VERY_LONG
    }

                    /***********************    Bluetooth enable/disable ****************/
    public void enableBT()
    {
        BluetoothAdapter bta = getmBluetoothAdapter();
        // Needs init first; enable() only asks the system to switch on, and its result is not
        // returned.
        bta.enable();
    }

    public void disableBT()
    {
        BluetoothAdapter bta = getmBluetoothAdapter();
        // Same requirement as enableBT; an open connection is expected to end through the state
        // callback.
        bta.disable();
    }

}
