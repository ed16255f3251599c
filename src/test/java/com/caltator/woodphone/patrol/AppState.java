package com.caltator.woodphone.patrol;

import com.caltator.woodphone.patrol.dataexchange.VGMsgBuffer;
import com.caltator.woodphone.patrol.service.VGTestLocationGenerator;
import com.caltator.woodphone.patrol.sound.VGSoundController;

import java.lang.reflect.Field;

/**
 * The app keeps its state in statics, and Robolectric starts a new application for each test in
 * the same class loader. Tests call reset() after each test, so the next test's application builds
 * its database, settings, lands, controller and console anew. The event-saver thread and the
 * sound controller it holds stay; their buffers are emptied, and so is the BLE scan screen's
 * static device list (its devices belong to the test's radio stand-in). The test-position
 * generator is stopped.
 */
public final class AppState {

	public static void reset() {
		VGTestLocationGenerator.stop();
		clear("com.caltator.woodphone.patrol.db.VGStorage", "storage");
		clear("com.caltator.woodphone.patrol.map.VGSettings", "settings");
		clear("com.caltator.woodphone.patrol.map.VGMapWF", "mapWF");
		clear("com.caltator.woodphone.patrol.bluetooth2.VGBLEController2", "instance");
		clear("com.caltator.woodphone.patrol.console.VGMainConsole", "console");
		clear("com.caltator.woodphone.patrol.service.VGGPSEventReceiver", "gpsEventReceiver");
		((java.util.List<?>) get("com.caltator.woodphone.patrol.bluetooth2.VGDeviceScanActivity4", "bleDeviceList")).clear();
		VGMsgBuffer.getInstance().clearRaw();
		VGSoundController.instance().clearAllByteArray();
		VGSoundController.instance().setVoiceConnectionStatus(VGSoundController.VCS_OFF);
		VGPatrolApplication.lastPointWhereI = null;
		VGPatrolApplication.lastMapZoomLevel = VGPatrolApplication.MAP_ZOOM_LEVEL_UNDEFINED;
		VGPatrolApplication.setApplicationMode(VGPatrolApplication.APPLICAION_MODE_NAVIGATION_RADIO);
	}

	private static void clear(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private AppState() {
	}
}
