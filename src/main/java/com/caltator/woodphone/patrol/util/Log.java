/*
 * Prints tag-prefixed messages to standard output; e also prints the stack trace.
 */
package com.caltator.woodphone.patrol.util;

public class Log {
	public static void d(String tag, String out) {
		System.out.println(tag + ": " + out);
	}

	public static void e(String tag, String out, Throwable t) {
		System.out.println(tag + ": " + out);
		t.printStackTrace();
	}
}
