/*
 * Splits a range of bigArrayLen positions into consecutive chunks of expectedSmallArrayLen, with a
 * shorter last chunk. Call isNext(), then next(), then read startIndexInBigArray and
 * realSmallArrayLen; reset() starts over.
 */
package com.caltator.woodphone.patrol.util;

public class BigArrayIterator {
	public int startIndexInBigArray = 0;
	public int nextStartIndexInBigArray = 0;
	public int realSmallArrayLen = 0;
	private final int bigArrayLen;
	private final int expectedSmallArrayLen;
	
	public BigArrayIterator(int bigArrayLen, int expectedSmallArrayLen) {
		this.bigArrayLen = bigArrayLen;
		this.expectedSmallArrayLen = expectedSmallArrayLen;
		
		if (expectedSmallArrayLen <= 0)
			throw new RuntimeException("BigArrayIterator() expectedSmallArrayLen <= 0");
		
		nextStartIndexInBigArray = 0;
		startIndexInBigArray = 0;
	}
	
	public void reset() {
		nextStartIndexInBigArray = 0;
		startIndexInBigArray = 0;
	}

	public boolean isNext() {
		if (nextStartIndexInBigArray < bigArrayLen) {
			startIndexInBigArray = nextStartIndexInBigArray;
			return true;
		} else {
			return false;
		}
	}

	public void next() {
		// For bigArrayLen 10 and chunk 4, the chunks are start 0 length 4, start 4 length 4, and
		// start 8 length 2; isNext() then returns false.
		if (startIndexInBigArray + expectedSmallArrayLen < bigArrayLen) {
			realSmallArrayLen = expectedSmallArrayLen;
		} else {
			realSmallArrayLen = bigArrayLen - startIndexInBigArray;
		}
		nextStartIndexInBigArray = startIndexInBigArray + realSmallArrayLen;
	}
}
