/*
 * Shows a preference screen for map settings, which onCreate builds from the map_config_pref XML
 * resource.
 */
package com.caltator.woodphone.patrol.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.caltator.woodphone.patrol.R;

public class MapConfigActivity  extends PreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.map_config_pref);
    }
}
