package com.caltator.woodphone.patrol.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltator.woodphone.patrol.R;

/*
* BaseStationInfoDlg данные базовой станции
*
* */
public class BaseStationInfoDlg extends DialogFragment{

	/**
	 * Filled by the array constructor; a dialog that the system rebuilds with the no-argument
	 * constructor reads it back from its saved state in onCreate.
	 */
	private String[] data;
	private TextView stNumber;
	private TextView stBattery;
	private TextView lvlGlonass;
	private TextView stSpeed;

	private Button reqButton;
	private Button bOkButton;
	
	public BaseStationInfoDlg() {
		
	}
	
	/* Конструктор
	* value[]: 0-номер, 1-имя, 2-заряд батареи, 3-уровень сигнала GLONASS, 5-скорость
	* */
	public BaseStationInfoDlg(String value[]) {
		data = value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			data = savedInstanceState.getStringArray("data");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("data", data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//устанавливаем заголовок диалога
		getDialog().setTitle("Станция: " + data[1]);

		View v = inflater.inflate(R.layout.base_station_info_dialog, container);

		stNumber	 = v.findViewById(R.id.lbl_bst_number);
		// The first character of data[0] is dropped; an empty number string makes substring(1)
		// throw.
		stNumber.setText(data[0].substring(1));

		stBattery = v.findViewById(R.id.lbl_bbattery);
		// The battery value is shown with a "0%" suffix, so "7" displays as "70%".
		stBattery.setText(data[2] + "0%");

		lvlGlonass = v.findViewById(R.id.lbl_bglonass);
		lvlGlonass.setText(data[3]);

		stSpeed = v.findViewById(R.id.lbl_base_sd);
		// Index 5 is read, so the array must hold at least six entries even though index 4 is not
		// used here.
		stSpeed.setText(data[5]+ " км/ч");

		bOkButton = v.findViewById(R.id.butBOkInfo);
		bOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}

}
