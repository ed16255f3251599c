package com.caltator.woodphone.patrol.util.concurrent;

import java.util.Arrays;

/**
 * Thread-safe byte FIFO that grows as needed. Shorts go in and out as two bytes each, big-endian.
 */
public class VGThreadByteArray {
	private byte[] data = new byte[1024];
	private int head = 0;
	private int size = 0;

	public synchronized void putBytes(byte[] arr, int startIx, int len) {
		ensureFree(len);
		System.arraycopy(arr, startIx, data, head + size, len);
		size += len;
	}

	/**
	 * Takes up to len bytes; returns how many were taken.
	 */
	public synchronized int getBytes(byte[] arr, int startIx, int len) {
		int count = Math.min(len, size);
		System.arraycopy(data, head, arr, startIx, count);
		take(count);
		return count;
	}

	public synchronized void put(short[] arr, int startIx, int len) {
		ensureFree(len * 2);
		for (int i = startIx; i < startIx + len; i++) {
			data[head + size++] = (byte) (arr[i] >> 8);
			data[head + size++] = (byte) arr[i];
		}
	}

	/**
	 * All or nothing: takes len shorts and returns len when that many are there, else takes nothing
	 * and returns 0.
	 */
	public synchronized int get(short[] arr, int startIx, int len) {
		if (size < len * 2)
			return 0;
		for (int i = 0; i < len; i++)
			arr[startIx + i] = (short) ((data[head + 2 * i] << 8) | (data[head + 2 * i + 1] & 0xFF));
		take(len * 2);
		return len;
	}

	/** The number of bytes held. */
	public synchronized int size() {
		return size;
	}

	public synchronized void clear() {
		head = 0;
		size = 0;
	}

	private void take(int count) {
		head += count;
		size -= count;
		if (size == 0)
			head = 0;
	}

	private void ensureFree(int len) {
		if (head + size + len <= data.length)
			return;
		byte[] bigger = (size + len <= data.length) ? data : Arrays.copyOf(data, Math.max(data.length * 2, size + len));
		System.arraycopy(data, head, bigger, 0, size);
		data = bigger;
		head = 0;
	}
}
