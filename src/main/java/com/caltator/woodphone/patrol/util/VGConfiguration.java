/*
 * Lazily creates one shared instance on the first instance() call; it holds no settings.
 */
package com.caltator.woodphone.patrol.util;

public class VGConfiguration {
	private static VGConfiguration configuration;
	
	private VGConfiguration() {
	}

	public static VGConfiguration instance() {
		if (configuration == null) {
			configuration = new VGConfiguration();
		}
		
		return configuration;
	}

}
