/*
 * Startup helpers for map configuration. prepareDefaultConfig makes sure the app root directory
 * exists and loads settings. When no map config file is found, it copies the bundled default into
 * the client config file, then makes sure the user map directory exists.
 * downloadServerConfigAndMergeIfNeed works only when a network connection is up. It loads all
 * lands, downloads the server config under a job inspector and then merges the configs. Both
 * methods print and swallow every error.
 */
package com.caltator.woodphone.patrol.map;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.util.VGException;

import java.util.concurrent.atomic.AtomicInteger;

public class VGAndroidAppUtils {
	Context context;
	IVGJobInspector jobInspector;
	static volatile long count = 0;

	public VGAndroidAppUtils(Context context) {
		this.context = context;
	}

	public void prepareDefaultConfig() {
		try {
			VGSettings settings = VGSettings.instance();
			settings.getAppRootDirElseCreateIt();
			settings.loadSettings();
			VGAndroidUtils utils = new VGAndroidUtils(context);
			// Copy default map config from raw resources to the client config file
			if (!VGMapConfigFile.existMapConfig()) {
				String userMapConfigFileName = settings.getClientConfigFileName();
				utils.copyFromRes2File(R.raw.client_map_config, null, userMapConfigFileName);
			}
			// Create User map root dir
			settings.getUserMapRootDirElseCreateIt();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void downloadServerConfigAndMergeIfNeed() {
		try {
			VGAndroidUtils utils = new VGAndroidUtils(context);
			if (!utils.isInternetConnection())
				return;

			VGMapWF.instance().loadAllLands();

			// The inspector keeps the last reported percentage in an atomic counter, logs it on
			// each GUI tick and, once the job is DONE, destroys itself and shows a toast.
			jobInspector = new AVGJobInspector(null) {
				AtomicInteger progressCounter = new AtomicInteger(0);

				public void setProgressInJobThread(final Integer progress) {
					progressCounter.set(progress);
				}

				public void showProgressInGUI() {
					String out = progressCounter.toString() + "%";
					Log.d("->", out);
					if (this.getStatus() == STATUS_DONE) {
						this.destroy();
						Toast.makeText(context, "Конфигурация карт загружена.", Toast.LENGTH_SHORT).show();
					}
				}
			};

			try {
				jobInspector.start();
				VGMapWF.instance().downloadServerConfig(jobInspector);
			} catch (VGException e) {
				e.printStackTrace();
			}

			// The merge runs after downloadServerConfig returns, and also when start threw,
			// because that VGException is caught just above.
			VGMapConfigFile.mergeIfNeed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
