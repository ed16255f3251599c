package com.caltator.woodphone.patrol.util;

/**
 * Processing window is always a multiple of deviderSIZE; leftover bytes stay in the buffer and are
 * joined with the next read.
 */
public class DeviderNArrayIterator {
	public final int deviderSIZE;
	final int bufForReadLen; 

	public int ixStartForProcess;
	public int ixStartForRead;
	public int ixNextStartForProcess;
	final int expectedReadLen;
	public int realProcessingLen;
	
	/**
	 * Класс служит для обработки буффера по частям, размер каждого из которых
	 * кратен deviderSIZE 
	 * 
	 * После каждого вызова метода next(realReadLen) нужно пользоваться полями
	 * ixStartForProcess и realProcessingLen по окончанию обработки поля
	 * ixStartForProcess приравнять к ixNextStartForProcess. 
	 * 
	 * @param deviderSIZE
	 * @param bufForReadLen
	 * @param expectedReadLen
	 */
	public DeviderNArrayIterator(int deviderSIZE, int bufForReadLen, int expectedReadLen) {
		if (deviderSIZE == 0) {
			throw new RuntimeException("deviderSIZE == 0");
		}
		if (expectedReadLen > bufForReadLen) 
			throw new RuntimeException("expectedReadLen > bufForReadLen");
		
		this.deviderSIZE = deviderSIZE;
		this.bufForReadLen = bufForReadLen;
		this.expectedReadLen = expectedReadLen;
	}
	
	public void reset() {
		ixStartForProcess = 0;
		ixStartForRead = 0;
		ixNextStartForProcess = 0; 
	}
	
	public boolean isNext() {
		// Commits the previous next() result, so the caller reads ixStartForProcess only after
		// this call.
		ixStartForProcess = ixNextStartForProcess;
		// Continues only while a full expectedReadLen still fits after the current read position.
		return ixStartForRead + expectedReadLen <= bufForReadLen;
	}
	
	public void next(int realReadLen) {
		int allAvailableDataLen = ixStartForRead + realReadLen - ixStartForProcess;
		
		// Example: deviderSIZE 4, 10 bytes available gives realProcessingLen 8 and a remainder of
		// 2.
		realProcessingLen = allAvailableDataLen - allAvailableDataLen % deviderSIZE;
		
		// With no remainder, everything is processed and both read and process positions rewind to
		// buffer start.
		if ((allAvailableDataLen % deviderSIZE) == 0) {
			ixStartForRead = 0;
			ixNextStartForProcess = 0;
		} else {
			ixStartForRead += realReadLen;
			ixNextStartForProcess = ixStartForProcess + realProcessingLen;
		}
	}
}
