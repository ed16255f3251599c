/*
 * Registers a LocationManager listener and turns each location fix into navigation bytes that are
 * appended to VGMsgBuffer, the buffer VGDBEventSaver reads. The single instance comes from
 * instance(), and init must run before run, because run uses the LocationManager that init stores.
 * The locationListener field doubles as the registration flag shared by run and finish, and
 * lastGPSDataTime records when a fix was last queued.
 */
package com.caltator.woodphone.patrol.service;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.util.VGUtils;

/**
 * Класс производит обработку  событий GPS
 */
public class VGGPSEventReceiver {

    private static final String TAG = "90_GPS_EVENT_OCCURE";

    private static VGGPSEventReceiver gpsEventReceiver=null;
    static long counter = 10L;

    private Application application;
    private LocationListener locationListener;
    LocationManager locationManager;
    /**
     * Provider name passed to requestLocationUpdates; only fixes from a provider with this name
     * reach the listener.
     */
    String gpsProviderName = "GPS_TEST_PROVIDER";

    /**
     * A non-null fix advances this twice, once while building the label and once before queuing.
     * Starting from 0, the label shows 0 and the buffer log shows 2.
     */
    private static long loopCounter = 0;
    private volatile boolean isGPSTrackerRun = false;
    /**
     * Wall-clock milliseconds of the last fix that was queued successfully; it stays 0 until the
     * first one.
     */
    private volatile long lastGPSDataTime = 0l;

    private VGGPSEventReceiver(){

    }



    /**
     * A null fix is only logged. A non-null fix is encoded by
     * VGTestLocationGenerator.getNavigationData and queued. If the encoder returns null, reading
     * navData.length throws, the error is caught and logged, and lastGPSDataTime stays unchanged.
     */
    private void updateWithNewLocation(Location location) {
        String latLongString = "GPS event loop ["+loopCounter++ + "] ";
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            latLongString += " \nLat:" +lat + "\nLong:" + lng + "\ntime:"+ VGUtils.formateTimeDate(location.getTime());

            //send new data
            try{
                VGMsgBuffer buffer = VGMsgBuffer.getInstance() ;
                loopCounter++;
                byte[] navData = VGTestLocationGenerator.getNavigationData(location);

                buffer.addRawMsg(navData, navData.length);

                int msgSize = buffer.size();

                Log.d(TAG, " GPS event add to msgBuffer" + "gationTestData[" + loopCounter+ "] " + msgSize);

                lastGPSDataTime = System.currentTimeMillis();
            } catch (Throwable ex){
                Log.e("WF-TAG-ERROR", "ERROR: NavigationTestData() "+ ex.getMessage());
            }
        } else {
            latLongString += " No location found";
        }

       Log.d(TAG, latLongString);
    }



    /**
     * Creates the instance lazily. The method is synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized VGGPSEventReceiver instance(){
        if (gpsEventReceiver == null){
            gpsEventReceiver = new VGGPSEventReceiver();
        }
        return gpsEventReceiver;
    }



    public void init (Application application){
        this.application = application;
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Returns false without registering again when a listener already exists. Otherwise it
     * requests updates at most every 100 ms with no minimum distance.
     */
    public synchronized boolean run(){
        if (locationListener != null){
            return false;
        }

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                updateWithNewLocation(location);
            }
            // A disabled provider produces a "No location found" log line and queues nothing.
            public void onProviderDisabled(String provider) {
                updateWithNewLocation(null);
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        long minTimeMSec = 100;
        float minDistanceMeter = 0;
        // A failed request (no permission, unknown provider) clears the listener again, so a later
        // run can still register.
        try {
            locationManager.requestLocationUpdates( gpsProviderName, minTimeMSec, minDistanceMeter, locationListener);
        } catch (RuntimeException ex) {
            locationListener = null;
            throw ex;
        }
        isGPSTrackerRun = true;
        return true;
    }


    /**
     * Returns false when nothing is registered. Otherwise it unregisters and clears the listener
     * so that run can register again.
     */
    public synchronized boolean finish(){
        if (locationListener == null){
            return false;
        }
        locationManager.removeUpdates(locationListener);
        locationListener = null;
        isGPSTrackerRun = false;
        return true;
    }

    public synchronized boolean isGPSTrackerRun(){
        return this.isGPSTrackerRun;
    }

    public synchronized long getLastGPSDataTime(){
        return this.lastGPSDataTime;
    }


}
