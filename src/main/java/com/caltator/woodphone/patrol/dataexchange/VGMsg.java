/*
 * Message container for data exchange: a TYPE and command code, raw bytes with a binCS byte and a
 * status byte, and an ASCII payload. Whenever the text is set, VGNavigationDataParser parses it
 * into a key/value map. calcControlSum is a static helper that computes the XOR of a leading byte
 * range.
 */
package com.caltator.woodphone.patrol.dataexchange;

import java.util.Arrays;
import java.util.HashMap;

public class VGMsg {

    public enum TYPE {
        EMPTY,
        NAV,
        SRV,
        VOICE,
        ANS, APP;
    }

    /**
     * Command codes carried in cmd; the no-argument constructor leaves cmd at 0, which none of
     * them uses.
     */
    public static final int CMD_3_SHORT_BEEP = 10;
    public static final int CMD_1_LONG_BEEP = 11;
    public static final int CMD_RUN_SOUND_ACTIVITY = 12;
    public static final int CMD_SOUND_PLAY_RACIA_ON = 13;

    private TYPE type = TYPE.EMPTY;
    /**
     * Starts as an empty array, so getByteData and toString see an array until setByteData stores
     * something else.
     */
    private byte [] byteData = new byte[0];
    private byte binCS;
    private byte statusByte;
    private String ascData;
    private HashMap<String,String> ascDataKeyVal = new HashMap<String,String>() ;
    private int cmd;


    public VGMsg (TYPE type, int cmd) {
        this.type = type;
        this.cmd = cmd;
    }
    public VGMsg ()
    {

    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(short cmd) {
        this.cmd = cmd;
    }

    public HashMap<String, String> getAscDataKeyVal() {
        return ascDataKeyVal;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public byte getBinCS() {
        return binCS;
    }

    public void setBinCS(byte binCS) {
        this.binCS = binCS;
    }

    public byte getStatusByte() {
        return statusByte;
    }

    public void setStatusByte(byte statusByte) {
        this.statusByte = statusByte;
    }

    public byte [] getByteData() {
        return byteData;
    }

    public void setByteData (byte [] data) {
        byteData = data;
    }

    // XOR checksum over the first len bytes
    public static byte calcControlSum ( byte [] b, int len) {
        // Example: bytes 0x01, 0x03 with len 2 give 0x02; len 0 gives 0, and a len above b.length
        // throws ArrayIndexOutOfBoundsException.
        byte sum=0;
        for ( int i=0; i < len; i++) {
            sum = (byte)(b[i] ^ sum );
        }
        return sum;
    }
    public String getAscData() {
        return ascData;
    }

    public void setAscData(String data) {
        ascData = data;
        // The map is replaced on every set, so pairs from earlier text do not carry over.
        ascDataKeyVal = VGNavigationDataParser.parseAscData(data);
    }
    public boolean isEmpty ( ) {
        // A message counts as empty when its type is null or EMPTY, whatever data it holds.
        if ( type == null) return true;
        if ( type == TYPE.EMPTY) return true;
        return false;
    }

    @Override
    public String toString () {

        return "VGMsg{" +
                "type=" + type +
                ", byteData=" + Arrays.toString(byteData) +
                ", binCS=" + binCS +
                ", statusByte=" + statusByte +
                ", ascData='" + ascData + '\'' +
                ", ascDataKeyVal=" + ascDataKeyVal +
                '}';
    }
}
