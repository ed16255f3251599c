/*
 * Builds and parses the ASCII messages exchanged over Bluetooth, and builds the binary sound
 * frames. Each outgoing text message takes the shape "$" + VGUtils.LGHD + "," + a three-digit
 * length + comma-separated fields + "*" + two lowercase hex digits of a checksum byte. Incoming
 * data enters through parseBTInputData. For a typed NAV message, or for a raw string that passes
 * checkControlSum and reads as NAV, nextParseNavigationData turns its key=value tokens into a
 * VGCDLocEvent. It converts coordinates from either decimal degrees or NMEA degrees-and-minutes.
 * The only counter that changes state is membetCounter, which rotates the generated test
 * addresses.
 */
package com.caltator.woodphone.patrol.dataexchange;

import android.location.Location;
import android.util.Log;

import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.comdata.VGCDBase;
import com.caltator.woodphone.patrol.comdata.VGCDLocEvent;
import com.caltator.woodphone.patrol.settings.VGAnsSettingsData;
import com.caltator.woodphone.patrol.sound.VGSrvData;
import com.caltator.woodphone.patrol.sound.VGVoiceRawData;
import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.HashMap;
import java.util.Map;

public class VGNavigationDataParser {

	/**
	 * Suffix used as the station name when an NM token has an empty value, giving names such as
	 * "S1-name".
	 */
	public static final String NO_NAME = "name";
	/** GPS formats: my = decimal degrees, dg = NMEA degrees and minutes */
	final static int my = 1, dg = 2;

	/** Marker of the decimal GPS format */
	static final String labMYVG = "labMYVG";
	
	/** Navigation message type */
	static final String msgTypeNav = "NAV";
	/** Voice message type */
	static final String msgTypeVOI = "VOI";

	/**
	 * Number of addresses that generateNavigationStringFromGPS cycles through: uid runs 1, 2, 3,
	 * then back to 1.
	 */
	static final int numberOfTestTrack = 3;

	/**
	 * Test longitude in NMEA format
	 */
	static String longitude = "03713.4550E";
	/**
	 * Test latitude in NMEA format
	 */
	static String latitude = "5453.4110N";

	private static volatile long timeCounter = 0L;
	private static volatile long membetCounter = 0L;

	public static void main(String[] args) {
	}


	/**
	 * Generate srvMessage by the given parameters.
	 */
	public static String makeSrvMsg(String addr, Map<String, String> msgData) {
		// The length field counts appData plus a fixed 8; appData already begins with a comma, so
		// no separator is added after the length.
		String dataStr = VGUtils.LGHD + ",";
		String msgDataAsStr = "";

		// Tokens appear in the iteration order of msgData's key set; keys with blank values are
		// sent bare, without "=".
		for (String key : msgData.keySet()) {
			String val = msgData.get(key);
			String kv;
			if (val == null || val.trim().isEmpty()) {
				kv = "," + key;
			} else {
				kv = "," + key + "=" + val;
			}
			msgDataAsStr += kv;
		}

		String appData = "," + addr + ",SRV"
							+ msgDataAsStr;

		int lenAppData = appData.length() + 4 + 1 + 3;
		String lenAsStr = String.format("%03d", lenAppData);

		dataStr += lenAsStr + appData;


		byte[] data = dataStr.getBytes();
		int len = data.length;
		// The checksum covers everything between "$" and "*" and is computed by VGMsgBuffer, not
		// by this class's own calcControlSum.
		byte csum = VGMsgBuffer.calcControlSum(data, len);
		String hexCSumStr = convertByte2HexString(csum);

		return "$" + dataStr + "*" + hexCSumStr;
	}


	public static String generateSrvMsg() {
	    String latStr, lonStr;

        // Fixed placeholder coordinates and uid, so every call returns the same message for
        // station S2.
        latStr = "LT=" + "333";
		lonStr = "LG=" + "4444";

		long uid = 12345L;

		String dataStr = VGUtils.LGHD + ",";

		String appData = ",S2, SRV, labMYVG, NM=station-"
							+ uid
							+ ",BT=4"   // BT
							+ ",GS=1"   // GS
							+ ",RS=4"   // RS
							+ ",RD=111" // RD
							+ ",SD=5"   // SD
							+ ",PW=10"  // PW
							+ "," + latStr          // LT
							+ "," + lonStr          // LG
							;
		// Here the length adds 8 to appData, as in makeSrvMsg, while the other builders below add
		// 9.
		int lenAppData = appData.length() + 4 + 4;
		String lenAsStr = String.format("%03d", lenAppData);

		dataStr += lenAsStr + appData;


		byte[] data = dataStr.getBytes();
		int len = data.length;
		byte csum = VGMsgBuffer.calcControlSum(data, len);
		String hexCSumStr = convertByte2HexString(csum);

	    return "$" + dataStr + "*" + hexCSumStr;
    }

    public static String generateNavigationStringFromGPS(Location loc) {
	    String latStr, lonStr;

	    Double lat = loc.getLatitude();
        Double lon = loc.getLongitude();
        latStr = "LT=" + lat.toString();
		lonStr = "LG=" + lon.toString();

		// cycle through the test tracks
		Long uid = membetCounter++;
		uid = uid % numberOfTestTrack + 1;
		
		String LGHD = VGUtils.LGHD;
		
		String addr = Long.toString(uid);
		if(uid == 1) {
			addr = "S" + addr;
		}
		
		String az = VGUtils.getInstance().nextRandomAzimut();
		// The fields include the labMYVG marker, so checkWhichGPSFormat reads LT and LG back as
		// decimal degrees rather than NMEA.
		String appData = addr + ", NAV"
							+ ", "
							+ "labMYVG"       // labMYVG
							+ ",NM="          // NM
							+ "name-" + Long.toString(uid)
							+ ",BT=4"   // BT
							+ ",GS=1"   // GS
							+ ",RS=0"   // RS
							+ ",AZ=" + az    // AZ
							+ ",SD=5"   // SD
							+ ",PW=10"  // PW
							+ "," + latStr          // LT
							+ "," + lonStr          // LG
							;
		// Adds 9 to appData's length, one more than makeSrvMsg, because a comma is inserted
		// between the length field and appData.
		int lenAppData = appData.length() + 4 + 1 + 3 + 1;
		String lenAsStr = String.format("%03d", lenAppData);
		
		String dataStr = LGHD + "," + lenAsStr + "," + appData;
		

		byte[] data = dataStr.getBytes();
		int len = data.length;
		// The XOR checksum of dataStr's bytes, without "$" or "*", is the same range that
		// checkControlSum recomputes on receipt.
		byte csum = calcControlSum(data, len);
		String hexCSumStr = convertByte2HexString(csum);
		
        return "$" + dataStr + "*" + hexCSumStr;
    }

	/**
	 * A token whose key equals this string, compared case-insensitively, is stored as the event
	 * header rather than parsed as data.
	 */
	static final String labHheader = "$" + VGUtils.LGHD;

	static long debCounter = 100L;

	/**
	 * Parse inputData from Bluetooth.
	 */
	public static VGCDBase parseBTInputData(String btInputData, VGMsg newMsg) {

		// Messages that VGMsg has already typed are handled here and never reach the checksum
		// check below; VOICE, SRV and ANS return new objects without filling them.
		if (newMsg.getType() == VGMsg.TYPE.NAV) {
			String rawData = newMsg.getAscData();


			String [] parts = rawData.split(",");
			String addr = getAddress(parts);
			VGCDBase event = nextParseNavigationData(parts, addr);
			return event;
		} else if (newMsg.getType() == VGMsg.TYPE.VOICE) {
			VGVoiceRawData voiceRawData = new VGVoiceRawData();

			return voiceRawData;

		} else if (newMsg.getType() == VGMsg.TYPE.SRV) {

			VGSrvData srvData = new VGSrvData();

			return srvData;

		} else if (newMsg.getType() == VGMsg.TYPE.ANS) {

			VGAnsSettingsData ansSettingsData = new VGAnsSettingsData();

			return ansSettingsData;
		}

		byte [] bytes = btInputData.getBytes();

		Log.d("D","\n" + "parseBTInputData()\n" + btInputData + "\n");
		for (byte b: bytes) {
			Log.d("D",b+" ");
		}
		Log.d("D","\n");

		if ( btInputData == null ) return null;

		// Raw strings whose "*XX" suffix does not match the recomputed XOR are dropped with null.
		if (! checkControlSum(btInputData)) return null;

		// The type is the third comma-separated field, trimmed; only NAV and VOI, in any case,
		// produce an event.
		String msgType = getMsgType(btInputData);
		
		// Everything after "*" is cut off, so the checksum digits do not end up in the last
		// field's value.
		String [] splitEND = btInputData.split("\\*");
		
		String rawData = splitEND[0];
		
		VGCDBase event;
		
		if (msgTypeNav.equalsIgnoreCase(msgType)) {
			String [] parts = rawData.split(",");
			String addr = getAddress(parts);
			event = nextParseNavigationData(parts, addr);
		} else if (msgTypeVOI.equalsIgnoreCase(msgType)) {
			event = nextParseVoiceData(rawData);
		} else
			return null;
		
		
		return event;
	}

	/**
	 * Keys recognised by nextParseNavigationData, matched case-insensitively after trimming; keys
	 * outside this set are ignored.
	 */
	static final String labLT = "LT";
	static final String labLG = "LG";
	static final String labBT = "BT";
	static final String labAZ = "AZ";
	static final String labGS = "GS";
	static final String labRS = "RS";
	static final String labSD = "SD";
	static final String labNM = "NM";
	static final String labPW = "PW";
	
	private static VGCDBase nextParseVoiceData(String rawData) {
		// The limit of 4 keeps the fourth field whole, so commas inside the voice payload are not
		// split further.
		String [] splitElements = rawData.split(",", 4);
		
		if (splitElements.length < 4) {
			return null;
		}

		String voiceData = splitElements[3];
		if (voiceData == null) {
			return null;
		}
		
		VGVoiceRawData voice = new VGVoiceRawData();	
		voice.setRawData(voiceData.getBytes());
		
		return voice;
	}

	private static VGCDBase nextParseNavigationData(String [] parts, String addr) {
		// The format is decided once for the whole message, before the loop, so the LT and LG
		// tokens are read the same way.
		int gpsFormat = checkWhichGPSFormat(parts);

		VGCDLocEvent event = new VGCDLocEvent();

		// The first comma field, as returned by getAddress, serves as both the address and the
		// member id.
		event.addr = addr;
		event.member_uid = addr;



		for (String kv:parts) {
			if (kv == null || kv.isEmpty() ) continue;

			kv = kv.trim();

			// A token such as "LT=" splits into one part and gets an empty value; a bare "="
			// splits into none and is skipped. In "a=b=c" only "b" is kept.
			String [] kev = kv.split("=");

			if (kev.length == 0) continue;

			if (kev.length == 1) {
				String [] kevTmp = {kev[0], ""};
				kev = kevTmp;
			}

			String key = kev[0].trim();

			String value="";
			if (kev[1] != null)
				value = kev[1].trim();


			if( key.equalsIgnoreCase(labHheader)) {
				event.header = kv;
			}else if (key.equalsIgnoreCase(labNM)) {
				if (value == null || value.isEmpty()) {
					value = NO_NAME;
				}
				// The address is prefixed so that equal names from different senders stay
				// distinct, e.g. addr "S1" with NM=post gives "S1-post".
				event.stationName = addr + '-' + value;
			} else if (key.equalsIgnoreCase(labLT)) {
				if ( value == null || value.isEmpty()) {
					event.latitude = 0D;
				} else {
					try {
						// In NMEA format "5453.4110N" becomes 54 + 53.4110/60, about 54.8902; any
						// unparsable value falls back to 0.
						if (gpsFormat == dg) {
							event.latitude = parseLatitude(value);
						} else event.latitude = Double.valueOf(value);
					} catch (NumberFormatException e) {
						event.latitude = 0D;
					}
				}
			} else if (key.equalsIgnoreCase(labLG)) {
				if (value == null || value.isEmpty()) {
					event.longitude = 0D;
				} else {
					try {
						if (gpsFormat == dg) {
							event.longitude = parseLongitude(value);
						} else event.longitude = Double.valueOf(value);
					} catch (NumberFormatException e) {
						event.longitude = 0D;
					}
				}
			} else if (key.equalsIgnoreCase(labBT)){
				// Battery, signal quality, RS and SD are kept as strings; only their emptiness is
				// checked, with "0" as the default.
				if (value.isEmpty()) {
					event.battaryCharge = "0";
				} else event.battaryCharge = value;
			} else if (key.equalsIgnoreCase(labAZ)) {
				if (value.isEmpty()) {
					event.azimut = 0L;
				} else {
					try {
						event.azimut = Long.valueOf(value);
					} catch (NumberFormatException e) {
						event.azimut = 0L;
					}
				}
			} else if (key.equalsIgnoreCase(labGS)) {
				if (value.isEmpty()) {
					event.qualitySignal = "0";
				} else event.qualitySignal = value;
			} else if (key.equalsIgnoreCase(labPW)) {
				// PW is ignored
			} else if (key.equalsIgnoreCase(labRS)) {
				if (value.isEmpty()) {
					event.rs = "0";
				} else event.rs = value;
			} else if (key.equalsIgnoreCase(labSD)) {
				if (value.isEmpty()) {
					event.sd = "0";
				} else event.sd = value;
			}
		}

		// Where no time is set on the event (0), the application's current time is used.
		if (event.time == 0L) {
			event.time = VGPatrolApplication.instance().currentTime();
		}

		return event;
	}

	/**
	 * Parse the data payload<br>
	 * Arg - [NM=Name,LT=3323,LG=4434]<br>
	 *
	 */
	public static HashMap<String, String> parseAscData(String rawData) {

		// Later duplicate keys overwrite earlier ones, and a token without "=" maps to an empty
		// string; null or blank input yields an empty map.
		HashMap<String, String> keyVal = new HashMap<>();

		if (rawData == null || rawData.trim().isEmpty()) return keyVal;

		String [] parts = rawData.split(",");

		for (String kv:parts) {
			if (kv == null || kv.trim().isEmpty() ) continue;
			kv = kv.trim();

			String [] kev = kv.split("=");

			if (kev.length == 0) continue;

			if (kev.length == 1) {
				String [] kevTmp = {kev[0], ""};
				kev = kevTmp;
			}

			String key = kev[0].trim();

			String value="";
			if (kev[1] != null)
				value = kev[1].trim();
			keyVal.put(key, value);
		}



		return keyVal;
	}

	/**
	 * Determines the GPS format: decimal if the labMYVG marker is present, NMEA otherwise.
	 */
	private static int checkWhichGPSFormat(String[] parts) {
		// Any token whose key part equals labMYVG, ignoring case, selects decimal degrees; without
		// one, NMEA degrees-minutes is assumed.
		for (String kv:parts) {
			if (kv == null || kv.isEmpty() ) continue;

			kv = kv.trim();

			String [] kev = kv.split("=");

			if (kev.length == 0) continue;

			String key = kev[0].trim();

			if( key.equalsIgnoreCase(labMYVG)) {
				return my;
			}
		}
		
		return dg;
	}

	private static String getAddress(String [] keyval) {
		// Fewer than two fields means no address; otherwise the trimmed first field is used, or ""
		// when it is blank.
		if (keyval == null || keyval.length < 2)
			return "";
		
		String addr = keyval[0];
		
		if (addr == null || addr.trim().isEmpty()) {
			return "";
		} else {
			addr = addr.trim();
		}
		
		return addr;
	}

	private static String getMsgType(String rawData) {
		String [] keyval = rawData.split(",", 4);
		
		if (keyval == null || keyval.length < 3)
			return "";
		
		String msgType = keyval[2];
		
		if (msgType == null || msgType.trim().isEmpty()) {
			return "";
		} else {
			msgType = msgType.trim();
		}
		
		return msgType;
	}

	private static byte calcControlSum(byte[] data, int len) {
		// A plain XOR of the first len bytes, so the starting value 0 leaves an empty range with
		// checksum 0.
		byte sum = 0;
		for (int i = 0; i<len; i++) {
			sum = (byte) (sum ^ data[i]);
		}
		return sum;
	}

	private static String convertByte2HexString(byte data) {
		// Masking with 0xFF keeps a negative byte positive: byte -1 gives "ff", and byte 10 gives
		// "a", padded to "0a".
		int b = data & 0xFF;
		String hex = Integer.toHexString(b);
		if (hex.length() == 1) hex = "0" + hex;
		return hex;
	}

	/**
	 * Checks the control sum of a complete message ("$...*XX").
	 */
	private static boolean checkControlSum(String msg) {
		if(msg == null) return false;
		
		String [] splitEND = msg.split("\\*");
		
		// Exactly one "*" is required; a message with none, or with several, fails.
		if(splitEND.length != 2) return false;
		
		String controlSumInMsggHex = splitEND[1];
		
		short controlSumInMsg;
		try {
			controlSumInMsg = Short.valueOf(controlSumInMsggHex, 16);
		} catch (NumberFormatException e) {
			return false;
		}
		
		// Strips "$", "*" and the two hex digits; for "$AB*03" the length 6 gives size 2 and
		// copies indexes 1 to 2.
		int size = msg.length() - ("$".length() + "*".length() + 2);
		if (size < 0) return false;
		byte [] data = new byte[size];
		
		int startIx = "$".length();
		int endIx =  msg.length() - 1 - ("*".length() + 2);
		int dix = 0;
		byte[] msgByte = msg.getBytes();
		for(int ix = startIx; ix <= endIx; ix++, dix++) {
			data[dix] = msgByte[ix];
		}
		Log.d("D", "\n" + "checkControlSum() BEFORE CALC CSUM:\n" + new String(data) + "\n"
				+ "csLen = " + data.length + "\n");

		for (byte b: data) {
			Log.d("D", b+" ");
		}


		// Continuing that example, 'A' (0x41) XOR 'B' (0x42) gives 0x03, which equals the parsed
		// "03", so the check passes.
		short calcControlSum = calcControlSum(data, size);
		Log.d("D", "\n" + "calcControlSum = " + calcControlSum + "\n");

		if (calcControlSum == controlSumInMsg) {
			return true;
		} else return false;
	}

	private static Double parseLongitude(String longit) {
		String [] parts = longit.split("\\.");
		// Expects at least DDDMM before the dot and some digits after it; otherwise it throws
		// NumberFormatException, which the caller turns into 0.
		if (parts.length < 2 || parts[0].trim().length() < 5 || parts[1].trim().isEmpty()) {
			throw new NumberFormatException("Invalid longitude: " + longit);
		}
		
		parts[0] = parts[0].trim();
		parts[1] = parts[1].trim();
		
		// "03713.4550E" splits into degree "037" and minute "13"; with the trailing "E" dropped
		// this gives 37 + 13.4550/60 = 37.22425.
		String degree = parts[0].substring(0, 3);
		String minute = parts[0].substring(3, 5);
		// Only one trailing non-digit is removed, and the hemisphere letter never changes the sign
		// of the result.
		Character last = parts[1].charAt(parts[1].length()-1);
		if (! Character.isDigit(last) ) {
			parts[1] = parts[1].substring(0, parts[1].length()-1);
		}
		
		String fullMinute = minute + "." + parts[1];
		Double oneGr2Min = 60D;
		Double degrD = Double.valueOf(degree);
		Double minuteD = Double.valueOf(fullMinute);
		Double min2degr = minuteD / oneGr2Min;
		
		return degrD + min2degr;
	}

	private static Double parseLatitude(String lat) {
		String [] parts = lat.split("\\.");
		if (parts.length < 2 || parts[0].trim().length() < 4 || parts[1].trim().isEmpty()) {
			throw new NumberFormatException("Invalid latitude: " + lat);
		}
		
		parts[0] = parts[0].trim();
		parts[1] = parts[1].trim();
		
		// Latitude uses two degree digits instead of three, so "5453.4110N" gives degree "54" and
		// minutes "53.4110".
		String degree = parts[0].substring(0, 2);
		String minute = parts[0].substring(2, 4);
		Character last = parts[1].charAt(parts[1].length()-1);
		if (! Character.isDigit(last) ) {
			parts[1] = parts[1].substring(0, parts[1].length()-1);
		}
		
		String fullMinute = minute + "." + parts[1];
		Double oneGr2Min = 60D;
		Double degrD = Double.valueOf(degree);
		Double minuteD = Double.valueOf(fullMinute);
		Double min2degr = minuteD / oneGr2Min;
		
		return degrD + min2degr;
	}

	// BIN SOUND

	private void ___BIN_SOUND___() {};

	/**
	 *
	 * @param soundData
	 * @param len - number of sound bytes, at most 17
	 * @return '#', length, sound bytes and control sum
	 */
	public static byte[] makeSoundDataForSender(byte[] soundData, int len) {
		// A longer payload throws before any array is built, so the length byte carries a value
		// from 0 to 17.
		if (len > 17) {
			throw new NullPointerException("makeSoundDataForSender() len > 17");
		}
		// The frame holds the '#' marker, the length byte, len sound bytes and a trailing XOR
		// checksum; len 3 gives 5 bytes.
		byte[] bytes = new byte[len + 2 + 1];


		// The checksum covers only the sound bytes, not the marker or the length byte.
		byte cs = calcControlSum(soundData, len);

		bytes[0] = 35; // '#'

		bytes[1] = (byte) len;
		for (int ii = 0; ii < len; ii++) {
			bytes[ii + 2] = soundData[ii];
		}

		bytes[len + 2] = cs;

		return bytes;
	}

	public static byte[] makeNewSoundDataForSender(byte[] soundData, byte status) {
		if (soundData.length != 18) {
			throw new RuntimeException("soundData.length != 18");
		}

		// Fixed 20-byte frame: '#', the status byte, then exactly 18 sound bytes; this format has
		// no checksum.
		byte[] bytes = new byte[20];

		bytes[0] = 35; // '#'
		bytes[1] = status;

		for (int ii = 0; ii < 18; ii++) {
			bytes[ii + 2] = soundData[ii];
		}
		return bytes;
	}

	//////// ASCII

	private void __ANY_ASCII_MESSG__() { };

	public static String generateBleStringFromAppData(String appData) {
		String LGHD = VGUtils.LGHD;

		// The length uses appData's byte count rather than its char count, plus the same 9 as
		// generateNavigationStringFromGPS.
		int lenAppData = appData.getBytes().length + 4 + 1 + 3 + 1;
		String lenAsStr = String.format("%03d", lenAppData);

		String dataStr = LGHD + "," + lenAsStr + "," + appData;


		byte[] data = dataStr.getBytes();
		int len = data.length;
		byte csum = calcControlSum(data, len);
		String hexCSumStr = convertByte2HexString(csum);

		return "$" + dataStr + "*" + hexCSumStr;
	}

}
