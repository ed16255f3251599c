/*
 * Holds process-wide audio queues behind one lazily created instance, along with an atomic voice
 * connection status and a timed wait on a server flag. Short samples go into putShort9ToCunsumer
 * as big-endian bytes on a byte queue, and getShort9FromProvider turns them back into shorts.
 * Separate queues buffer listen and record data. Producers append one element at a time, and
 * readers poll a requested count, zero-filling any slots the queue cannot supply.
 */
package com.caltator.woodphone.patrol.sound;

import com.caltator.woodphone.patrol.dataexchange.VGMsg;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VGSoundController_02 {

	public static final int VCS_OFF = 0;
	public static final int VCS_TRY_CONN = 1;	
	public static final int VCS_ON = 2;
	public static final int VCS_TRY_DISC = 3;	
	
	public static final String VCS_OFF_TEXT = "VCS_OFF"; 
	public static final String VCS_TRY_CONN_TEXT = "VCS_TRY_CONN";	
	public static final String VCS_ON_TEXT = "VCS_ON"; 
	public static final String VCS_TRY_DISC_TEXT = "VCS_TRY_DISC";	
	
	private static VGSoundController_02 instance;
	
	// 音声受信データ
	private ConcurrentLinkedQueue<Byte> voiceConsumerByteBuffer = new ConcurrentLinkedQueue<Byte>();
	private AtomicInteger consumerLenInBytes = new AtomicInteger(0);

	private ConcurrentLinkedQueue<Byte> voiceProviderByteBuffer = new ConcurrentLinkedQueue<Byte>();
	private AtomicInteger providerLenInBytes = new AtomicInteger(0);

	/**
	 * Sized for 51200 shorts, so putShort9ToCunsumer needs len * 2 to fit here or the short view
	 * overflows.
	 */
	final int staticConsumerLen = 1024 * 100;
	ByteBuffer staticConsumerByteBuffer = ByteBuffer.allocate( staticConsumerLen );
	byte [] staticConsumerByteArray = new byte[staticConsumerLen];

	/**
	 * Puts len shorts from data[startIx] through a short view of the scratch buffer, which is
	 * big-endian by default. It then copies those len * 2 bytes out and queues them one at a time,
	 * so len 160 queues 320 bytes. The short view keeps its own position, which lets the byte
	 * buffer still read from index 0.
	 */
	public synchronized void putShort9ToCunsumer( short [] data, int startIx, int len ) {
		staticConsumerByteBuffer.clear();
		ShortBuffer shortbuf = staticConsumerByteBuffer.asShortBuffer();
		shortbuf.put( data, startIx, len );
		
		staticConsumerByteBuffer.get( staticConsumerByteArray, 0, len * 2 );
		
		for( int jj = 0; jj < len * 2; jj++ )
			voiceConsumerByteBuffer.add( staticConsumerByteArray[jj] );
		}

	public synchronized int getShort9FromProvider( short [] data, int length ) {
		// From this point the provider field refers to the consumer queue itself, so this call
		// reads exactly what putShort9ToCunsumer queued.
		voiceProviderByteBuffer = voiceConsumerByteBuffer;
		Byte testByte = null;
		int ix = 0;
		byte [] bytes = new byte[length * 2];
		// check the space first so no byte is polled and then dropped
		while( ix < bytes.length && ( testByte = voiceProviderByteBuffer.poll() ) != null ) {
			bytes[ix++] = testByte;
			}

		// Bytes that were not filled stay zero: with length 160 and 100 bytes queued,
		// data[50..159] become 0.
		ByteBuffer bb = ByteBuffer.wrap( bytes );
		ShortBuffer sb = bb.asShortBuffer();
		sb.get( data, 0, length );

		// The count is in bytes, not shorts.
		return ix;
	}

	/**
	 * The size is in bytes, and ConcurrentLinkedQueue.size walks the whole queue.
	 */
	public int getProviderLengt() {
		return voiceProviderByteBuffer.size();
		}

	public void debugCopyFromConsumer2ProviderVoice() {
		// Once getShort9FromProvider has made them one queue, the bytes are already there; polling
		// and adding back would never end.
		if( voiceProviderByteBuffer == voiceConsumerByteBuffer )
			return;
		Byte testByte = null;
		while( ( testByte = voiceConsumerByteBuffer.poll() ) != null )
			voiceProviderByteBuffer.add( testByte );
		}

	/**
	 * Synchronized on the class so that concurrent first calls create only a single instance.
	 */
	public synchronized static VGSoundController_02 instance() {
		if( instance == null )
			instance = new VGSoundController_02();
		return instance;
		}
	private VGSoundController_02() {
		}

	public void run() {
		}


	//****************** voice connection status *******************
	private AtomicInteger voiceConnectionStatus = new AtomicInteger( VCS_OFF );

	public int getVoiceConnectionStatus() {
		return voiceConnectionStatus.get();
		}
	
	/**
	 * Reads the status once, so a change meanwhile cannot fall through to the unknown text.
	 */
	public String getVoiceConnectionStatusText() {
		int status = voiceConnectionStatus.get();
		if( status == VCS_OFF )
			return VCS_OFF_TEXT;
		if( status == VCS_ON )
			return VCS_ON_TEXT;
		if( status == VCS_TRY_CONN )
			return VCS_TRY_CONN_TEXT;
		if( status == VCS_TRY_DISC )
			return VCS_TRY_DISC_TEXT;
		// Reached for any value outside the four constants, since setVoiceConnectionStatus stores
		// whatever int it is given.
		return "VCS_ unknow status";
		}

	public void setVoiceConnectionStatus( int voiceConStatus ) {
		voiceConnectionStatus.set( voiceConStatus );
		}
	
	//****************** server queue *******************
	private void ___srv_queue___() {}
	
	private ConcurrentLinkedQueue<VGMsg> srvQueue = new ConcurrentLinkedQueue<VGMsg>();

	private Object syncSrvObject = new Object();
	private AtomicBoolean isSyncSrvUp = new AtomicBoolean( false );
	
	/**
	 * Returns at once if the flag is already set. Otherwise it blocks on syncSrvObject for up to
	 * waitTime ms (0 waits until notified) and reports the flag as it stands after a notify,
	 * timeout or swallowed interrupt.
	 */
	public boolean isExistSrvMsg( long waitTime ) {
		if( isSyncSrvUp.get() == true )
			return true;
		synchronized( syncSrvObject ) {
			try { syncSrvObject.wait( waitTime ); }
			catch( InterruptedException ex ) {}
			}
		return isSyncSrvUp.get();
		}

	//****************** listen sound*******************
	private void ____listen_sound____() {}
	
	private ConcurrentLinkedQueue<Byte> bitBufferForListen = new ConcurrentLinkedQueue<Byte>();
	private ConcurrentLinkedQueue<Short> rawBufferForListen = new ConcurrentLinkedQueue<Short>();

	public int lengthBitDataForListen() {
		return bitBufferForListen.size();
		}
	
	public void addBitDataForListen( byte [] data, int dataSize ) { 
		for( int ix = 0; ix < dataSize; ix++ )
			bitBufferForListen.add( data[ix] );
		}

	public void addRawDataForListen( short [] data ) { 
		for( short byt : data )
			rawBufferForListen.add( byt );
		}

	public boolean isNextRawDataForListen() {
		return rawBufferForListen.size() > 0;
		}

	public boolean isNextBitDataForListen() {
		return ( bitBufferForListen.size() > 0 );
		}

	public boolean isNextBitDataForListen( int bits_per_frame ) {
		return ( bitBufferForListen.size() >= bits_per_frame );
		}

	/**
	 * Snapshots the size and polls that many times; if another reader drains the queue meanwhile,
	 * the remaining slots stay 0.
	 */
	public short [] nextRawDataForListen() {
		int size = rawBufferForListen.size();
		short [] rawData = new short[size];
		for( int ii = 0; ii < size; ii++ ) {
			Short byt = rawBufferForListen.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}

	/**
	 * Fills the caller's array in place, so size must not exceed its length, and any slot with no
	 * queued byte keeps its old contents.
	 */
	public byte [] nextBitDataForListen( int size, byte [] rawData ) {
		for( int ii = 0; ii < size; ii++ ) {
			Byte byt = bitBufferForListen.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}

	final int samples_per_frame = 160;
	final int bits_per_frame = 8;
	/**
	 * 80 bytes, half of samples_per_frame.
	 */
	byte [] bitListenData = new byte[samples_per_frame / 2];

	//****************** record for sending sound*******************
	private void ___record_sound_for_sending_() {}
	
	private ConcurrentLinkedQueue<Byte> bitRecordBuffer = new ConcurrentLinkedQueue<Byte>();
	private ConcurrentLinkedQueue<Short> rawRecordBuffer = new ConcurrentLinkedQueue<Short>();

	public void clearAllRecordData() {
		rawRecordBuffer.clear();
		bitRecordBuffer.clear();
		}
	
	public int lengthBitRecordData() {
		return bitRecordBuffer.size();
		}

	public int lengthRawRecordData() {
		return rawRecordBuffer.size();
		}

	public void addBitRecordData( byte [] data ) { 
		for( byte byt : data )
			bitRecordBuffer.add( byt );
		}

	/**
	 * A null array is ignored here, while the len overload below needs len <= data.length.
	 */
	public void addRawRecordData( short [] data ) { 
		if( data == null )
			return;
		for( short byt : data )
			rawRecordBuffer.add( byt );
		}

	public void addRawRecordData( short [] data, int len ) { 
		for( int ii = 0; ii < len; ii++ )
			rawRecordBuffer.add( data[ii] );
		}

	public boolean isNextRawDataForRecord( int samples_per_frame ) {
		return rawRecordBuffer.size() >= samples_per_frame;
		}

	public boolean isNextBitDataForRecord( int bits_per_frame ) {
		return ( bitRecordBuffer.size() >= bits_per_frame );
		}
	
	/**
	 * Always returns a fresh array of size, with missing samples left at 0; check
	 * isNextRawDataForRecord first to get a full frame.
	 */
	public short [] nextRawDataForRecord( int size ) {
		short [] rawData = new short[size];
		for( int ii = 0; ii < size; ii++ ) {
			Short byt = rawRecordBuffer.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}

	public short [] nextRawDataForRecord( int size, short [] rawData ) {
		for( int ii = 0; ii < size; ii++ ) {
			Short byt = rawRecordBuffer.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}

	/**
	 * Drains only what was queued at the size snapshot, and bytes added during the loop wait for
	 * the next call.
	 */
	public byte [] nextBitDataForRecord() {
		int size = bitRecordBuffer.size();
		byte [] rawData = new byte[size];
		for( int ii = 0; ii < size; ii++ ) {
			Byte byt = bitRecordBuffer.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}


	public byte [] nextBitDataForRecord( int size ) {
		byte [] rawData = new byte[size];
		for( int ii = 0; ii < size; ii++ ) {
			Byte byt = bitRecordBuffer.poll();
			if( byt == null )
				continue;
			rawData[ii] = byt;
			}
		return rawData;
		}
	}
