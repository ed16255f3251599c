/*
 * String constants naming a package, a service class and the parameter key under which an event is
 * passed to that service.
 */
package com.caltator.woodphone.patrol.comdata;

public class VGCDConfig {
    public static final String saverSrvcPackName = "com.caltator.pathfinder";
    public static final String saverSrvcServiceName = "com.caltator.service.VGLocationEventSaverService";
    public static final String saverSrvcParEvent = "event";
}
