/*
 * Base for exchanged data objects; each is tagged with the VGDataType category passed to its
 * constructor.
 */
package com.caltator.woodphone.patrol.comdata;

import java.io.Serializable;

public class VGCDBase implements Serializable {
    public enum VGDataType {
        NONE, NAV, SRV, VOICE, ANS;
    }
    public VGDataType type = VGDataType.NONE;
    public VGCDBase (VGDataType type) {
        this.type = type;
    }

}
