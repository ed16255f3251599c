/*
 * Settings data object that passes the VGDataType.ANS type to its VGCDBase parent.
 */
package com.caltator.woodphone.patrol.settings;

import com.caltator.woodphone.patrol.comdata.VGCDBase;

public class VGAnsSettingsData extends VGCDBase {
	
	public VGAnsSettingsData( ){
		super(VGDataType.ANS);
	}

}
