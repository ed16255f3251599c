/*
 * Returns a fixed multi-line about text giving application name, version and site.
 */
package com.caltator.woodphone.patrol.util;

public class VGVersion {

    private static final String pathfinderVer = "Patrol Navigator \nВерсия: 5.5.04\nСайт: https://navigator.example/ \n";

    public static String about() {

        return pathfinderVer;
    }
}
