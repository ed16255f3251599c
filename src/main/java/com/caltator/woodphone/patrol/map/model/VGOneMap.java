/*
 * Holds one map's code, name and URL, set once by the constructor. Static debug helpers build
 * numbered sample maps from a shared counter.
 */
package com.caltator.woodphone.patrol.map.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One map of a country: its code, name and URL.
 */
public class VGOneMap {

    private String mapCode;
    private String mapName;
    private String mapUrl;

    public VGOneMap(
            String mapCode,
            String mapName,
            String mapUrl) {
        super();
        this.mapCode = mapCode;
        this.mapName = mapName;
        this.mapUrl = mapUrl;
    }

    private void ___debug___() {
    }

    /**
     * Shared by every call and never reset. It is bumped before use, so the first generated value
     * is numbered 11.
     */
    private static int debCounter = 10;

    public static VGOneMap debugGenerateValue() {
        debCounter++;
        // Every field gets the same number, for example "mapCode-11", "mapName-11" and
        // "mapUrl-11".
        return new VGOneMap(//
                "mapCode-" + debCounter,//
                "mapName-" + debCounter,//
                "mapUrl-" + debCounter);
    }

    /**
     * Numbering continues across calls: debugGenerateList(2) twice gives 11 and 12, then 13 and
     * 14. A size of 0 gives an empty list, and a negative size makes the ArrayList constructor
     * throw.
     */
    public static List<VGOneMap> debugGenerateList(int size) {
        List<VGOneMap> list = new ArrayList<VGOneMap>(size);
        for (int i = 0; i < size; i++) {
            list.add(debugGenerateValue());
        }
        return list;
    }

}
