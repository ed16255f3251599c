/*
 * Keeps one process-wide pair of buffers, shared between threads, plus the voice connection state.
 * Short samples put into the consumer buffer are read back as bytes, and bytes put into the
 * provider buffer are read back as shorts, both through VGThreadByteArray. The status is an
 * AtomicInteger holding one of the VCS_* codes, starting at VCS_OFF.
 */
package com.caltator.woodphone.patrol.sound;

import com.caltator.woodphone.patrol.util.concurrent.VGThreadByteArray;

import java.util.concurrent.atomic.AtomicInteger;

public class VGSoundController {
	/////////////////////////
	//singelton
	/////////////////////////
	private static VGSoundController instance;
	/**
	 * Creates the shared instance lazily on the first call; the method is synchronized so
	 * concurrent first calls get the same object.
	 */
	static public synchronized VGSoundController instance() {
		if(instance == null) instance = new VGSoundController();
		return instance;
	}

	/////////////////////////
	//fields
	/////////////////////////
    private VGThreadByteArray threadByteArrayProvider = new VGThreadByteArray();
    private VGThreadByteArray threadByteArrayConsumer = new VGThreadByteArray();
    // one of the VCS_* values below
    private AtomicInteger voiceConnectionStatus = new AtomicInteger(0);	
	
    /////////////////////////
    //methods
    /////////////////////////

	public void putShort9ToCunsumer(short[] short9,  int startIx, int len) {
		threadByteArrayConsumer.put(short9, startIx, len);
	}

	public void clearByteArrayConsumer() {
		threadByteArrayConsumer.clear();
	}

	public int sizeByteArrayConsumer() {
		return threadByteArrayConsumer.size();
	}

	public int getBytesFromConsumer(byte[] arr,  int startIx, int byteLen) {
		return threadByteArrayConsumer.getBytes(arr, startIx, byteLen);
	}

   public int getShort9FromProvider(short[] short9, int shortLen) {
    	// Always fills short9 from index 0; the returned count comes from VGThreadByteArray.get.
    	return threadByteArrayProvider.get(short9, 0, shortLen);
    }
    
    public void clearByteArrayProvider() {
    	threadByteArrayProvider.clear();
    }
    
    public int sizeByteArrayProvider() {
    	return threadByteArrayProvider.size();
    }
    
    /**
     * Empties both buffers, the provider first.
     */
    public void clearAllByteArray() {
    	clearByteArrayProvider();
    	clearByteArrayConsumer();
    }
    
    public void putBytesToProvider(byte[] arr, int startIx, int bytesLen) {
    	threadByteArrayProvider.putBytes(arr, startIx, bytesLen);
    }
    
    //VOZ_CONNECTION_SATATUS_CONTROLL

	public static final int VCS_OFF = 0;
	public static final String VCS_OFF_TEXT = "VCS_OFF";
	/**
	 * Codes are not in state order: VCS_TRY_CONN is 1, between VCS_OFF and VCS_ON, and
	 * VCS_TRY_DISC is 3.
	 */
	public static final int VCS_ON = 2;
	public static final String VCS_ON_TEXT = "VCS_ON";
	public static final int VCS_TRY_CONN = 1;
	public static final String VCS_TRY_CONN_TEXT = "VCS_TRY_CONN";
	public static final int VCS_TRY_DISC = 3;
	public static final String VCS_TRY_DISC_TEXT = "VCS_TRY_DISC";

    public int getVoiceConnectionStatus() {
    	return voiceConnectionStatus.get();
    }
    
    public String getVoiceConnectionStatusText() {
    	// The atomic value is read once, so a status that changes meanwhile still gives one of the
    	// known texts.
    	int status = voiceConnectionStatus.get();
    	if(status == VCS_OFF) return VCS_OFF_TEXT;
    	if(status == VCS_ON) return VCS_ON_TEXT;
    	if(status == VCS_TRY_CONN) return VCS_TRY_CONN_TEXT;
    	if(status == VCS_TRY_DISC) return VCS_TRY_DISC_TEXT;
    	// Any other code, such as 7 passed to setVoiceConnectionStatus, gives this fallback text.
    	return "VCS_ " + "unknow status";
    }

	/**
	 * Stores any int as given, with no check against the VCS_* codes.
	 */
	public void setVoiceConnectionStatus(int voiceConStatus) {
		this.voiceConnectionStatus.set(voiceConStatus);
	}
}
