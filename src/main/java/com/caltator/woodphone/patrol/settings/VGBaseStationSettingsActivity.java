/*
 * Shows the base station preference screen from basestation_settings_pref. Its values are kept in
 * the default shared preferences, the same store VGBaseStationSettings reads and writes.
 */
package com.caltator.woodphone.patrol.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.caltator.woodphone.patrol.R;

public class VGBaseStationSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.basestation_settings_pref);
    }
}
