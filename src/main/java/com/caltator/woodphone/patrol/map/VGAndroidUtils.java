package com.caltator.woodphone.patrol.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android helpers of the map module.
 */
public class VGAndroidUtils {
	private Context context;

	public VGAndroidUtils(Context context) {
		this.context = context;
	}

	/**
	 * Copies a raw resource to the file destFile in dir; with dir null, destFile is the whole path.
	 */
	public void copyFromRes2File(int rawId, String dir, String destFile) throws IOException {
		File dest = (dir == null) ? new File(destFile) : new File(dir, destFile);
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			FileUtils.copyInputStreamToFile(in, dest);
		} finally {
			in.close();
		}
	}

	public boolean isInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
