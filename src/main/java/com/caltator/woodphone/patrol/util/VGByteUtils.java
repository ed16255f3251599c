/*
 * Static helpers for bytes. They convert short and int values to and from byte arrays, either low
 * byte first through ByteBuffer or high byte first through BIG_IX and LIT_IX. They read and set
 * single bits and the top three bits of a byte, and format bytes and shorts as binary, hex or
 * decimal text. The file also has sleep helpers and endian demo routines that log through
 * android.util.Log and System.out. The methods share no state beyond constants, and sleepInAnyCase
 * is the only instance method.
 */
package com.caltator.woodphone.patrol.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Набор бинарных и строковых утилит. Ордер бит.
 * 
 * [7][6][5][4][3][2][1][0]    [0][1][2][3][4][5][6][7]
 * [15][14][13][12][11][10][9][8]     [8][9][10][11][12][13][14][15]
 * e.g. 0-й бит (младший бит) находится в 0-м байте (в бэйтах мы отсчитываем
 * позицию бита с 0) 
 */
public class VGByteUtils {

	public static final byte[] RANDOM_10 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	public static final byte[] NEW_SERIAL_NUMB = {11, 22, 33, 44};
	public static final byte[] OLD_SERIAL_NUMB = {10, 20, 30, 40};
	public static final byte[] FF_SERIAL_NUMB = {-1, -1, -1, -1};
	/**
	 * Array positions used by short2bytes and bytes2short: the high byte goes at index 0 and the
	 * low byte at index 1.
	 */
	public static final int BIG_IX = 0; 
	public static final int LIT_IX = 1;
	/**
	 * Marker for a byte with no value: -1 as a signed byte, the bit pattern 0xFF.
	 */
	public static final byte BYTE_NO_VALUE = -1;
	
	public static boolean isNoValue(byte checkedByte) {
		return checkedByte == VGByteUtils.BYTE_NO_VALUE;
	}
	
	/**
	 * Writes the low byte first, so 0x1234 gives {0x34, 0x12}.
	 */
	public static byte[] bytesFromShortLE(short value) {
	    return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
	}
	
	/**
	 * Inverse of bytesFromShortLE: {0x34, 0x12} gives 0x1234.
	 */
	public static short shortFromLEBytes(byte[] bytes) {
		if (bytes.length != 2) {
			throw new IllegalArgumentException("shortFromLEBytes(): bytes.length != 2");
		}
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	    return bb.getShort();
	}
	
	/**
	 * Reads the low byte first, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
	 */
	public static int intFromLEBytes(byte[] bytes) {
		if (bytes.length != 4) {
			throw new IllegalArgumentException("intFromLEBytes(): bytes.length != 4; lenght = " + bytes.length);
		}
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	    return bb.getInt();
	}
	
	public static byte[] bytesFromIntLE(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
	
	/**
	 * Данный способ ожидания - ненадежный. Иной раз может разбудить неожиданно
	 */
	public void sleepInAnyCase(long msec) {
		// A fresh local lock is waited on, so no other thread can notify it; only the timeout, an
		// interrupt or a spurious wakeup ends the wait.
		Object sync = new Object();
		long timeToSleep = msec;
		while (timeToSleep > 0) {
			long start = System.currentTimeMillis();
			try {
				synchronized (sync) {
					sync.wait(timeToSleep);
				}
				// A wait that returns without an interrupt ends the method here. Only an
				// InterruptedException skips this break and loops with the time left: for 1000 ms
				// interrupted after 300, it waits 700 more.
				break;
			} catch (InterruptedException e) {
			}
			long end = System.currentTimeMillis();
			long slept = end - start;
			
			timeToSleep -= slept;
		}
	}

	/**
	 * Не надежное ожидание
	 */
	public static void sleep(long msec) {
		try {
			// An interrupt ends the sleep early; the interrupt flag is set again for the caller.
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * Проверка строки на пустоту: = null или пустая или из одних пробелов
	 */
	public static boolean isStringEmpty(String str) {
		// Returns true for null, "" and "   ", since trim drops the surrounding whitespace.
		if (str == null || str.trim().isEmpty())
			return true;
		
		return false;
	}
	
	
	
	private void __byte__() {}


	/**
	 * УТИЛИТА. Получить значение бита. По позициям с 1-й по 8-ю, т.е. [0][1][2][3][4][5][6][7]. См. описание класса
	 * @param byteValue
	 * @param bitPosition
	 * @return
	 */
	public static byte getBitValue(byte byteValue, byte bitPosition) {
		// Positions run from 1 at the lowest bit to 8 at the highest. For 0x05, positions 1 and 3
		// give 1 and position 2 gives 0.
		if (bitPosition < 1 || bitPosition > 8)
			throw new IllegalArgumentException("bitPosition < 1 || bitPosition > 8, bitPosition = " + bitPosition);
		//         0  1  2  3  4   5   6     7
		byte[] masks= {1, 2, 4, 8, 16, 32, 64, (byte) 0x80};
		
		byte mask = masks[bitPosition - 1];
		// For position 8 the mask is -128 as a byte, so the test checks for non-zero rather than
		// positive.
		byte andByte = (byte)(mask & byteValue); 
        if (andByte != 0) {
            return 1;
        } else {
            return 0;
        }
	}
	
	public static byte getHighBit(byte byteValue) {
		return getBitValue(byteValue, (byte) 8);
	}
	
	public static byte unsetHighBit(byte byteValue) {
		// The int mask drops the top bit and any sign extension: -1 (0xFF) becomes 0x7F.
		int lowBits = (0x7F) & byteValue;
		return new Integer(lowBits).byteValue();
	}
	
	public static byte setHighBit(byte byteValue) {
		// For example, 0x05 becomes 0x85, which is -123 as a signed byte.
		return (byte) (0x80 | byteValue);
	}
	
	
	public static byte get3HighBit(byte byteValue) {
		// The shift copies the sign bit into the top, so the 0x07 mask is needed: 0xE5 (-27)
		// shifts to -1, which masks to 7, the pattern 111.
		byte res = (byte) (byteValue >> 5);
		res = (byte) (res & 0x07);
		return res;
	}

	public static byte unset3HighBit(byte byteValue) {
		// Keeps the low five bits and clears the three that get3HighBit reads.
		return (byte) (byteValue & 0x1F);
	}
	
	public static byte set3HighBit(byte byteValue, byte _3bitValue) {
		// Only the low three bits of _3bitValue survive the shift and cast. The result is ORed in,
		// so top bits already set stay set; call unset3HighBit first to store a new value.
		byte _3bitByte = (byte) (_3bitValue << 5);
		return (byte) (byteValue | _3bitByte);
	}
	
	/**
	 * Проверяет, что 4 старших бита инвертированы 4-м младшим битам
	 * @param byt
	 * @return
	 */
	public static boolean is4HighBitsRevert4LowBits(byte byt) {
		
		// For a negative byte the int promotion fills the top with ones, but the later 0x0F mask
		// keeps only four bits. For 0xA5, Hi4 is 0xFA, its inverse masks to 0x5, which equals Lo4
		// 0x5, so the result is true.
		byte Hi4 = (byte) (byt >>> 4);
		byte Lo4 = (byte) (byt & 0x0F);
		
		byte rev = (byte) (~Hi4 & 0x0F);
		
		return rev == Lo4;
	}
	
	/**
	 * Типа byteToBin(byt)
	 * @param byt
	 * @return
	 */
	public static String byteToBinString(byte byt) {
		// Masking with 0xFF gives eight digits for a negative byte instead of 32, and padding
		// spaces become zeros: 5 gives 00000101 and -1 gives 11111111.
		return String.format("%8s", Integer.toBinaryString(byt & 0xFF)).replace(' ', '0');
	}
	/**
	 * Типа byte16ToBin(sho)
	 * @param sho
	 * @return
	 */
	public static String shortToBinString(short sho) {
		// Same for 16 bits: -1 gives sixteen ones.
		return String.format("%16s", Integer.toBinaryString(sho & 0xFFFF)).replace(' ', '0');
	}

	/**
	 * Проверка эквивалентности двух массивов byte
	 * @param expect
	 * @param real
	 * @return
	 */
	public static boolean isEqualBytes(byte[] expect, byte[] real) {
		// Two null arrays also count as unequal.
		if (expect == null || real == null)
			return false;
		
		if (expect.length != real.length)
			return false;
		
		for (int jj = 0; jj < expect.length; jj++) {
			if (expect[jj] != real[jj])
				return false;
		}
		
		return true;
	}

	/**
	 * Строковое изображение byte[]
	 * @param bytes
	 * @return
	 */
	public static String bytesToString(byte[] bytes) {
		String res = "";
		if (bytes == null || bytes.length == 0)
			return res;
		
		// Prints each value as a signed decimal followed by a space, so {-1, 2} gives "-1 2 ".
		for (byte bt : bytes) {
			res += String.valueOf(bt) + " ";
		}
		
		return res;
	}

	/**
	 * Строковое изображение short[]
	 * @param shorts
	 * @return
	 */
	public static String shortsToString(short[] shorts) {
		String res = "";
		if (shorts == null || shorts.length == 0)
			return res;
		
		for (short bt : shorts) {
			res += String.valueOf(bt) + " ";
		}
		
		return res;
	}
	

	
	private void __STR__() {}
	
	/**
	 * УТИЛ | Форматированный символ для byte
	 * @param by
	 * @return
	 */
    public static String b2ch(byte by) {
    	// Signed decimal padded to two digits, so 7 gives 07.
    	return String.format("%02d", by);
    }
	
    /**
     * УТИЛ | Получить Hex представление массива байтов
     * @param bytes
     * @return
     */
	public static String toHexString(byte[] bytes) {
		String res = "";
		for (byte by : bytes) {
			// %02X prints a byte as its unsigned two-digit hex, so -1 gives FF; each entry ends
			// with a space.
			String hex = String.format("%02X", by);
			res += hex + " ";
		}
		return res;
	}
   
   /**
    * УТИЛ | Форматированное время чч:мм
    * @param hh
    * @param mm
    * @return
    */
   public static String formatHhMm(byte hh, byte mm) {
	   // For example, 9 and 5 give 09:05.
	   return b2ch(hh) + ":" + b2ch(mm);
   }
   
   

   private void __NEW__() {}
   

   /**
    * @param sh
    * @param bytes
    * @return
    */
   public static byte[] short2bytes(short sh, byte[] bytes) {
  	  if (bytes.length != 2)
  		  throw new RuntimeException("bytes.length != 2");
  	  //  получим младший байт
       byte lit = (byte) (sh & 0xff);
       
       //  получим старший байт
       byte big = (byte) (sh >>> 8);
       
       // Fills the caller's two-byte array in place and returns it, so 0x1234 gives {0x12, 0x34}.
       bytes[BIG_IX] = big;
       bytes[LIT_IX] = lit;
       return bytes;
   }
   
   /**
    * 
    * @param bytes
    * @return
    */
   public static short bytes2short(byte[] bytes) {
	  if (bytes.length != 2)
		  throw new RuntimeException("bytes.length != 2");
	  
	  byte big = bytes[BIG_IX];
	  byte lit = bytes[LIT_IX];
	  
	  // lit is masked so a negative low byte adds 0xFF rather than subtracting: {0x12, 0xFF} gives
	  // 0x1200 + 0xFF = 0x12FF.
	  return (short) ((big << 8) + (lit & 0xFF));
   }
   
   
   private void __from_main_act__() {
   }
   
   public static void convertShort2ByteAndRevert() {

       short[] shorts = new short[5];
       shorts[0] = (short) 0x00a0;
       shorts[1] = (short) 0x00a1;
       shorts[2] = (short) 0x00a2;
       shorts[3] = (short) 0x9812;
       shorts[4] = (short) 0xabcd;
       
       printShortArray("shorts", VGUtils.TAG, shorts, 10);

           ByteBuffer bb = ByteBuffer.allocate(shorts.length * 2);

           // The short view takes bb's byte order when asShortBuffer is called, so the order must
           // be set first.
           bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);

           // Writing through the view does not move bb's own position, so bb.get reads from index
           // 0. Each short appears low byte first, so 0x9812 becomes 12 98.
           bb.asShortBuffer().put(shorts);

           byte[] bytes = new byte[shorts.length * 2];
           bb.get(bytes);
           
           printByteArray("bytes", VGUtils.TAG, bytes, 10);
           
           ByteBuffer bb2 = ByteBuffer.wrap(bytes);
           bb2.order(java.nio.ByteOrder.LITTLE_ENDIAN);
           
           short[] shorts2 = new short[shorts.length];
           // Reading back with the same order restores the original values, which are printed for
           // comparison with the first list.
           bb2.asShortBuffer().get(shorts2);

           printShortArray("shorts2", VGUtils.TAG, shorts2, 10);
           
           android.util.Log.d(VGUtils.TAG, "done");

   }
   
   private static void printIntArray(String title, String tag, int[] arr, int limit) {
       android.util.Log.d(tag, title);
       System.out.println(title);
       for (int i = 0; i < arr.length && i < limit ; i++) {
    	   android.util.Log.d(tag, String.format("%04X",arr[i]));
    	   
    	   // Also shows the eight-digit hex split into halves, so 0x12345678 prints as 1234 5678.
    	   android.util.Log.d(tag, String.format("%08X",arr[i]).substring(0, 4) + 
    			   " " + String.format("%08X",arr[i]).substring(4, 8));
       }
	}
    
    public static void printShortArray(String title, String tag, short[] arr, int limit) {
    	System.out.println(title);
        for (int i = 0; i < arr.length && i < limit ; i++) {
     	  System.out.println(String.format("%04X",arr[i]));
        }
	}
    
    public static void printByteArray(String title, String tag, byte[] arr, int limit) {
        android.util.Log.d(tag, title);
        for (int i = 0; i < arr.length && i < limit ; i++) {
     	  android.util.Log.d(tag, String.format("%02X",arr[i]));
        }
	}
   
   /**
    * Runs the same steps as convertShort2ByteAndRevert.
    */
   public static void endianTest() {

       short[] shorts = new short[5];
       shorts[0] = (short) 0x00a0;
       shorts[1] = (short) 0x00a1;
       shorts[2] = (short) 0x00a2;
       shorts[3] = (short) 0x9812;
       shorts[4] = (short) 0xabcd;
       
       printShortArray("shorts", VGUtils.TAG, shorts, 10);

           ByteBuffer bb = ByteBuffer.allocate(shorts.length * 2);

           bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);

           bb.asShortBuffer().put(shorts);

           byte[] bytes = new byte[shorts.length * 2];
           bb.get(bytes);
           
           printByteArray("bytes", VGUtils.TAG, bytes, 10);
           
           ByteBuffer bb2 = ByteBuffer.wrap(bytes);
           bb2.order(java.nio.ByteOrder.LITTLE_ENDIAN);
           
           short[] shorts2 = new short[shorts.length];
           bb2.asShortBuffer().get(shorts2);

           printShortArray("shorts2", VGUtils.TAG, shorts2, 10);

           android.util.Log.d(VGUtils.TAG, "done");

   }

}
