/*
 * Size of I/O buffers: 10 * 1024 = 10240 bytes.
 */
package com.caltator.woodphone.patrol.map;

public class VGConstant {
	public static final int BUFFER_SIZE = 10 * 1024;
}
