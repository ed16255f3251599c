/*
 * Shows one station's details in a dialog built from a string array and the station's coordinates.
 * The constructor stores both, onSaveInstanceState puts them into the Bundle, and onCreate reads
 * them back when the system rebuilds the fragment, so onCreateView can fill the labels either way.
 * Array slots 0 to 4 feed the number, title, battery, GLONASS and signal labels. The coordinates
 * give the latitude and longitude text and, through calcDistance, the distance from the app's last
 * known position.
 */
package com.caltator.woodphone.patrol.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;

import java.util.Formatter;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

/**
*
* диалог информации по станции
 */
public class StationInfoDialog extends DialogFragment{

	private TextView stationNumber;
	private TextView stationName;
	private TextView stationBattery;
	private TextView levelGlonass;
	private TextView levelSignal;
	private TextView distance;
	private TextView longitude;
	private TextView latitude;
	private Button reqButton;
	private Button okButton;
	//строка данных
	private String[] data;

	private LatLong latLong;

	public StationInfoDialog() {
		
	}
	
	/**
	* Конструктор диалога, сохраняем данные
	*/
	public StationInfoDialog(String value[], LatLong latLong) {
		// Both values are needed by onCreateView; a dialog that the system rebuilds with the
		// no-argument constructor reads them back from its saved state in onCreate.
		data = value;
		this.latLong = latLong;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			data = savedInstanceState.getStringArray("data");
			// LatLong is rebuilt from the two doubles that onSaveInstanceState wrote separately.
			latLong = new LatLong(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("data", data);
		outState.putDouble("latitude", latLong.getLatitude());
		outState.putDouble("longitude", latLong.getLongitude());
	}
	
	/** Создание UI
    */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//устанавливаем заголовок диалога
		getDialog().setTitle("Станция: " + data[1]);

		View v = inflater.inflate(R.layout.station_info_dialog, container);

		stationNumber	 = v.findViewById(R.id.lbl_st_number);
		stationNumber.setText(data[0]);

		stationBattery = v.findViewById(R.id.lbl_battery);
		// A literal zero is appended before the percent sign, so a stored "7" shows as "70%".
		stationBattery.setText(data[2] + "0%");

		levelGlonass = v.findViewById(R.id.lbl_glonass);
		levelGlonass.setText(data[3]);

		levelSignal = v.findViewById(R.id.lbl_signal_level);
		levelSignal.setText(data[4]);

		String distVal = calcDistance();
        distance = v.findViewById(R.id.lbl_distance);
        distance.setText(distVal);

		latitude = v.findViewById(R.id.lbl_latitude);
		// Each value gets a fresh Formatter because a Formatter appends to its own buffer, so
		// reusing one would join both numbers in one string. "%.5f" gives five decimals in the
		// default locale, e.g. 55.7558 becomes "55.75580".
		Formatter formatter = new Formatter();
		latitude.setText((formatter.format("%.5f",latLong.getLatitude())).toString());

		longitude = v.findViewById(R.id.lbl_longitudy);
		formatter = new Formatter();
		longitude.setText((formatter.format("%.5f",latLong.getLongitude())).toString());

		reqButton = v.findViewById(R.id.butStRequest);
		//ok
		okButton = v.findViewById(R.id.butOkInfo);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}

	/**
	 * Returns the distance from VGPatrolApplication.lastPointWhereI to this station, or "не
	 * определено" while no own position is known.
	 */
	private String calcDistance() {
		if (VGPatrolApplication.lastPointWhereI == null) return "не определено";

		double dist = LatLongUtils.vincentyDistance(VGPatrolApplication.lastPointWhereI, latLong);
		String res = "";
		Formatter formatter = new Formatter();
		// Below 1000 m the result stays in metres with one decimal, e.g. 850.26 gives "850.3
		// мет.". From 1000 on it is divided by 1000 and shown with two decimals, e.g. 2345.6 gives
		// "2.35 км.".
		if (dist < 1000) {
			res = (formatter.format("%.1f мет.", dist)).toString();
		} else {
			double distKm = dist / 1000.0;
			res = (formatter.format("%.2f км.", distKm)).toString();
		}

		return res;
	}


}
