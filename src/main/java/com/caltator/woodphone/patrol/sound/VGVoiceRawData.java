/*
 * A VGCDBase data item tagged VOICE that keeps the given byte array itself, not a copy.
 */
package com.caltator.woodphone.patrol.sound;

import com.caltator.woodphone.patrol.comdata.VGCDBase;

public class VGVoiceRawData extends VGCDBase {

	private byte[] rawData;

	public VGVoiceRawData() {
		super(VGDataType.VOICE);
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}
}
