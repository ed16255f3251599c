/*
 * Downloads one URL on a new thread into destDir, naming the file after the last path segment of
 * the URL. A URL ending in "/maps/area.map" is saved as destDir/area.map. The thread is handed to
 * the inspector before it starts, so interruptJobThread can reach it.
 */
package com.caltator.woodphone.patrol.map;

import java.io.File;

public class VGDownloadFileThread {
	
	private static String TAG = "> ";
	private static VGDownloadFileThread downloadFileThread = null;
	private VGFileDownloader fileDownloader;

	public VGDownloadFileThread() {

	}

	public void startDownload(final String urlStr, final String destDir, final IVGJobInspector jobInspector) {
		fileDownloader = new VGFileDownloader();
		long startTime = System.currentTimeMillis();
		Runnable r = new Runnable() {
			public void run() {
				File destFolder = new File(destDir);
				File downloadedFile = new File(destFolder.getAbsolutePath(), urlStr.substring(urlStr.lastIndexOf("/") + 1));
				fileDownloader.downloadFile(urlStr, downloadedFile.getAbsolutePath(), jobInspector, destDir);
			}
		};

		Thread th = new Thread(r);
		jobInspector.setJobThread(th);

		th.start();
	}
}
