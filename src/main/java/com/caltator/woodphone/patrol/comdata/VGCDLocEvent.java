/*
 * Serializable navigation record holding coordinates, time, identifiers and device readings. Its
 * constructor always tags it NAV, and toString prints its fields in one line for logging.
 */
package com.caltator.woodphone.patrol.comdata;

import java.io.Serializable;

public class VGCDLocEvent extends VGCDBase  implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Coordinates start at 0, so a record that was never filled reads as the point 0,0.
     */
    public double latitude=0, longitude=0;
    public long time;
    public String addr; //platform adrress
    public String header;
    public String member_uid;
    /**
     * Device readings are kept as strings and default to "0", so an unfilled record prints 0
     * rather than null for them.
     */
    public String battaryCharge="0";
    public String qualitySignal="0";
    public String rs="0"; // reciever signal level
    public String sd="0"; // signal deviation
    public String msgType;
    public long azimut=0;
    public String stationName;
    public VGCDLocEvent () {
        super(VGDataType.NAV);
    }

    @Override
    public String toString() {
        // msgType and type are the only fields left out of this text.
        return "VGCDLocEvent [" +
                "addr='" + addr + '\'' +
                ", header='" + header + '\'' +
                ", member_uid='" + member_uid + '\'' +
                ", time=" + time +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", azimut=" + azimut +
                ", battaryCharge='" + battaryCharge + '\'' +
                ", qualitySignal='" + qualitySignal + '\'' +
                ", rs='" + rs + '\'' +
                ", sd='" + sd + '\'' +
                ", stationName='" + stationName + '\'' +
                ']';
    }
}
