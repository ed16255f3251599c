/*
 * Holds one country entry, made of a code, a display name, a URL and the list of its maps, with
 * plain getters and setters. The static debug helpers build filler instances for testing. Each
 * call bumps a class-wide counter so the generated strings differ, and attaches three generated
 * maps. Countries nest maps the same way VGGlobus nests countries.
 */
package com.caltator.woodphone.patrol.map.model;

import java.util.ArrayList;
import java.util.List;

public class VGCountry
        implements Comparable<VGCountry> {

    private String countryCode;
    private String countryName;
    private String countryUrl;
    /**
     * Starts as an empty list so a no-argument instance returns a non-null list. The four-argument
     * constructor and the setter replace it with whatever list the caller passes, null included.
     */
    private List<VGOneMap> countryMaps = new ArrayList<VGOneMap>();

    public VGCountry() {
        super();
    }

    public VGCountry(
            String countryCode,
            String countryName,
            String countryUrl,
            List<VGOneMap> countryMaps) {
        super();
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryUrl = countryUrl;
        // Keeps the caller's list object itself, so later changes made through either reference
        // are seen by both.
        this.countryMaps = countryMaps;
    }

    @Override
    public int compareTo(VGCountry another) {
        return 0;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryUrl() {
        return countryUrl;
    }

    public void setCountryUrl(String countryUrl) {
        this.countryUrl = countryUrl;
    }

    public List<VGOneMap> getCountryMaps() {
        return countryMaps;
    }

    public void setCountryMaps(List<VGOneMap> countryMaps) {
        this.countryMaps = countryMaps;
    }

    private void ___debug___() {
    }

    /**
     * Shared by every debug call in the class and incremented before use, so the first generated
     * country gets the suffix 11, as in "countryCode-11".
     */
    private static int debCounter = 10;

    public static VGCountry debugGenerateValue() {
        debCounter++;
        List<VGOneMap> countryMaps = VGOneMap.debugGenerateList(3);
        String countryCode = "countryCode-" + debCounter;
        String countryName = "countryName-" + debCounter;
        String countryUrl = "countryUrl-" + debCounter;
        return new VGCountry(//
                countryCode,//
                countryName,//
                countryUrl,//
                countryMaps);
    }

    /**
     * Builds size countries with three maps each, so size 2 yields six maps. Size 0 gives an empty
     * list, and a negative size makes the ArrayList constructor throw IllegalArgumentException.
     */
    public static List<VGCountry> debugGenerateList(int size) {
        List<VGCountry> list = new ArrayList<VGCountry>(size);
        for (int i = 0; i < size; i++) {
            list.add(debugGenerateValue());
        }
        return list;
    }

}
