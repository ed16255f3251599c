/*
 * Stand-in for the native ACELP speech codec (the native library cannot be had here; none is loaded).
 * A frame of 240 little-endian 16-bit samples becomes 9 big-endian 16-bit values, each the mean of
 * one block of the frame, and decoding repeats each value over its block. It keeps the frame sizes
 * and byte orders of the real codec, not its sound.
 */
package com.caltator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JNIBridge {
    private static final int SIZE240 = 240;
    private static final int SIZE9 = 9;

    /** Encodes 240 samples of in (read from index 0) into 18 bytes of out (written from index 0). */
    public void acelpEncode(ByteBuffer in, int len, ByteBuffer out) {
        ByteBuffer samples = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer code = out.duplicate().order(ByteOrder.BIG_ENDIAN);
        for (int block = 0; block < SIZE9; block++) {
            int from = blockStart(block), to = blockStart(block + 1);
            long sum = 0;
            for (int i = from; i < to; i++)
                sum += samples.getShort(2 * i);
            code.putShort(2 * block, (short) (sum / (to - from)));
        }
    }

    /** Decodes 18 bytes of in (read from index 0) into 240 samples of out (written from index 0). */
    public void acelpDecode(ByteBuffer in, int len, ByteBuffer out) {
        ByteBuffer code = in.duplicate().order(ByteOrder.BIG_ENDIAN);
        ByteBuffer samples = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int block = 0; block < SIZE9; block++) {
            short value = code.getShort(2 * block);
            for (int i = blockStart(block); i < blockStart(block + 1); i++)
                samples.putShort(2 * i, value);
        }
    }

    private static int blockStart(int block) {
        return block * SIZE240 / SIZE9;
    }
}
