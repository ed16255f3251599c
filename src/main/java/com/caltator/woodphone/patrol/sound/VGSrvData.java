/*
 * A VGCDBase data item tagged SRV, with no fields of its own.
 */
package com.caltator.woodphone.patrol.sound;

import com.caltator.woodphone.patrol.comdata.VGCDBase;

public class VGSrvData extends VGCDBase {

	public VGSrvData() {
		super(VGDataType.SRV);
	}
}
