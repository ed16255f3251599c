/*
 * UTF-8 file helpers for the map code. Read and write failures are logged and turned into false or
 * null rather than thrown, and directory creation reports success as a boolean.
 */
package com.caltator.woodphone.patrol.map;

import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the map module (UTF-8 text).
 */
public class VGFileUtils {

	public static boolean saveStringToFile(String fileName, String content) {
		try {
			// Replaces any existing file. Commons IO creates missing parent directories first.
			FileUtils.writeStringToFile(new File(fileName), content, "UTF-8");
			return true;
		} catch (IOException e) {
			Log.e("WF-TAG-ERROR", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String readFileAsString(String fileName) {
		try {
			// A missing file also ends here as an IOException, so null means unreadable and ""
			// means an empty file.
			return FileUtils.readFileToString(new File(fileName), "UTF-8");
		} catch (IOException e) {
			Log.e("WF-TAG-ERROR", e.getMessage(), e);
			return null;
		}
	}

	public static boolean existDirElseCreate(String dirName) {
		File dir = new File(dirName);
		// mkdirs runs only when no directory exists yet. The result is false when a plain file has
		// that name or creation fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean isEmpty(String s) {
		// Whitespace is not empty: "  " gives false.
		return s == null || s.isEmpty();
	}
}
