/*
 * Checks VGThreadByteArray as a byte FIFO. Shorts go in and come out as two big-endian bytes each,
 * a short read takes nothing unless the full count is there, byte reads take whatever is
 * available, and the buffer grows past its first capacity while keeping its order.
 */
package com.caltator.woodphone.patrol.util.concurrent;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class VGThreadByteArrayTest {

	@Test
	public void getIsAllOrNothingAndShortsAreBigEndian() {
		VGThreadByteArray fifo = new VGThreadByteArray();
		fifo.put(new short[]{0x0102, (short) 0xF0E1, 7}, 0, 2);
		assertEquals(4, fifo.size());

		short[] out = new short[3];
		// Three shorts need 6 bytes but only 4 are held, so get returns 0 and all 4 stay.
		assertEquals(0, fifo.get(out, 0, 3));
		assertEquals("a short get takes nothing", 4, fifo.size());

		byte[] bytes = new byte[3];
		assertEquals(3, fifo.getBytes(bytes, 0, 3));
		assertArrayEquals(new byte[]{1, 2, (byte) 0xF0}, bytes);

		fifo.putBytes(new byte[]{(byte) 0xE1, 0x7F, 0x00}, 0, 3);
		assertEquals(2, fifo.get(out, 1, 2));
		// The left-over 0xE1 pairs with the new 0xE1 to give 0xE1E1, and 0x7F, 0x00 give 0x7F00;
		// out[0] is untouched.
		assertArrayEquals(new short[]{0, (short) 0xE1E1, 0x7F00}, out);
		assertEquals(0, fifo.size());
	}

	@Test
	public void growsBeyondItsFirstCapacityKeepingOrder() {
		VGThreadByteArray fifo = new VGThreadByteArray();
		byte[] in = new byte[5000];
		for (int i = 0; i < in.length; i++)
			in[i] = (byte) i;
		fifo.putBytes(in, 0, 1000);
		byte[] first = new byte[10];
		fifo.getBytes(first, 0, 10);
		fifo.putBytes(in, 1000, 4000);

		byte[] rest = new byte[6000];
		// 1000 - 10 + 4000 = 4990 bytes are held, and rest[4989] is in[4999].
		assertEquals(4990, fifo.getBytes(rest, 0, 6000));
		assertEquals((byte) 10, rest[0]);
		assertEquals((byte) 4999, rest[4989]);
	}
}
