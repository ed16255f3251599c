/*
 * Top-level container holding a version number and the list of all countries. The debug helpers
 * build filler trees: each globus takes the next version from a static counter and three generated
 * countries, each with three maps, so one globus holds nine maps.
 */
package com.caltator.woodphone.patrol.map.model;

import java.util.ArrayList;
import java.util.List;

public class VGGlobus {

    private Integer version;
    private List<VGCountry> allCountry = new ArrayList<VGCountry>();

    public VGGlobus() {
        super();
    }

    public VGGlobus(
            Integer version,
            List<VGCountry> allCountry) {
        super();
        this.version = version;
        // Stores the caller's list reference as given, with no copy made.
        this.allCountry = allCountry;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<VGCountry> getAllCountry() {
        return allCountry;
    }

    public void setAllCountry(List<VGCountry> allCountry) {
        this.allCountry = allCountry;
    }

    private void ___debug___() {
    }

    /**
     * Incremented before use, so the first generated globus has version 2 and the next has version
     * 3.
     */
    private static int debCounter = 1;

    public static VGGlobus debugGenerateValue() {
        debCounter++;
        List<VGCountry> allCountry = VGCountry.debugGenerateList(3);
        return new VGGlobus(//
                debCounter,//
                allCountry);
    }

    public static List<VGGlobus> debugGenerateList(int size) {
        List<VGGlobus> list = new ArrayList<VGGlobus>(size);
        for (int i = 0; i < size; i++) {
            list.add(debugGenerateValue());
        }
        return list;
    }

}
