/*
 * Converts base station settings between the app's default shared preferences and comma-separated
 * KEY=value text. makeStringFromPrefs reads seven preference keys into the string sent to the
 * station, using defaults for any key never stored. fillShardPrefsFromString parses such text
 * through parseString, and fillShardPrefsFromHash takes a map that is already parsed; both write
 * back only the keys that are present. The two-letter constants name the fields on the text side,
 * and the keypref constants name them on the stored side.
 */
package com.caltator.woodphone.patrol.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class VGBaseStationSettings {

    /**
     * Field names in the text format that also key the map from parseString, so changing one
     * alters both directions.
     */
    public static final String CH = "CH";    // Номер частоты канала
    public static final String AD = "AD";    // Номер устройства
    public static final String NU = "NU";    // Количество устройств в группе
    public static final String NM = "NM";    // Имя устройства
    public static final String PD = "PD";    // Мощность сигнала цифрового канала
    public static final String PV = "PV";    // Мощность сигнала голосового канала
    public static final String MD = "MD";    // Режим работы

    /**
     * Preference keys whose values are stored as strings, which getString requires when reading
     * them back.
     */
    public static final String keypref_station_settings_nomer_chast_kanala = "keypref_station_settings_nomer_chast_kanala";
    public static final String keypref_station_settings_nomer_ustr = "keypref_station_settings_nomer_ustr";
    public static final String keypref_station_settings_kolvo_ustr_v_grupe = "keypref_station_settings_kolvo_ustr_v_grupe";
    public static final String keypref_station_settings_imia_ustr = "keypref_station_settings_imia_ustr";
    public static final String keypref_station_settings_moschonst_cifr_kanala = "keypref_station_settings_moschonst_cifr_kanala";
    public static final String keypref_station_settings_moschonst_golos_kanala = "keypref_station_settings_moschonst_golos_kanala";
    public static final String keypref_station_settings_rejim_raboti = "keypref_station_settings_rejim_raboti";
    public static final String keypref_station_settings_nomer_com_porta = "keypref_station_settings_nomer_com_porta";

    /**
     * Re-fetched from the default preferences at the start of each public method; it carries
     * nothing between calls.
     */
    private SharedPreferences baseStationPrefs;

    private Context context;

    public VGBaseStationSettings(Context _context){
        context = _context;
    }

    /**
     * Each value is inserted as stored, so for the text to parse back, values must not contain a
     * comma or '='. Only the last pair, MD, has no trailing comma.
     */
    public String makeStringFromPrefs(){ // возвращает строку параметров

        String strSettings = "";

        baseStationPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults apply only when a key was never stored; a fresh install yields
        // CH=17,AD=0,NU=20,NM=NAME,PD=2,PV=2,MD=2.
        String val = baseStationPrefs.getString(keypref_station_settings_nomer_chast_kanala, "17");
        strSettings += CH+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_nomer_ustr,"0");
        strSettings += AD+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_kolvo_ustr_v_grupe,"20");
        strSettings += NU+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_imia_ustr,"NAME");
        strSettings += NM+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_moschonst_cifr_kanala,"2");
        strSettings += PD+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_moschonst_golos_kanala,"2");
        strSettings += PV+"="+val+",";

        val = baseStationPrefs.getString(keypref_station_settings_rejim_raboti,"2");
        strSettings += MD+"="+val;

        return  strSettings;
    }

    /**
     * Applies a partial update: keys missing from the text leave the stored preference unchanged,
     * and unknown keys are ignored.
     */
    public void fillShardPrefsFromString(String _dataAsStr){
        HashMap<String, String> myHashMap = parseString(_dataAsStr);

        baseStationPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = baseStationPrefs.edit();

        String val = myHashMap.get(CH);
        if ( val != null)
            edit.putString(keypref_station_settings_nomer_chast_kanala, val);

        val = myHashMap.get(AD);
        if ( val != null)
            edit.putString(keypref_station_settings_nomer_ustr,val);

        val = myHashMap.get(NU);
        if ( val != null)
            edit.putString(keypref_station_settings_kolvo_ustr_v_grupe,val);

        val = myHashMap.get(NM);
        if ( val != null)
            edit.putString(keypref_station_settings_imia_ustr,val);

        val = myHashMap.get(PD);
        if ( val != null)
            edit.putString(keypref_station_settings_moschonst_cifr_kanala,val);

        val = myHashMap.get(PV);
        if ( val != null)
            edit.putString(keypref_station_settings_moschonst_golos_kanala,val);

        val = myHashMap.get(MD);
        if ( val != null)
            edit.putString(keypref_station_settings_rejim_raboti,val);

        edit.apply();
        edit.commit();

    }

    /**
     * Same mapping as fillShardPrefsFromString, but for a map built by the caller; its keys must
     * equal the two-letter constants exactly, case included.
     */
    public void fillShardPrefsFromHash(HashMap<String, String> _hashSettings){

        baseStationPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = baseStationPrefs.edit();

        String val = _hashSettings.get(CH);
        if ( val != null)
            edit.putString(keypref_station_settings_nomer_chast_kanala, val);

        val = _hashSettings.get(AD);
        if ( val != null)
            edit.putString(keypref_station_settings_nomer_ustr,val);

        val = _hashSettings.get(NU);
        if ( val != null)
            edit.putString(keypref_station_settings_kolvo_ustr_v_grupe,val);

        val = _hashSettings.get(NM);
        if ( val != null)
            edit.putString(keypref_station_settings_imia_ustr,val);

        val = _hashSettings.get(PD);
        if ( val != null)
            edit.putString(keypref_station_settings_moschonst_cifr_kanala,val);

        val = _hashSettings.get(PV);
        if ( val != null)
            edit.putString(keypref_station_settings_moschonst_golos_kanala,val);

        val = _hashSettings.get(MD);
        if ( val != null)
            edit.putString(keypref_station_settings_rejim_raboti,val);

        edit.apply();
        edit.commit();
    }

    /**
     * Splits on commas, then each piece on '=' with trimming. For example, " CH = 17 ,NM=X" gives
     * the piece " CH = 17 ", which splits into ["CH ", " 17"] and maps CH to 17, plus NM to X.
     * _str must not be null, and "" yields an empty map.
     */
    private HashMap<String, String> parseString(String _str){
        String[] strArr = _str.split(",");
        String[] kev;
        HashMap<String, String> mapSettings = new HashMap<String, String>();
        String key;
        String value;
        for (String keyvalString : strArr) {
            if (keyvalString == null || keyvalString.isEmpty() )
                continue;

            // split drops trailing empty strings, so "CH=" yields one element and is skipped.
            // "A=B=C" keeps only B, and "=5" stores under the empty key.
            kev = keyvalString.trim().split("=");

            // пары без значения пропускаются
            if (kev.length == 1)
                continue;

            key = kev[0].trim();
            value = "";
            if ( kev[1]!= null )
                value = kev[1].trim();
            // A repeated key keeps its last value.
            mapSettings.put( key, value);
        }

        return mapSettings;
    }

}
