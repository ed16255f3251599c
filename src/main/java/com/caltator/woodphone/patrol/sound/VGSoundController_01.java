package com.caltator.woodphone.patrol.sound;

import java.util.concurrent.ConcurrentLinkedQueue;

public class VGSoundController_01 {
	private static VGSoundController_01 instance; 
    private ConcurrentLinkedQueue<Byte> bitRecordBuffer = new ConcurrentLinkedQueue<Byte>();
    private ConcurrentLinkedQueue<Short> rawRecordBuffer = new ConcurrentLinkedQueue<Short>();
    private ConcurrentLinkedQueue<Byte> bitBufferForListen = new ConcurrentLinkedQueue<Byte>();
    private ConcurrentLinkedQueue<Short> rawBufferForListen = new ConcurrentLinkedQueue<Short>();
	
    private VGSoundController_01() {}
    
    public static synchronized VGSoundController_01 instance() {
    	if(instance == null) {
    		instance = new VGSoundController_01();
    	}
    	return instance;
    }	
    
	final int samples_per_frame = 160;
	final int bits_per_frame = 8;
    public void run() {
    	
    }
    
    
    //
    ///////////    escaping of '$', '*' and 0x8B marker bytes in BLE data  ///////////// 

    private int prepareSendMessage(byte[] dataForSend, byte[] out) {
		if(dataForSend == null) return 0;
		int iOut = 0;
		for(byte by : dataForSend) {
			if(by == '$') {
				out[iOut] = (byte) 0x8b;
				out[++iOut] = (byte) 0xa4;
			} else if(by == '*') {
				out[iOut] = (byte) 0x8b;
				out[++iOut] = (byte) 0xaa;
			} else if(by == (byte) 0x8b) {
				out[iOut] = (byte) 0x8b;
				out[++iOut] = '\u000b';
			} else {
				out[iOut] = by;
			}
			iOut++;
		}
		return iOut;
	}  

    private int prepareRecvedDataFromOther(byte[] recvData, int len, byte[] out) {
		if(recvData == null) return 0;
		if(len > recvData.length) len = recvData.length;
		int iOut = 0;
		byte by, by_2;
		for(int i=0; i<len; i++) {
			by = recvData[i];
			if(by == (byte) 0x8b) {
				i++;
				if(i >= len) return iOut;
				by_2 = recvData[i];
				if(by_2 == (byte) 0xa4) {
					out[iOut] = '$';
				} else if(by_2 == (byte) 0xaa) {
					out[iOut] = '*';
				} else if(by_2 == '\u000b') {
					out[iOut] = (byte) 0x8b;
				} else {
					out[iOut] = by;
					out[++iOut] = by_2;
				}
			} else {
				out[iOut] = by;
			}
			iOut++;
		}
		return iOut;
	}

    //
    ///////////    listen: byte from ble  <--->  raw data fpr listen   /////////////    
    byte bitListenData[] = new byte[80];
	private void ____listen_sound____() {}
	public void addBitDataForListenFromBLE(byte[] bleBitData, int len) {
		if(bleBitData != null) {
			int dataLen = Math.min(len, bleBitData.length);
			if(dataLen > bitListenData.length) bitListenData = new byte[dataLen];
		}
		int lenBitListenData = prepareRecvedDataFromOther(bleBitData, len, bitListenData);
		addBitDataForListen(bitListenData, lenBitListenData);
	}
	public int lengthBitDataForListen() {
		return bitBufferForListen.size();
	}
	public int lengthRawDataForListen() {
		return rawBufferForListen.size();
	}
	public void addBitDataForListen(byte[] data) {
		for(byte byt : data) {
			bitBufferForListen.add(byt);
		}
	}
	public void addBitDataForListen(byte[] data, int len) {
		for(int ii=0; ii<len; ii++) {
			bitBufferForListen.add(data[ii]);
		}
	}
	
	public void addRawDataForListen(short[] data) {
		for(short byt : data) {
			rawBufferForListen.add(byt);
		}
	}
	
	
	public boolean isNextRawDataForListen() {
		if(rawBufferForListen.size() > 0) return true;
		else return false;
	}
	public boolean isNextBitDataForListen() {
		if(bitBufferForListen.size() > 0) return true;
		else return false;
	}
	public boolean isNextBitDataForListen(int bits_per_frame) {
		if(bitBufferForListen.size() >= bits_per_frame) return true;
		else return false;
	}
	
	public short[] nextRawDataForListen() {
		int size = rawBufferForListen.size();
		short[] rawData = new short[size];
		for(int i=0; i<size; i++) {
			Short sample = rawBufferForListen.poll();
			if(sample != null) rawData[i] = sample;
		}
		return rawData;
	}
	
	public byte[] nextBitDataForListen(int size, byte[] rawData) {
		for(int i=0; i<size; i++) {
			Byte byt = bitBufferForListen.poll();
			if(byt != null) rawData[i] = byt;
		}
		
		return rawData;
	}    
    
   
	
    //
    ///////////    record sound ///////////// 
    
	private void ___record_sound_for_sending_() {}
	public int lengthBitRecordData() {
		return bitRecordBuffer.size();
	}
	public int lengthRawRecordData() {
		return rawRecordBuffer.size();
	}
	public void addBitRecordData(byte[] data) {
		for(byte byt : data) {
			bitRecordBuffer.add(byt);
		}
	}
	public void addRawRecordData(short[] data) {
		for(short byt : data) {
			rawRecordBuffer.add(byt);
		}
	}
	public void addRawRecordData(short[] data, int len) {
		for(int ii=0; ii<len; ii++) {
			rawRecordBuffer.add(data[ii]);
		}
	}
	
	public boolean isNextRawDataForRecord() {
		if(rawRecordBuffer.size() > 0) return true;
		else return false;
	}
	public boolean isNextRawDataForRecord(int samples_per_frame) {
		if(rawRecordBuffer.size() >= samples_per_frame) return true;
		else return false;
	}
	public boolean isNextBitDataForRecord() {
		if(bitRecordBuffer.size() > 0) return true;
		else return false;
	}
	public short[] nextRawDataForRecord(int size) {
		short[] rawData = new short[size];
		for(int i=0; i<size; i++) {
			Short sample = rawRecordBuffer.poll();
			if(sample != null) rawData[i] = sample;
		}
		
		return rawData;
	}
	public short[] nextRawDataForRecord(int size, short[] rawData) {
		for(int i=0; i<size; i++) {
			Short sample = rawRecordBuffer.poll();
			if(sample != null) rawData[i] = sample;
		}
		
		return rawData;
	}
	public byte[] nextBitDataForRecord() {
		int size = bitRecordBuffer.size();
		byte[] rawData = new byte[size];
		for(int i=0; i<size; i++) {
			Byte byt = bitRecordBuffer.poll();
			if(byt != null) rawData[i] = byt;
		}
		
		return rawData;
	}
}
